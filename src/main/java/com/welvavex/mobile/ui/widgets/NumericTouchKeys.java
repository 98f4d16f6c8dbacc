/*
 * Draws a four-row on-screen keyboard of digits and punctuation, or of extra symbols, and turns
 * touches on it into edits of a TouchTextAreaWidget or into commands on its TouchKeypad. paint
 * lays out the rows at a fixed 150-pixel height and rebuilds the touch regions on every call, so
 * the pointer handlers depend on at least one paint having run. Press and drag record which key is
 * under the pointer, and paint highlights that key once and then clears the flag. Activation maps
 * the same coordinates to a character to append, a delete, a mode switch, a switch back to
 * letters, or Done.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ui.BaseWidget;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.font.FontManager;

public class NumericTouchKeys extends BaseWidget
{
	/**
	 * Numeric layout: ten keys in each of the top two rows and eight characters in the third,
	 * which sit between the mode key and the back key.
	 */
	private static final char[] numericFirstRow = {'1','2','3','4','5','6','7','8','9','0'};
	private static final char[] numericSecondRow = {'!','@','(',')','-','/',':',';','"','&'};
	private static final char[] numericThirdRow = {'$','~','_','*','?',',','\'','.'};
	
	/**
	 * Symbol layout, used when the keypad is built in symbol mode; its second and third rows share
	 * most characters with the numeric ones.
	 */
	private static final char[] symbolFirstRow = {'[',']','{','}','+','=','^','|','<','>'};
	private static final char[] symbolSecondRow = {'#','%','`','\\','-','/',':',';','"','&'};
	private static final char[] symbolThirdRow = {'$','~','_','*','?',',','\'','.'};
	
	/**
	 * Static, so each constructor call replaces the rows for every instance; the most recently
	 * constructed keypad decides which characters all instances draw and type.
	 */
	private static char[] firstRow, secondRow, thirdRow;
	private TouchKeypad parent;
	private TouchTextAreaWidget textAreaWidget;
	private boolean keySelected, isSymbolMode;
	private int indexOfKeySelected,rowOfKeySelected;
	/**
	 * Geometry from the last paint; the pointer handlers derive key columns from width, so they
	 * assume it matches what is on screen.
	 */
	int width,keypadHeight,rowHeight;
	private CustomFont keypadFont;

	private TouchRegion keypadRegion,firstRowRegion,secondRowRegion, thirdRowRegion, fourthRowRegion;

	/**
	 * The touch regions stay null until paint calls setTouchRegions, so no pointer event should
	 * arrive before the first paint.
	 */
	public NumericTouchKeys(TouchTextAreaWidget inputTextAreaWidget,TouchKeypad touchKeyPad,boolean symbolMode)
	{
		parent=touchKeyPad;
		textAreaWidget=inputTextAreaWidget;
		isSymbolMode=symbolMode;
		
		keypadFont = FontManager.getFont(1, 1, 16);
		if(isSymbolMode)
		{
			firstRow = symbolFirstRow;
			secondRow = symbolSecondRow;
			thirdRow = symbolThirdRow;
		}
		else
		{
			firstRow = numericFirstRow;
			secondRow = numericSecondRow;
			thirdRow = numericThirdRow;
		}
	}

	/**
	 * Builds the regions from the same values paint uses for its rows: the top is keypadHeight
	 * itself and each row is a quarter of it. With the height of 150 that paint passes, rowHeight
	 * is 37 and the rows start at 150, 187, 224 and 261.
	 */
	private void setTouchRegions(int x,int y,int width,int height)
	{
		keypadHeight=height;
		rowHeight=keypadHeight/4;
		this.width=width;
		keypadRegion=new TouchRegion(0,keypadHeight,width,keypadHeight);
		firstRowRegion=new TouchRegion(0,keypadHeight,width,rowHeight);
		// The second row's touch area spans the full width, matching the keys drawn in it.
		secondRowRegion=new TouchRegion(0,keypadHeight+rowHeight,width,rowHeight);
		thirdRowRegion=new TouchRegion(0,keypadHeight+2*rowHeight,width,rowHeight);
		fourthRowRegion=new TouchRegion(0,keypadHeight+3*rowHeight,width,rowHeight);
	}


	public boolean widgetPointerReleased(int x, int y) {
		return false;
	}

	/**
	 * Commits a tap. The top two rows type the character under the finger, and the third row's
	 * outer keys switch mode or delete. The fourth row splits by fractions of the width into ABC,
	 * Space, Return and Done. It always repaints and reports the event handled, even outside the
	 * keypad.
	 */
	public boolean widgetPointerActivated(int x, int y) 
	{
		if(keypadRegion.contains(x,y))
		{
			String keyToBeAppended=null;
			int index;
			if(firstRowRegion.contains(x,y))
			{
				// Integer division makes the ceil a no-op, so this is the key column. With width
				// 240 each key is 24 pixels, and x=50 gives 2. The cap at 9 catches the pixels
				// past the tenth key when width is not a multiple of ten: with width 245, x=244
				// gives 10, which is capped to 9.
				index=Math.min((int) Math.ceil(x/(width/10)),9);
				keyToBeAppended=String.valueOf(firstRow[index]);
			}
			else if(secondRowRegion.contains(x,y))
			{
				index=Math.min((int) Math.ceil(x/(width/10)),9);
				keyToBeAppended=String.valueOf(secondRow[index]);
			}
			else if(thirdRowRegion.contains(x,y))
			{
				index=Math.min((int) Math.ceil(x/(width/10)),9);
				// Column 0 is the mode key and column 9 the back key, so columns 1 to 8 type
				// thirdRow[index-1].
				if(index==0)
				{
					// Hands the inverted mode flag to the parent keypad; this widget does not
					// change its own rows here.
					parent.setNumericMode(!isSymbolMode);
				}
				else if(index==9)
				{
					textAreaWidget.deleteLastCharacter();
				}
				else 
				{
					keyToBeAppended=String.valueOf(thirdRow[index-1]);
				}
			}
			else if(fourthRowRegion.contains(x,y))
			{
				// Bounds are strict, so an x exactly at 20%, 70% or 80% of the width matches no
				// branch. With width 240 the key ranges are ABC below 48, Space 49 to 167, Return
				// 169 to 191, and Done from 193.
				if(x<width*2/10)
				{
					parent.setAlphaMode();
				}
				else if(x>width*2/10 && x<width*7/10)
				{
					keyToBeAppended=" ";
				}
				else if(x>width*7/10 && x<width*8/10)
				{
					keyToBeAppended=String.valueOf('\n');
				}
				else if(x>width*8/10)
				{
					parent.done();
				}
			}
			// The mode, delete, ABC and Done keys leave this null, so only character, space and
			// return keys reach the text area.
			if(keyToBeAppended!=null)
			{
				textAreaWidget.append(keyToBeAppended);
			}
		}
		Application.repaint();
		return true;
	}

	/**
	 * Records the row (1 to 4) and column under the pointer for paint to highlight. It repaints
	 * only when a key ends up selected.
	 */
	public boolean widgetPointerPressed(int x, int y) 
	{
		if(keypadRegion.contains(x,y))
		{
			keySelected=true;
			if(firstRowRegion.contains(x,y))
			{
				rowOfKeySelected=1;
				indexOfKeySelected=(int) Math.ceil(x/(width/10));
			}
			else if(secondRowRegion.contains(x,y))
			{
				rowOfKeySelected=2;
				indexOfKeySelected=(int) Math.ceil(x/(width/10));
			}
			else if(thirdRowRegion.contains(x,y))
			{
				rowOfKeySelected=3;
				indexOfKeySelected=(int) Math.ceil(x/(width/10));
			}
			else if(fourthRowRegion.contains(x,y))
			{
				rowOfKeySelected=4;
				// Fourth-row indices 1 to 4 stand for ABC, Space, Return and Done and match the
				// cases in paint's switch.
				if(x<width*2/10)
				{
					indexOfKeySelected=1;
				}
				else if(x>width*2/10 && x<width*7/10)
				{
					indexOfKeySelected=2;
				}
				else if(x>width*7/10 && x<width*8/10)
				{
					indexOfKeySelected=3;
				}
				else if(x>width*8/10)
				{
					indexOfKeySelected=4;
				}
			}
			else
			{
				keySelected=false;
			}
		}
		else
		{
			keySelected=false;
		}
		if(keySelected)
		{
			Application.repaint();
		}
		return true;
	}

	/**
	 * Ignores the height argument: the keypad is always 150 pixels high, and each row is drawn at
	 * keypadHeight plus a multiple of rowHeight.
	 */
	public LayoutInfo paint(GraphicsWrapper graphics, int x, int y, int width, int height) 
	{
		int boundaryColor=0;
		int fillColor = 7368816;
		int fillColor2 = 8750469;
		int foreColor = -1;
		int keypadAreaHeight=150;
		int keypadBackgroundColor=12237498;

		int selectionColor = 104673;
		
		// Has to come before any drawing, because everything below reads keypadHeight, rowHeight
		// and width as set here.
		setTouchRegions(x,y,width,keypadAreaHeight);
		int y1=0;
		int j,x1;

		//draw first row
		graphics.setColor(keypadBackgroundColor);
		graphics.fillRect(0, keypadHeight, width, rowHeight);
		graphics.setColor(fillColor);
		for(j=0;j<firstRow.length;j++)
		{
			//fill selected key
			if(keySelected && rowOfKeySelected==1 && indexOfKeySelected==j)
			{
				// Clearing the flag once it is drawn makes a highlight last for one paint; the
				// next press or drag sets it again.
				keySelected=false;
				graphics.setColor(selectionColor);
				graphics.fillRect(j*(width/10), keypadHeight, width/10, rowHeight);
				graphics.setColor(fillColor);
			}

			//draw border line for all keys
			graphics.drawLine((j+1)*(width/10), keypadHeight, (j+1)*(width/10), keypadHeight+rowHeight);

			// Each label is centred in its key at column*keyWidth + width/20, which is half a key
			// in.
			keypadFont.drawString(graphics,String.valueOf(firstRow[j]),j*(width/10)+width/20,keypadHeight+rowHeight/2,3);
		}

		//draw second row
		y1=keypadHeight+rowHeight;
		graphics.setColor(keypadBackgroundColor);
		graphics.fillRect(0, y1, width, rowHeight);
		graphics.setColor(fillColor);
		for(j=0;j<secondRow.length;j++)
		{	
			//fill selected key
			if(keySelected && rowOfKeySelected==2 && indexOfKeySelected==j)
			{
				keySelected=false;
				graphics.setColor(selectionColor);
				graphics.fillRect(j*(width/10), y1, width/10, rowHeight);
				graphics.setColor(fillColor);
			}

			//draw border line for all keys
			graphics.drawLine((j+1)*(width/10), y1, (j+1)*(width/10), y1+rowHeight);
			keypadFont.drawString(graphics,String.valueOf(secondRow[j]),j*(width/10)+width/20,y1+rowHeight/2,3);
		}

		// Boundary line along the top of the second row.
		graphics.setColor(boundaryColor);
		graphics.drawLine(0, y1, width, y1);
		
		//draw third row
		y1=keypadHeight+2*rowHeight;
		graphics.setColor(keypadBackgroundColor);
		graphics.fillRect(0, y1, width, rowHeight);

		//fill selected key
		if(keySelected && rowOfKeySelected==3 && indexOfKeySelected==0)
		{
			keySelected=false;
			graphics.setColor(selectionColor);
		
		}
		else
		{
			graphics.setColor(fillColor2);
		}
		// The mode key is always filled, and takes the selection colour only when column 0 was
		// pressed.
		graphics.fillRect(0, y1, width/10, rowHeight);

		graphics.setColor(fillColor);
		
		//draw border line of the mode switch key
		graphics.drawLine(width/10, y1, width/10, y1+rowHeight);
		if(isSymbolMode)
		{
			keypadFont.drawString(graphics,"123",width/20,y1+rowHeight/2,3);
		}
		else
		{
			keypadFont.drawString(graphics,"+=",width/20,y1+rowHeight/2,3);
		}

		// Characters start one key in, so thirdRow[j] sits in column j+1, matching the index-1
		// lookup in widgetPointerActivated.
		x1=width/10;
		graphics.setColor(fillColor);
		for(j=0;j<thirdRow.length;j++)
		{
			//fill selected key
			if(keySelected && rowOfKeySelected==3 && indexOfKeySelected==j+1)
			{
				keySelected=false;
				graphics.setColor(selectionColor);
				graphics.fillRect(x1, y1, width/10, rowHeight);
				graphics.setColor(fillColor);
			}
			
			
			//draw border line for all keys
			graphics.drawLine(x1+width/10, y1, x1+width/10, y1+rowHeight);

			keypadFont.drawString(graphics,String.valueOf(thirdRow[j]),x1+width/20,y1+rowHeight/2,3);
			x1=x1+width/10;
		}

		//draw back key

		//fill selected key
		if(keySelected && rowOfKeySelected==3 && indexOfKeySelected==9)
		{
			keySelected=false;
			graphics.setColor(selectionColor);
		}
		else
		{
			graphics.setColor(fillColor2);
		}
		// The back key occupies column 9, the column that activation turns into a delete.
		graphics.fillRect(width/10*9, y1, width, rowHeight);

		//draw border line of the back key
		graphics.setColor(fillColor);
		graphics.drawLine(width/10*9, y1, width/10*9, y1+rowHeight);


		//draw back key arrow
		graphics.setColor(foreColor);
		// The arrow runs from a quarter key in on each side of the back key, with a 5-pixel
		// triangle head at its left end; y1 now holds the row's middle.
		x1=width/10*9+width/40;
		y1=y1+rowHeight/2;
		graphics.drawLine(x1,y1,width-width/40 , y1);
		//arrow
		graphics.fillTriangle(x1, y1, x1+5, y1-5, x1+5, y1+5);

		graphics.setColor(boundaryColor);
		// Subtracting half a row from y1 returns to the top of the third row for its boundary
		// line.
		graphics.drawLine(0, y1-rowHeight/2, width, y1-rowHeight/2);

		//draw fourth row
		y1=keypadHeight+3*rowHeight;
		graphics.setColor(keypadBackgroundColor);
		graphics.fillRect(0, y1, width, rowHeight);

		// The fourth-row segments are two, five, one and two tenths wide, the same splits that the
		// pointer handlers test.
		if(keySelected && rowOfKeySelected==4)
		{
			keySelected=false;
			graphics.setColor(selectionColor);
			int xSelectionRegion=0,widthSelectionRegion=0;
			switch(indexOfKeySelected)
			{
			case 1:
				xSelectionRegion=0;
				widthSelectionRegion=width*2/10;
				break;
			case 2:
				xSelectionRegion=width*2/10;
				widthSelectionRegion=width*5/10;
				break;
			case 3:
				xSelectionRegion=width*7/10;
				widthSelectionRegion=width/10;
				break;
			case 4:
				xSelectionRegion=width*8/10;
				widthSelectionRegion=width*2/10;
				break;
			}
			graphics.fillRect(xSelectionRegion, y1, widthSelectionRegion, rowHeight);
		}
		graphics.setColor(fillColor);
		//draw border line of the ABC key
		graphics.drawLine(0+width*2/10, y1, 0+width*2/10, y1+rowHeight);
		keypadFont.drawString(graphics,"ABC",width/10,y1+rowHeight/2,3);

		keypadFont.drawString(graphics,"Space",width*4/10+width/20,y1+rowHeight/2,3);

		//fill return key
		graphics.setColor(fillColor2);

		// The return key spans 70% to 80% of the width.
		graphics.fillRect(width*7/10, y1, width/10, rowHeight);
		graphics.setColor(fillColor);
		graphics.drawLine(width*7/10, y1, width*7/10, y1+rowHeight);

		//draw border line of the done key
		graphics.drawLine(width*8/10, y1, width*8/10, y1+rowHeight);

		//draw return key
		graphics.setColor(foreColor);
		//key arrow
		x1=width/10*7+width/40;
		// From here y1 is mid-row, and the Done label and the final boundary line are placed from
		// it.
		y1=y1+rowHeight/2;
		graphics.drawLine(x1,y1,width*8/10-width/40 , y1);
		// The 10-pixel upward stroke at the right end gives the return arrow its hook.
		graphics.drawLine(width*8/10-width/40 , y1, width*8/10-width/40, y1-10);
		//arrow
		graphics.fillTriangle(x1, y1, x1+5, y1-5, x1+5, y1+5);
		
		//done key text
		keypadFont.drawString(graphics,"Done",width*9/10,y1,3);

		graphics.setColor(boundaryColor);
		graphics.drawLine(0, y1-rowHeight/2, width, y1-rowHeight/2);

		// Reports the fixed 150-pixel height as the space used, whatever height was offered.
		return new LayoutInfo(y, x, width, keypadAreaHeight);
	}


	/**
	 * Dragging reuses the press handling, so the highlight follows the finger across keys.
	 */
	public boolean widgetPointerDragged(int x, int y) 
	{
		return widgetPointerPressed(x, y);
	}
}
