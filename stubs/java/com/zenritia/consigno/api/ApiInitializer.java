/*
 * Stand-in for the host application's API initializer, which cannot be had here. The stand-in API
 * needs no set-up, so its readiness check passes; the licence is LicenseManager's.
 */
package com.zenritia.consigno.api;

/**
 * The API's readiness check.
 */
public enum ApiInitializer {
  INSTANCE;

  /**
   * Verifies that the API is ready.
   */
  public void verify() {
  }
}
