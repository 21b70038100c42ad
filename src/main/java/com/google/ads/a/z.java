/*
 * Exception whose flag a both constructors set true; b(msg) returns msg + ": " + getMessage(),
 * which a(msg) passes to v.b before calling v.a(null, this).
 */
package com.google.ads.a;

import com.google.ads.util.v;

/** Ad exception. */
public final class z extends Exception {
  public final boolean a;

  public z(String msg) {
    super(msg);
    a = true;
  }

  public z(String msg, Throwable cause) {
    super(msg, cause);
    a = true;
  }

  public final void a(String msg) {
    v.b(b(msg));
    v.a(null, this);
  }

  public final String b(String msg) {
    return a ? msg + ": " + getMessage() : msg;
  }
}
