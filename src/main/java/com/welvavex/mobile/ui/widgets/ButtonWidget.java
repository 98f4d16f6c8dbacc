package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ui.BaseWidget;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.util.TextUtil;

/**
 * Simple button widget (only text so far) with optional handling of screen/pointer events
 */
public class ButtonWidget extends BaseWidget implements UserInputWidget {
    private String text;
    /**
     * Padding in pixels around the label. It is doubled on touch platforms in the constructor,
     * before setText sizes the touch region from it.
     */
    private int pad = 3;
    private TouchRegion touchRegion;
    /**
     * -1 means no maximum has been applied yet.
     */
    private int currentMaxWidth = -1;

    /**
     * Construct a button with a text label
     * @param label - the text label for the button
     */
    public ButtonWidget(String label) {
        if (Application.getPlatformProvider().supportsTouchEvents()) {
            pad = 6;
        }
        touchRegion = new TouchRegion();
        setText(label);
    }

    /**
     * Construct a button with a text label and a maximum width that can be
     * used based on parent container/screen size.
     * @param label - the text label for the button
     * @param maxWidth - the maximum number of pixels wide that this button can expand to
     */
    public ButtonWidget(String label, int maxWidth) {
        this(label);
        setMaxWidth(maxWidth);
    }

    /**
     * Specify a new max width for the button to expand to
     * @param newMaxWidth - the maximum number of pixels wide that this button can expand to
     */
    private void setMaxWidth(int newMaxWidth) {
        // Non-positive widths are ignored, and an unchanged width skips measuring again.
        if (newMaxWidth != currentMaxWidth && newMaxWidth > 0) {  // only trim text if necessary
            // Measures with whichever font has the wider 'O', so the trimmed label fits whether
            // drawn plain or highlighted.
            CustomFont customFont = StyleSheet.FontHighlight;
            // Check which font has larger characters
            if (StyleSheet.FontDefault.charWidth('O') >
            StyleSheet.FontHighlight.charWidth('O')) {
                customFont = StyleSheet.FontDefault;
            }
            // Leaves room for pad on each side; with maxWidth 100 and pad 6 the label may use 88
            // px.
            int textMaxWidth = newMaxWidth - pad * 2;
            if (customFont.stringWidth(text) > textMaxWidth) {  // only trim text if button label is too wide
                // Trimming replaces text, so a later, wider maximum does not restore the cut
                // characters.
                text = TextUtil.getStringThatFits(text, customFont, textMaxWidth);
            }
            currentMaxWidth = textMaxWidth;
        }
    }

    public TouchRegion getTouchRegion() {
        return touchRegion;
    }

    public LayoutInfo paint(GraphicsWrapper g, int x, int y, int w, int h) {
        LayoutInfo li;
        if (!visibility) {
            // Clearing the region keeps taps from hitting a hidden button.
            touchRegion.clearRegion();
            li = new LayoutInfo(y, x, 0, 0);
        } else {
            int textMargin = StyleSheet.MarginTextBox;
            CustomFont f = StyleSheet.FontDefault;
            if (isActive()) {
                f = StyleSheet.FontHighlight;
            }

            int strWidth = f.stringWidth(text);
            int curX = x;
            int curY = y;
            // The button is 2*pad taller than the font and 4*pad wider than the label, and the
            // label starts 2*pad in. With font height 16 and pad 6 the button is 28 px tall and
            // the corner arc is 21.
            int btnHeight = f.getHeight() + pad * 2;
            int btnWidth = strWidth + pad * 4;
            int arc = btnHeight * 3 / 4;

            if (isActive()) {
                g.setColor(StyleSheet.ColorButtonBackgroundHighlight);
            } else {
                g.setColor(StyleSheet.ColorButtonBackground);
            }
            g.fillRoundRect(curX + textMargin, curY + textMargin, btnWidth, btnHeight, arc, arc);
            g.setColor(StyleSheet.ColorButtonBorder);
            g.drawRoundRect(curX + textMargin, curY + textMargin, btnWidth, btnHeight, arc, arc);

            curX += pad * 2;
            curY += pad;

            f.drawString(g, text, curX + textMargin, curY + textMargin, 20);
            touchRegion.setRegion(x + textMargin, y + textMargin, btnWidth, btnHeight);
            // The layout result is built from the touch region, so the reported size matches the
            // hit area.
            li = new LayoutInfo(touchRegion.getY(), touchRegion.getX(),
                                touchRegion.getRegionWidth(),
                                touchRegion.getRegionHeight());
        }
        return li;
    }

    public String getText() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.welvavex.mobile.ui.BaseWidget#widgetPointerActivated(int,
     * int)
     */
    public boolean widgetPointerActivated(int xPos, int yPos) {
        // Consumes taps inside the button; other taps go to the base handling.
        if (touchRegion.contains(xPos, yPos)) {
            return true;
        } else {
            return super.widgetPointerActivated(xPos, yPos);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.welvavex.mobile.ui.BaseWidget#widgetPointerPressed(int, int)
     */
    public boolean widgetPointerPressed(int xPos, int yPos) {
        if (touchRegion.contains(xPos, yPos)) {
            // Makes paint use the highlight font and colours until a press lands elsewhere.
            active = true;
            Application.repaint();
            return true;
        } else {
            active = false;
            return super.widgetPointerPressed(xPos, yPos);
        }
    }

    /**
     * Specify the text label for the button
     * @param label - the text label for the button
     */
    public void setText(String label) {
        this.text = label;
        if (text != null) {
            // Sized with the default font even though an active button draws with the highlight
            // font. A null label keeps the previous size.
            int btnHeight = StyleSheet.FontDefault.getHeight() + pad * 2;
            int btnWidth = StyleSheet.FontDefault.stringWidth(text) + pad * 4;
            touchRegion.setRegionWidth(btnWidth);
            touchRegion.setRegionHeight(btnHeight);
        }
    }

    public boolean isChanged() {
        // buttons don't change
        return false;
    }

    /**
     * Set the visibility of the button
     * @param visibility
     */
    public void setVisible(boolean visibility) {
        this.visibility = visibility;
    }
}
