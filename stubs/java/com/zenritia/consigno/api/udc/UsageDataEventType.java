/*
 * Stand-in for the host application's usage data event types, which cannot be had here.
 */
package com.zenritia.consigno.api.udc;

/**
 * The kinds of usage data event.
 */
public enum UsageDataEventType {
  VALIDATION_PDFA, CONVERSION_PDFA
}
