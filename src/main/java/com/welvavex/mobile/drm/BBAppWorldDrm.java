/*
 * Gates the app on a license check. execute() either succeeds at once, when an earlier check was
 * stored as passed, or shows a menu to start a trial, enter a license key or close the app. Both
 * the trial and key entry end in a background thread that calls isValid();
 * handleActionSequenceFlow turns the result into listener success or a return to the menu, with a
 * DrmNotification when message is set. A passed check with a non-empty unlock code sets
 * skipAuhorizationCheck, so later runs skip the menu. The class relies on inherited DrmType state:
 * sequence, listener, working, cancelled, message and unlockCode.
 */
package com.welvavex.mobile.drm;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.ui.ListEventListener;
import com.welvavex.mobile.ui.PrimaryListWidget;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.drm.DrmNotification;
import com.welvavex.mobile.ui.widgets.drm.LicenseKeyForm;

/**
 * This class represents the BlackBerry App World Digital Rights Management.
 * The user can either try the trial version or enter a license key.
 *
 */
public class BBAppWorldDrm extends DrmType implements ListEventListener, CallbackHandler
{
	private final String LABEL_TRY_TRIAL_VERSION = ResourceManager.getString("labelTryTrialVersion");
	private final String LABEL_ENTER_LICENSE_KEY = ResourceManager.getString("labEnterLinceseKey");
	private final String LABEL_CLOSE_APP = ResourceManager.getString("closeLabel");

	private PrimaryListWidget drmTryEnterLicenseKeyOptionsMenu;
	private LicenseKeyForm licenseKeyForm;

	/**
     * This is the constructor for the BBAppWorldDrm class.
     */
	public BBAppWorldDrm()
	{
		name = DRM_NAME;
		// Published as parameters: the trial length of 7 as text, and the device id from the
		// platform provider.
		parameters.put("trialDuration", new Integer(DURATION).toString());
		parameters.put("hardwareId",Application.getPlatformProvider().getDeviceId());

		drmTryEnterLicenseKeyOptionsMenu = new DrmTryEnterLicenseKeyOptionsMenu();
		drmTryEnterLicenseKeyOptionsMenu.setListEventListener(this);
		drmTryEnterLicenseKeyOptionsMenu.setTitle(ResourceManager.getString("labelLicenseKey"));
		// Each label is both its row's text and its identifier; onItemActivated matches
		// identifiers by reference against these fields.
		drmTryEnterLicenseKeyOptionsMenu.append(new Object[]{LABEL_TRY_TRIAL_VERSION }, LABEL_TRY_TRIAL_VERSION);
		drmTryEnterLicenseKeyOptionsMenu.append(new Object[]{LABEL_ENTER_LICENSE_KEY }, LABEL_ENTER_LICENSE_KEY);
		drmTryEnterLicenseKeyOptionsMenu.append(new Object[]{LABEL_CLOSE_APP }, LABEL_CLOSE_APP);

		// The form is seeded with the stored unlock code and returns to the options menu.
		// Registering the callback makes a submission start the check in callbackAction.
		licenseKeyForm = new LicenseKeyForm(ResourceManager.getString("licenseInfo"), ConfigurationManager.unlockCode.get(), 10, ResourceManager.getString("plsEnterBBAppWorldLicenseKey"), drmTryEnterLicenseKeyOptionsMenu);
		licenseKeyForm.registerCallback(this);
	}

	public void execute(ActionSequence sequence)
    {
        // Stored so handleActionSequenceFlow can add a notification after this step.
        this.sequence = sequence;
        if(!ConfigurationManager.skipAuhorizationCheck.get())
        {
            Application.setWidget(drmTryEnterLicenseKeyOptionsMenu);
        }
        else
        {
            listener.success(this);
        }
    }

	public boolean isValid()
    {
        unlockCode = ConfigurationManager.unlockCode.get();
        boolean valid = checkAuthorization();
        // An empty unlock code is the trial path, so a passed trial never sets the skip flag and
        // the menu appears again on later runs.
        if(valid && unlockCode.length() > 0)
        {
        	ConfigurationManager.skipAuhorizationCheck.set(true);
        }
        return valid;
    }

