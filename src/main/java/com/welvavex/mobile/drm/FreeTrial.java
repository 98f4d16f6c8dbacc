/*
 * Runs a server-checked trial. The constructor fixes the name and fills parameters with the device
 * id when present, a subType when the configured manufacturer matches one value, and the trial
 * duration; isValid delegates to checkAuthorization.
 */
package com.welvavex.mobile.drm;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;

public class FreeTrial extends DrmType
{
	
    private static final String FREE_TRIAL = "FreeTrial";
    
	public FreeTrial(int duration)
	{
		name = FREE_TRIAL;
		String subType = null;
		String deviceId = Application.getPlatformProvider().getDeviceId();
		
		if (ConfigurationManager.manufacturer.get().equalsIgnoreCase("BlackBerry"))
		{
			subType = "BlackBerry";
		}
		
		//Added only non-null values to the parameter map
		if(deviceId != null)
		{
			parameters.put("hardwareId", deviceId);
		}
		if(subType != null)
		{
			parameters.put("subType", subType);
		}
		// Always sent as a decimal string, so a duration of 14 is sent as "14".
		parameters.put("trialDuration", (new Integer(duration)).toString());
	}
	
	public boolean isValid()
	{
		return checkAuthorization();
	}
}
