package com.welvavex.mobile;

/**
 * Registered with Application to hear of application events.
 */
public interface ApplicationEventListener
{
    /**
     * @param eventType
     *            The kind of event.
     */
    public void appEvent(int eventType);
}
