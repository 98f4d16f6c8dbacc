package com.welvavex.mobile.ui;

import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.IConfirmationListener;

import java.util.Vector;

/**
 * The interface used to defined the Application Container. The application
 * container is the thing responsible for drawing the title, menu and modal
 * dialogs sections of the UI. The application container also has a single
 * PrimaryWidget that dictates what to draw in the main section of the UI. In
 * addition the application container also defines the Application Menu.
 * 
 * The following describe the relationship between the different parts of the UI
 * according to their indices. Each cell is one of the following depending on if
 * the UI is in Portrait or in a Modal Dialog:
 * 
 * Portrait:
 * 
 * ---------------------------- |0|Application Title,Battery Status|
 * ---------------------------- | 1 Application Content | |
 * -------------------------- |2|Select,SoftKeys,DateTime| ----------------------------
 * ---------------------------- |0| Modal Widget Title | ----------------------------
 * |1| Modal Widget Content | -----------------------------
 * 
 * Landscape:
 * 
 * ---------------------------------------------------------------------- |0| |1|
 * | Application Title | Application Content | | | ---------------------------
 * ---------------------------- | | | DateTime,BatteryStatus| | | --------------------------
 * ---------------------------------------------------------------------- | | |1|
 * | --------------------------- ---------------------------------------------
 */
public interface ApplicationContainer {

	/**
	 * Returns this screen's UI Widget. This widget can be a mobile design or a
	 * desktop design.
	 * 
	 * @return
	 */
	public PrimaryWidget getWidget();

	/**
	 * Sets this screen's UI Widget. This widget is the primary widget that
	 * drawn on the Screen. This widget is what pressing an icon in the
	 * application menu will choose.
	 * 
	 * @param widget
	 *            this screen's widget
	 */
	public void setWidget(final PrimaryWidget widget);

	/**
	 * Gets the width of this screen. Usually this will be the area where the
	 * Primary widget will draw including border but but the status bar and
	 * menu.
	 * 
	 * @return the width
	 */
	public int getWidth();

	/**
	 * Gets the height of this screen.. Usually this will be the area where the
	 * Primary widget will draw including border but but the status bar and
	 * menu.
	 * 
	 * @return the height
	 */
	public int getHeight();

	/**
	 * Whether the device is in landscape mode or portrait mode
	 * 
	 * @return true if the device is in landscape mode, otherwise false
	 */
	public boolean isLandscape();

	/**
	 * Sets the title of this screen.
	 * 
	 * @param title
	 *            the title of the screen
	 */
	public void setTitle(final String title);

	/**
	 * Handles when an alert is raised. If it is a blocking alert then this will
	 * guarantee the alert is shown to the user.
	 * 
	 * @param alert
	 *            the alert being raised.
	 */
	public void alert(final AlertWidget alert);

	/**
	 * Variant of alert(AlertWidget) with a listener. AlertWidget calls confirmAction(true, "ok")
	 * on that listener when the alert is dismissed by key or by touch.
	 */
	public void alert(String title, String message, IConfirmationListener alertListener);

	/**
	 * Convenience method for setAlert. Creates a blocking AlertWidget with
	 * default parameters when testing
	 * 
	 * @param title
	 *            - The title to be displayed in the AlertWidget.
	 * @param message
	 *            - The message to be displayed in the AlertWidget.
	 */
	public void blockingAlert(final String title, final String message);

	/**
	 * Convenience method for alert. Creates an AlertWidget with the given
	 * title and message.
	 * 
	 * @param title
	 *            - The title to be displayed in the AlertWidget.
	 * @param message
	 *            - The message to be displayed in the AlertWidget.
	 * @return the created AlertWidget
	 */
	public AlertWidget alert(final String title, final String message);

	/**
	 * Shows a confirmation dialog.
	 * 
	 * @param title
	 *            - The title to be displayed in the dialog.
	 * @param message
	 *            - The message to be displayed in the dialog.
	 * @param alertListener
	 *            - Listener informed of the user's choice.
	 * @param okText
	 *            - The text of the ok button.
	 */
	public void confirm(final String title, final String message, final IConfirmationListener alertListener, final String okText);

	/**
	 * Handles keyPress event on the TabbedScreen. These events get passed down
	 * the widget hierarchy.
	 * 
	 * @param keyCode
	 *            the keyCode
	 * @return true if a widget is returning true otherwise false
	 */
	public boolean keyPressed(final int keyCode);

	/**
	 * Handles keyRepeated event on the TabbedScreen. These events get passed
	 * down the widget hierarchy.
	 * 
	 * @param keyCode
	 *            the keyCode
	 * @return true if a widget is returning true otherwise false
	 */
	public boolean keyRepeated(final int keyCode);

	/**
	 * Handles keyReleased event on the TabbedScreen. These events get passed
	 * down the widget hierarchy.
	 * 
	 * @param keyCode
	 *            the keyCode
	 * @return true if a widget is returning true otherwise false
	 */
	public boolean keyReleased(final int keyCode);

