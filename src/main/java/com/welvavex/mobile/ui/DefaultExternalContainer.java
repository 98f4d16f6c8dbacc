package com.welvavex.mobile.ui;

import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.IConfirmationListener;

import java.util.Vector;

/*
 * A class for an application container which sends paint events to another container
 * and keeps track of the current widget.
 * 
 */
public class DefaultExternalContainer implements ApplicationContainer
{
	/**
	 * the current screen
	 */
	protected PrimaryWidget widget;

	/**
	 * the canvas for the current screen
	 */
	protected DisplayScreen displayScreen;

	/**
	 * default container
	 */
	public DefaultExternalContainer(DisplayScreen displayScreen)
	{
		// displayScreen must be set before any size, repaint or paint call, since those use it
		// without a null check.
		this.displayScreen = displayScreen;
	}

	/**
	 * refresh the menu items
	 */
	@Override
	public void refreshMenu()
	{
	}

	/**
	 * redraw a region of the canvas dirtied by a widget
	 * 
	 * @param x
	 *            - x of the top left
	 * @param y
	 *            - y of the top left
	 * @param w
	 *            -width of the region to redraw
	 * @param h
	 *            -height of the region to redraw
	 */
	@Override
	public void repaintRegion(int x, int y, int w, int h)
	{
		// The region is ignored; the whole screen is repainted.
		displayScreen.repaint();
	}

	/**
	 * set the current widget
	 * 
	 * @param w
	 *            - widget to display
	 */	
	@Override
	public void setWidget(PrimaryWidget w)
	{
		// Only stores the widget; no repaint is requested here.
		this.widget = w;
	}

	/**
	 * get the current widget
	 * 
	 * @return - widget to display
	 */
	@Override
	public PrimaryWidget getWidget()
	{
		return widget;
	}

	/**
	 * post a keypress to a widget and container
	 * 
	 * @param keyCode
	 *            - code for the command
	 * @return - true if the command was handled
	 */
	@Override
	public synchronized boolean keyPressed(int keyCode)
	{
		// Key press and release are synchronized on this container; keyRepeated and the pointer
		// methods are not.
		if (widget != null)
		{
			return widget.widgetKeyPressed(keyCode);
		}
		// With no widget, every key is reported as unhandled.
		return false;
	}

	/**
	 * post a key release to a widget and container
	 * 
	 * @param keyCode
	 *            - code for the command
	 * @return - true if the command was handled
	 */
	@Override
	public synchronized boolean keyReleased(int keyCode)
	{
		if (widget != null)
		{
			return widget.widgetKeyReleased(keyCode);
		}
		return false;
	}
	
    /**
     * post a keyRepeated to a widget and container
     * @param keyCode code for the command
     * @return true if the command was handled
     */
    @Override
    public boolean keyRepeated(int keyCode) {
  		if(widget!=null)
  		    return widget.widgetKeyRepeated(keyCode);
  		return false;
    }

	/**
	 * A blocking alert system.
	 * 
	 * @param title
	 * @param message
	 */
	@Override
	public AlertWidget alert(String title, String message)
	{
		// Alerts and toasts are not supported by this type of container
		return null;
	}

	/**
	 * The listener is never called, so a caller waiting for an answer gets none.
	 */
	@Override
	public void alert(String title, String message, IConfirmationListener listener)
	{
		// Alerts and toasts are not supported by this type of container
	}

	@Override
	public void toast(String title, String message, int durationInSecs)
	{
		// Alerts and toasts are not supported by this type of container
	}

	@Override
	public void blockingAlert(String title, String message)
	{
		// Alerts and toasts are not supported by this type of container
	}

	@Override
	public void setTitle(String title)
	{
	}

	/**
	 * The listener is never called and nothing is shown.
	 */
	@Override
	public void confirm(String title, String message, IConfirmationListener listener, String confirmAction)
	{
		// Alerts and toasts are not supported by this type of container
	}
	
    /**
	 * Set the child at the given idx to be selected.  This method should be used only
	 * in rare circumstances where the celltemplator has not been directly called
	 * and the application needs to set an idx as selected.
	 * @param idx
	 */
    public void setSelectedChild(int idx){
    }
    
