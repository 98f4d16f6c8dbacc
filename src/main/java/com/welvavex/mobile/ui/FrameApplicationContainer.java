package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.IConfirmationListener;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.TransparentWidget;
import com.welvavex.mobile.util.Film;
import com.welvavex.mobile.util.ImageUtil;

import java.util.Vector;

/**
 * Container for system independent classes. Integrates with ApplicationContainer and FrameWidget to display application.
 * Implenentation of this classes should hold all platform specific things like forms, screens, canvases,
 * so all features that use it will be platform independent.
 * 
 *
 */
public class FrameApplicationContainer implements ApplicationContainer 
{
	/** Widget that will prepare picture of application */
	protected FrameWidget frames;
	/** If tab sizes are set and correct **/
	protected boolean tabSizesSet;
	/** If context menu is opened **/
	protected boolean isContextMenuOpen;
	private long lastPaintRequest;
	private long lastActualPaint;
	/**
	 * Both thresholds are in milliseconds and are compared with System.currentTimeMillis()
	 * differences in repaint(): 200 applies to the newest request and 2500 to the last real paint.
	 */
	private final int MINIMUM_PAINT_REQUEST_THRESHOLD = 200;
	private final int MAXIMUM_PAINT_OCCURANCE_THRESHOLD = 2500;
	/**
	 * At most one delayed-paint thread is alive at once. Later requests while it runs only move
	 * lastPaintRequest forward.
	 */
	private Thread delayedPaintThread;
	/** Indicates, if full screen mode of native canvas should be used **/
	protected boolean isFullScreenMode = !ConfigurationManager.suppressFullScreenMode.get();
	/**
	 * If we're on a low memory device, the image cache is cleared when the widget changes.
	 */
	protected boolean lowMem = ConfigurationManager.Bugs.lowMemory.get();
	/**
	 * If application is running
	 */
	private volatile boolean running = true;

	/**
	 * If the softkey command has to be updated on the next paint
	 */
	private boolean softkeyNeedsUpdated = true;
	
	/**
	 * On low memory devices, forces a call to System.gc() every 
	 * 15 paints.
	 */
	private int performGCCounter = 1;
	
	protected DisplayScreen canvas;
	
	/** enables softkeys **/
	protected boolean softKeysEnabled;
	
	/**
	 * Softkey bar anchor per orientation, with index 0 for portrait and 1 for landscape as paint()
	 * computes it. Both start at 32, the value of GraphicsWrapper.BOTTOM.
	 */
	protected int[] menuBarEdges;
	
	/**
	 * 0 is portrait and 1 is landscape. It is recomputed from the canvas size on every paint.
	 */
	protected int currentOrientation;
	
	public FrameApplicationContainer(DisplayScreen canvas)
	{
		//Setup the screen, and create the frame widget
		this.canvas = canvas;
		
		canvas.setContainer(this);
		canvas.setFullScreenMode(isFullScreenMode);
		
		canvas.initFonts();
		// setFrameWidget activates the new frame. frames is still null here, so nothing is
		// deactivated.
		setFrameWidget(new FrameWidget(this));
		
		softKeysEnabled = true;
		
		menuBarEdges = new int[2];
		
		menuBarEdges[0] = 32;
		menuBarEdges[1] = 32;
		currentOrientation = 0;
	}
	
	public int getMenubarEdge()
	{
		return frames.getSoftkeyBarAnchor();
	}
	
	/**
	 * orientation must be 0 or 1, or it overruns menuBarEdges. The anchor applies at once only for
	 * the current orientation; otherwise paint() applies it after the next rotation.
	 */
	public void setMenuBarOrientation(int orientation, int edge)
	{
		menuBarEdges[orientation] = edge;
		if (orientation == currentOrientation)
		{
			frames.setSoftkeyBarAnchor(edge);
		}
	}
	
	public void flipSoftKeys(boolean flip)
	{
		frames.setSoftkeyFlip(flip);
	}
	
	/*
	 * The current primary widget being displayed
	 */
	public void setWidget(PrimaryWidget w) {
		// Brings this canvas to the front only when no external container is showing, so a visible
		// external container keeps the display.
		if (Application.getExternalContainer() == null ||
		    !Application.getExternalContainer().isShown()) {
			switchToSelf();
		}
		// On low-memory devices the image cache is cleared only on a real widget change. Setting
		// the same widget again keeps cached images.
		if(w != frames.getWidget() && lowMem) {
			ImageUtil.clearImageCache();
		}
		frames.setWidget(w);
		
		refreshMenu();
		repaint();
	}

