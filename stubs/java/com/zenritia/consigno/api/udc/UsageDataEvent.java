/*
 * Stand-in for the host application's usage data event, which cannot be had here.
 */
package com.zenritia.consigno.api.udc;

/**
 * An event for the usage data collector.
 */
public abstract class UsageDataEvent {
}
