/*
 * Draws a four-row on-screen QWERTY keypad under a text area and turns taps into text edits. paint
 * sets the geometry and rebuilds the touch regions on each call, so the pointer handlers depend on
 * paint having run at least once. widgetPointerPressed and widgetPointerDragged record which key
 * to highlight, and paint clears that mark once it has drawn it, so the highlight lasts one frame.
 * widgetPointerActivated maps a tap to a character, delete, shift, numeric-mode or done action,
 * and it also keeps the one-shot and caps-lock shift state.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ui.BaseWidget;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;

/**
 * Class to represent alpha keys for touch keypad
 */
public class AlphaTouchKeys extends BaseWidget {
    /**
     * Caps-lock state. While set, upperCase is left true after each tap and the shift key is
     * painted in the pressed colour.
     */
    private boolean allUpperCase;
    int width;
    TouchTextAreaWidget textAreaWidget;
    private CustomFont keypadFont;
    TouchRegion keypadRegion;
    TouchRegion firstRowRegion;
    TouchRegion secondRowRegion;
    TouchRegion thirdRowRegion;
    TouchRegion fourthRowRegion;
    TouchKeypad parent;
    /**
     * One-shot shift. It is reset after any tap that is not on the shift key, unless caps lock is
     * on.
     */
    private boolean upperCase;
    /**
     * Time of the tap that turned on the one-shot shift, used to spot a double tap on shift. Zero
     * means there is no pending first tap.
     */
    private long uppercaseTime;
    /**
     * Letters are stored in upper case and lowered at append time when no shift is active. The
     * third row's array holds only the eight middle keys, because shift and delete take the first
     * and last tenths of that row.
     */
    private static final char[] firstRow = { 'Q', 'W', 'E', 'R', 'T', 'Y',
            'U', 'I', 'O', 'P' };
    private static final char[] secondRow = { 'A', 'S', 'D', 'F', 'G', 'H',
            'J', 'K', 'L' };
    private static final char[] thirdRow = { 'Z', 'X', 'C', 'V', 'B', 'N',
            'M', '.' };
    int rowHeight;
    int keypadHeight;
    /**
     * Highlight request set by a press or drag. paint clears it after drawing the matching key.
     */
    private boolean keySelected;
    private int rowOfKeySelected;
    private int indexOfKeySelected;

    public AlphaTouchKeys(final TouchTextAreaWidget inputTextAreaWidget,
            final TouchKeypad touchKeyPad) {
        parent = touchKeyPad;
        textAreaWidget = inputTextAreaWidget;
        keypadFont = FontManager.getFont(1, 1, 16);
    }

    /**
     * Called from paint with a fixed height of 150, so rowHeight is 150 / 4 = 37 with integer
     * division. The keypad starts at y = keypadHeight, not at 0. The second row is inset by w/20
     * on the left so its nine keys sit between the ten-key rows above and below.
     */
    private void setTouchRegions(final int x, final int y, final int w,
            final int h) {
        keypadHeight = h;
        rowHeight = keypadHeight / 4;
        this.width = w;
        keypadRegion = new TouchRegion(0, keypadHeight, w, keypadHeight);
        firstRowRegion = new TouchRegion(0, keypadHeight, w, rowHeight);
        secondRowRegion = new TouchRegion(w / 20, keypadHeight + rowHeight, w
                - w / 20, rowHeight);
        thirdRowRegion = new TouchRegion(0, keypadHeight + (rowHeight * 2), w,
                rowHeight);
        fourthRowRegion = new TouchRegion(0, keypadHeight + (rowHeight * 3), w,
                rowHeight);
    }

    /**
     * Walks the nine half-offset keys, each w/10 wide, starting at w/20. For example, with width
     * 240 the mark starts at 12 and each key is 24 wide. For xPos 40, key 0 covers 12 to 36 and
     * does not match; key 1 covers 36 to 60 and matches, giving 'S'. The method returns -1 for
     * taps in the grey margins at either end.
     */
    private int getSecondRowIndex(final int xPos) {
        int i;
        int mark = width / 20;
        for (i = 0; i < secondRow.length; i++) {
            if ((xPos > mark) && (xPos <= (mark + (width / 10)))) {
                return i;
            }
            mark += width / 10;
        }
        return -1;
    }

