package com.welvavex.mobile.drm;

/**
 * Used for free or open source applications that do not require DRM checking.
 *
 */

public class FreeDrm extends DrmType
{
	public boolean isValid()
	{
		return true;
	}
	
	public int daysRemaining()
	{
		return -1;
	}
}
