package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;

/**
 * NumericTextBoxWidget draws text not to exceed a maximum length. 
 * The text string will be drawn to the display wrapped into rows and will alter the height of 
 * the widget.  No data validation is performed.  Numeric keys [0-9] are supported, along with 
 * directional keys and Back or Backspace.
 */
public class NumericTextBoxWidget implements UserInputWidget
{
	/**
	 * Characters per row to be used for painting text.
	 */
    private static final int CHARS_PER_ROW = 20;
    
    /**
     * Constant indicating UP direction.
     */
    private static final int UP = 1;
    
    /**
     * Constant indicating DOWN direction.
     */
    private static final int DOWN = 2;
    
    /**
     * Constant indicating LEFT direction.
     */
    private static final int LEFT = 3;
    
    /**
     * Constant indicating RIGHT direction.
     */
    private static final int RIGHT = 4;

    /**
     * Integer value of the index of the cursor in the input string.
     */
	protected int selectedIndex = 0;

	/**
	 * Boolean for the active state of this Widget.
	 */
	protected boolean active = false;

	/**
	 * The maximum length of the text.
	 */
	protected int maxLength;
	
	/**
	 * This Widget's text.
	 */
	protected StringBuffer text;
	/**
	 * The Widget's original text prior to edit.
	 */
	protected String originalText;
	/**
	 * The CustomFont for this Widget.
	 */
	protected CustomFont font;

	/**
	 * Constructs a NumericTextBoxWidget with the given text and maximum 
	 * length specification.
	 * 
	 * @param label Label String (not used).
	 * @param text String to be used for the contents of the Widget.
	 * @param maxLength Integer limiting the maximum length of the text.
	 */
	public NumericTextBoxWidget(String label, String text, int maxLength) {
		super();

		this.maxLength = maxLength;

		// initialize the text variables
		if (text == null) {
			this.text = new StringBuffer();
		} else {
			this.text = new StringBuffer(text);
		}
		// Snapshot compared by isChanged.
		this.originalText = this.text.toString();

		// The cursor starts after the last character.
		this.selectedIndex = this.text.length();

		// Get the font for this dialog's text.
		font = FontManager.getFont(64, 0, 0);

	}
	
	/**
	 * Gets the text for this Widget.
	 * 
	 * @return String for the current text of this Widget.
	 */
	public String getText() {
		return this.text.toString();
	}

	/**
	 * 
	 * @return boolean to indicate whether the original text and the current text differ.
	 */
	public boolean isChanged() {
		return !originalText.equals(this.text.toString());
	}

	/**
	 * traverse # requests traversal within the field.
	 * 
	 * @param iDirection the traversal direction (UP, DOWN, LEFT, or 
	 * RIGHT).
	 * @return True if the Widget is active, false otherwise.
	 */
	protected boolean traverse(int iDirection)
	{
		// A call while inactive only activates the widget. Moving past an edge deactivates it.
		// widgetKeyPressed ignores the return value.
		if( active )
		{
			// on devices with broken horizontal traversal, UP and DOWN
			// move the cursor like LEFT and RIGHT
			boolean bBrokenTraversal = ConfigurationManager.Bugs.brokenHorizontalTraversal.get();
			
			// On devices flagged with broken horizontal traversal, UP and DOWN move the cursor
			// like LEFT and RIGHT.
			if (iDirection == NumericTextBoxWidget.LEFT || (bBrokenTraversal && iDirection == NumericTextBoxWidget.UP) )
			{
				if( selectedIndex == 0 )
					active = false;
				else
					selectedIndex--;
			}
			else if (iDirection == NumericTextBoxWidget.RIGHT || (bBrokenTraversal && iDirection == NumericTextBoxWidget.DOWN) )
			{
				if (selectedIndex >= text.length())
					active = false;
				else
					selectedIndex++;
			}
			else if (iDirection == NumericTextBoxWidget.UP) {
				// Rows are 20 characters, so UP from index 25 goes to 5, and UP from the first row
				// deactivates.
				if( selectedIndex < CHARS_PER_ROW )
					active = false;
				else
					selectedIndex -= CHARS_PER_ROW;
			}
			else if (iDirection == NumericTextBoxWidget.DOWN)
			{
				// The bound uses maxLength, not the current text. With maxLength 50, any index of
				// 30 or more deactivates. Index 12 moves to 32, then is clamped to the text
				// length.
				if( selectedIndex >= maxLength - CHARS_PER_ROW )
					active = false;
				else
				{
					selectedIndex += CHARS_PER_ROW;
					
					if( selectedIndex > text.length() )
						selectedIndex = text.length();
				}
			}
		}
		else
			active = true;

		return active;
	}

