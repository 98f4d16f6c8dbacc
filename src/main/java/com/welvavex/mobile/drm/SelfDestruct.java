/*
 * Runs an offline trial that expires a fixed number of days after the build date read from
 * configuration. isValid compares the time elapsed since the build with the allowance and sets the
 * message to either the remaining days or the expired text.
 */
package com.welvavex.mobile.drm;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;

/**
 * DRM Trial Version
 *
 */
public class SelfDestruct extends DrmType
{
	private long validTime;
	private long buildDate;
	public SelfDestruct(int daysToExpire)
	{
		validTime = DateTime.daysToMilliseconds(daysToExpire);
		buildDate = ConfigurationManager.buildDate.get();
	}
	
	public boolean isValid()
	{
		long now = System.currentTimeMillis();
		long timeLeft = validTime - (now -  buildDate);
		int days = DateTime.millisecondsToDays(timeLeft);

		// For example, with a 30-day allowance and a build 10 days old, 10 days is less than 30,
		// so the check is valid and timeLeft gives 20 days.
		boolean isValid = (now - buildDate) < validTime;
		if (isValid)
		{
			message = ResourceManager.getString("drmFreeTrial1") +" "+days+" "+ ResourceManager.getString("drmFreeTrial2");
		}
		else
		{
			message = ResourceManager.getString("drmFreeTrialExpired");
		}
		return isValid;
	}
	public boolean isTrial()
	{
	    return true;
	}
}
