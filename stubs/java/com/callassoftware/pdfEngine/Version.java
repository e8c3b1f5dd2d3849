/*
 * Stand-in for the pdfEngine SDK's version information, which cannot be had here: it reports the
 * stand-in's own numbers.
 */
package com.callassoftware.pdfEngine;

/**
 * The engine's version information.
 */
public class Version {

  /**
   * Gets the engine version.
   *
   * @return the engine version
   */
  public int GetPdfEngineVersion() {
    return 1;
  }

  /**
   * Gets the API version.
   *
   * @return the API version
   */
  public int GetApiVersion() {
    return 0;
  }

  /**
   * Gets the build number.
   *
   * @return the build number
   */
  public int GetBuildNumber() {
    return 0;
  }

  /**
   * Tells whether one engine may serve several threads at once.
   *
   * @return false: the stand-in engine keeps per-instance state
   */
  public boolean GetThreadSafetyFlag() {
    return false;
  }
}