    /**
     * Release is not handled here, so the event is reported as not consumed.
     */
    public boolean widgetPointerReleased(final int xPos, final int yPos) {
        return false;
    }

    /**
     * A tap acts on activation rather than on press. Rows are tested top to bottom, and the shift
     * state is updated after the action.
     */
    public boolean widgetPointerActivated(final int xPos, final int yPos) {
        boolean caseSelected = false;
        if (keypadRegion.contains(xPos, yPos)) {
            String textToAppend = null;
            if (firstRowRegion.contains(xPos, yPos)) {
                // xPos / (width / 10) is integer division, so Math.ceil does not change it. With
                // width 240 and xPos 130 the result is 130 / 24 = 5, which is 'Y'. The clamp keeps
                // a tap at the far right edge (index 10) on 'P'.
                final int index = Math.min((int) Math.ceil(xPos / (width / 10)),
                        firstRow.length - 1);
                textToAppend = String.valueOf(firstRow[index]);
            } else if (secondRowRegion.contains(xPos, yPos)) {
                final int index = getSecondRowIndex(xPos);
                if (index != -1) {
                    textToAppend = String.valueOf(secondRow[index]);
                }
            } else if (thirdRowRegion.contains(xPos, yPos)) {
                // The third row has ten zones: zone 0 is shift, zones 1 to 8 are thirdRow[zone -
                // 1], and zone 9 is delete.
                final int xZone = Math.min((int) Math.ceil(xPos / (width / 10)), 9);
                if (xZone == 0) {
                    caseSelected = true;
                    // Shift cycles through three states. From lowercase, a tap starts a one-shot
                    // shift and records the time. A second tap within 500 ms turns on caps lock; a
                    // later second tap returns to lowercase. A tap while caps lock is on turns
                    // both flags off.
                    if (upperCase && !allUpperCase) {
                        if (System.currentTimeMillis() - uppercaseTime < 500) {
                            allUpperCase = true;
                        } else {
                            upperCase = false;
                        }
                        uppercaseTime = 0;
                    } else {
                        if (allUpperCase) {
                            allUpperCase = false;
                            upperCase = false;
                            uppercaseTime = 0;
                        } else {
                            upperCase = !upperCase;
                            uppercaseTime = System.currentTimeMillis();
                        }
                    }
                } else if (xZone == 9) {
                    textAreaWidget.deleteLastCharacter();
                } else {
                    textToAppend = String.valueOf(thirdRow[xZone - 1]);
                }
            } else if (fourthRowRegion.contains(xPos, yPos)) {
                // Fourth-row keys take these tenths of the width: numeric mode 0 to 2, comma 2 to
                // 3, apostrophe 3 to 4, space 4 to 7, newline 7 to 8, done 8 to 10. The
                // comparisons are strict, so a tap exactly on a boundary matches no key.
                if (xPos < width * 2 / 10) {
                    parent.setNumericMode(false);
                } else if (xPos > width * 2 / 10 && xPos < width * 3 / 10) {
                    textToAppend = ",";
                } else if (xPos > width * 3 / 10 && xPos < width * 4 / 10) {
                    textToAppend = "'";
                } else if (xPos > width * 4 / 10 && xPos < width * 7 / 10) {
                    textToAppend = " ";
                } else if (xPos > width * 7 / 10 && xPos < width * 8 / 10) {
                    textToAppend = String.valueOf('\n');
                } else if (xPos > width * 8 / 10) {
                    parent.done();
                }
            }
            if (textToAppend != null) {
                // Only upperCase is checked here. In caps lock upperCase is still true from the
                // first shift tap, so letters stay upper case.
                if (!upperCase) {
                    textToAppend = textToAppend.toLowerCase();
                }
                textAreaWidget.append(textToAppend);
            }
        }
        Application.repaint();
        // caseSelected stops the shift tap itself from cancelling the one-shot it has just set.
        // Any other tap, even one outside the keypad, ends a one-shot shift.
        if (!caseSelected && !allUpperCase) {
            upperCase = false;
        }
        return true;
    }

