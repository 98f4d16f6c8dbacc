/*
 * Picks the DrmType for the app from the drmType configuration string. The string is lower-cased,
 * then compared with lower-case literals and, without regard to case, with the upper-case
 * constants declared here. Several values map to FreeDrm, and any unmatched value gives EmptyDrm.
 */
package com.welvavex.mobile.drm;

import com.welvavex.mobile.config.ConfigurationManager;

/**
 * This class represents the Digital Rights Management definition.
 *
 */
public class Drm
{
	/**
	 * drmType values that getDrmType matches without regard to case.
	 */
	public final static String TMOBILE_UNWRAPPED = "TMOBILE_UNWRAPPED";
	public final static String TMOBILE_WRAPPED = "TMOBILE_WRAPPED";
	public final static String VERIZON_APP_STORE_ALPHA = "VERIZON_APP_STORE_ALPHA";
	public final static String HANDMARK_MONTHLY = "HANDMARK_MONTHLY";
	public final static String HANDMARK_ANNUAL = "HANDMARK_ANNUAL";
	public final static String HANDMARK_PERPETUAL = "HANDMARK_PERPEPTUAL";
	public final static String SPRINT = "SPRINT";
	public final static String BB_APP_WORLD = "BLACKBERRY_APP_WORLD";

	/**
	 * This method gets the current Drm settings from configuration manager.
	 * @return The Drm settings.
	 */
	public static DrmType getDrmType(){
		DrmType drm;
		String drmResourceString = ConfigurationManager.Drm.drmType.get();
		// Lower-casing first makes the literal comparisons case-insensitive: "60_DAY_TRIAL"
		// becomes "60_day_trial" and yields FreeTrial(60).
		drmResourceString = drmResourceString.toLowerCase();
		if(drmResourceString.equals("none") || drmResourceString.equals("android"))
			drm = new FreeDrm();
		else if(drmResourceString.equals("30_day_trial"))
			drm = new FreeTrial(30);
		else if(drmResourceString.equals("60_day_trial"))
			drm = new FreeTrial(60);
		else if(drmResourceString.equals("90_day_trial"))
			drm = new FreeTrial(90);
		else if(drmResourceString.equals("qpass_media_mall_blackberry"))
			drm = new QPassDrm("mediaMallBlackberry");
		else if(drmResourceString.equals("qpass_media_mall_midp"))
			drm = new QPassDrm("mediaMallMidp");
		else if(drmResourceString.equals("qpass_preload_opt_in"))
			drm = new QPassDrm("preloadOptIn");
		else if(drmResourceString.equals("qpass_android_preload_opt_in"))
			drm = new QPassDrm("androidPreloadOptIn");
		else if(drmResourceString.equals("qpass_preload_opt_out"))
			drm = new QPassDrm("preloadOptOut");
		else if(drmResourceString.equals("self_destruct"))
			drm = new SelfDestruct(90);
		else if(TMOBILE_UNWRAPPED.equalsIgnoreCase(drmResourceString))
			drm = new TMobileDrm();
		else if(TMOBILE_WRAPPED.equalsIgnoreCase(drmResourceString))
			drm = new FreeDrm();
		else if(VERIZON_APP_STORE_ALPHA.equalsIgnoreCase(drmResourceString))
			drm = new VerizonAppStoreAlpha();
		else if(HANDMARK_MONTHLY.equalsIgnoreCase(drmResourceString) || HANDMARK_ANNUAL.equalsIgnoreCase(drmResourceString) ||
				HANDMARK_PERPETUAL.equalsIgnoreCase(drmResourceString))
		{
			try
			{
				// Loaded by name, so nothing here refers to the class at compile time.
				drm = (DrmType) Class.forName("com.welvavex.mobile.drm.handmark.HandmarkDrm").newInstance();
			}
			catch (Exception e)
			{
				// Any failure to find or instantiate the class falls back to EmptyDrm instead of
				// propagating.
				drm = new EmptyDrm();
			}
		}
		else if(BB_APP_WORLD.equalsIgnoreCase(drmResourceString))
			drm = new BBAppWorldDrm();
		else if(SPRINT.equalsIgnoreCase(drmResourceString))
			drm = new FreeDrm();
		else
			drm = new EmptyDrm();
		// Every branch assigns drm with a newly created object, so a non-null DrmType is always
		// returned.
		return drm;
	}
}