	/**
	 * Key press event handler.
	 * 
	 * @param keyCode The keyboard key code for the key that was pressed.
	 * @return True if the key press was handled, false otherwise.
	 */
	public boolean widgetKeyPressed(int keyCode)
	{
		boolean bHandled = false;

		if (keyCode == Keys.KEY_CODE_UP.keyCode)
		{
			traverse(NumericTextBoxWidget.UP);
			bHandled = true;
		}
		else if (keyCode == Keys.KEY_CODE_DOWN.keyCode)
		{
			traverse(NumericTextBoxWidget.DOWN);
			bHandled = true;
		}
		else if (keyCode == Keys.KEY_CODE_LEFT.keyCode) {
			traverse(NumericTextBoxWidget.LEFT);
			bHandled = true;
		}
		else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode) {
			traverse(NumericTextBoxWidget.RIGHT);
			bHandled = true;
		}
		else if (keyCode == Keys.KEY_CODE_BACKSPACE.keyCode 
			|| (keyCode == Keys.KEY_CODE_BACK.keyCode && Keys
				.isNonexistentKeyCode(Keys.KEY_CODE_BACKSPACE
					.keyCode)))
		{
			// Deletes the character before the cursor. BACK acts as backspace only on devices with
			// no BACKSPACE key.
			if( selectedIndex > 0 )
			{
				text.deleteCharAt(selectedIndex-1);
				selectedIndex--;
				bHandled = true;
			}
			// otherwise "BACK" logic will be handled by the screen
			if (!Keys.isNonexistentKeyCode(Keys.KEY_CODE_BACK.keyCode) && keyCode != Keys.KEY_CODE_BACK.keyCode)
			{
				// Where a separate BACK key exists, BACKSPACE is consumed even at index 0. BACK
				// itself at index 0 stays unhandled for the screen.
				bHandled = true;
			}
		}
		else
		{
			// actions 26 to 35 input the digits 0 to 9
			if (text.length() < maxLength)
			{
				// Digits are inserted only while below maxLength. traverse(RIGHT) then steps past
				// the new digit; if the widget was inactive, it only activates and the cursor
				// stays put.
				if (Keys.performsAction(26, keyCode))
				{
					text.insert(selectedIndex, '0');
					traverse(RIGHT);
					
					bHandled = true;
				}
				else if (Keys.performsAction(27, keyCode))
				{
					text.insert(selectedIndex, '1');
					traverse(RIGHT);
					
					bHandled = true;
				}
				else if (Keys.performsAction(28, keyCode))
				{
					text.insert(selectedIndex, '2');
					traverse(RIGHT);
					
					bHandled = true;
				}
				else if (Keys.performsAction(29, keyCode))
				{
					text.insert(selectedIndex, '3');
					traverse(RIGHT);
					
					bHandled = true;
				}
				else if (Keys.performsAction(30, keyCode))
				{
					text.insert(selectedIndex, '4');
					traverse(RIGHT);
					
					bHandled = true;
				}
				else if (Keys.performsAction(31, keyCode))
				{
					text.insert(selectedIndex, '5');
					traverse(RIGHT);
					
					bHandled = true;
				}
				else if (Keys.performsAction(32, keyCode))
				{
					text.insert(selectedIndex, '6');
					traverse(RIGHT);

					bHandled = true;
				}
				
				else if (Keys.performsAction(33, keyCode))
				{
					text.insert(selectedIndex, '7');
					traverse(RIGHT);
					
					bHandled = true;
				}
				else if (Keys.performsAction(34, keyCode))
				{
					text.insert(selectedIndex, '8');
					traverse(RIGHT);

					bHandled = true;
				}
				else if (Keys.performsAction(35, keyCode))
				{
					text.insert(selectedIndex, '9');
					traverse(RIGHT);

					bHandled = true;
				}
			}
			// "BACK" and "SELECT" logic will be handled by the owner
		}
		
		// Repaints on every key, handled or not.
		Application.repaint();
		
