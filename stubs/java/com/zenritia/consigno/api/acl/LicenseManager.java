/*
 * Stand-in for the host application's licence manager, which cannot be had here. It always
 * refuses: no key, setting or switch passes it.
 */
package com.zenritia.consigno.api.acl;

/**
 * The licence check.
 */
public enum LicenseManager {
  INSTANCE;

  /**
   * Tells whether the licence allows a feature.
   *
   * @param aFeature the feature
   * @return false: the stand-in licenses nothing
   */
  public boolean isAllowedFeature(final Feature aFeature) {
    return false;
  }
}
