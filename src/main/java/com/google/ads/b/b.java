/*
 * Annotation with a String element a and a boolean element b, neither defaulted.
 */
package com.google.ads.b;

public @interface b {
  String a();

  boolean b();
}
