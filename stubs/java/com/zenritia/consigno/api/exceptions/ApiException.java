/*
 * Stand-in for the host application's API exception, which cannot be had here.
 */
package com.zenritia.consigno.api.exceptions;

/**
 * An API error with its detail.
 */
public class ApiException extends Exception {

  /** Generated serial version UID. */
  private static final long serialVersionUID = 1L;

  /**
   * Instantiates a new api exception.
   *
   * @param anError the error
   * @param aMessage the detail
   */
  public ApiException(final ApiError anError, final String aMessage) {
    super(anError + ": " + aMessage);
  }
}
