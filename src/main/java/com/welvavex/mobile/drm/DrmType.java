/*
 * Runs the app's licence check as an action inside an ActionSequence. execute stores the sequence,
 * shows the working screen and calls the subclass's isValid on a background thread. From the
 * result and the cancel flag, it may queue a DrmNotification after itself, and it reports to the
 * listener in every path. Subclasses that check with a server call checkAuthorization, which
 * builds a query from the base fields plus parameters, reads the verdict, message, action URL and
 * label from the reply, and records the verdict in ConfigurationManager.Drm.isValidSubscription.
 * setListener must run before execute, because the thread calls listener.success.
 */
package com.welvavex.mobile.drm;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.CancelListener;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.actions.Action;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.WorkingScreen;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.drm.DrmNotification;
import com.welvavex.mobile.util.NetworkUtil;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.mobile.util.URLEncoder;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for implementing application DRM
 * 
 */
public abstract class DrmType implements Action,CancelListener, SuccessFailListener
{
	/**
	 * Text shown by the DrmNotification; it comes from the subclass, the server reply or a
	 * fallback string, and reset clears it.
	 */
	protected String message;
	protected String actionUrl;
	protected String actionUrlLabel;
	/**
	 * Sent as the method= argument by checkAuthorization.
	 */
	protected String drmServerMethod = "Drm.Authorize"; 
	
	/**
	 * URL-encoded into the request as unlockCode; subclasses may set it before checkAuthorization
	 * runs.
	 */
	protected String unlockCode= "";
	/**
	 * Default taken from configuration; subclasses overwrite it in their constructors, and it is
	 * sent as drmName without URL encoding.
	 */
	protected String name = ConfigurationManager.Drm.drmType.get();
	/**
	 * The screen gets this object as its cancel listener, so cancelling it calls Cancelled.
	 */
	protected WorkingScreen working = new WorkingScreen(ResourceManager.getString("drmChecking"), this);
	protected SuccessFailListener listener;
	protected ActionSequence sequence;
	/**
	 * Set by Cancelled and cleared by execute; the background thread checks it so that a cancelled
	 * check queues no notification.
	 */
	protected boolean cancelled;
	/**
	 * Extra request arguments appended as key=value; checkAuthorization casts both keys and values
	 * to String.
	 */
	protected Hashtable<Object, Object> parameters = new Hashtable<Object, Object>();
	/**
	 * Handed unchanged to NetworkUtil.executeRemoteMethod rather than put in the query string.
	 */
	protected Hashtable<Object, Object> platformNetworkRequestParameters = new Hashtable<Object, Object>();
	
	public  abstract boolean isValid();
	public boolean isTrial(){return false;}
	
	public String getMessage()
	{
		return message;
	}
	
	public String getActionUrl()
	{
		return actionUrl;
	}
	
	public String getActionUrlLabel()
	{
		return actionUrlLabel;
	}
	
	protected void setMessage(String m)
	{
	    message = m;
	}
	
	protected void setActionUrl(String val)
	{
	    actionUrl = val;
	}
	
	protected void setActionUrlLabel(String val)
	{
	    actionUrlLabel = val;
	}
	
	/**
	 * Reuses the sequence stored by the last execute, so execute must have run at least once.
	 */
	protected void reCheckValidation()
	{
	    execute(sequence);
	}
	
	/**
	 * Reacts only when the finished item is the stored sequence and that sequence's onComplete is
	 * a DrmNotification; any other call is ignored.
	 */
	public void success(Object successfulItem)
    {
        if(successfulItem.equals(sequence) && sequence.onComplete instanceof DrmNotification )
        {
            listener.success(this);
        }
    }

    public void failure(Object failureItem, String details)
    {
        
    }
	
