package com.welvavex.mobile;

/**
 * Told the choice and the check box states a user picks on a choice screen.
 */
public interface UserChoiceListener
{
    /**
     * @param choiceName
     *            The name of the chosen item.
     * @param identifier
     *            The identifier given with the choice.
     */
    public void userSelected(String choiceName, Object identifier);

    /**
     * @param checkboxName
     *            The name of the check box.
     * @param checked
     *            Its state when the choice was made.
     */
    public void userCheckBoxSelections(String checkboxName, boolean checked);
}