	/**
	 *@return - the current primary widget being displayed
	 */
	public PrimaryWidget getWidget() {
		return frames.getWidget();
	}

	/**
	 * A square screen counts as portrait, the same rule paint() uses for orientation.
	 */
	public boolean isLandscape()
	{
		return getWidth() > getHeight();
	}
	
	/**
	 * The bounds are ignored and the whole canvas is repainted.
	 */
	public void repaintRegion(int left, int top, int width, int height) {
		repaint();
	}
	
	public void switchToSelf() {
		canvas.setFullScreenMode(isFullScreenMode);
		canvas.setCurrent();
	}
	
	
	/*
	 * This is called when the canvas should be redrawn
	 */
	public void paint(GraphicsWrapper g) 
	{		
		int w = getWidth();
		int h = getHeight();
		
		// The counter starts at 1, so System.gc() runs on the 15th, 30th, 45th paint and so on.
		if (ConfigurationManager.Bugs.lowMemory.get() && performGCCounter % 15 == 0)
		{
			System.gc();
		}
		performGCCounter++;

		// Reset the clip to the whole canvas so the background fill is not limited by an earlier
		// clip.
		g.setClip(0, 0, w, h);
		
		// 1 is landscape, 0 is portrait
		int newOrientation = (w > h ? 1 : 0);
		if (newOrientation != currentOrientation)
		{
			currentOrientation = newOrientation;
			softkeyNeedsUpdated = true;
		}
		// Re-applied on every paint so that a rotation picks up the anchor stored for the new
		// orientation.
		frames.setSoftkeyBarAnchor(menuBarEdges[currentOrientation]);
		
		PrimaryWidget widget = frames.getWidget();

		int topEdge = (showTitle() ? StyleSheet.MarginFrameTop : 0);
		int bottomEdge = (showMenuBar() ? StyleSheet.MarginFrameBottom : 0);
		
		// make sure we do draw the background so that the old rendering is removed
		if (!(frames.getWidget() instanceof TransparentWidget)) {
			g.setColor(StyleSheet.ColorBackground);
			g.fillRect(0, 0, w, h);
		}

		// Example: on a 240x320 canvas with a 30 px top margin and a 40 px bottom margin, the
		// widget gets y 30 and height 250.
		int widgetX = 0, widgetY = topEdge, widgetW = getWidth(), widgetH = (getHeight() - widgetY - bottomEdge);
		
		g.setClip(widgetX, widgetY, widgetW, widgetH);
		
		if (widget != null) {
			// Errors from the widget are logged and swallowed, so the frame, softkeys and overlays
			// are still drawn.
			try {
				if (widget instanceof TabbedCollectionWidget)
				{
					((TabbedCollectionWidget)widget).setFullScreen(frames.isFullScreen());
				}
				widget.paint(g, widgetX, widgetY, widgetW, widgetH);
			}catch (Throwable t) {					
				Debug.debugWrite("Error Painting Widget: " + t);
			}
		}

		// Widen the clip again so the frame, title, softkeys and overlays can draw outside the
		// widget area.
		g.setClip(0, 0, getWidth(), getHeight());
		
		//TODO this needs to be made general somehow
		if (ConfigurationManager.isAndroid.get() && frames.isMenuOpen())
		{
			Film.grayOut(getWidth(), getHeight(), g);
		}
		
		//Update the softkey menu if needed
		if (softkeyNeedsUpdated)
		{
			softkeyNeedsUpdated = false;
			frames.updateSoftkeyCommand();
		}
		
		if (!frames.isFullScreen()) {
			frames.drawFrame(g, 0, 0, getWidth(), getHeight(), topEdge, 0, bottomEdge, 0);

			if (showTitle())
			{
				// showTitle() is false for a null widget, so widget is non-null in this branch.
				frames.drawTitle(g, widget.getTitle(), 
						(widget instanceof TabbedCollectionWidget && !Application.getPlatformProvider().supportsTouchEvents()),
						0, 0, getWidth(), StyleSheet.MarginFrameTop);
			} else if (!ConfigurationManager.showAppTitleBar.get() && widget != null){
				setTitle(widget.getTitle());
			}
			
			if (showMenuBar())
			{
				frames.drawSoftKeyCommand(g, widget, 0, 0, getWidth(), getHeight());
			} else {
				frames.clearSoftkeyRegions();
			}
			
			
		}
		// By default, overlays cover the area from the top of the canvas down to the softkey bar.
		int ofY = 0, ofH = getHeight() - bottomEdge; 
		
		if (isModalDialogShown()) {
			// Element 0 of the queue is the dialog whose type decides the overlay area.
			Widget shownWidget = (Widget) frames.getModalDialogQueue().elementAt(0);
			ofY = topEdge ;
			ofH = getHeight();
			if(shownWidget instanceof PrimaryWidget )
			{
				// A PopupMenu that shows both a title and a menu bar gets only the space between
				// them.
				if(shownWidget instanceof PopupMenu  )
				{
					if (((PrimaryWidget) shownWidget).showMenuBar() && ((PrimaryWidget) shownWidget).showTitle() )
					{
						ofY = topEdge ;
						ofH = getHeight() - bottomEdge - topEdge;
					}
				}
			}
			
		}else if(isContextMenuOpen())
		{
				// Overlays for an open context menu span the whole canvas.
				ofY = 0 ;
				ofH = getHeight();
		}
		
		//Draw any overlays over the current widget
		frames.drawOverlays(g, 0, ofY, getWidth(), ofH);
	}

	
	/**
	 * Sets the title.  No effect here.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
	}
	
	//Callbacks
	
	/*
	 * From CustomItem or Canvas
	 * @see com.welvavex.mobile.ui.ApplicationContainer#keyPressed(int)
	 */
	public boolean keyPressed(int keyCode) {
		// Debug key sequences are checked first, and a key they consume never reaches the widget.
		boolean handledDebugOrCurrent = Debug.checkDebugKeyCodeSequence(keyCode);
		
		if (!handledDebugOrCurrent)
		{
			handledDebugOrCurrent = frames.widgetKeyPressed(keyCode);
		}
		
		return handledDebugOrCurrent;
	}
	