		return bHandled;
	}

	/**
	 * Returns the pixel width for the content portion of this Widget.
	 * 
	 * @return An integer representing the width in pixels for the the content portion
	 * of this Widget.
	 */
	protected int getContentWidth()
	{
		// added 9 pixels for margin; fills a single row to the max allowable.
		int charWidth = font.charWidth( (int)'0');
		// Width of one full row plus margin: character width 6 and maxLength 8 give 6*8+9 = 57.
		int width = charWidth * Math.min( maxLength, NumericTextBoxWidget.CHARS_PER_ROW ) + 9;

		return width;
	}

	/**
	 * Returns the pixel height for the content portion of this Widget.
	 * 
	 * @return An integer representing the height in pixels for the content
	 * portion of this Widget.
	 */
	protected int getContentHeight()
	{
		// The +1 reserves a cell for the cursor after the last character: 20 characters give
		// ceil(21/20) = 2 rows.
		int currentRow = (int) Math.ceil( (text.length() + 1) / (double) NumericTextBoxWidget.CHARS_PER_ROW );
		
		int height = (font.getHeight() * currentRow) + 2;

		return height;
	}

	/**
	 * Returns the maximum pixel height for the content portion of this Widget.
	 * 
	 * @return An integer representing the maximum height in pixels for the content
	 * portion of this Widget.
	 */
	protected int getMaxContentHeight()
	{
		// maxLength 50 gives ceil(50/20) = 3 rows.
		int maxRow = (int) Math.ceil( maxLength / (double) NumericTextBoxWidget.CHARS_PER_ROW );
		
		int height = (font.getHeight() * maxRow) + 2;

		return height;
	}

	/**
	 * Paint graphic representation of this Widget. 
	 * 
	 * @param g Wrapper for the generic graphics context onto which the
	 * Widget will be drawn.
	 * @param left Integer for the left coordinate of the Widget on the
	 * graphics context.
	 * @param top Integer for the top coordinate of the Widget on the
	 * graphics context.
	 * @param width Integer for the available width of the Widget on the
	 * graphics context.
	 * @param height Integer for the available height of the Widget on the
	 * graphics context.
	 * @return A LayoutInfo object containing width and height information.
	 */
	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height)
	{

		int bg = 0xffffff;
		int fg = 0x000000;

		int highlightBG = 0x669933;
		int highlightFG = 0xffffff;

		g.setColor(fg);
		// Filled in fg, then filled again in bg inset by one pixel, leaving a one-pixel border.
		g.fillRect(left, top, getContentWidth(), getContentHeight());

		g.setColor(bg);
		g.fillRect(left + 1, top + 1, getContentWidth() - 3, getContentHeight() - 3);

		// Reset the color after the border.
		g.setColor(fg);

		// this x, y is the cursor for drawing the *actual text*
		int x = left + 4;
		int y = top + 2;

		int lineHeight = font.getHeight(); // ascent + descent;

		int charCount = 0;
		// Runs to text.length() inclusive so the cursor can be drawn after the last character.
		for (int i = 0; i <= text.length(); i++)
		{
			// use a row counter to determine when to begin drawing a new row.
			if (charCount >= NumericTextBoxWidget.CHARS_PER_ROW && i < maxLength)
			{
				// No new row starts once i reaches maxLength, so a full box keeps its end cursor
				// on the last row.
				y += font.getHeight();
				x = left + 4;
				charCount = 0;
			}

			if (active && selectedIndex == i)
			{
				g.setColor(highlightBG);
				// The cursor is a 2-pixel bar just left of character i.
				g.fillRect(x - 1, y - 1, 2, lineHeight);

				// draw the text on top of the highlight.
				g.setColor(highlightFG);

			}
			else
				g.setColor(fg);

			if (i < text.length())
			{
				char textChar = text.charAt(i);
				int charWidth = font.charWidth(textChar);

				// anchor 20 is left | top
				font.drawSubstring(g, text.toString(), i, 1, x, y, 20);
				x += charWidth;
			}

			charCount++;
		}

		// Reports the maximum height, so layout reserves room for every row while paint fills only
		// the rows in use.
		return new LayoutInfo(top, left, getContentWidth(), getMaxContentHeight());
	}

	/**
	 * Returns the offset in Y from the top of this container.
	 *  
	 * @return The offset in Y from the top of this container.
	 */
	public int getYOffset()
	{
		return 0;
	}

	/**
	 * Returns the active state of the Widget.
	 * 
	 * @return boolean value for the active state of this Widget.
	 */
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Sets the active state for the Widget.
	 * 
	 * @param active boolean active state for this Widget.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
     * Key Released event.
     * 
     * @param keyCode
     *            Key that was released.
     * @return True if the key release was handled, false otherwise.
     */
	public boolean widgetKeyReleased(int keyCode)
	{
		return false;
	}

	/**
     * Key Repeated event.
     * 
     * @param keyCode
     *            Key that was repeated.
     * @return True if the key repeat was handled, false otherwise.
     */
	public boolean widgetKeyRepeated(int keyCode)
	{
		return false;
	}

	/**
     * Pointer Pressed event.
     * 
     * @param x
     * @param y
     * @return True if the pointer event was handled, false otherwise.
     */
	public boolean widgetPointerPressed(int x, int y)
	{
		return false;
	}

	/**
     * Pointer Dragged event.
     * 
     * @param x
     * @param y
     * @return True if the pointer event was handled, false otherwise.
     */
	public boolean widgetPointerDragged(int x, int y)
	{
		return false;
	}

	/**
     * Pointer Released event.
     * 
     * @param x
     * @param y
     * @return True if the pointer event was handled, false otherwise.
     */
	public boolean widgetPointerReleased(int x, int y)
	{
		return false;
	}

	/**
     * Pointer Activated event.
     * 
     * @param x
     * @param y
     * @return True if the pointer event was handled, false otherwise.
     */
	public boolean widgetPointerActivated(int x, int y)
	{
		return false;
	}

    /**
     * Returns the widget handler
     * 
     * @return Widget
     */
    public Widget getWidgetHandler()
    {
        return this.widgetHandler;
    }

    /**
     * Sets the widget handler
     * 
     * @param widgetHandler
     */
    public void setWidgetHandler(Widget widgetHandler)
    {
        this.widgetHandler = widgetHandler;
    }
	
    /**
     * Store the handler for this widget.
     */
    private Widget widgetHandler;
}
