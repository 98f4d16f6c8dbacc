/*
 * Alert showing only a title and text, set up the same way as UserChoiceWidget.
 */
package com.welvavex.mobile.ui;

public class WaitMessageWidget extends AlertWidget {
	public WaitMessageWidget(String title,String text) {
		super(title,text,false);
		setStandardAlertWidget(false);
	}
}
