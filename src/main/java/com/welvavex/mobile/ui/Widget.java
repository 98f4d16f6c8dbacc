package com.welvavex.mobile.ui;

/**
 * 
 * Overview: A widget that can be painted and that receives key and pointer
 * events.
 * 
 * 
 */
public interface Widget
{
    LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height);

    /**
     * Event methods return true when the widget consumed the event, as the pointer handlers in
     * UserChoiceWidget do.
     */
    boolean widgetKeyPressed(int keyCode);

    boolean widgetKeyRepeated(int keyCode);

    boolean widgetKeyReleased(int keyCode);

    boolean widgetPointerPressed(int x, int y);

    boolean widgetPointerReleased(int x, int y);

    boolean widgetPointerActivated(int x, int y);

    boolean widgetPointerDragged(int x, int y);

    int getYOffset();

    boolean isActive();

    void setActive(boolean mIsActive);
}
