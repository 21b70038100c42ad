/*
 * Extends d, whose two methods return Class objects, without adding members.
 */
package com.google.ads.b;

public interface a_2 extends d {
}
