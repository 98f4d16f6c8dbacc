/*
 * Holds the text being typed on the touch keypad, seeded from the parent text box, and draws it in
 * a fixed 50-pixel band with a cursor after the last character. Key panels call append and
 * deleteLastCharacter, and done copies the buffer back into the text box. Pointer events are
 * reported as unhandled.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.ui.BaseWidget;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;

/**
 * This class is for Touch Text Area Widget. It provides user to input touch
 * data.
 * 
 */
public class TouchTextAreaWidget extends BaseWidget {
    
    private StringBuffer userInput;
    private CustomTextBoxWidget textWidget;
    /**
     * Rows wrap after this many characters whatever their pixel width.
     */
    private static final int CHARS_PER_ROW = 30;
    private TouchRegion touchRegion;
    
    public TouchTextAreaWidget(CustomTextBoxWidget parentTextBoxWidget) {
        userInput = new StringBuffer();
        textWidget = parentTextBoxWidget;
        userInput.append(textWidget.getText());
    }
    
    public void append(String key) {
        // Null keys are ignored, and a key is dropped once the buffer reaches the text box's
        // maximum length. Only the current length is checked, so with a maximum of 10, a length of
        // 9 and key "ab" the buffer becomes 11.
        if (key != null && userInput.length() < textWidget.getMaxLength()) {
            userInput.append(key);
        }
    }
    
    public void deleteLastCharacter() {
        if (userInput.length() > 0) {
            userInput.deleteCharAt(userInput.length() - 1);
        }
    }
    
    public void done() {
        textWidget.setText(userInput.toString());
    }
    
    public LayoutInfo paint(GraphicsWrapper g, int l, int t, int w, int h) {
        // The band is always 50 pixels high whatever h is, and the returned LayoutInfo reports
        // that height.
        final int height = 50;
        int backColor = 0;
        
        if (touchRegion == null) {
            // Built from the bounds of the first paint and not updated afterwards.
            touchRegion = new TouchRegion(l, t, w, height);
        }
        
        g.setColor(backColor);
        g.fillRect(l, t, w, height);
        
        writeText(g, l, t, w, height, userInput.toString());
        
        return new LayoutInfo(t, l, w, height);
    }
    
    private void writeText(GraphicsWrapper g, int l, int t, int w, int h, String stringToWrite) {
        CustomFont font = FontManager.getFont(64, 0, 0, 16777215);
        int xPos = l + 4;
        int yPos = t + 1;
        int charsThisRow = 0;
        int textHeight = font.getHeight();
        
        // The loop runs one step past the last character so that a wrap due at the end still moves
        // the cursor. With 30 characters, counter 30 finds charsThisRow at 30 and the cursor is
        // drawn at the start of the next row. A newline starts a new row and is then drawn as a
        // character.
        for (int counter = 0; counter <= stringToWrite.length(); counter++) {
            if (charsThisRow >= CHARS_PER_ROW || counter < stringToWrite.length() && stringToWrite.charAt(counter) == '\n') {
                yPos += font.getHeight();
                xPos = l + 4;
                charsThisRow = 0;
            }
            
            if (counter < stringToWrite.length()) {
                int charWidth = font.charWidth(stringToWrite.charAt(counter));
                font.drawSubstring(g, stringToWrite.toString(), counter, 1, xPos, yPos, 20);
                xPos += charWidth;
            }
            
            charsThisRow++;
        }
        
        // Cursor after the last character
        g.setColor(-1);
        int cursorWidth = 2;
        // The cursor is 2 pixels wide and one font height tall, drawn just left of the next
        // character position.
        g.fillRect(xPos - 1, yPos - 1, cursorWidth, textHeight);
    }
    
    /**
     * Returning false leaves all pointer presses, drags and releases to other widgets.
     */
    public boolean widgetPointerPressed(int x, int y) {
        return false;
    }
    
    public boolean widgetPointerDragged(int x, int y) {
        return false;
    }
    
    public boolean widgetPointerReleased(int x, int y) {
        return false;
    }
    
}
