package com.welvavex.mobile.drm;

/**
 * Generic DRM.  Validates against the DRM server.
 *
 */
public class GenericDrm extends DrmType
{
	public boolean isValid()
	{
		return checkAuthorization();
	}
}
