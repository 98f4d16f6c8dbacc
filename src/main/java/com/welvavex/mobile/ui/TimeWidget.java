/*
 * Edits a time of day as a composite of hour and minute text boxes plus an am/pm radio choice, all
 * added as child widgets of a MultiWidget. The 24-hour constructor converts its input into the
 * 12-hour form the main constructor stores, and the getters read back whatever text and selection
 * the children hold. Painting lays the three children out on one row with a colon between hour and
 * minute, and up/down keys move focus into the hour box and back out of it.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;
import com.welvavex.mobile.ui.widgets.MultiWidget;
import com.welvavex.mobile.util.TextUtil;

/**
 * Defines a widget that will display a time value.
 */
public class TimeWidget extends MultiWidget {

	/**
	 * The hour entry
	 */
	private CustomTextBoxWidget hourWidget = null;

	/**
	 * The minute entry
	 */
	private CustomTextBoxWidget minuteWidget = null;

	/**
	 * am/pm
	 */
	private RadioButtonHorizontalWidget pmWidget = null;

	/**
	 * Font used to draw the time separator.
	 */
	private CustomFont font = null;

	/**
	 * Constructor
	 * 
	 * @param hours
	 *            - hours
	 * @param minutes
	 *            - minutes
	 * @param pm
	 *            - am/pm
	 */
	public TimeWidget(int hours, int minutes, boolean pm) {
		font = StyleSheet.FontDefault;
		hourWidget = new CustomTextBoxWidget("Hour", null, 2, CustomTextBoxWidget.ALPHA_MODE);
		minuteWidget = new CustomTextBoxWidget("Minute", null, 2, CustomTextBoxWidget.ALPHA_MODE);
		hourWidget.allowTextboxToShrink();
		minuteWidget.allowTextboxToShrink();
		pmWidget = new RadioButtonHorizontalWidget(1, false);
		// Index 0 is am and index 1 is pm; the constructor's setSelected calls and getPm depend on
		// this order.
		pmWidget.append(new Object[] { "am" }, "am");
		pmWidget.append(new Object[] { "pm" }, "pm");
		
		// paint reports positions for indices 0, 1 and 2 in this same order: hour, minute, pm.
		this.addWidget(hourWidget);
		this.addWidget(minuteWidget);
		this.addWidget(pmWidget);

		hourWidget.setText(TextUtil.fmt02d(hours));
		minuteWidget.setText(TextUtil.fmt02d(minutes));
		if (pm) {
			pmWidget.setSelected(1);
		}
		else {
			pmWidget.setSelected(0);
		}
	}
	
	/**
	 * Constructor that accepts time in 24 hour format.
	 * 
	 * @param hours
	 *            - hours
	 * @param minutes
	 *            - minutes
	 */
	public TimeWidget(int hours, int minutes) {
		// Maps 0 to 12 am, 12 to 12 pm, 13 to 1 pm and 9 to 9 am; values are not range-checked, so
		// 25 becomes 13 pm.
		this(hours > 12? hours-12 : (hours == 0? 12: hours) , minutes, hours >= 12);
	}

	/**
	 * Returns the hours.
	 * 
	 * @return the hour
	 */
	public int getHour() {
		int ret = 0;
		try {
			// Empty or non-numeric text yields 0; otherwise the number is returned as typed, in
			// the 12-hour form that is read together with getPm.
			ret = Integer.parseInt(hourWidget.getText());
		} catch (NumberFormatException e) {}
		
		return ret;
	}

	/**
	 * Returns the minute.
	 * 
	 * @return minute
	 */
	public int getMinute() {
		int ret = 0;
		try {
			ret = Integer.parseInt(minuteWidget.getText());
		} catch (NumberFormatException e) {}
		
		return ret;
	}
	
	/**
	 * Gets the PM value.
	 * 
	 * @return pm
	 */
	public boolean getPm() {
		// Calling equals on the constant tolerates a null identifier, which reads as am.
		return "pm".equals(pmWidget.getIdentifier(pmWidget.getSelected()));
	}
	
	@Override
	public LayoutInfo paint(GraphicsWrapper g, int x, int y, int w, int h) {
		LayoutInfo temp = null;
		int currentX = x + StyleSheet.MarginLabel;
		int currentLineY = y + StyleSheet.MarginLabel;
		int maxHeight = 0;

		int widgetIndex = 0;
		
		temp = hourWidget.paint(g, currentX, currentLineY, w - currentX, h
				- currentLineY);
		SetWidgetPosition(currentLineY, widgetIndex++);
		
		currentX += temp.getWidth();
		maxHeight = Math.max(maxHeight, temp.getHeight());
		
		font.drawString(g, ":", currentX, currentLineY, GraphicsWrapper.LEFT);
		currentX += font.stringWidth(":");
		
		temp = minuteWidget.paint(g, currentX, currentLineY, w - currentX, h
				- currentLineY);
		SetWidgetPosition(currentLineY, widgetIndex++);
		
		currentX += temp.getWidth();
		maxHeight = Math.max(maxHeight, temp.getHeight());

		temp = pmWidget.paint(g, currentX, currentLineY, w - currentX, h
				- currentLineY);
		SetWidgetPosition(currentLineY, widgetIndex++);
		
		currentX += temp.getWidth();
		maxHeight = Math.max(maxHeight, temp.getHeight());

		// Adjust to include margins and padding
		currentLineY += maxHeight;

		// Width runs from x through the end of the last child, including the left margin; height
		// is MarginLabel plus the tallest child, for example 2 + 20 = 22.
		return new LayoutInfo(y, x, currentX - x, currentLineY - y);
	}

	/**
	 * Handles click.
	 */
	public boolean widgetPointerPressed(int x, int y) {
		return super.scrollPointerPressed(x,y);
	}
	public boolean widgetPointerReleased(int x,int y){
		return super.scrollPointerReleased(x,y);
	}
	public boolean widgetPointerActivated(int x,int y){
		return super.scrollPointerActivated(x,y);
	}
	public boolean widgetPointerDragged(int x,int y){
		return super.scrollPointerDragged(x,y);
	}
	
	/**
	 * Handles key press.
	 */
	public boolean widgetKeyPressed(int keyCode) {
		boolean ret = false;
		
		// Up or down with no focused child enters the hour box and consumes the key; with a child
		// focused, the key goes to that child, focus is cleared and false is returned so the
		// container can move on.
		if (keyCode == Keys.KEY_CODE_UP.keyCode || keyCode == Keys.KEY_CODE_DOWN.keyCode){
			if (getFocusedWidget() == null){
				setFocusedWidget(hourWidget);
				ret = true;
			}else{
				getFocusedWidget().widgetKeyPressed(keyCode);
				setFocusedWidget(null);
			}
		}else{
			ret = super.widgetKeyPressed(keyCode);
		}
		return ret;
	}
	
	/**
	 * Handles key repeated.
	 */
	public boolean widgetKeyRepeated(int keyCode){
		// Because repeats act as presses, holding up or down alternately enters and leaves the
		// hour box.
		return this.widgetKeyPressed(keyCode);
	}

}
