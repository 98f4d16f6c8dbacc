package com.welvavex.mobile.actions;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.ui.PrimaryWidget;

/**
 * Sets the main widget for the current scene
 */

public class SetWidgetAction implements Action
{
    protected PrimaryWidget widget;
    protected SuccessFailListener listener;

    public SetWidgetAction(PrimaryWidget widget)
    {
        this.widget = widget;
    }

    /**
     * Reports success before returning, so the sequence starts the next action inside this call.
     * The listener must be set first.
     */
    public void execute(ActionSequence sequence)
    {
        // Add the widget to the controller
        Application.setWidget(widget);

        // Return
        listener.success(this);
    }

    public void setListener(SuccessFailListener listener)
    {
        this.listener = listener;
    }
}
