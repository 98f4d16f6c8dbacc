/*
 * Renders and measures text for the CustomFont interface on an Android Canvas through a single
 * TextPaint. The style bits set typeface and underline, the color sets paint color, and the pixel
 * height sets text size. Drawing first turns the caller's anchor point into the baseline origin
 * that drawText expects.
 */
package com.welvavex.mobile.android.font;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.font.CustomFont;

public class AndroidFont extends CustomFont {

    /**
     * Pixel text size given to the paint; size is kept separately by the superclass.
     */
    int height;
    Typeface typeface;
    TextPaint textPaint;



    public AndroidFont(int size, int height) {
        this(0, size, BLACK, height);
    }

    /**
     * The paint must exist before setStyle and setColor, because both write to it.
     */
    private AndroidFont(int style, int size, int color, int height) {
        super(style, size, color);
        this.height = height;
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        setStyle(style);
        setColor(color);
        textPaint.setTextSize(height);
    }

    public void setStyle(int style) {
        int androidStyle = Typeface.NORMAL;

        // bit 1: bold, bit 2: italic, bit 4: underlined
        if (( style & 1 ) == 1)
        {
        	// Bit 1 picks bold and bit 2 italic; style 3 gives BOLD_ITALIC, and style 2 alone
        	// gives ITALIC.
        	androidStyle = Typeface.BOLD;
        	if (( style & 2 ) == 2)
        	    androidStyle = Typeface.BOLD_ITALIC;
        }
        else
	        if (( style & 2 ) == 2)
	        	androidStyle = Typeface.ITALIC;

        typeface = Typeface.defaultFromStyle(androidStyle);

        // Flags are rebuilt on each call, so clearing bit 4 removes underline while anti-aliasing
        // stays on.
        int txtPaintFlags = Paint.ANTI_ALIAS_FLAG;

        if (( style & 4 ) == 4)
        	txtPaintFlags |= Paint.UNDERLINE_TEXT_FLAG;

        
        textPaint.setTypeface(typeface);
        textPaint.setFlags(txtPaintFlags);
        super.setStyle(style);
    }

    public int charsWidth(char[] ch, int offset, int length) {
        return (int)textPaint.measureText(ch, offset, length);
    }

    public int charWidth(int ch){
        return (int)textPaint.measureText(new String(new char[]{(char)ch}));
    }

    public CustomFont clone_2(){
        return new AndroidFont(this.style, this.size, this.color, this.height);
    }

    /**
     * drawText places y on the baseline. TOP adds the ascent's size, BOTTOM subtracts the bottom
     * extent, and VCENTER adds half the ascent. For example, with ascent -12, a TOP anchor at y=0
     * draws at baseline 12. RIGHT and HCENTER shift x left by all or half of the measured width.
     */
    protected int[] translateToTextBaseline(String str, int x, int y, int anchor){
        // Check the Y (top, bottom, vertical center)
        if ((anchor & GraphicsWrapper.TOP) == GraphicsWrapper.TOP)
            y+=(int) Math.abs(textPaint.getFontMetrics().ascent);
        else if ((anchor & GraphicsWrapper.BOTTOM) == GraphicsWrapper.BOTTOM)
            y-=(int) Math.abs(textPaint.getFontMetrics().bottom);
        else if ((anchor & GraphicsWrapper.VCENTER) == GraphicsWrapper.VCENTER)
            y+=(int) Math.abs(textPaint.getFontMetrics().ascent/2.0);


        // Check the x (right, horizontal center)
        if ((anchor & GraphicsWrapper.RIGHT) == GraphicsWrapper.RIGHT)
            x-=(int) textPaint.measureText(str);
        else if ((anchor & GraphicsWrapper.HCENTER) == GraphicsWrapper.HCENTER)
            x-=(int) (textPaint.measureText(str)/2.0);

        return new int[]{x, y};
    }


    public void drawString(GraphicsWrapper graphicsWrapper, String str, int x, int y, int anchor) {
    	int[] xy = translateToTextBaseline(str, x, y, anchor);
    	Canvas c = (Canvas)graphicsWrapper.getWrapped();

    	if (c != null){
    		c.drawText(str, xy[0], xy[1], textPaint);
    	}            
    }

    public void drawSubstring(GraphicsWrapper graphicsWrapper, String str, int offset, int len, int x, int y, int anchor) {
    	// Only the drawn substring is measured, so anchor offsets match what appears; drawText
    	// takes an end index, offset+len.
    	int[] xy = translateToTextBaseline(str.substring(offset, offset+len), x, y, anchor);
    	Canvas c = (Canvas)graphicsWrapper.getWrapped();

    	if (c != null){
    		c.drawText(str, offset, offset+len, xy[0], xy[1], textPaint);
    	}        
    }

    public int getBaselinePosition() {
       return (int) Math.abs(textPaint.getFontMetrics().ascent);
    }

    public void setColor(int newColor){
        this.color = newColor;
        // Setting the top byte makes the color fully opaque: 0xff0000 becomes 0xffff0000, opaque
        // red.
        textPaint.setColor(0xff000000|newColor);
    }

    public int stringWidth(String strn) {
        return (int)textPaint.measureText(strn);
    }

    public int substringWidth(String strn, int offset, int length) {
        // measureText takes start and end indexes, hence offset+length.
        return (int)textPaint.measureText(strn, offset, offset+length);
    }

    public int getHeight() {
        // Line height is the distance from the top extent to the bottom extent.
        return (int) (Math.abs(textPaint.getFontMetrics().top) + Math.abs(textPaint.getFontMetrics().bottom));
    }

}
