// Stand-in for the ad SDK's ad view (the SDK is not rebuilt): it never shows an ad.
package com.google.ads;

import android.content.Context;

public class av {
  public boolean b(Context context) {
    return false;
  }
}
