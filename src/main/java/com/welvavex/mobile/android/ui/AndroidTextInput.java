/*
 * Opens an input dialog for a custom text box, first dismissing any dialog still showing through
 * the static uiDialog field, which the dialog itself clears on OK or Cancel.
 */
package com.welvavex.mobile.android.ui;

import android.view.View;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.ui.TextInputFactory;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;

public class AndroidTextInput extends TextInputFactory {

	private CustomTextBoxWidget textBox;
	public static UserInputDialog uiDialog;

	 
	public String getTextInput(CustomTextBoxWidget textBox) {
        this.textBox = textBox;
        DisplayScreen screen= Application.getApplicationContainer().getDisplayScreen();
		try {
	        if (uiDialog != null){
	        	if (uiDialog.isShowing())
					uiDialog.dismiss();
	        }
	        uiDialog = new UserInputDialog(((View)screen).getContext(),textBox);
			uiDialog.show();
		} catch(Exception e) {
			TLog.log("AndroidTextInput exception: " + e.toString());
		}
		
		// show() does not wait for input, so this returns the box's current text.
		return textBox.getText();
	}
}
