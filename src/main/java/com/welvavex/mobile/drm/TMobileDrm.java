/*
 * Uses the device's phone number as the unlock code. isValid fails with a fixed message when no
 * number is available and otherwise defers to checkAuthorization. When no valid subscription has
 * been recorded and the listener is an ActionSequence, setListener also queues a phone-number
 * form; setUnlockCode stores a supplied value.
 */
package com.welvavex.mobile.drm;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.drm.PhoneNumberForm;

/**
 * DRM implemented by TMobile service
 *
 */
public class TMobileDrm extends DrmType
{
	private final static String NAME = "TMobile";

	public TMobileDrm()
	{
		name = NAME;
		parameters.put("hardwareId", Application.getPlatformProvider().getDeviceId());
	}
	
	public boolean isValid()
	{
		boolean value = false;
		// Reads the phone number again on each call, replacing whatever unlockCode held before.
		unlockCode = Application.getPlatformProvider().getPhoneNumber();
		if (unlockCode == null || unlockCode.length() == 0)
		{
			message = "We were unable to determine your Phone number.  Phone number is required to validate your purchase.  Please contact support@mapvendor.example for help.";
		}
		else
		{
			value = checkAuthorization();
		}
		return value;
	}
	
	/**
	 * Returns true while unlockCode is null or empty, including before the first isValid, since
	 * the base default is empty.
	 */
	public boolean requiresUnlockCode()
	{
		boolean retValue = false;
		if(unlockCode == null || unlockCode.length() == 0)
		{
			retValue = true;
		}
		
		return retValue;
	}
	
	public void setUnlockCode(String unlockCode)
	{
		this.unlockCode=unlockCode;
	}
	
	/**
	 * Adds the Phone number form to the listening sequence when the subscription is not valid.
	 */
	public void setListener(SuccessFailListener listener)
	{
		this.listener = listener;
		// Relies on the subscription state stored by an earlier checkAuthorization.
		if(!ConfigurationManager.Drm.isValidSubscription.get())
		{
		    if (this.listener instanceof ActionSequence)
	        {
		        ((ActionSequence)this.listener).addAction(new PhoneNumberForm(ResourceManager.getString("phoneNumberFieldName"), null));
	        }
		}
	}
	
	
}
