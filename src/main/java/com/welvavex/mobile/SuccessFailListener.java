package com.welvavex.mobile;

/**
 * Told whether a step (an action, a form, a screen of a sequence) succeeded or failed.
 */
public interface SuccessFailListener
{
    /**
     * @param successfulItem
     *            The item that succeeded.
     */
    public void success(Object successfulItem);

    /**
     * @param failedItem
     *            The item that failed.
     * @param details
     *            What went wrong; may be null.
     */
    public void failure(Object failedItem, String details);
}
