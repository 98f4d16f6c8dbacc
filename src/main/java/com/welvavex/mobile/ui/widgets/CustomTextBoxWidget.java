/*
 * A text input box that keeps its contents in a StringBuffer, normalizes text as it enters, draws
 * itself and reacts to keys and touch. Text comes in through changeText, which truncates to
 * maxLength and, in numeric or decimal mode, checks or rewrites the value; setText also records
 * the result as the baseline that isChanged compares against. paint works out the box size from
 * the current font and style sheet on each call, stores the touch region that the pointer handlers
 * test, and passes text drawing to writeText. A pointer press marks the box active, and activation
 * or the select key hands the widget to the platform provider's text input. Until paint has run,
 * touchRegion is null, so pointer presses and activations are not handled.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;

public class CustomTextBoxWidget implements UserInputWidget
{

	/**
	 * Input modes passed to the constructor; changeText, isInLegalFormat, writeText and
	 * getMaxTextWidth branch on them, and any other value gets no numeric checks and no masking.
	 */
	public static int PHONE_NUMER_MODE = 0;
	public static int NUMERIC_MODE = 1;
	public static int DECIMAL_MODE = 2;
	public static int ALPHA_MODE = 3;
	public static int PASSWORD_MODE = 4;

	/**
	 * Values for lineMode; this class only stores and returns the value and draws a single text
	 * line either way.
	 */
	public static int TEXT_MODE_SINGLE_LINE = 10;
	public static int TEXT_MODE_MULTI_LINE = 11;

	protected int mode;
	protected int lineMode = TEXT_MODE_SINGLE_LINE;
	protected String fieldName;
	private int maxLength;
	protected StringBuffer text;
	/**
	 * Baseline for isChanged, replaced by each setText with the normalized text.
	 */
	private String originalText;
	protected int boxWidth;
	protected CustomFont font;
	protected CustomFont emptyFont;
	protected int boxHeight;
	protected TouchRegion touchRegion = null;
	protected boolean active = false;
	protected boolean enabled = true;
	private boolean pureTouchScreenHandset;
	private boolean allowTextboxToShrink;
	private Widget widgetHandler;

	public CustomTextBoxWidget(String fieldName, String text, int maxLength, int mode)
	{

		this.fieldName = fieldName;
		this.mode = mode;
		// mode and maxLength must be assigned before setText, because changeText reads both to
		// truncate and validate the initial text.
		this.maxLength = maxLength;
		this.originalText = (text==null) ? "" : text;
		setText(text);
		font = StyleSheet.FontDefault;
		emptyFont = StyleSheet.FontEmptyTextBox;
		// First height estimate including margins; paint recomputes boxHeight from the active font
		// on every call.
		this.boxHeight = font.getHeight() + StyleSheet.PaddingTextBox * 2 + StyleSheet.MarginTextBox * 2;
		pureTouchScreenHandset = ConfigurationManager.getPureTouchHandset();
	}

	/** Returns the current text, never null. */
	public String getText()
	{

		// Replaces a null buffer with an empty one so callers always get a String.
		if (text == null || "".equals(text))
		{
			text = new StringBuffer("");
		}
		return text.toString();
	}

	/**
	 * Sets the text and records it as the unchanged original.
	 */
	public void setText(String text)
	{
		changeText(text);
		originalText = getText();
	}

	public void changeText(String text)
	{
		if (text != null && !"".equals(text))
		{

			// Truncation runs before numeric parsing, so "123456" with maxLength 4 is parsed as
			// "1234".
			if (text.length() > maxLength)
			{
				text = text.substring(0, maxLength);
			}
			if (mode == NUMERIC_MODE || mode == DECIMAL_MODE)
			{
				try
				{
					if (mode == DECIMAL_MODE)
					{
						// Decimal input is stored as its absolute value with a trailing ".0" cut
						// off, e.g. "-12" becomes 12.0 and then "12", and "3.50" becomes "3.5".
						text = String.valueOf(Math.abs(Double.parseDouble(text)));
						if (text.endsWith(".0"))
							text = text.substring(0, text.length() - 2);
					}
					else
					{
						// Numeric mode only checks that the text parses, so "007" and "-5" are
						// kept exactly as given.
						Long.parseLong(text);
					}
				}
				catch (NumberFormatException e)
				{
					// Input that does not parse in either numeric mode is replaced by "0", e.g.
					// "12a" becomes "0".
					text = "0";
				}
			}
			this.text = new StringBuffer(text);
		}
		else
		{
			// Null or empty input leaves an empty buffer.
			this.text = new StringBuffer("");
		}
	}

	public int getMode()
	{
		return mode;
	}

	public int getLineMode()
	{
		return lineMode;
	}

	public void setLineMode(int lm)
	{
		this.lineMode = lm;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	/**
	 * Only numeric and decimal modes can be illegal; an empty buffer fails both parses, so an
	 * empty numeric box reports false.
	 */
	public boolean isInLegalFormat()
	{
		boolean legal = true;
		if (this.mode == NUMERIC_MODE)
		{
			try
			{
				Long.parseLong(text.toString());
			}
			catch (NumberFormatException e)
			{
				legal = false;
			}
		}
		else if (this.mode == DECIMAL_MODE)
		{
			try
			{
				Double.parseDouble(text.toString());
			}
			catch (NumberFormatException e)
			{
				legal = false;
			}
		}
		return legal;
	}

	public int getBoxHeight()
	{
		return boxHeight;
	}

	public int getBoxWidth()
	{
		return boxWidth;
	}

	public void allowTextboxToShrink()
	{
		this.allowTextboxToShrink = true;
	}

	public int getYOffset()
	{
		return this.boxHeight / 2;
	}

	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height)
	{
		int backColor = StyleSheet.ColorTextBoxBackground;
		int borderColor = StyleSheet.ColorTextBoxBorder;
		final int selectedBackColor = StyleSheet.ColorTextBoxBackgroundActive;
		final int padding = StyleSheet.PaddingTextBox;
		final int margin = StyleSheet.MarginTextBox;
		int x = left + margin;
		int y = top + margin;
		// The box fills the given width minus a margin on each side.
		boxWidth = width - margin * 2;
		if (active)
		{
			// The font depends on the active state, so box height and text both change when the
			// box is focused.
			font = StyleSheet.FontHighlight;

		}
		else
		{
			font = StyleSheet.FontDefault;
		}
		// Both branches leave boxHeight at font height plus twice the padding; the margins are
		// added back once drawing is done.
		if (boxHeight < font.getHeight() + padding * 2)
		{
			boxHeight = font.getHeight() + padding * 2;
		}
		else
		{
			boxHeight = font.getHeight() + padding * 2;
		}

		// Shrinking applies only when the widest possible text is narrower than the box, e.g.
		// maxLength 10, digit width 6 and padding 2 give 64, so a 200-pixel box shrinks to 64.
		if (allowTextboxToShrink && (getMaxTextWidth() + padding * 2 < boxWidth))
			boxWidth = getMaxTextWidth() + padding * 2;

		g.setColor(borderColor);

		// The whole box is filled with the border color and then overdrawn with the inner fill
		// offset by one pixel, leaving a one-pixel border at left and top and two pixels at right
		// and bottom.
		g.fillRect(x, y, boxWidth, boxHeight);
		if (active)
		{
			g.setColor(selectedBackColor);
		}
		else if (!enabled)
		{
			g.setColor(StyleSheet.ColorTextBoxBackgroundDisabled);
		}
		else
		{
			g.setColor(backColor);
		}
		x = x + 1;
		y = y + 1;

		g.fillRect(x, y, boxWidth - 3, boxHeight - 3);
		// restore x and y, they are used below for the touch region and text
		x = x - 1;
		y = y - 1;
		// The touch region covers the box without its margin and is what the pointer handlers
		// test.
		touchRegion = new TouchRegion(x, y, boxWidth, boxHeight);

		writeText(g, x + padding, y + padding, boxWidth - padding * 2, font.getHeight());

		// After this boxHeight includes the margins, which is what getBoxHeight and getYOffset
		// report until the next paint.
		boxHeight += margin * 2;
		return new LayoutInfo(top, left, boxWidth + margin * 2, boxHeight);
	}

	protected void writeText(GraphicsWrapper g, int x, int y, int w, int h)
	{
		// The caller's clip is saved and restored at the end so the text clip does not cut off
		// later painting.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		g.clipRect(x, y, w, h);
		g.setColor(StyleSheet.ColorBlack);
		String displayText = text.toString();

		// password mode shows one asterisk per character
		if (mode == PASSWORD_MODE)
		{
			displayText = "";
			// Password mode draws one asterisk per character, e.g. "abc" is drawn as "***".
			for (int i = 0; i < text.length(); i++)
			{
				displayText = new StringBuffer().append(displayText).append("*").toString();
			}
		}
		// The hint appears only when the box is active, empty and not on a pure touch handset; if
		// neither the full nor the short hint fits the width, nothing is drawn.
		if (active == true && text.length() == 0 && !pureTouchScreenHandset)
		{
			String str = ResourceManager.getString("emptyTextBox");
			if (emptyFont.stringWidth(str) > w)
			{ // make shorter message if does not fit
				if (emptyFont.stringWidth(ResourceManager.getString("emptyTextBoxShort")) > w)
					str = "";
				else
					str = ResourceManager.getString("emptyTextBoxShort");
			}

			// 20 = top-left anchor
			emptyFont.drawString(g, str, x, y, 20);
		}

		CustomFont tempFont;

		// Disabled boxes draw their text in the empty-box font.
		if (this.enabled)
			tempFont = font;
		else
			tempFont = emptyFont;

		tempFont.drawString(g, displayText, x, y, 20);

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

	}	

	public int getMaxLength()
	{

		return maxLength;
	}

	/**
	 * Estimates the widest possible text as maxLength times a wide glyph, 'W' in alpha mode and
	 * '0' otherwise, e.g. 20 characters at 9 pixels gives 180.
	 */
	private int getMaxTextWidth()
	{
		int w;
		if (this.mode == ALPHA_MODE)
			w = font.charWidth('W');
		else
			w = font.charWidth('0');

		return maxLength * w;
	}

	public boolean widgetKeyPressed(int keyCode)
	{
		boolean handled = false;

		// 25 is the select action
		if (Keys.performsAction(25, keyCode))
		{
			// The select action passes this widget to the platform's text input; a repaint follows
			// every key, handled or not.
			Application.getPlatformProvider().getTextInput(this);
			handled = true;
		}
		Application.repaint();
		return handled;
	}

	public boolean widgetKeyReleased(int keyCode)
	{
		return false;
	}

	public boolean widgetKeyRepeated(int keyCode)
	{
		return false;
	}

	public boolean widgetPointerDragged(int x, int y)
	{
		// we can handle this event as a press as well
		return widgetPointerPressed(x, y);
	}

	/**
	 * Any press outside the box or on a disabled box clears active; the return value tells whether
	 * the press hit the box.
	 */
	public boolean widgetPointerPressed(int x, int y)
	{
		boolean handled = false;
		// the touch region can be null
		if (enabled && touchRegion != null && touchRegion.contains(x, y))
		{
			active = true;
			handled = true;
		}
		else
		{
			active = false;
		}
		Application.repaint();

		return handled;
	}

	/**
	 * An activation inside the box opens platform text input without changing active; outside, it
	 * deactivates and repaints.
	 */
	public boolean widgetPointerActivated(int x, int y)
	{
		boolean handled = false;
		// the touch region can be null
		if (enabled && (touchRegion != null) && touchRegion.contains(x, y))
		{
			Application.getPlatformProvider().getTextInput(this);
			handled = true;
		}
		else
		{
			active = false;
			Application.repaint();
		}
		return handled;
	}

	public boolean widgetPointerReleased(int x, int y)
	{
		return false;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public Widget getWidgetHandler() {

		return widgetHandler;
	}

	public void setWidgetHandler(Widget widgetHandler) {
		this.widgetHandler = widgetHandler;
	}

	/**
	 * changeText alone marks the box as changed while setText resets the baseline, e.g.
	 * setText("5") then changeText("6") gives true.
	 */
	public boolean isChanged()
	{
		return !originalText.equals(getText());
	}
}
