/*
 * A GenericDrm variant that sends its own name and the device id as hardwareId, then validates
 * through checkAuthorization.
 */
package com.welvavex.mobile.drm;

import com.welvavex.mobile.Application;

/**
 * DRM for the Verizon app store
 *
 */
public class VerizonAppStoreAlpha extends GenericDrm
{
	private final static String NAME = "VerizonAppStoreAlpha";

	public VerizonAppStoreAlpha()
	{
		name = NAME;
		parameters.put("hardwareId", Application.getPlatformProvider().getDeviceId());
	}

}
