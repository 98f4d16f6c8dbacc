package com.welvavex.mobile;

/**
 * Told when the user cancels a running operation.
 */
public interface CancelListener
{
    /**
     * @param canceller
     *            The item the user cancelled from.
     */
    public void Cancelled(Object canceller);
}