    /**
     * On some platforms using a dialog for some widget types (e.g. CheckBox)
     * results in the child container redrawing twice because the dialog "breaks"
     * the normal traversal of the containers.  This needs to be platform specific
     * since on other platforms the child container may call a widget method
     * that in turn modifies a peer of the widget (currently CheckBoxes do this).
     * Since the dialog is a child container, the parent container might not be 
     * aware that the peer changed for this widget.  Thus it needs to be updated
     * out of band by calling repaint.  
     */
    public boolean isBrokenHorizontalTraversal()
    {
    	// This container shows no dialogs, so no out-of-band repaint is requested.
    	return false;
    }
    
    /**
	 * Set the message of the currently running wait indicator widget
	 * 
	 * @param message
	 */
    @Override
    public void setWaitMessage(String message)
    {
       // Alerts and toasts are not supported by this type of container
	}

	/**
	 * @return If the device's orientation is in a landscape scope
	 */
	@Override
	public boolean isLandscape()
	{
		// A square screen counts as portrait.
		return getWidth() > getHeight();
	}
	
	@Override
	public void alert(AlertWidget alert)
	{
		// Alerts and toasts are not supported by this type of container
	}
	
	/**
	 * Paint the widget if one exists
	 */
	@Override
	public void paint(GraphicsWrapper gw)
	{
		// The whole screen is cleared to the background before the widget paints, so with no
		// widget only the background shows.
		gw.setColor(StyleSheet.ColorBackground);
		gw.fillRect(0, 0, getWidth(), getHeight());
		if (widget != null)
			widget.paint(gw, 0,  0, getWidth(), getHeight());
	}

	@Override
	public void setFrameWidget(FrameWidget frames)
	{
		// Do nothing
	}

	public FrameWidget getFrameWidget()
	{
		return null;
	}

	/**
	 * The widget's pointer results are discarded, since these methods return nothing.
	 */
	@Override
	public void pointerPressed(int x, int y)
	{
		if (widget != null)
			widget.widgetPointerPressed(x, y);
	}

	@Override
	public void pointerDragged(int x, int y)
	{
		if (widget != null)
			widget.widgetPointerDragged(x, y);
	}

	@Override
	public void pointerReleased(int x, int y)
	{
		if (widget != null)
			widget.widgetPointerReleased(x, y);
	}

	@Override
	public void pointerActivated(int x, int y) 
	{
		if (widget != null)
			widget.widgetPointerActivated(x, y);
	}

	@Override
	public DisplayScreen getDisplayScreen() {
		return displayScreen;
	}

	@Override
	public int getHeight() {
		// Size is read from the current displayScreen on each call, so it follows
		// setDisplayScreen.
		return displayScreen.getHeight();
	}

	@Override
	public int getWidth() {
		return displayScreen.getWidth();
	}

	@Override
	public boolean isShown() {
		return displayScreen.isShown();
	}
	
	@Override
	public void repaint() {
		displayScreen.repaint();
	}

	@Override
	public void setDisplayScreen(DisplayScreen implementation) {
		this.displayScreen = implementation;
	}

	@Override
	public void closeModalDialog(Widget w) {
		// Modal dialog not supported for this implementation
	}

	@Override
	public void displayModalDialog(Widget w) {
		// Modal dialog not supported for this implementation
	}

	/**
	 * Returns null rather than an empty Vector; callers must check before iterating.
	 */
	@Override
	public Vector getModalDialogQueue() {
		// Modal dialog not supported for this implementation
		return null;
	}

	@Override
	public boolean isMenuOpen() {
		return false;
	}

	@Override
	public boolean isModalDialogShown() {
		// Dialogs, menus and context menus are never reported open, matching the open and close
		// methods that do nothing.
		return false;
	}
	
	@Override
	public void hideFrameBorders() {
	}

	@Override
	public void resetSelectedElement() {
	}

	@Override
	public void openContextMenu() {
		//No need
	}

	public ContextMenu getContextMenu() {
		return null;
	}

	@Override
	public boolean isContextMenuOpen() {
		return false;
	}

	@Override
	public void setContextMenuOpen(boolean isCtxtMenuOpen) {
		 //No need
		
	}

	@Override
	public void closeMenu() {
		 //Ignored
		
	}


	@Override
	public void dismissProgressDialog() { 
		//Ignored		
	}

	@Override
	public void displayProgressDialog() { 	
		//Ignored		
	}

}