	/**
	 * Handles a keyRepeated event.  Just sends it to the widget.
	 * 
	 * @param keyCode
	 */
	public boolean keyRepeated(int keyCode)
	{
		return frames.widgetKeyRepeated(keyCode);
	}
	
	public boolean keyReleased(int keyCode)
	{
		return frames.widgetKeyReleased(keyCode);
	}
	
	public void pointerPressed(int x, int y)
	{
		frames.widgetPointerPressed(x, y);
	}
	
	public void pointerDragged(int x, int y)
	{
		frames.widgetPointerDragged(x, y);
	}
	
	public void pointerReleased(int x, int y)
	{
		frames.widgetPointerReleased(x, y);
	}
	
	public void pointerActivated(int x, int y)
	{
		frames.widgetPointerActivated(x, y);
	}
	
	public void refreshMenu() {
		frames.refreshMenu();
		softkeyNeedsUpdated = true;
	}
	
	public void setFrameWidget(FrameWidget frames) {
		// The old frame is deactivated before the new one is activated, so only one frame is
		// active. GpsFrameWidget ties its location listener to this state.
		if(this.frames != null){
			this.frames.setActive(false);
		}
		
		this.frames = frames;
		this.frames.setActive(true);
	}
	
	public FrameWidget getFrameWidget() {
		return frames;
	}
	
		
	public void alert(AlertWidget w) {
		displayModalDialog(w);
	}
	
	/**
	 * Present the user with an asynchronous alert on the top of the screen.
	 * This alert will not hold up the application in any way, if blocking is desired
	 * then call alert(title, message, true);
	 * 
	 * @param title
	 * @param message
	 */
	public AlertWidget alert(String title, String message) {
		return alert(title, message, false);
	}
	
	public void alert(String title, String message, IConfirmationListener listener) {
		AlertWidget alertWidget = new AlertWidget(title, message, listener);
		
		displayModalDialog(alertWidget);
	}
	
	public AlertWidget alert(String title, String message, boolean blocking) {
		AlertWidget alertWidget = new AlertWidget(title, message, blocking);
		
		displayModalDialog(alertWidget);
		
		return alertWidget;
	}
	
	public void blockingAlert(String title, String message) {
		alert(title, message, true);
	}
	
	public void toast(String title, String message, int durationInSecs)
	{
		ToastWidget toast = new ToastWidget(title, message, durationInSecs);
		
		frames.displayToast(toast);
	}
	
	/**
	 * Put a confirm message on the queue for display.
	 * The listener's confirmationResponse, and confirmationCancelled
	 * methods are called based on the user's choice.
	 * 
	 * 
	 * @param listener
	 * @param tag
	 * @param message
	 */
	public void confirm(String title, String message, IConfirmationListener listener, String tag) {
		displayModalDialog(new ConfirmationWidget(title, message, listener, tag));
	}

	
	/**
	 * Put a wait message on the queue for display.
	 * Giving a null message will cancel the current wait message.
	 * 
	 * @param message
	 */
	public void setWaitMessage(String message) {
		
		// Only the first wait message is removed. The break is needed because length is cached and
		// removal shifts later elements. A null message only clears.
		for (int i = 0, length = frames.getModalDialogQueue().size(); i < length; i++) {
			Widget w = (Widget) frames.getModalDialogQueue().elementAt(i);
			
			if (w instanceof WaitMessageWidget) {
				frames.getModalDialogQueue().removeElementAt(i);
				break;
			}
		}
		
		if (message != null) {
			displayModalDialog(new WaitMessageWidget(ResourceManager.getString("pleaseWait"), message));
		}
	}
	