    /**
     * Records the row and key index so that the next paint can fill the key in the pressed colour.
     * The indices follow the same layout as widgetPointerActivated. Row 3 uses 0 for shift, 1 to 8
     * for letters and 9 for delete, and row 4 uses 1 to 6 from left to right.
     */
    public boolean widgetPointerPressed(final int xPos, final int yPos) {
        if (keypadRegion.contains(xPos, yPos)) {
            keySelected = true;
            if (firstRowRegion.contains(xPos, yPos)) {
                rowOfKeySelected = 1;
                // Unlike activation, this index is not clamped. A tap at the far right gives 10,
                // and no key is highlighted for it.
                indexOfKeySelected = (int) Math.ceil(xPos / (width / 10));

            } else if (secondRowRegion.contains(xPos, yPos)) {
                rowOfKeySelected = 2;
                indexOfKeySelected = getSecondRowIndex(xPos);
                if (indexOfKeySelected == -1) {
                    // A press in the second row's grey margins highlights nothing.
                    keySelected = false;
                }

            } else if (thirdRowRegion.contains(xPos, yPos)) {
                rowOfKeySelected = 3;
                indexOfKeySelected = (int) Math.ceil(xPos / (width / 10));

            } else if (fourthRowRegion.contains(xPos, yPos)) {
                rowOfKeySelected = 4;
                if (xPos < width * 2 / 10) {
                    indexOfKeySelected = 1;
                } else if (xPos > width * 2 / 10 && xPos < width * 3 / 10) {
                    indexOfKeySelected = 2;
                } else if (xPos > width * 3 / 10 && xPos < width * 4 / 10) {
                    indexOfKeySelected = 3;
                } else if (xPos > width * 4 / 10 && xPos < width * 7 / 10) {
                    indexOfKeySelected = 4;
                } else if (xPos > width * 7 / 10 && xPos < width * 8 / 10) {
                    indexOfKeySelected = 5;
                } else if (xPos > width * 8 / 10) {
                    indexOfKeySelected = 6;
                }

            } else {
                keySelected = false;
            }
        } else {
            keySelected = false;
        }
        if (keySelected) {
            Application.repaint();
        }
        return true;
    }

