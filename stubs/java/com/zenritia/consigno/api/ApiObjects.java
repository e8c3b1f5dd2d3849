/*
 * Stand-in for the host application's registry of services, which cannot be had here.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.udc.UsageDataService;

/**
 * The host's services.
 */
public enum ApiObjects {
  INSTANCE;

  /** The usage data service. */
  private final UsageDataService usageDataService = new UsageDataService();

  /**
   * Gets the usage data service.
   *
   * @return the usage data service
   */
  public UsageDataService getUsageDataService() {
    return this.usageDataService;
  }
}
