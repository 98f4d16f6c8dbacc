package com.welvavex.mobile.actions;

import com.welvavex.mobile.SuccessFailListener;

/**
 * An interface to describe persistent and enclosing actions
 * 
 */
public interface Action
{
    /**
     * Executes the functionality for the action
     */
    public void execute(ActionSequence sequenceToExecute);

    /**
     * Sets a {@link SuccessFailListener} on the action
     */
    public void setListener(SuccessFailListener listener);
}
