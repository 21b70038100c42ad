package com.google.ads.b;

/**
 * Defines a pair of classes.
 */
public interface d {
  /**
   * Returns the first class.
   */
  public Class a();

  /**
   * Returns the second class.
   */
  public Class b();
}
