package com.welvavex.mobile;

/**
 * Told the user's answer to a confirmation or alert.
 */
public interface IConfirmationListener
{
    /**
     * @param confirmed
     *            true when the user confirmed.
     * @param actionId
     *            The action the confirmation was asked for.
     */
    public void confirmAction(boolean confirmed, String actionId);
}
