package com.welvavex.mobile.ui.widgets;

/**
 * Marker for widgets which behave as transparent layers.
 * 
 */
public interface TransparentWidget {
    
}
