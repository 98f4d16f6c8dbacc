package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.actions.Action;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuItemHandler;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.font.CustomFont;

/**
 * This class represents the Widget used to notify the user that the evaluation application has expired and to display some explanatory text.
 * 
 */
public class SubscriptionValidationWidget extends MultiWidget implements Action, PrimaryWidget, PopupMenu {
    
    public static final String LABEL_CMD_TRY = "Try"; 
    public static final String LABEL_CMD_NEXT = "Next"; 
    public static final String LABEL_CMD_BACK = "Back";
    public static final String LABEL_CMD_EXIT = "Exit";
    public static final String LABEL_CMD_CLOSE = "Close";

    public static boolean SHOW_TITLE = true;
    public static boolean SHOW_MENU_BAR = true;

    /**
     * Default is white, 0x00FFFFFF.
     */
    private int backgroundColor = 0x00FFFFFF;
    private UserInputWidget subscriptionCodeInputBox;
    private SuccessFailListener listener;
    private MenuItemHandler menuItemHandler;
    private String subscriptionCode;
    private String title;
    protected String backButtonLabel = LABEL_CMD_BACK;
    
    /**
     * Creates a new SubscriptionValidationWidget
     * 
     * @param prevSubscriptionCode
     *            The subscription code the user entered the last time they
     *            attempted to validate the application. Does <b>NOT</b> have to
     *            be an invalid subscription code. Can be null.
     * @param evaluationMessageLabel
     *            The text the user will see when they first see this page
     * @param messageFont
     *            The font to use when displaying the text in the widget. If
     *            null the default font for the platform will be used
     * @param label
     *            The text label to display beside the text box for the user to
     *            enter a subscription code
     * @param maxTextLength
     *            The maximum number of digits to allow the user to enter
     * @param textBoxFont
     *            The font to use when the user types in the subscription text
     *            field. If null, the default font for the system will be used.
     * @param showTextBoxBorder
     *            True indicates that a border should be drawn around the text
     *            region. False means no border.
     */
    public SubscriptionValidationWidget(String prevSubscriptionCode, String title, String evaluationMessageLabel, CustomFont messageFont, String label, int maxTextLength, CustomFont textBoxFont, boolean showTextBoxBorder) {
        backButtonLabel = LABEL_CMD_BACK;
        this.title = title;
        SimpleTextWidget messageTextArea;
        
        if (messageFont != null) {
            messageTextArea = new SimpleTextWidget(evaluationMessageLabel, messageFont);
        } else {
            messageTextArea = new SimpleTextWidget(evaluationMessageLabel);
        }
        
        addWidget(messageTextArea);
        
        String currentSubscriptionCode;
        
        // A null previous code becomes empty, so the input box always starts from a string.
        if (prevSubscriptionCode == null) {
            currentSubscriptionCode = "";
        } else {
            currentSubscriptionCode = prevSubscriptionCode;
        }
        
        // Touch platforms get a CustomTextBoxWidget in numeric mode; the others get a
        // NumericTextBoxWidget.
        if (Application.getPlatformProvider().supportsTouchEvents()) {
            subscriptionCodeInputBox = new CustomTextBoxWidget(evaluationMessageLabel, currentSubscriptionCode, maxTextLength, CustomTextBoxWidget.NUMERIC_MODE);
        } else {
            subscriptionCodeInputBox = new NumericTextBoxWidget(evaluationMessageLabel, currentSubscriptionCode, maxTextLength);
            subscriptionCodeInputBox.setActive(true);
        }
        
        addWidget(subscriptionCodeInputBox);
        // Activated and focused in both branches so that key input goes to the code box.
        subscriptionCodeInputBox.setActive(true);
        setFocusedWidget(subscriptionCodeInputBox);
    }
    
    /**
     * Creates a new SubscriptionValidationWidget
     * 
     * @param expiredMessageLabel
     *            The text the user will see when they first see this page
     * @param label
     *            The text label to display beside the text box for the user to
     *            enter a subscription code
     * @param maxTextLength
     *            The maximum number of digits to allow the user to enter
     */
    public SubscriptionValidationWidget(String title, String expiredMessageLabel, String label, int maxTextLength) {
        // Starts with an empty code, the default fonts and a bordered text box.
        this("", title, expiredMessageLabel, null, label, maxTextLength, null, true);
    }
    
