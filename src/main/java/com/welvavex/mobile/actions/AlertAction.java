/*
 * Shows a titled alert as one step of an action sequence and reports the user's answer back.
 * `execute` hands the alert to the application container with this object as its confirmation
 * listener. `confirmAction` then signals success or failure to the listener, which lets an
 * `ActionSequence` move on or stop.
 */
package com.welvavex.mobile.actions;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.IConfirmationListener;
import com.welvavex.mobile.SuccessFailListener;

/**
 * Executes an alert
 * 
 */
public class AlertAction implements Action, IConfirmationListener
{
    private String message;
    private String title;
    /**
     * Set by `ActionSequence.addAction`; it must be non-null before the user answers the alert.
     */
    private SuccessFailListener listener;

    public AlertAction(String title, String message)
    {
        this.title = title;
        this.message = message;
    }

    public String getTitle()
    {
        return this.title;
    }

    /**
     * Returns as soon as the alert is shown; completion is reported later through `confirmAction`,
     * not from here.
     */
    public void execute(ActionSequence sequence)
    {
        // Show the message
        Application.getApplicationContainer().alert(title, message, this);
    }

    public void setListener(SuccessFailListener listener)
    {
        this.listener = listener;
    }

    public void confirmAction(boolean confirmed, String id)
    {
        // A declined alert reports failure, so a sequence waiting on it stops.
        if (confirmed)
            listener.success(this);
        else
            listener.failure(this, message);
    }
}
