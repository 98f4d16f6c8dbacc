/*
 * Shows a setting's choices as radio buttons by handing painting, pointer input, selection and
 * navigation to an inner SettingsValueListScreen subclass, which draws a radio button before each
 * list row. The outer widget holds the radio state, and the inner list holds the configuration
 * item and the value table. On Select the inner list stores the value at once but delays closing.
 * A timer task waits until a paint of the list has got through scrollPaint, then notifies the
 * handler and goes back.
 */
package com.welvavex.mobile.config;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.ContextMenu;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.RadioButtonWidget;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.WidgetHandler;
import com.welvavex.mobile.ui.font.CustomFont;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsValueRadioButtonScreen extends RadioButtonWidget implements PrimaryWidget {

    private SettingsValueList settingsValueList;
    private SettingsValueRadioButtonScreen settingsValueRadioButtonScreen;

    public SettingsValueRadioButtonScreen(PrimaryWidget back, ConfigurationItem configurationItem, String title, Hashtable possibleValues) {

        // The default layout is two columns with no header.
        this(2, false, back, configurationItem, title, possibleValues);
    }

    public SettingsValueRadioButtonScreen(int columns, boolean showHeader, PrimaryWidget back, ConfigurationItem configurationItem, String title, Hashtable possibleValues) {

        super(columns, showHeader);
        setTitle(title);

        // The inner list gets an empty title because the title is set on this outer screen. Its
        // constructor also copies the preselected row into this widget's radio selection.
        settingsValueList = new SettingsValueList(back, this, configurationItem, "", possibleValues);

        // This self reference is what the timer task passes to the handler's closed call.
        settingsValueRadioButtonScreen = this;
    }

    public LayoutInfo paint(GraphicsWrapper g, int x, int y, int width, int height) {
        return settingsValueList.paint(g, x, y, width, height);
    }

    public LayoutInfo scrollPaint(GraphicsWrapper g, int x, int y, int width, int height) {
        return settingsValueList.scrollPaint(g, x, y, width, height);
    }

    public boolean widgetKeyPressed(int keyCode) {
        boolean handledRBImpl = super.widgetKeyPressed(keyCode);
        // Both implementations get every key, even when the first has already handled it.
        boolean handledSVLImpl = settingsValueList.widgetKeyPressed(keyCode);
        if(handledRBImpl || handledSVLImpl) {
            Application.repaint();
        }
        // A repaint is asked for when either implementation handled the key, but true is returned
        // only when both did.
        return handledRBImpl && handledSVLImpl;
    }

    public boolean widgetPointerPressed(int x, int y) {
        return settingsValueList.widgetPointerPressed(x, y);
    }

    public boolean widgetPointerDragged(int x, int y) {
        return settingsValueList.widgetPointerDragged(x, y);
    }

    public boolean widgetPointerReleased(int x, int y) {
        return settingsValueList.widgetPointerReleased(x, y);
    }

    public boolean widgetPointerActivated(int x, int y) {
        boolean handledRBImpl = super.widgetPointerActivated(x, y);
        // The list's selection is synced from the radio selection only when the radio widget took
        // the press. Because && short-circuits, the list's own activation also runs only in that
        // case.
        if(handledRBImpl) {
            settingsValueList.setSelectedIndex(getSelected());
        }
        return handledRBImpl && settingsValueList.widgetPointerActivated(x, y);
    }

    public int getSelectedIndex() {
        return settingsValueList.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        settingsValueList.setSelectedIndex(index);
    }

    public int getRowIndex(int x, int y) {
        return settingsValueList.getRowIndex(x, y);
    }

    /**
     * @return The widget from which the setting is being changed.
     */
    public Widget getWidgetHandler() {
        return settingsValueList.getWidgetHandler();
    }

    /**
     * Sets the widget that will be notified when the setting is changed.
     * 
     * @param  widgetHandler  Must implement WidgetHandler.
     */
    public void setWidgetHandler(Widget widgetHandler) {
        settingsValueList.setWidgetHandler(widgetHandler);
    }
    public void back() {
        settingsValueList.back();
    }

    public String getBackText() {
        return settingsValueList.getBackText();
    }

    public String getCenterSoftkeyText() {
        return settingsValueList.getCenterSoftkeyText();
    }

    public PopupMenu getMenu() {
        return settingsValueList.getMenu();
    }

    public boolean showMenuBar() {
        return settingsValueList.showMenuBar();
    }

    public boolean showTitle() {
        return settingsValueList.showTitle();
    }
    
    public ContextMenu getContextMenu(){
        return null;
    }

    /*
     * List backing the radio button screen; each row is drawn with a radio button in front of the usual list output.
     */
    class SettingsValueList extends SettingsValueListScreen {

        /**
         * This reference to the outer screen is used to draw the buttons and, from the timer task,
         * to name the screen that closed.
         */
        private final SettingsValueRadioButtonScreen radioButtonScreen = SettingsValueRadioButtonScreen.this;

        /**
         * Set to false when paint starts and to true after scrollPaint returns. It is volatile
         * because the timer task reads it on the timer's thread.
         */
        private volatile boolean paintingCompleted;

        public SettingsValueList(PrimaryWidget back, RadioButtonWidget radioButtonWidget, ConfigurationItem configurationItem, String title, Hashtable possibleValues) {
            super(back, configurationItem, title, possibleValues);

           // disable the highlight of the list when on touchscreen handset
           boolean pureTouchScreenHandset = ConfigurationManager.getPureTouchHandset();
           // On pure touchscreen handsets the row background highlight is turned off.
           this.allowBackgroundHighlight = !pureTouchScreenHandset;

           radioButtonWidget.setSelected(getSelectedIndex());
        }

        public boolean isPaintingCompleted() {
            return this.paintingCompleted;
        }

        public LayoutInfo paint(GraphicsWrapper g, int x, int y, int width, int height) {
            this.paintingCompleted = false;

            return super.paint(g, x, y, width, height);
        }

        public LayoutInfo scrollPaint(GraphicsWrapper g, int x, int y, int width, int height) {
            LayoutInfo layoutInfo = super.scrollPaint(g, x, y, width, height);

            this.paintingCompleted = true;

            return layoutInfo;
        }

        // Outputs a radio button followed by the usual listwidget output.

        protected void drawRow(GraphicsWrapper g, int x, int y, int row, int[] columnWidths, int rowHeight, CustomFont customFont) {
            radioButtonScreen.drawButton(g, x, y, row, rowHeight);
            // The row's text is shifted right by the button image width plus a 2-pixel gap. With a
            // 16-pixel image, text starts at x + 18.
            super.drawRow(g, x + radioButtonScreen.radioButtonImage.getWidth() + 2, y, row, columnWidths, rowHeight, customFont);
        }

        // The Select key stores the chosen value and closes the screen once painting has finished.

        public boolean widgetKeyPressed(int keyCode) {
            boolean handled;

            if (keyCode == Keys.KEY_CODE_SELECT.keyCode) {

                // The value is stored right away, using the same label-to-value lookup as the base
                // class. The base class's Select handling is skipped, so only closing is delayed.
                configItem.setStringValue(values.get(getValue(getSelectedIndex(), 0)).toString());
                Timer paintTimer = new Timer();
                PaintTimerTask paintTimerTask = new PaintTimerTask(this);
                // The task holds its own Timer so it can cancel it once it has run.
                paintTimerTask.paintTimer = paintTimer;
                // run() executes about 500 ms later on the timer's background thread.
                paintTimer.schedule(paintTimerTask, 500);
                handled = true;
            }
            else {
                handled = super.widgetKeyPressed(keyCode);
            }

            return handled;
        }

        class PaintTimerTask extends TimerTask {

            private SettingsValueList settingsValueList;
            private Timer paintTimer;
            private final SettingsValueList list = SettingsValueList.this;

            public PaintTimerTask(SettingsValueList settingsValueList) {
                this.settingsValueList = settingsValueList;
            }

            public void run() {
                // Loops without sleeping until a paint of this list has passed through
                // scrollPaint.
                while(!settingsValueList.isPaintingCompleted()) {
                }

                // The handler is told that the outer radio button screen closed, not the inner
                // list.
                if(null != list.getWidgetHandler()) {
                    ((WidgetHandler)list.getWidgetHandler()).closed(radioButtonScreen.settingsValueRadioButtonScreen);
                }

                // Switches to the previous widget, if one was given.
                list.back();

                if(null != paintTimer) {
                    // Cancelling the timer ends its background thread after this one-shot task.
                    paintTimer.cancel();
                }
            }
        }
    }
}
