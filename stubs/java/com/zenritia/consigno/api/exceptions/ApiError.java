/*
 * Stand-in for the host application's API errors, which cannot be had here.
 */
package com.zenritia.consigno.api.exceptions;

/**
 * The API errors.
 */
public enum ApiError {
  FEATURE_NOT_AUTHORIZED_EXCEPTION
}