    /**
     * The keypad is always painted 150 pixels tall whatever h is, and each row is rowHeight tall
     * starting at keypadHeight. Every highlighted key clears keySelected as it is drawn, so at
     * most one key is filled and a repaint without a new press shows none.
     */
    public LayoutInfo paint(final GraphicsWrapper g, final int x, final int y,
            final int w, final int h) {
        final int backGroundColor = 0x000000;
        final int keyBackGroundColor = 0xBABABA;
        final int lineColor = 0x707070;
        final int textColor = 0xFFFFFFFF;
        final int buttonFillColor = 0x858585;
        final int disabledButtonFillColor = 0x575757;
        final int pressedButtonFillColor = 0x0198E1;
        // This height feeds setTouchRegions, which fixes the touch geometry used by all the
        // pointer handlers.
        final int alphaTouchKeypadHeight = 150;
        setTouchRegions(x, y, w, alphaTouchKeypadHeight);
        g.setColor(keyBackGroundColor);
        g.fillRect(0, keypadHeight, w, rowHeight);
        g.setColor(lineColor);
        int i;
        for (i = 0; i < firstRow.length; i++) {
            if (keySelected && rowOfKeySelected == 1 && indexOfKeySelected == i) {
                keySelected = false;
                g.setColor(pressedButtonFillColor);
                g.fillRect(w / 10 * i, keypadHeight, w / 10, rowHeight);
                g.setColor(lineColor);
            }
            g.drawLine(w / 10 * (i + 1), keypadHeight, w / 10 * (i + 1),
                    keypadHeight + rowHeight);
            keypadFont.drawString(g, String.valueOf(firstRow[i]), w / 20 + ((w
                    / 10 * i)), keypadHeight + (rowHeight / 2),
                    3);
        }
        // Draw the second row
        int startY = keypadHeight + rowHeight;
        g.setColor(keyBackGroundColor);
        g.fillRect(0, startY, w, rowHeight);
        g.setColor(disabledButtonFillColor);
        // The two w/20 margins of the second row are filled in the disabled colour, because
        // getSecondRowIndex returns -1 for them.
        g.fillRect(0, startY, w / 20, rowHeight);
        g.fillRect(w - (w / 20), startY, w / 20, rowHeight);
        g.setColor(lineColor);
        g.drawLine(w / 20, startY, w / 20, rowHeight + startY);
        int mark = w / 20;
        for (i = 0; i < secondRow.length; i++) {
            if (keySelected && rowOfKeySelected == 2 && indexOfKeySelected == i) {
                keySelected = false;
                g.setColor(pressedButtonFillColor);
                g.fillRect(mark, startY, w / 10, rowHeight);
                g.setColor(lineColor);
            }
            g.drawLine(mark + (w / 10), startY, mark + (w / 10), rowHeight
                    + startY);
            keypadFont.drawString(g, String.valueOf(secondRow[i]), mark + (w
                    / 20), startY + (rowHeight / 2), 3);
            mark += w / 10;
        }
        g.setColor(backGroundColor);
        g.drawLine(0, startY, w, startY);
        // Draw the third row
        startY = keypadHeight + (rowHeight * 2);
        g.setColor(keyBackGroundColor);
        g.fillRect(0, startY, w, rowHeight);
        // The shift key is filled in the pressed colour for caps lock or a fresh press, in black
        // for one-shot shift, and in the normal button colour when off.
        if (allUpperCase
                || (keySelected && rowOfKeySelected == 3 && indexOfKeySelected == 0)) {
            if (keySelected && rowOfKeySelected == 3 && indexOfKeySelected == 0) {
                keySelected = false;
            }
            g.setColor(pressedButtonFillColor);
        } else if (upperCase) {
            g.setColor(backGroundColor);
        } else {
            g.setColor(buttonFillColor);
        }
        g.fillRect(0, startY, w / 10, rowHeight);
        g.setColor(lineColor);
        g.drawLine(w / 10, startY, w / 10, rowHeight + startY);
        g.setColor(textColor);
        // Draws the shift arrow, a vertical stem with a triangle head, centred at w/20.
        g.drawLine(w / 20, startY + (rowHeight / 3), w / 20, startY
                + (rowHeight - (rowHeight / 3)));
        g.fillTriangle(w / 20, startY + (rowHeight / 3), (w / 20) + 5, startY
                + (rowHeight / 3) + 5, (w / 20) - 5, startY + (rowHeight / 3)
                + 5);
        mark = w / 10;
        g.setColor(lineColor);
        for (i = 0; i < thirdRow.length; i++) {
            if (keySelected && rowOfKeySelected == 3
                    && indexOfKeySelected == i + 1) {
                keySelected = false;
                g.setColor(pressedButtonFillColor);
                g.fillRect(mark, startY, w / 10, rowHeight);
                g.setColor(lineColor);
            }
            g.drawLine(mark + (w / 10), startY, mark + (w / 10), rowHeight
                    + startY);
            keypadFont.drawString(g, String.valueOf(thirdRow[i]), mark + (w
                    / 20), startY + (rowHeight / 2), 3);
            mark += w / 10;
        }
        // Index 9 is the delete key at the right end of the third row.
        if (keySelected && rowOfKeySelected == 3 && indexOfKeySelected == 9) {
            keySelected = false;
            g.setColor(pressedButtonFillColor);
        } else {
            g.setColor(buttonFillColor);
        }
        g.fillRect(w / 10 * 9, startY, w, rowHeight);
        g.setColor(lineColor);
        g.drawLine(w / 10 * 9, startY, w / 10 * 9, startY + rowHeight);
        g.setColor(textColor);
        // Draws the left-pointing delete arrow across the last tenth of the row, inset by w/40 on
        // each side.
        g.drawLine((w / 10 * 9) + (w / 40), startY + (rowHeight / 2), w
                - (w / 40), startY + (rowHeight / 2));
        g.fillTriangle((w / 10 * 9) + (w / 40), startY + (rowHeight / 2),
                (w / 10 * 9) + (w / 40) + 5, startY + (rowHeight / 2) - 5,
                (w / 10 * 9) + (w / 40) + 5, startY + (rowHeight / 2) + 5);
        g.setColor(backGroundColor);
        g.drawLine(0, startY, w, startY);
        // Draw the fourth row
        startY = keypadHeight + (rowHeight * 3);
        g.setColor(keyBackGroundColor);
        g.fillRect(0, startY, w, rowHeight);
        // Highlight the tapped key
        if (keySelected && rowOfKeySelected == 4) {
            keySelected = false;
            g.setColor(pressedButtonFillColor);
            int fillXPos = 0;
            int fillWidth = 0;
            switch (indexOfKeySelected) {
            case 1:
                fillXPos = 0;
                fillWidth = w * 2 / 10;
                break;
            case 2:
                fillXPos = w * indexOfKeySelected / 10;
                fillWidth = w / 10;
                break;
            case 3:
                fillXPos = w * indexOfKeySelected / 10;
                fillWidth = w / 10;
                break;
            case 4:
                fillXPos = w * indexOfKeySelected / 10;
                fillWidth = w * 3 / 10;
                break;
            case 5:
                fillXPos = w * 7 / 10;
                fillWidth = w / 10;
                break;
            case 6:
                fillXPos = w * 8 / 10;
                fillWidth = w * 2 / 10;
                break;
            }
            g.fillRect(fillXPos, startY, fillWidth, rowHeight);
        }
        g.setColor(lineColor);
        g.drawLine(w * 2 / 10, startY, w * 2 / 10, rowHeight + startY);
        keypadFont.drawString(g, "123", w / 10, startY + (rowHeight / 3),
                3);
        keypadFont.drawString(g, "!@#", w / 10, startY + (rowHeight / 3)
                + (keypadFont.getHeight() + 1), 3);
        g.drawLine(w * 3 / 10, startY, w * 3 / 10, rowHeight + startY);
        keypadFont.drawString(g, ",", w * 2 / 10 + (w / 20),
                startY + (rowHeight / 2), 3);
        g.drawLine(w * 4 / 10, startY, w * 4 / 10, rowHeight + startY);
        keypadFont.drawString(g, "'", w * 3 / 10 + (w / 20), startY
                + (rowHeight / 2), 3);
        keypadFont.drawString(g, "Space", w * 5 / 10 + (w / 20), startY
                + (rowHeight / 2), 3);
        g.setColor(buttonFillColor);
        g.fillRect(w * 7 / 10, startY, w / 10, rowHeight);
        g.setColor(lineColor);
        g.drawLine(w * 7 / 10, startY, w * 7 / 10, rowHeight + startY);
        g.drawLine(w * 8 / 10, startY, w * 8 / 10, rowHeight + startY);
        g.setColor(textColor);
        // Draws the newline glyph: a horizontal shaft with a short upward tail at its right end
        // and an arrowhead on the left.
        g.drawLine((w / 10 * 7) + (w / 40), startY + (rowHeight / 2), (w * 8
                / 10)
                - (w / 40), startY + (rowHeight / 2));
        g.drawLine((w * 8 / 10) - (w / 40), startY + (rowHeight / 2), (w * 8
                / 10)
                - (w / 40), (startY + (rowHeight / 2) - 10));
        g.fillTriangle((w / 10 * 7) + (w / 40), startY + (rowHeight / 2),
                (w / 10 * 7) + (w / 40) + 5, startY + (rowHeight / 2) - 5,
                (w / 10 * 7) + (w / 40) + 5, startY + (rowHeight / 2) + 5);
        keypadFont.drawString(g, "Done", w * 9 / 10, startY + (rowHeight / 2),
                3);
        g.setColor(backGroundColor);
        g.drawLine(0, startY, w, startY);
        // Reports the fixed 150-pixel height as the used area, whatever height was offered.
        return new LayoutInfo(y, x, w, alphaTouchKeypadHeight);
    }

    /**
     * Dragging is treated as a new press, so the highlight follows the finger. Only the key under
     * the final activation is typed.
     */
    public boolean widgetPointerDragged(final int xPos, final int yPos) {
        return widgetPointerPressed(xPos, yPos);
    }
}