    /**
     * Sets the background color of the widget. Useful if the container Widget's
     * background is transparent so things like text and images don't have a
     * background color.
     * 
     * @param newBackgroundColor
     *            The background color fo this widget. Value depends on the
     *            implementation but values are usually contained in the range
     *            0 - 0x00FFFFFF. Values greater then 0x00FFFFFF may cause
     *            unpredictable results.
     */
    public void setBackgroundColor(int newBackgroundColor) {
        backgroundColor = newBackgroundColor;
        Application.getApplicationContainer().repaint();
    }
    
    /**
     * Gets the subscription code. This code was entered by the user on this
     * widget.
     * 
     * @return The subscription code last entered by the user on this widget.
     */
    public String getSubscriptionCode() {
        return subscriptionCode;
    }
    
    /**
     * An empty label hides the back button. refreshMenu redraws the menu bar so the change shows
     * at once.
     */
    public void removeOrRestoreBackButton(boolean removeBackButton) {
        if (removeBackButton) {
            backButtonLabel = "";
        } else {
            backButtonLabel = LABEL_CMD_BACK;
        }
        Application.getApplicationContainer().refreshMenu();
    }
    
    /**
     * Fills the whole area, then insets the children 3 pixels from the left and top; width and
     * height are passed on unchanged.
     */
    public LayoutInfo paint(GraphicsWrapper grx, int left, int top, int width, int height) {
        grx.setColor(backgroundColor);
        grx.fillRect(left, top, width, height);
        return super.paint(grx, left + 3, top + 3, width, height);
    }    
    
    public void execute(ActionSequence actionSequence) {
        // Running this as an action only makes it the current widget.
        Application.setWidget(this);
    }
    
    public void setListener(SuccessFailListener listener) {
        this.listener = listener;
    }
    
    /**
     * Back goes through the handler with the current back label as identifier and command type 0.
     * With no handler it does nothing.
     */
    public void back() {
        if (menuItemHandler != null) {
            Object[] callbackInfo = {this, backButtonLabel};
            menuItemHandler.handleMenuItem(callbackInfo, 0);
        }
    }
    
    public String getBackText() {
        return backButtonLabel;
    }
    
    public PopupMenu getMenu() {
        return this;
    }
    
    public String getTitle() {
        return title;
    }
    
    public boolean showMenuBar() {
        return SHOW_MENU_BAR;
    }
    
    public boolean showTitle() {
        return SHOW_TITLE;
    }
    
    public void addMenuItems(ListWidget menuList) {
        menuList.append(new Object[] {LABEL_CMD_NEXT}, LABEL_CMD_NEXT);
        // Only the label differs by manufacturer; both branches use LABEL_CMD_CLOSE as the
        // identifier, so the handler sees one value.
        if (Application.getPlatformProvider().getManufacturerName().equals("Research In Motion")) {
            menuList.append(new Object[] {LABEL_CMD_CLOSE}, LABEL_CMD_CLOSE);
        } else {
            menuList.append(new Object[] {LABEL_CMD_EXIT}, LABEL_CMD_CLOSE);
        }
    }
    
    public String getMenuLabel() {
        return MenuListener.DEFAULT_MENU_LABEL;
    }
    
    public int menuItemSelected(int commandType, Object identifier) {
        // Every selection first stores the typed text in the configuration, so the handler reads
        // the current code from there.
        ConfigurationManager.subscriptionCode.set(subscriptionCodeInputBox.getText());
        if (menuItemHandler != null) {
            Object[] callbackInfo = {this, identifier};
            menuItemHandler.handleMenuItem(callbackInfo, commandType);
            // The handler may replace callbackInfo[1] with "Error" to suppress the success
            // callback. Without a handler, success fires for any item.
            if (!(callbackInfo[1] instanceof String && "Error".equals(callbackInfo[1]))) {
                if (listener != null) {
                    listener.success(this);
                }
            }
        } else if (listener != null) {
            listener.success(this);
        }
        // Always 3, so a SubMenuScreen showing this menu closes all submenus without returning to
        // its base page.
        return 3;
    }
    
    /**
     * Sets a handler to handle menu items.
     * 
     * @param newMenuItemHandler
     *            The MenuItemHandler to set
     */
    public void setMenuItemHandler(MenuItemHandler newMenuItemHandler) {
        menuItemHandler = newMenuItemHandler;
    }
    
    public String getCenterSoftkeyText() {
        return "";
    }
    
    public ContextMenu getContextMenu() {
        return null;
    }
    
}
