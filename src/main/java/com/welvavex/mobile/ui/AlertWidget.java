/*
 * Draws a modal alert box with an optional title, a wrapped message and one OK button, and closes
 * it through the application container when the user confirms. paint sizes the box from the screen
 * size, the text and any CheckBoxWidget entries in choices, then draws it and records the OK
 * button's touch region. drawButton both measures and draws buttons. The key and pointer handlers
 * read that region and the alertOkSelected flag, so pointer input does nothing before the first
 * paint, and confirming calls alertListener with (true, "ok") before closing.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.IConfirmationListener;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.widgets.CheckBoxWidget;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

public class AlertWidget implements Widget {
	public static final int ALERT_MODE_NONE = 0;
	public static final int ALERT_MODE_NORMAL = 1;
	public static final int ALERT_MODE_CONFIRM = 2;
	public static final int ALERT_MODE_WAIT = 3;
	
	
	private String title, message;
	
	private boolean blocking;
	/**
	 * When false, paint draws no OK button and leaves ok_Region as it was.
	 */
	private boolean standardAlertWidget = true;
	private boolean active;
	
	/**
	 * wF is the fraction of the screen width tried for the box; hF is the box height divided by
	 * the screen height, both from the last paint.
	 */
	protected double wF, hF;
	
	protected int highlightExtra = 3;
	protected int horizontalPadding = StyleSheet.PaddingAlertButtonHorizontal;
	protected int verticalPadding = StyleSheet.PaddingAlertButtonVertical;
	protected boolean supportsTouch;
	protected int ok_x = 0;
	protected int ok_y = 0;
	
	protected int boxX, boxY, boxWidth, boxHeight;
	protected int button_w, button_h;
	protected int currentY;
	protected Vector /*of Widgets*/ choices = new Vector();
	/**
	 * Starts from the autoSelect setting, so with that setting on, a single activation on the
	 * button confirms without an earlier press.
	 */
	protected boolean alertOkSelected;
	protected boolean showAtBottom;
	protected CustomFont buttonFont;
	protected CustomFont messageFont;
	/**
	 * Stays null until paint draws a standard alert, which makes every pointer handler return
	 * false before then.
	 */
	protected TouchRegion ok_Region;
	private IConfirmationListener alertListener;
	
	public AlertWidget(String title, String message, boolean blocking) {
		this.title = title;
		this.message = message;
		this.blocking = blocking;
		this.supportsTouch = Application.getPlatformProvider().supportsTouchEvents();
		alertOkSelected = ConfigurationManager.autoSelect.get();
		if (!supportsTouch) {
			buttonFont = StyleSheet.FontLarge;
		} else {
			buttonFont = StyleSheet.FontSmall;
		}
		messageFont = StyleSheet.FontAlertMessage;
		this.highlightExtra = supportsTouch ? 6 : 4;
	}
	
	public AlertWidget(String title, String message, IConfirmationListener alertListener) {
		this(title, message, false);
		this.alertListener = alertListener;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isBlocking() {
		return blocking;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	protected void setStandardAlertWidget(boolean standardAlertWidget) {
		this.standardAlertWidget = standardAlertWidget;
	}

	public boolean isAlertOkSelected() {
		return alertOkSelected;
	}

	public void setAlertOkSelected(boolean alertOkSelected) {
		this.alertOkSelected = alertOkSelected;
	}
	
	public LayoutInfo paint(GraphicsWrapper g, int x, int y, int width, int height) {
		boxWidth = 0;
		boxHeight = 0;
		// With null graphics, drawButton only measures: it returns the height of a highlighted
		// button, padding included, without drawing or changing button_w and button_h.
		int drawButton = drawButton(null, buttonFont, "", 0, 0, true);
		int lineSpace = 3;
		int titleHeight = 0;
		int titleWidth = 0;
		int buttonHeight = drawButton;
		// More than two choices reserve a second button row plus 6 pixels of spacing.
		if (choices.size() > 2) {
			drawButton = drawButton(null, buttonFont, "", 0, 0, true);
			buttonHeight += drawButton + (lineSpace*2);
		}

		if (title != null) {
			// The title row is one font line, 3 pixels above and below, plus the 2-pixel separator
			// bar.
			titleHeight = messageFont.getHeight() + (lineSpace*2) + 2;
			titleWidth = messageFont.stringWidth(title);
		}
		
		hF = 1;
		wF = .8;

		Double	maxWidthFactor = new Double(.9);
		Double	maxHeightFactor = new Double(.7);

		Vector /*of String*/ lines;

		// widen the box until the text fits or the width limit is reached
		while (true) {

			boxWidth = (int) (wF * width);
			
			int tw = boxWidth - (lineSpace*2);

			lines = TextUtil.getLines(getMessage(), messageFont, tw, tw);

			int longLine = titleWidth;

			for (int n = 0; n < lines.size(); ++n) {
				int tt = messageFont.stringWidth((String)lines.elementAt(n));
				longLine = Math.max(longLine, tt);
			}
			
			// A word or title wider than the wrap width forces the box wider than wF allows, and
			// the message is rewrapped to that width.
			if (longLine > tw) {
				tw = longLine;
			
				boxWidth = tw + (lineSpace*2);

				lines = TextUtil.getLines(message, messageFont, tw, tw);
			}
			
			int linesHeight = lines.size() * messageFont.getHeight();
			
			boxHeight = linesHeight + (lineSpace*2) + titleHeight;

			if (choices.size() > 0) {
				for (int n = 0; n < choices.size(); n++) {
					Object widget = choices.elementAt(n);
					if (widget instanceof CheckBoxWidget) {
						boxHeight += ((CheckBoxWidget)widget).getHeight();
					}
				}
			}
			
			// A bottom-anchored alert leaves out the button height from the box.
			if (!showAtBottom) {
				boxHeight += highlightExtra + buttonHeight;
			}

			
			// Example with a 240x320 screen: the first pass gives boxWidth 192 and a text width of
			// 186; if boxHeight comes to 200, hF is 0.625, under the 0.7 limit, so the loop ends.
			// Otherwise wF grows by 0.05 per pass until it reaches 0.9.
			hF = ((double)boxHeight)/((double)height);
			wF += .05;

			if (wF >= maxWidthFactor || hF <= maxHeightFactor) {
				break;
			}

		}

		boxX = (width - boxWidth) / 2;
		// The box is centred, then raised by twice the highlight margin.
		boxY = ((height - boxHeight) / 2) - highlightExtra * 2;

		if (showAtBottom) {
			// Bottom placement replaces the centred y, and it is the only place the y argument
			// affects the position.
			boxY = y + height - boxHeight;
		}
		
		// shadow
        int shadowOffset = 4;
        g.setColor(0x444444);
        g.fillRect(boxX + shadowOffset, boxY + shadowOffset, boxWidth, boxHeight);
        
        // background
		g.setColor(StyleSheet.ColorAlertBackground);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		
		// border
		g.setColor(StyleSheet.ColorMenuBorder);
		g.drawRect(boxX, boxY, boxWidth, boxHeight);
		
		// currentY tracks the next free row as the title, lines and button are drawn down the box.
		currentY = boxY + lineSpace;
		
		if (title != null) {
			// anchor 17: horizontally centered, top
			messageFont.drawString(g, title, (boxWidth / 2) + boxX, currentY, 17);
			currentY += messageFont.getHeight() + lineSpace;
			
			g.setColor(StyleSheet.ColorTitlebarBorder);
			g.fillRect(boxX, currentY, boxWidth, 2);
			// Skips the 2-pixel bar and a 3-pixel gap before the message.
			currentY += 2 + 3;
		}
		
		for (int n = 0; n < lines.size(); ++n) {
			// anchor 20: left, top
			messageFont.drawString(g,(String)lines.elementAt(n), boxX + lineSpace, currentY, 20);
			currentY += messageFont.getHeight();
		}
		
		currentY += lineSpace;
		
		if (standardAlertWidget) {
			// Centres the OK button using the same width formula that drawButton applies to "OK".
			ok_x = boxX + (boxWidth / 2) - (buttonFont.stringWidth("OK") + (horizontalPadding * 2)) / 2;
			ok_y = currentY;
			drawButton(g, buttonFont, "OK", ok_x, ok_y, alertOkSelected);
			// button_w and button_h were just set by drawButton, so the region covers the drawn
			// button plus 2 pixels.
			ok_Region = new TouchRegion(ok_x, ok_y, button_w, button_h);
		}
		
		// The reported height is the box's height, while x, y and width are passed through
		// unchanged.
		return new LayoutInfo( x, y, width, boxHeight );
	}

	protected int drawButton(GraphicsWrapper g, CustomFont font, String text, int x, int y, boolean highlight) {
		int buttonWidth = font.stringWidth(text) + (horizontalPadding * 2);
		int buttonHeight = font.getHeight() + (verticalPadding * 2);
		return drawButton(g, font, text, x, y, buttonWidth, buttonHeight, highlight);
	}
	
	protected int drawButton(GraphicsWrapper g, CustomFont font, String text, int x, int y, int buttonWidth, int buttonHeight, boolean highlight) {
		System.out.println("drawButton");
		// The highlight extends highlightExtra on every side. Example: a button 28 high with
		// highlightExtra 6 gives 6*2+28+1 = 41.
		int highlightW = highlightExtra * 2 + buttonWidth + 1;
		int highlightH = highlightExtra * 2 + buttonHeight + 1;
		
		if (g != null) {
			if (highlight) {
				System.out.println("drawButton highlight = true");
				System.out.println(StyleSheet.ColorAlertHighlight);
				g.setColor(StyleSheet.ColorAlertHighlight);
				
				// Corner arcs are a third of the button's width and height.
				g.fillRoundRect(x - highlightExtra, y - highlightExtra, highlightW, highlightH, buttonWidth / 3, buttonHeight / 3);
			}
			
			g.setColor(StyleSheet.ColorAlertButtonBackground);
			g.fillRoundRect(x, y, buttonWidth, buttonHeight, buttonWidth / 3, buttonHeight / 3);
			
			g.setColor(StyleSheet.ColorTitlebarBorder);
			g.drawRoundRect(x, y, buttonWidth, buttonHeight, buttonWidth / 3, buttonHeight / 3);
			
	
			// anchor 20: left, top
			font.drawString(g, text, x + (buttonWidth - buttonFont.stringWidth(text))/2, verticalPadding + y + 3, 20);
			
			button_w = buttonWidth + 2;
			button_h = buttonHeight + 2;
		}
		
		// Callers use this as the vertical space one button row takes.
		return highlightH;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean widgetKeyPressed(int keyCode) {
		// Select and back both confirm; there is no cancel answer.
		if (keyCode == Keys.KEY_CODE_SELECT.keyCode || keyCode == Keys.KEY_CODE_BACK.keyCode) {
			if (alertListener != null) {
				alertListener.confirmAction(true, "ok");
			}
			Application.getApplicationContainer().closeModalDialog(this);
		}
		
		// Returns true for every key, so no key reaches widgets beneath while the alert is open.
		return true;
	}

	public boolean widgetKeyRepeated(int keyCode) {
		return false;
	}

	public boolean widgetKeyReleased(int keyCode) {
		return false;
	}

	public boolean widgetPointerPressed(int x, int y) {
		boolean handled = false;
		
		// A press only marks OK as selected; closing waits for widgetPointerActivated.
		if ( ok_Region != null && ok_Region.contains( x, y ) ) {
			alertOkSelected = true;
			handled = true;
			Application.getPlatformProvider().generateTactileFeedback();
			Application.repaint();
		}
		
		return handled;
	}

	public boolean widgetPointerDragged(int x, int y) {
		boolean handled = false;
		if ( ok_Region != null && ok_Region.contains( x, y ) ) {
			handled = true;
		}
		return handled;
	}

	public boolean widgetPointerReleased(int x, int y) {
		boolean handled = false;
		if ( ok_Region != null && ok_Region.contains( x, y ) ) {
			handled = true;
		}
		return handled;
	}

	public boolean widgetPointerActivated(int x, int y) {
		boolean handled = false;
		// Confirms only if OK is selected, either by an earlier press or by the autoSelect setting
		// read in the constructor.
		if ( ok_Region != null && ok_Region.contains( x, y ) && alertOkSelected) {
			handled = true;
			if (alertListener != null) {
				alertListener.confirmAction(true, "ok");
			}
			Application.getApplicationContainer().closeModalDialog(this);
		}
		// Cleared on every activation, so the next activation needs a new press inside the button.
		alertOkSelected = false;
		return handled;
	}

	public int getYOffset() {
		return 0;
	}

	public void setAlertListener(IConfirmationListener alertListener) {
		this.alertListener = alertListener;
	}

	public IConfirmationListener getAlertListener() {
		return alertListener;
	}
}
