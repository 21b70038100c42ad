// Stand-in for the ad SDK's logging helper (the SDK is not rebuilt): only the members this project calls.
package com.google.ads.util;

import android.util.Log;

public final class v {
  public static void b(String msg) {
    Log.e("Ads", msg);
  }

  public static void a(String msg, Throwable t) {
    Log.e("Ads", msg, t);
  }
}