	public void displayModalDialog(Widget widget) {
		
		frames.displayModalDialog(widget);

		if (widget instanceof AlertWidget)
		{
			if (((AlertWidget) widget).isBlocking())
			{
				// Block until the alert has been dismissed
				final int SLEEP = 250;
				// Blocks the calling thread, polling every 250 ms until the alert leaves the queue
				// or running goes false. Interrupts are ignored and do not end the wait.
				while (running && frames.getModalDialogQueue().contains(widget)) 
				{
					try
					{
						Thread.sleep(SLEEP);
					}
					catch (InterruptedException ie)
					{}
				}
			}
		}
		
	}
	
	public Vector getModalDialogQueue() {
		return frames.getModalDialogQueue();
	}
	
	/** 
	 * Disposes this modal dialog.
	 * @param widget
	 */
	public void closeModalDialog(Widget widget)
	{
		frames.closeModalDialog(widget);
	}
	
	public boolean showTitle()
	{
		// The title shows only when configuration enables it, the frame is not full screen, and a
		// widget exists and asks for it.
		return ConfigurationManager.showAppTitleBar.get() && !frames.isFullScreen() && frames.getWidget() != null 
				&& frames.getWidget().showTitle();
	}
	
	private boolean showMenuBar()
	{
		return !frames.isFullScreen() && softKeysEnabled && frames.getWidget() != null 
				&& frames.getWidget().showMenuBar();
	}
	
	public int getHeight()
	{
		return canvas.getHeight();
	}
	
	public int getWidth()
	{
		return canvas.getWidth();
	}
	
	public boolean isShown() 
	{
		return canvas.isShown();
	}
	
	public void repaint()
	{
		if (ConfigurationManager.Bugs.paintsSlowly.get())
		{
			lastPaintRequest = System.currentTimeMillis();
			if (delayedPaintThread == null || !delayedPaintThread.isAlive())
			{
				delayedPaintThread = new Thread() {
					public void run() {
						// The thread sleeps in 50 ms steps while the last request is under 200 ms
						// old and the last real paint under 2500 ms old, then paints once.
						while (System.currentTimeMillis() - lastPaintRequest < MINIMUM_PAINT_REQUEST_THRESHOLD &&
							   System.currentTimeMillis() - lastActualPaint < MAXIMUM_PAINT_OCCURANCE_THRESHOLD)
						{
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								
							}
						}
						// Recorded before repainting, so the next thread measures the 2500 ms
						// limit from this paint.
						lastActualPaint = System.currentTimeMillis();
						canvas.repaint();
					}
				};
				delayedPaintThread.start();
			}
		} else {
			canvas.repaint();
		}
	}
	
	public DisplayScreen getDisplayScreen()
	{
		return canvas;
	}

	public void setDisplayScreen(DisplayScreen displayScreen) {
		canvas = displayScreen;
	}
	
	public void openContextMenu() 
	{
		frames.openContextMenu();
	}
	
	public boolean isMenuOpen() 
	{
		return frames.isMenuOpen();
	}
	
	public boolean isContextMenuOpen() 
	{
		return isContextMenuOpen;
	}
	
	public void setContextMenuOpen(boolean isCtxtMenuOpen) 
	{
		isContextMenuOpen = isCtxtMenuOpen;
	}
	
	public ContextMenu getContextMenu() 
	{
		// Always null here, because this container keeps only the isContextMenuOpen flag.
		return null;
	}
	
	public boolean isModalDialogShown() 
	{
		return frames.isModalDialogShown();
	}

	public void dismissProgressDialog() 
	{
		// no effect here
	}
	public void displayProgressDialog() 
	{
		// no effect here
	}
	public void hideFrameBorders() 
	{
		frames.hideFrameBorders();
	}
	public void closeMenu() 
	{
		// Only the context menu flag is cleared; menus opened through frames stay as they are.
		if(isContextMenuOpen()){
			setContextMenuOpen(false);
		}	
	}

	public void resetSelectedElement()
	{
		frames.resetSelectedElement(frames.getWidget());
	}
}
