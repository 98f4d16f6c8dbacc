/*
 * Full-screen on-screen keyboard that edits a copy of a CustomTextBoxWidget's text. The same
 * TouchTextAreaWidget is kept for the keypad's whole life and only the key panel under it is
 * swapped, so text typed so far survives a change of mode. done writes the buffer back to the text
 * box and shows the previous widget again. There is no title, menu bar or back action.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;

/**
 * This class is for touch base keypad. It provides user to input data using
 * touch events.
 * 
 */
public class TouchKeypad extends MultiWidget implements PrimaryWidget {
    
    PrimaryWidget previousWidget;
    CustomTextBoxWidget textWidget;
    TouchTextAreaWidget textAreaWidget;
    
    public TouchKeypad(PrimaryWidget prevWidget, CustomTextBoxWidget touchTextBoxWidget) {
        super();
        
        previousWidget = prevWidget;
        textWidget = touchTextBoxWidget;
        
        textAreaWidget = new TouchTextAreaWidget(textWidget);
        
        addWidget(textAreaWidget);
        
        // Any mode other than ALPHA_MODE starts with numeric keys without symbols.
        if (textWidget.getMode() == CustomTextBoxWidget.ALPHA_MODE) {
            addWidget(new AlphaTouchKeys(textAreaWidget, this));
        } else {
            addWidget(new NumericTouchKeys(textAreaWidget, this, false));
        }
    }
    
    /**
     * Replaces the current keys with the alpha keys.
     */
    public void setAlphaMode() {
        // Both children are removed, so the text area is added again first to stay above the keys.
        removeAllWidgets();
        
        addWidget(textAreaWidget);
        addWidget(new AlphaTouchKeys(textAreaWidget, this));
        
        Application.repaint();
    }
    
    public void setNumericMode(boolean symbolMode) {
        removeAllWidgets();
        
        addWidget(textAreaWidget);
        addWidget(new NumericTouchKeys(textAreaWidget, this, symbolMode));
        
        Application.repaint();
    }
    
    /**
     * The text is copied into the text box before the switch, so the previous widget shows it when
     * it returns.
     */
    public void done() {
        textAreaWidget.done();
        Application.getApplicationContainer().setWidget(previousWidget);
    }
    
    /**
     * Empty, so the keypad is left only through done.
     */
    public void back() {
    }
    
    public String getBackText() {
        return null;
    }
    
    public PopupMenu getMenu() {
        return null;
    }
    
    public String getTitle() {
        return null;
    }
    
    public boolean showMenuBar() {
        return false;
    }
    
    public boolean showTitle() {
        return false;
    }
    
    public String getCenterSoftkeyText() {
        return "";
    }
    
    public ContextMenu getContextMenu() {
        return null;
    }
    
}
