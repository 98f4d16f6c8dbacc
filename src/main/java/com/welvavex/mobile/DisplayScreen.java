package com.welvavex.mobile;

import com.welvavex.mobile.ui.ApplicationContainer;

/**
 * The platform's drawing surface that an ApplicationContainer paints its widgets on.
 */
public interface DisplayScreen
{
    /**
     * Sets up the fonts the screen draws with.
     */
    public void initFonts();

    /**
     * @return true while the screen is visible to the user.
     */
    public boolean isShown();

    /**
     * Asks for the screen to be painted again.
     */
    public void repaint();

    /**
     * Makes this the screen the device shows.
     */
    public void setCurrent();

    public void setFullScreenMode(boolean fullScreenMode);

    /**
     * @param container
     *            The container whose widgets the screen shows.
     */
    public void setContainer(ApplicationContainer container);

    /**
     * @return the screen's orientation.
     */
    public int getOrientation();

    /**
     * @return true when the screen takes pointer input.
     */
    public boolean supportsTouchEvents();

    public int getWidth();

    public int getHeight();
}
