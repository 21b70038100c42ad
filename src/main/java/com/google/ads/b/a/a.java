/*
 * Implements g with two false flags and a HashMap; a() returns the first flag, b() the map itself.
 */
package com.google.ads.b.a;

import com.google.ads.config.g;

import java.util.HashMap;
import java.util.Map;

public class a implements g {

  private boolean a = false;

  private boolean b = false;

  private Map c = new HashMap();

  public final boolean a() {
    return a;
  }

  public final Map b() {
    return c;
  }
}
