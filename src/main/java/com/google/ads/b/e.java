/*
 * Keeps the given av and userTriggered flag; b is true for a null context, otherwise the result of
 * adView.b(context).
 */
package com.google.ads.b;

import android.content.Context;

import com.google.ads.av;

public final class e {

  private boolean b;
  private boolean c;
  private av a;

  public e(av adView, Context context, boolean userTriggered) {
    this.a = adView;
    this.c = userTriggered;
    if (context == null) {
      this.b = true;

    } else {
      this.b = adView.b(context);
    }
  }
}
