/*
 * Implements NativeItem with methods that take labels for text boxes, buttons and menu items.
 */
package com.welvavex.mobile.ui.widgets;

public class NativeForm implements NativeItem {
	
	public void addTextBox(String label, String text) {
		
	}
	
	public void addButton(String label) {
		
	}
	
	public void addMenuItem(String label) {
		
	}

}
