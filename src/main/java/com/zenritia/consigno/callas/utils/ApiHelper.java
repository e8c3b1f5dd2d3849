package com.zenritia.consigno.callas.utils;

import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.ApiObjects;
import com.zenritia.consigno.api.acl.Feature;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.udc.UsageDataEvent;

/**
 * This is the helper implementation interacting with the API.
 * 
 */
public class ApiHelper {
	/**
	 * This method is used to verify the API.
	 * 
	 * @exception Any exception happening at any point in the
	 *            verification will result in an exception
	 *            being thrown.
	 */
	public void verify() throws Exception {
		// Delegates to the shared ApiInitializer instance, and any exception it throws reaches the
		// caller unchanged.
		ApiInitializer.INSTANCE.verify();
	}

	/**
	 * This method is used to indicate whether the requested feature
	 * is allowed or not.
	 * 
	 * @param aFeature A feature to verify if allowed or not.
	 * @exception Any exception happening at any point in the
	 *            processing of this service will result in an
	 *            exception being thrown.
	 */
	public boolean isAllowedFeature(final Feature aFeature) throws Exception {
		// The answer comes from the shared LicenseManager instance, and this helper keeps no
		// cached result.
		return LicenseManager.INSTANCE.isAllowedFeature(aFeature);
	}

	/**
	 * This method is used to record an event into the Usage
	 * Data Collector.
	 * 
	 * @param anEvent A usage data event to record.
	 * @exception Any exception happening at any point in the
	 *            processing of this service will result in an
	 *            exception being thrown.
	 */
	public void recordEvent(final UsageDataEvent anEvent) throws Exception {
		// The usage data service is looked up on each call rather than held by this helper.
		ApiObjects.INSTANCE.getUsageDataService().recordEvent(anEvent);
	}
}
