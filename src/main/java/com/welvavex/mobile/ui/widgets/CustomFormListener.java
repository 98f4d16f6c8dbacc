package com.welvavex.mobile.ui.widgets;

/**
 * Used by the CustomForm to notify listing widget of CustomCommand selections
 *
 */
public interface CustomFormListener {

    /**
     * Called from CustomForm.menuItemSelected with the chosen command and the form that listed it.
     */
    public void commandAction(CustomFormCommand cmd, CustomForm form);

}
