package com.welvavex.mobile.ui;

/**
 * An interface that widget callers can implement to find out when the
 * widget has closed.
 * 
 */
public interface WidgetHandler
{
    /**
     * Callback for dialog closed.
     * 
     * @param returnWidget The widget that's closing.
     */
    public void closed(Widget returnWidget);
}
