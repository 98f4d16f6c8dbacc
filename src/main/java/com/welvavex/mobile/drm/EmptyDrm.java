package com.welvavex.mobile.drm;

/**
 * DRM class for Expired trial or demo version
 *
 */
public class EmptyDrm extends DrmType
{
	public int daysRemaining()
	{
		return 0;
	}
	public boolean isValid()
	{
		return false;
	}
}
