package com.welvavex.mobile.actions;

import com.welvavex.mobile.SuccessFailListener;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Container for a series of action objects that can be used to store a state
 * that needs to be accomplished.
 * 
 */
public class ActionSequence extends Thread implements SuccessFailListener
{
    /**
     * Possible status values for an ActionSequence
     */
    public static int STATUS_IDLE = 1;
    public static int STATUS_RUNNING = 2;
    public static int STATUS_SUCCESS = 3;
    public static int STATUS_FAILURE = 4;

    /**
     * Starts at 0, which matches no STATUS_ value until run() sets RUNNING.
     */
    protected int status;

    protected Vector actions = new Vector();

    /**
     *  Used to store the last object to complete successfully
     */
    public Object onComplete;

    /**
     *  Used to store the last object that fails
     */
    public Object onFail;

    protected SuccessFailListener listener = null;

    public int getStatus()
    {
        return status;
    }

    public void addAction(Action action)
    {
        // The action reports back to this sequence, which drives the next step.
        action.setListener(this);
        actions.addElement(action);
    }

    public void removeAllActions()
    {
        for(int i = 0; i < actions.size(); i++)
            ((Action)actions.elementAt(i)).setListener(null);
        actions.removeAllElements();
    }

    public void addActionAfter(Action toInsertAfter, Action newAction)
    {
        // If toInsertAfter is absent, indexOf gives -1, so the new action goes in at index 0.
        int newActionIndex = actions.indexOf(toInsertAfter) + 1;
        newAction.setListener(this);
        actions.insertElementAt(newAction, newActionIndex);
    }

    public void setListener(SuccessFailListener listener)
    {
        this.listener = listener;
    }

    /**
     * Starts executing the sequence as a thread
     */
    public void run()
    {
        status = STATUS_RUNNING;

        try
        {
            // On an empty sequence firstElement throws. The sequence then counts as complete
            // and the listener is told of success.
            Action firstAction = (Action) actions.firstElement();
            if (firstAction != null)
                firstAction.execute(this);
        }
        catch (NoSuchElementException e)
        {
            // No elements to start with!
            status = STATUS_SUCCESS;
            if (this.listener != null)
                this.listener.success(this);
        }
    }

    public void success(Object actionCompleted)
    {
        onComplete = actionCompleted;
        // An object not in the list gives -1 + 1 = 0, which runs the first action again.
        int nextActionIndex = actions.indexOf(actionCompleted) + 1;

        if (nextActionIndex == actions.size())
            status = STATUS_SUCCESS;

        // The listener hears success after every step, not only the last one. It should check
        // getStatus() for SUCCESS.
        if (this.listener != null)
            this.listener.success(this);

        if (nextActionIndex < actions.size())
        {
            Action nextAction = (Action) actions.elementAt(nextActionIndex);
            // Runs inside the previous action's callback, so a synchronous chain nests on one call
            // stack.
            nextAction.execute(this);
        }
    }

    public void failure(Object actionThatFailed, String details)
    {
        onFail = actionThatFailed;
        // No later action runs after a failure.
        status = STATUS_FAILURE;

        if (this.listener != null)
            this.listener.failure(this, details);
    }
}
