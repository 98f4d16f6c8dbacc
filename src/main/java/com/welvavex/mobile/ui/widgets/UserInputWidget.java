package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.ui.Widget;

/**
 * Gives access to the value of a customized user input field. This class is
 * intended to be extended by BaseWidget and associated sub-classes.
 * 
 */
public interface UserInputWidget extends Widget {
    
    /**
     * Current value of the input field.
     */
    public String getText();
    
    public boolean isChanged();
    
}