	/**
	 * Handles pointerPressed event on the TabbedScreen. These events get passed
	 * down the widget hierarchy.
	 * 
	 * @param x
	 *            the x coordinate of the event
	 * @param y
	 *            the y coordinate of the event
	 */
	public void pointerPressed(final int x, final int y);

	/**
	 * Handles pointerDragged event on the TabbedScreen. These events get passed
	 * down the widget hierarchy.
	 * 
	 * @param x
	 *            the x coordinate of the event
	 * @param y
	 *            the y coordinate of the event
	 */
	public void pointerDragged(final int x, final int y);

	/**
	 * Handles pointerReleased event on the TabbedScreen. These events get
	 * passed down the widget hierarchy.
	 * 
	 * @param x
	 *            the x coordinate of the event
	 * @param y
	 *            the y coordinate of the event
	 */
	public void pointerReleased(final int x, final int y);

	/**
	 * Handles pointerActivated event on the TabbedScreen. These events get
	 * passed down the widget hierarchy.
	 * 
	 * @param x
	 *            the x coordinate of the event
	 * @param y
	 *            the y coordinate of the event
	 */
	public void pointerActivated(final int x, final int y);

	/**
	 * Paints the UI to the screen.
	 * 
	 * @param graphics
	 *            the object to paint on.
	 */
	public void paint(final GraphicsWrapper graphics);

	/**
	 * Refresh the application menu. This is useful for selecting things in the
	 * application menu that uses changes based on sub elements on other
	 * elements in other sections of the UI.
	 */
	public void refreshMenu();

	/**
	 * Closes the application menu if it is open.
	 */
	public void closeMenu();

	/**
	 * Returns whether the application menu is open
	 * 
	 * @return true if the application menu is open otherwise false
	 */
	public boolean isMenuOpen();

	/**
	 * Returns whether the context menu is open to screen
	 * 
	 * @return true if the context menu is open otherwise false
	 */
	public boolean isContextMenuOpen();

	/**
	 * Sets whether the context menu is open to the screen
	 * @param open - whether the context menu is open
	 */
	public void setContextMenuOpen(final boolean open);

	/**
	 * Resets the current selected element whenever a screen is opened.
	 */
	public void resetSelectedElement();

	/**
	 * Displays the specified Widget on top of all other Widgets on the Screen.
	 * 
	 * The displayed Widget becomes completely responsible for all pointer and
	 * key events until it is removed using closeModalDialog.
	 * 
	 * Only the most recently shown on is painted, responds to key press,etc
	 * 
	 * @param widget
	 *            the widget to add.
	 */
	public void displayModalDialog(Widget widget);

	/**
	 * displayProgressDialog
	 * shows the progress dialog. This is useful for showing the user something
	 * is taking place when they might not see any other UI
	 */
	public void displayProgressDialog();

	/**
	 * dismissProgressDialog
	 * closes the progress dialog that is currently open. Both this and the
	 * above method should be used in pairs
	 */
	public void dismissProgressDialog();

	/**
	 * Returns whether a modal dialog is currently being shown
	 * 
	 * @return whether a modal dialog is currently being shown
	 */
	public boolean isModalDialogShown();

	/**
	 * Closes the specified Widget that was previously added to the Screen using
	 * displayModalDialog
	 * 
	 * @param widget
	 *            the widget to remove.
	 */
	public void closeModalDialog(Widget widget);

	/**
	 * Hides each frame borders
	 */
	public void hideFrameBorders();

	/**
	 * Whether this screen is being shown.
	 * 
	 * @return true if this screen is currently being shown; otherwise false
	 */
	public boolean isShown();

	/**
	 * Sets the message shown while waiting.
	 */
	public void setWaitMessage(final String message);

	/**
	 * Shows a short-lived message.
	 */
	public void toast(final String title, final String text, final int duration);

	/**
	 * Sets the current displayscreen for the ApplicationContainer get/set if current displayscreen is being shown.
	 */
	public void setDisplayScreen(final DisplayScreen displayScreen);

	/**
	 * Gets the current displayscreen for the ApplicationContainer get/set if current displayscreen is being shown.
	 * @return
	 */
	public DisplayScreen getDisplayScreen();

	/**
	 * Marks the region of the screen identified by the parameters
	 * as needing to be redrawn.
	 * @param x - the x coordinate of the left edge of the region.
	 * @param y - the y coordinate of the top edge of the region.
	 * @param width - the width of the region.
	 * @param height - the height of the region.
	 */
	public void repaintRegion(int x, int y, int width, int height);

	/**
	 * Marks the region of the screen visible within the UI as needing to be redrawn.
	 */
	public void repaint();

	/**
	 * @param frameWidget - the FrameWidget being shown by this application container.
	 */
	public void setFrameWidget(FrameWidget frameWidget);

	/**
	 * getModalDialogQueue
	 * 
	 * @return the modal dialog qeueue
	 */
	public Vector getModalDialogQueue();
	
	/**
	 * Opens the context menu. Its open state is reported by isContextMenuOpen and can be set by
	 * setContextMenuOpen.
	 */
	public void openContextMenu();
}
