package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.NullGraphicsWrapper;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.util.TextUtil;

/**
 *	A widget that wraps text that doesn't need any interaction.
 */
public class SimpleTextWidget implements Widget {

	protected boolean active = false;
	protected boolean border = false;
	protected int bgColor = 0xFFFFFF;
	protected int borderColor = 0;
	protected int foreColor = 0;
	protected boolean truncate = false;
	protected boolean shrinkToFit = false;
	protected String text;
	protected CustomFont font;
	protected int margin;
	
	public SimpleTextWidget(String text, CustomFont font) {
		super();
		this.text = text;
		this.font = font;
		this.margin = StyleSheet.MarginLabel;
	}
	public SimpleTextWidget(String text) {
		this(text, StyleSheet.FontDefault);
	}

	@Override
	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {

		// The caller's colour is restored before returning.
		int originalColor = g.getColor();
		
		int maxTextWidth = width - 2 * margin;
		int textTop = top + margin;
		int textLeft = left + margin;

		if(border) {
			// With a border, the text width shrinks by 2 px more, and the text starts 1 px further in
			// than the margin.
			maxTextWidth = width - 2 * margin - 2;
			textTop += 1;
			textLeft += 1;
		}

		/////// Paint Text //////
		
		int textHeight = 0;
		int textWidth = 0;
		boolean oneLine = false; 
		// Measure first with null graphics. Only text that wraps past one font height is drawn
		// wrapped, and it then reports the full maxTextWidth as its width.
		if(!truncate) {
			textHeight = TextUtil.writeTextSafely(null, textLeft, textTop, maxTextWidth, height, 
					font, text);
			if(textHeight > font.getHeight()) {
				textHeight = TextUtil.writeTextSafely(g, textLeft, textTop, maxTextWidth, height, 
						font, text);
				textWidth = maxTextWidth;
			} else {				
				oneLine = true;
			}
		}
		
		// Truncated or single-line text is cut to fit and reports its real string width.
		if (truncate || oneLine) {
			String str = TextUtil.getStringThatFits(text, font, maxTextWidth);
			// anchor: top | left
			font.drawString(g, str, textLeft, textTop, 20);
			textHeight = font.getHeight();
			textWidth = font.stringWidth(str);
		}
		
		//////// Paint border ///////
															//give a little bit extra for the border
		int actualWidth = shrinkToFit ? textWidth + (2*margin) + (border ? 1 : 0) : width;
		int actualHeight = textHeight + (2*margin);

		if(border) {
			g.setColor(borderColor);
			g.drawRect(left, top, actualWidth, actualHeight);
		}
		
		g.setColor(originalColor);
		return new LayoutInfo(top, left, actualWidth, actualHeight);
	}

	public String getIconPath() {
		return null;
	}

	public int getHeight(int width) {
		// Lays out with no drawing and a FAKE_PAINT_HEIGHT_OR_WIDTH height, so the result is not
		// limited by an available height.
		return paint(new NullGraphicsWrapper(), 0, 0, width, ScrollContainer.FAKE_PAINT_HEIGHT_OR_WIDTH)
			.getHeight();
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
		
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean widgetKeyPressed(int keyCode) {
		return false;
	}

	@Override
	public boolean widgetKeyReleased(int keyCode) {
		return false;
	}

	@Override
	public boolean widgetKeyRepeated(int keyCode) {
		return false;
	}

	@Override
	public boolean widgetPointerPressed(int x, int y) {
		return false;
	}
	
	@Override
	public boolean widgetPointerDragged(int x, int y) {
		return false;
	}
	
	@Override
	public boolean widgetPointerReleased(int x, int y) {
		return false;
	}
	
	@Override
	public boolean widgetPointerActivated(int x, int y) {
		return false;
	}
	
	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public boolean isBorder() {
		return border;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}
	

	@Override
	public int getYOffset() {
		return 0;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setFont(CustomFont font) {
		this.font = font;
	}
	
	public String getText() {
		return text;
	}
	/**
	 * @return font used to render the text
	 *          of this SimpleTextWidget
	 */
	public CustomFont getFont() {
		return font;
	}
	/**
	 * @param truncate true if you want the rendered text to be truncated at the end
	 * 						or false if you want multiple lines.
	 */
	public void setTruncate(boolean truncate) {
		this.truncate = truncate;
	}
	/**
	 * @param shrinkToFit true if you want the rendered text box to shrink to the size of the text
	 * 						or false if you want it as long as possible.
	 */
	public void setShrinktoFit(boolean shrinkToFit) {
		this.shrinkToFit = shrinkToFit;
	}
	
	public void setMargin(int margin) {
		this.margin = margin;
	}
}
