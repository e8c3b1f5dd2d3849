/*
 * Stand-in for the host application's licensed features, which cannot be had here.
 */
package com.zenritia.consigno.api.acl;

/**
 * The features that the licence may allow.
 */
public enum Feature {
  PDFA_COMPLIANCE, PDFA_CONVERSION
}
