/*
 * Stand-in for the host application's usage data collector, which cannot be had here: it logs
 * each event.
 */
package com.zenritia.consigno.api.udc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The usage data collector.
 */
public class UsageDataService {

  /** The logger. */
  private static Logger logger = LoggerFactory.getLogger(UsageDataService.class.getName());

  /**
   * Records an event.
   *
   * @param anEvent the event
   */
  public void recordEvent(final UsageDataEvent anEvent) {
    logger.info("Usage data event: {}", anEvent);
  }
}