	private void launchAuhorizationCheckingThread()
    {
        // Reset before the thread starts, so a cancel from an earlier run does not end this one.
        cancelled = false;
        working.start();
        new Thread()
        {
            public void run()
            {
                try
                {
                    // A pass that arrives after cancellation is treated as not authorized.
                    if(isValid() && !cancelled)
                    {
                        handleActionSequenceFlow(true);
                    }
                    else if(cancelled)
                    {
                        handleActionSequenceFlow(false);
                        message = ResourceManager.getString("drmValidationCanceled");
                    }
                    else
                    {
                        handleActionSequenceFlow(false);
                        message = ResourceManager.getString("drmValidationFailed");
                    }
                }
                catch(Throwable ex)
                {
                    // An exception after cancellation reports nothing; on every path, finally ends
                    // the working indicator.
                    if(!cancelled)
                    {
                        handleActionSequenceFlow(false);
                        message = ResourceManager.getString("drmValidationFailed");
                    }
                }
                finally
                {
                	working.finish();
                }
            }
        }.start();
    }

	protected void handleActionSequenceFlow(boolean authorized)
    {
        // A non-empty message means a notification is shown. On success it is queued after this
        // step before success is signalled; on failure it is shown at once and leads back to the
        // options menu.
        if(message != null && message.length() > 0)
        {
            if(authorized)
            {
            	sequence.addActionAfter(this, new DrmNotification(this, true));
            	listener.success(this);
            }
            else
            {
            	Application.setWidget(new DrmNotification(this, false, drmTryEnterLicenseKeyOptionsMenu));
            }
        }
        else
        {
        	if(authorized)
        	{
        		listener.success(this);
        	}
        	else
        	{
        		Application.setWidget(drmTryEnterLicenseKeyOptionsMenu);
        	}
        }
    }

	public void onItemActivated()
	{
		if(LABEL_TRY_TRIAL_VERSION == drmTryEnterLicenseKeyOptionsMenu.getSelectedIdentifier())
		{
			// Clearing the stored code makes isValid check the trial.
			ConfigurationManager.unlockCode.set("");
			launchAuhorizationCheckingThread();
		}
		else if(LABEL_ENTER_LICENSE_KEY == drmTryEnterLicenseKeyOptionsMenu.getSelectedIdentifier())
		{
			// check code through key from sdk
            String keyFromPlatform = Application.getPlatformProvider().getAppLicenseKey(Application.getInstance().getName());
			// A key supplied by the platform fills the form only when no code is stored, so a code
			// the user already entered is kept.
			if(ConfigurationManager.unlockCode.get().length() == 0 && keyFromPlatform != null && keyFromPlatform.length() > 0)
			{
				ConfigurationManager.unlockCode.set(keyFromPlatform);
			}
			Application.setWidget(licenseKeyForm);
		}
		else if(LABEL_CLOSE_APP == drmTryEnterLicenseKeyOptionsMenu.getSelectedIdentifier())
		{
			Application.close();
		}
	}

	/**
	 * Returns true only for calls from licenseKeyForm and false for any other caller.
	 */
	public boolean callbackAction(Object caller, String message)
	{
		boolean handled = false;
		if(caller == licenseKeyForm)
		{
			launchAuhorizationCheckingThread();
			handled = true;
		}
		return handled;
	}

	public void onItemSelected() {}

	public void onItemUnselected() {}

	/**
	 * This class represents the options menu for the trial license key screen
	 */
	private class DrmTryEnterLicenseKeyOptionsMenu extends PrimaryListWidget
	{
		/**
		 * This constructor instantiates options menu for the trial license key screen
		 */
		public DrmTryEnterLicenseKeyOptionsMenu()
		{
			super(1, false, null);
		}
	}

	//drm variables
	private final String DRM_NAME = "BB_APP_WORLD";
	/**
	 * DRM_NAME and DURATION are compile-time constants, so the constructor's uses get their values
	 * even though they are declared after it.
	 */
	private final int DURATION = 7;
}