	public void execute(final ActionSequence sequence)
	{
		this.sequence = sequence;
		// Cleared so that a cancellation from an earlier run does not suppress this run's
		// notification.
		cancelled = false;
		working.start();
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
				    // isValid may block on the network, which is why it runs on a separate thread.
				    boolean authorized = isValid();
                    // The skip flag counts as authorized even when isValid returns false; on that
                    // path a success notification is queued only if a message is set. For example,
                    // a valid SelfDestruct always sets its message, so it gets a notification.
                    if ((ConfigurationManager.skipAuhorizationCheck.get() || authorized) && cancelled == false )
                    {
                        if (message != null && message.length() > 0)
                        {
                            sequence.addActionAfter(DrmType.this, new DrmNotification(DrmType.this, true));
                        }
                    }
                    else
                    {
                        if (cancelled == false)
                        {
                            // Ensures the failure notification always has text.
                            if (message == null || message.length() == 0)
                            {
                                message = ResourceManager.getString("drmValidationFailed");
                            }
                            sequence.addActionAfter(DrmType.this,  new DrmNotification(DrmType.this, false));
                        }
                    }
					// The listener is told success in both branches; the outcome reaches the user
					// only through the queued notification.
					listener.success(DrmType.this);
				}
				catch (Throwable e)
				{
                    // Any exception from isValid is treated as a failed check with the generic
                    // message, unless the check was cancelled.
                    if (cancelled == false)
                    {
                        message = ResourceManager.getString("drmValidationFailed");
                        sequence.addActionAfter(DrmType.this, new DrmNotification(DrmType.this, false));
                    }
                    listener.success(DrmType.this);
				}
				finally
				{
					// Hides the working screen whether isValid returned or threw.
					working.finish();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Blocks until the server replies. It calls working.start, and on the execute path the
	 * thread's finally calls finish.
	 */
	protected boolean checkAuthorization()
	{
		boolean authorized = false;
		working.start();
		// Clears the reply fields first, so that values from an earlier reply cannot mix with this
		// one.
		reset();
		// Produces a request such as
		// method=Drm.Authorize&drmName=<name>&appVersion=…&appName=…&unlockCode=…; appName is
		// encoded with an explicit UTF-8 charset.
		String requestMethod = "method=" + drmServerMethod
						+ "&drmName=" + name 
						+ "&appVersion=" + URLEncoder.encode(Application.getInstance().getVersion())
						+ "&appName=" + URLEncoder.encode(Application.getInstance().getName(), "UTF-8") 
						+ "&unlockCode=" + URLEncoder.encode(unlockCode);
		// Hashtable iteration order is unspecified, so the order of the appended arguments can
		// vary between runs.
		Enumeration<Object> e = parameters.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = (String)parameters.get(key);
			requestMethod += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
		}
		try
		{
			byte[] output = NetworkUtil.create().executeRemoteMethod(requestMethod, null, null, false, null, platformNetworkRequestParameters);
			PositionalInputStream pis = new PositionalInputStream(output);
			ObjectInputStream ois = new ObjectInputStream(pis);
			try
			{
				// Discards the value returned by read() before the object's fields begin.
				ois.read();
				ois.startReadingObject();
				// The fields are read in a fixed order and each one is optional; a missing field
				// keeps false, or the null set by reset.
				if (ois.nextFieldPresent())
				{
					authorized = ois.readBoolean();
				}
				if (ois.nextFieldPresent())
				{
				    message = ois.readUTF();
				}
				if (ois.nextFieldPresent())
				{
				    actionUrl = ois.readUTF();
				}
				if (ois.nextFieldPresent())
				{
				    actionUrlLabel = ois.readUTF();
				}
				ois.doneReadingObject();
			}
			finally
			{
				// Close errors are swallowed so they cannot replace the parse result or the
				// exception already in flight.
				try
				{
					ois.close();
				}
				catch (Exception e1) {}
				try
				{
					pis.close();
				}
				catch (Exception e1){}
			}
		}
		catch (WelvavexException te)
		{
			// When the server call fails, a subscription recorded as valid earlier stays valid;
			// otherwise the exception text becomes the message.
			Debug.debugWrite("DT: checkAuth() welvavex exception caught ="+te.getMessage()+" Details: "+te.getDetails(),true);
			if(ConfigurationManager.Drm.isValidSubscription.get()) authorized = true;
			else message = getMessageWithoutObfuscatedClassName(te);
		}
		catch (Throwable t)
		{
			// The generic message is set even when an earlier valid subscription keeps authorized
			// true.
			message = "Unable to Verify License Information.";
			Debug.debugWrite("DT: checkAuth() throwable ="+t.getMessage(),true);
			if(ConfigurationManager.Drm.isValidSubscription.get()) authorized = true;
		}
		
		// QPassDrm turns the Android proxy on in its constructor; this turns it off after each
		// check made under that name.
		if(ConfigurationManager.isAndroid.get() && "qpass".equals(name))
		{
		   ConfigurationManager.androidUseProxy.set(false);
		}
		
		// Later calls read this stored value in the exception paths above, and
		// TMobileDrm.setListener reads it too.
		ConfigurationManager.Drm.isValidSubscription.set(authorized);
		return authorized;
	}
	
	/**
	 * Handles stripping off the obfuscated package names that end up in the exception messages.
	 * @param t Throwable containing an exception message.
	 */
	private String getMessageWithoutObfuscatedClassName(Throwable t)
	{
		// Throwable.toString has the form "class: message", so only the text after the first colon
		// is kept, trimmed. For example, "x.Y: code: 5" becomes "code: 5"; a string with no colon
		// is returned whole.
		String exceptionString = t.toString();
		int colonIndex = exceptionString.indexOf(":");
		if (colonIndex != -1)
		{
			exceptionString = exceptionString.substring(
					colonIndex+1,
					exceptionString.length()).trim();
		}
		return exceptionString;
	}
	
	private void reset()
	{
	    message = null;
	    actionUrl = null;
	    actionUrlLabel = null;
	}
	
	public void setListener(SuccessFailListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Invoked from the working screen. The background thread may still be running and will still
	 * call listener.success, but it adds no notification once cancelled is true.
	 */
	public void Cancelled(Object canceller)
	{
		cancelled = true;
		reset();
		message = ResourceManager.getString("drmValidationCanceled");
		listener.failure(this, ResourceManager.getString("drmValidationCanceled"));
	}
	
	/**
	 * Perform the in-application purchase if required by DRM system.
	 * @return purchaseResult
	 */
	public boolean purchaseApplication()
	{
		// The base version reports success without doing anything; QPassDrm overrides it.
		boolean purchaseResult = true;
		return purchaseResult;
	}
}
