/*
 * Stand-in for the pdfEngine SDK's dynamic profile parameter, which cannot be had here: a key with
 * the value a callback sets for it.
 */
package com.callassoftware.pdfEngine;

/**
 * A dynamic profile parameter.
 */
public class DynParamID {

  /** The key. */
  private final String key;

  /** The value. */
  private String value;

  /**
   * Instantiates a new dynamic parameter.
   *
   * @param aKey the key
   */
  public DynParamID(final String aKey) {
    this.key = aKey;
  }

  /**
   * Gets the key.
   *
   * @return the key
   */
  public String getKey() {
    return this.key;
  }

  /**
   * Sets the value.
   *
   * @param aValue the new value
   */
  public void setValue(final String aValue) {
    this.value = aValue;
  }
}
