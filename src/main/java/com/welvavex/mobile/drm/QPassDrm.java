/*
 * Runs a server-checked check whose request arguments depend on the trial type passed in and on
 * the platform. It also overrides purchaseApplication to call the Drm.Purchase method. On Android
 * the proxy setting is switched on here, off again after each checkAuthorization under this name,
 * and on and off around each purchase.
 */
package com.welvavex.mobile.drm;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.NetworkUtil;
import com.welvavex.mobile.util.URLEncoder;

public class QPassDrm extends DrmType
{
	private final static String NAME = "qpass";
	/**
	 * Read from configuration once, when the class loads, and sent URL-encoded in purchase
	 * requests.
	 */
	private final static String prodCode = ConfigurationManager.Drm.qpassQVPID.get();
	/**
	 * Sent as trialDuration for every trial type except preloadOptOut.
	 */
	private final static int DURATION = 7; 
	//Trial types
	public static final String TYPE_PRELOAD_OPT_IN = "preloadOptIn";
	public static final String TYPE_PRELOAD_OPT_OUT = "preloadOptOut";
	public static final String TYPE_ANDROID_PRELOAD_OPT_IN = "androidPreloadOptIn";
	public static final String TYPE_MEDIA_MALL_BLACKBERRY = "mediaMallBlackberry";
	public static final String TYPE_MEDIA_MALL_MIDP = "mediaMallMidp";
	public QPassDrm(String trialType)
	{
		name = NAME;
		// The manufacturer name is compared case-insensitively with one fixed value.
		boolean isBlackberry = (Application.getPlatformProvider().getManufacturerName().equalsIgnoreCase("Research In Motion"));
		boolean isNokia = ConfigurationManager.platform.get().equalsIgnoreCase("Nokia");
		// At most one of these three branches runs; the two identifier branches put values already
		// URL-encoded into parameters.
		if(TYPE_MEDIA_MALL_MIDP.equals(trialType))
		{
			parameters.put("hardwareId", Application.getPlatformProvider().getProperty("CarrierDeviceId"));
		}
		else if(TYPE_ANDROID_PRELOAD_OPT_IN.equals(trialType))
		{
			parameters.put("hardwareID", URLEncoder.encode(Application.getPlatformProvider().getPhoneNumber()));
			parameters.put("altHardwareID", URLEncoder.encode(Application.getPlatformProvider().getDeviceId()));
		}
		else if((isBlackberry && TYPE_PRELOAD_OPT_OUT.equals(trialType)) || TYPE_MEDIA_MALL_BLACKBERRY.equals(trialType)|| isNokia)
		{
		    platformNetworkRequestParameters.put("drmRequest", "true");
		}
		if(isNokia)
		{
			platformNetworkRequestParameters.put("getAccessPoint", "MEdia Net");
		}
			
		// The trial type is always sent as subType, including values that match none of the
		// constants.
		parameters.put("subType",trialType);
		
        if (!TYPE_PRELOAD_OPT_OUT.equals(trialType))
        {
            parameters.put("trialDuration", (new Integer(DURATION)).toString());
        }	
		
		if(ConfigurationManager.isAndroid.get())
			ConfigurationManager.androidUseProxy.set(true);
		
	}
	
	public boolean isValid()
	{
		return checkAuthorization();
	}
	
	public boolean requiresUnlockCode()
	{
		return false;
	}
	
	public String getLabelUnlockCode()
	{
		return "";
	}
	
	/**
	 * Returns true only when the purchase call returns without throwing. A WelvavexException's
	 * message is kept for display; any other failure leaves message null.
	 */
	public boolean purchaseApplication()
	{
	    boolean purchaseResult = false;
	    this.message = null;
	    if (ConfigurationManager.isAndroid.get())
	    {
	        ConfigurationManager.androidUseProxy.set(true);
	    }
	    String requestMethod = "method=Drm.Purchase&productCode=" + URLEncoder.encode(prodCode) + "&merchant=QPass";
	    try
	    {
	        working.start();
	        NetworkUtil.create().executeRemoteMethod(requestMethod);
	        purchaseResult = true;
	    }
	    catch (WelvavexException te)
	    {
	        this.message = te.getMessage();
	    }
	    catch (Throwable t){}
	    finally
	    {
	        working.finish();
	    }
	    if (ConfigurationManager.isAndroid.get())
	    {
	        ConfigurationManager.androidUseProxy.set(false);
	    }
	    
	    return purchaseResult;
	}
}
