/*
 * Stand-in for the host application's system utilities, which cannot be had here.
 */
package com.zenritia.consigno.api.utils;

import java.io.File;

/**
 * System helpers.
 */
public final class SystemUtils {

  /**
   * Hidden constructor.
   */
  private SystemUtils() {
  }

  /**
   * Appends a folder to the java.library.path property.
   *
   * @param aPath the folder
   */
  public static void addLibraryPath(final String aPath) {
    System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + aPath);
  }
}
