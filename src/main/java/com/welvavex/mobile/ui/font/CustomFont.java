/*
 * Draws text from a bitmap font made of two resources: one strip image holding every glyph side by
 * side, and a widths file giving each code point's left bearing, glyph width and right bearing.
 * The loading constructor reads both files and records each glyph's x offset within the strip. The
 * width and drawing methods look glyphs up in the same metrics table, falling back to the
 * replacement character. Drawing clips the strip to one glyph at a time, and bold, italic and
 * underline come from redrawing with pixel shifts. Recolouring replaces the image, either by
 * rewriting the PNG palette or by rebuilding its pixels.
 */
package com.welvavex.mobile.ui.font;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class CustomFont {
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	public static final int FACE_SYSTEM = 0;
	public static final int FONT_INPUT_TEXT = 1;
	public static final int FONT_STATIC_TEXT = 0;
	public static final int SIZE_HUGE = 128;
	public static final int SIZE_LARGE = 16;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_UNDERLINED = 4;
	
	/**
	 * Colours are 0xRRGGBB values; the pixel-rebuilding path of setColor discards any top byte.
	 */
	public static int BLACK = 0x000000;
	public static int WHITE = 0xFFFFFF;
	public static int RED = 0xFF0000;
	
    
    /**
     * Code point whose metrics getMetrics uses when a character has no entry of its own.
     */
    public static int REPLACEMENT_CHARACTER = 0xfffd;
    
    /**
     * Maps an Integer code point to its CustomGlyphMetrics; clones share this same table.
     */
    private Hashtable metrics = new Hashtable();
    
	protected int size;
	protected int color;
	protected int style;
	/**
	 * Line height in pixels; the loading constructor also uses this number to pick the font files.
	 */
	private int height;
	private int baseline;
	/**
	 * Strip image holding every glyph; a colour change replaces it rather than editing it.
	 */
	private ImageWrapper image;
	
	private String filename;

	/**
	 * Sets only style, size and colour, and loads no image or metrics.
	 */
	protected CustomFont(int style, int size, int color) {
		super();
		this.size = size;
		this.color = color;
		this.style = style;
	}

	/**
	 * Used by clone; every reference is stored exactly as given.
	 */
	public CustomFont(ImageWrapper img, int style, int size, Hashtable metrics, int color, int baseline, int height, String filename) {
		this.style = style;
		this.size = size;
		this.color = color;
		this.baseline = baseline;
		this.height = height;
		this.image = img;
		this.metrics = metrics;
		this.filename = filename;
	}
	
	/**
	 * Wraps any image-load failure in an IllegalArgumentException that names the font.
	 */
	private static ImageWrapper getFontImage(String name) {
		ImageWrapper image;
		try {
			image = ImageUtil.getCacheImage(name);
		} catch (Throwable t) {
			throw new IllegalArgumentException("Could not locate font: " + name + " : " + t);
		}
		return image;
	}
	
	
	/**
	 * Loads font-N.png and font-N.widths, where N is numeric; N also becomes the line height.
	 */
	public CustomFont(int size, int numeric) {
		this(STYLE_PLAIN, size, BLACK);
		
		this.height = numeric;
		
		filename = "/res/fonts/font-" + numeric + ".png";
		
		image = getFontImage(filename);
		
        String dataFilename = "/res/fonts/font-" + numeric + ".widths";
        InputStream is = null;
		try {
			is = Application.getPlatformProvider().getResource(dataFilename);
			DataInputStream din = new DataInputStream(is); 
	        // Widths layout: an unsigned 16-bit glyph count and an unsigned 8-bit baseline, then
	        // per glyph an unsigned 16-bit code point and three signed bytes for left bearing,
	        // width and right bearing.
	        int charCount = din.readUnsignedShort();
	        baseline = din.readUnsignedByte();
	        int charStartX = 0;
	        for(int x=0; x<charCount; x++) {
	            int codePoint = din.readUnsignedShort();
	            byte left = din.readByte();
	            byte charWidth = din.readByte();
	            byte right = din.readByte();
	            metrics.put(new Integer(codePoint), 
	                    new CustomGlyphMetrics(left, charWidth, right, charStartX));
	            // Glyphs sit left to right in the strip, so each offset is the sum of the earlier
	            // widths; widths 5, 3, 4 give offsets 0, 5, 8.
	            charStartX += charWidth;
	        } 
		} catch (IOException e1) {
			// A short or unreadable widths file ends here, and the finally block still closes the
			// stream.
			throw new RuntimeException("Can't read font width data");
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
				}
			}
		}
	}
	
	/**
	 * The copy shares image and metrics, but setColor on it assigns a new image, so the original
	 * keeps its own.
	 */
	public CustomFont clone() {
		return new CustomFont(image, style, size, metrics, color, baseline, height, filename);
	}
	
	/**
	 * Reads the whole PNG into memory, then overwrites the RGB of palette entry 0 in place.
	 */
	private ImageWrapper tweakPalette(String fileName, int newColor) throws IOException {
		InputStream is = null;
		
		is = Application.getPlatformProvider().getResource(filename);
	
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	        byte[] data = new byte[1024];
	        while (true) {
	        	int nRead = is.read(data,0,data.length);
	        	if (nRead==-1) {
	        		break;
	        	}
	        	buffer.write(data, 0, nRead);
	        }
	        buffer.flush();
	        data = buffer.toByteArray();			
	        
	        /*
	         * PNG:
	         * 
	         * 8 bytes of signature
	         * 25 bytes of IHDR chunk
	         * 4 bytes chunk length
	         * 4 bytes chunk type (4 letter string) "PLTE", at byte 37
	         * palette data, first entry at byte 41
	         */
	        if (data[8+25+4+0] != "PLTE".charAt(0) || data[8+25+4+1] != "PLTE".charAt(1) || data[8+25+4+2] != "PLTE".charAt(2) || data[8+25+4+3] != "PLTE".charAt(3)) {
	        	// This requires the PLTE chunk to follow IHDR directly; otherwise setColor catches
	        	// the exception and restores the old colour.
	        	throw new IOException();
	        }
	        // Splits 0xRRGGBB into bytes; 0xBD0000 gives red 189, green 0, blue 0.
	        int red = (newColor >> 16) & 0xff;
	        int green = (newColor >> 8) & 0xff;
	        int blue = newColor & 0xff;
	        data[8+25+4+4+0] = (byte)red;
	        data[8+25+4+4+1] = (byte)green;
	        data[8+25+4+4+2] = (byte)blue;
	        
	        // Only palette entry 0 changes, so only pixels indexed to that entry take the new
	        // colour.
	        return Application.getPlatformProvider().createImage(data, 0, data.length);
	        
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
	
	/**
	 * Does nothing when the colour is unchanged, which avoids rebuilding the image.
	 */
	public void setColor(int newColor) {
		if (newColor != color) {
			int oldColor = color;
			color = newColor;
			
			// The brokenAlpha setting chooses the palette rewrite over per-pixel recolouring.
			if (ConfigurationManager.brokenAlpha.get()) {
				try {
					image = tweakPalette(filename, newColor);	
				} catch (IOException e) {
					// tweak palette failed
					color = oldColor;
				}
			} else {				
				int[] argb = new int[image.getWidth() * image.getHeight()];
				image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				int newColorMask = 0x00FFFFFF & newColor;
				
				for(int i=0 ; i<argb.length ; i++) {
				    // Keeps each pixel's alpha and replaces its RGB: 0x80123456 with new colour
				    // 0xFF0000 becomes 0x80FF0000.
				    argb[i] = (argb[i] & 0xFF000000) | newColorMask;
				}
				
				image = Application.getPlatformProvider().createImage(argb, image.getWidth(), image.getHeight(), true);
			}
		}
	}

    public int getColor() {
		return color;
	}

	/**
	 * Sums advance widths over the clamped range, and negative outer bearings count as 0 on the
	 * first and last characters.
	 */
	public int charsWidth(char[] ch, int offset, int length) {
       int width = 0;
       int start = Math.max(offset, 0);
       // Offset is clamped to 0 and the end to the array length, so a span wholly outside the
       // array measures 0.
       int end = Math.min(offset + length, ch.length);
       for(int x=start; x<end; x++) {
           width += getAdvanceWidth(ch[x], x == start, x == end - 1);
       }
       
       if (isBold() && end > start) {
			// Bold adds one pixel per character, matching the extra x++ in drawChars; three
			// characters of advance 5 give 15 + 3 = 18.
			width += (end - start)*CustomFont.STYLE_BOLD;
		}
       
       if( isItalic()) {
    	   // Italic adds one pixel for the top half, which drawCharInternal shifts right.
    	   width = width + 1;
       }
       
       return width;
    }
    
    /**
     * Measures a lone character as both first and last, so both negative bearings are dropped;
     * bold and italic add nothing here.
     */
    public int charWidth(int codePoint) {
    	return getAdvanceWidth(codePoint, true, true);
    }
    
    private CustomGlyphMetrics getMetrics(int codePoint) {
        CustomGlyphMetrics metric = (CustomGlyphMetrics)metrics.get(new Integer(codePoint));
        // A code point with no metrics uses the replacement character's entry, so null comes back
        // only if that entry is missing too.
        if(metric == null) {
            metric = (CustomGlyphMetrics)
                    metrics.get(new Integer(REPLACEMENT_CHARACTER));
        }
        return metric;
    }
    
    private int getAdvanceWidth(int codePoint, boolean first, boolean last) {
        return getMetrics(codePoint).getAdvanceWidth(first, last);
    }
    
    private int getLeftSpace(int codePoint, boolean first) {
        return getMetrics(codePoint).getLeftSpace(first);
    }
    
    private int getGlyphWidth(int codePoint) {
        return getMetrics(codePoint).getGlyphWidth();
    }
    
    private int getGlyphOffset(int codePoint) {
    	return getMetrics(codePoint).getGlyphOffset();
    }
	
    public int getBaselinePosition() {
		return baseline;
	}
    
    public int getHeight() {
		return height;
	}
    
	public int stringWidth(String str) {
		return charsWidth(str.toCharArray(), 0, str.length());
	}

	public int substringWidth(String str, int offset, int len) {
		return charsWidth(str.toCharArray(), offset, len);
	}

	public int getSize() {
		return size;
	}

	public int getStyle() {
		return style;
	}
	
	public void setStyle(int style) {
		this.style = style;
	}

	public ImageWrapper getImage() {
		return image;
	}

	public boolean isBold() {
		return (style & STYLE_BOLD) != 0;
	}

	public boolean isItalic() {
		return (style & STYLE_ITALIC) != 0;
	}

	public boolean isPlain() {
		return style == STYLE_PLAIN;
	}

	public boolean isUnderlined() {
		return (style & STYLE_UNDERLINED) != 0;
	}

	/**
	 * Remembers the caller's clip, so each glyph clip is intersected with it rather than widening
	 * it.
	 */
	private class Clipper {
		private GraphicsWrapper g;
		private int clipX;
		private int clipY;
		private int clipWidth;
		private int clipHeight;
		
		public Clipper(GraphicsWrapper g, int clipX, int clipY, int clipWidth, int clipHeight) {
			super();
			this.g = g;
			this.clipX = clipX;
			this.clipY = clipY;
			this.clipWidth = clipWidth;
			this.clipHeight = clipHeight;
		}
		
		public void resetClip() {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		
		public void setClip(int x, int y, int width, int height) {
			// Resetting first keeps one glyph's clip from narrowing the next.
			resetClip();
			g.clipRect(x, y, width, height);
		}
	}
	
	/**
	 * Moves the anchor point to the top-left corner, then draws glyph by glyph while advancing x.
	 */
	private void drawChars(GraphicsWrapper g, char[] data, int offset, int length, int x, int y, int anchor) {
		// anchor bits: 8 right, 1 horizontal center, 0x20 bottom, 2 vertical center, 0x40 baseline
		if ((anchor & GraphicsWrapper.RIGHT) != 0) {
			// With a RIGHT anchor, a width of 40 and x at 100, drawing starts at 60.
			x -= charsWidth(data, offset, length);
		} else if ((anchor & GraphicsWrapper.HCENTER) != 0) {
			x -= charsWidth(data, offset, length) / 2;
		}
		if ((anchor & GraphicsWrapper.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & GraphicsWrapper.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & GraphicsWrapper.BASELINE) != 0) {
			// With a BASELINE anchor, y at 50 and a baseline of 9, the top is 41.
			y -= baseline;
		}
		
		Clipper c = new Clipper(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		
		for (int i = 0; i < length; i++) {
			char character = data[offset + i];
			
			// Ink starts after the left bearing, while the advance below includes that bearing as
			// well.
			int leftSpace = getLeftSpace(character, i == 0);
			// 20 = left | top
			drawCharInternal(g, character, x + leftSpace, y, 20, c);
			x += getAdvanceWidth(character, i == 0, i == length - 1);		
			if (isBold()) {
				x++;
			}
		}
		
		// Restores the caller's clip, which the per-glyph setClip calls replaced.
		c.resetClip();
	}
	
	/**
	 * Draws the whole strip shifted left by the glyph's offset so the glyph lands at x, and the
	 * clip hides its neighbours.
	 */
	private void drawCharInternal(GraphicsWrapper g, int character, int x, int y, int anchor, Clipper c) { 
		int charWidth = getGlyphWidth(character);
		// A zero-width glyph draws nothing, not even an underline.
		if (charWidth != 0) {
			int xOffset = getGlyphOffset(character);			
			
			{
				int charX = xOffset;
				int charY = 0;
				
				// italics: the top half is drawn one pixel to the right of the bottom half
				if ((getStyle() & STYLE_ITALIC) != 0) {
					// Italic: the top half is clipped and drawn one pixel right, and the bottom
					// half is drawn unshifted.
					c.setClip(x+1, y, charWidth, height/2);
					g.drawImage(image, x - charX + 1, y - charY, anchor);
					c.setClip(x, y + height/2, charWidth, height/2);
					g.drawImage(image, x - charX, y - charY, anchor); 
					
					// make it bold!
					if ((getStyle() & STYLE_BOLD) != 0) {
						// Bold italic draws both halves again, one pixel further right.
						c.setClip(x+2, y, charWidth, height/2);
						g.drawImage(image, x - charX + 2, y - charY, anchor);
						c.setClip(x+1, y + height/2, charWidth, height/2);
						g.drawImage(image, x - charX + 1, y - charY, anchor);
					}
				} else {
					c.setClip(x, y, charWidth, height);
					g.drawImage(image, x - charX, y - charY, anchor); 
					
					// bold: draw again one pixel to the right
					if ((getStyle() & STYLE_BOLD) != 0) {
						// The second pass widens each stroke by one pixel, which the bold pixel in
						// charsWidth accounts for.
						c.setClip(x+1, y, charWidth, height);
						g.drawImage(image, x - charX + 1, y - charY, anchor);
					}
				}

				
				if ((getStyle() & STYLE_UNDERLINED) != 0) {
					// The underline sits two pixels below the baseline and spans the glyph width
					// only, not the bearings.
					g.drawLine(x, y+baseline + 2, x+charWidth, y+baseline + 2);
				}
			}
		}		
	}

	public void drawString(GraphicsWrapper g, String str, int x, int y, int anchor) {
		// A null string draws nothing; drawSubstring makes no such check.
		if (str != null) {
			drawChars(g, str.toCharArray(), 0, str.length(), x, y, anchor);	
		}		
	}

	public void drawSubstring(GraphicsWrapper g, String str, int offset, int len, int x, int y, int anchor) {
		drawChars(g, str.toCharArray(), offset, len, x, y, anchor);
	}

    /**
     * Stamps borderFont at all eight one-pixel neighbours first, so this font drawn last sits on
     * top of its outline; a null borderFont gives plain text.
     */
    public void drawBorderedString(GraphicsWrapper g, String text, int x, int y, int anchor, CustomFont borderFont) {

        if(borderFont != null) {
            // draw the outline
            borderFont.drawString(g, text, x-1, y+1, anchor);
            borderFont.drawString(g, text, x-1, y  , anchor);
            borderFont.drawString(g, text, x-1, y-1, anchor);
            borderFont.drawString(g, text, x  , y+1, anchor);
            borderFont.drawString(g, text, x  , y-1, anchor);
            borderFont.drawString(g, text, x+1, y+1, anchor);
            borderFont.drawString(g, text, x+1, y  , anchor);
            borderFont.drawString(g, text, x+1, y-1, anchor);
        }

        // draw the actual text
        this.drawString(g, text, x, y, anchor);
    }
    
    /**
     * Bearings are signed, and a negative one makes the glyph overlap its neighbour inside a
     * string.
     */
    private class CustomGlyphMetrics {
        private byte left;
        private byte width;
        private byte right;
        private int offset;
        
        
		public CustomGlyphMetrics(byte left, byte width, byte right,
				int offset) {
			super();
			this.left = left;
			this.width = width;
			this.right = right;
			this.offset = offset;
		}

	    public int getLeftSpace(boolean first) {
	        // A negative bearing counts as 0 at the string's edge, so nothing is drawn before the
	        // start point.
	        return first && left < 0 ? 0 : left;
	    }

	    public int getGlyphWidth() {
	        return width;
	    }

	    public int getRightSpace(boolean last) {
	        return last && right < 0 ? 0 : right;
	    }

	    public int getAdvanceWidth(boolean first, boolean last) {
	        // Left -1, width 4 and right 1 give an advance of 5 for a first character and 4
	        // mid-string.
	        return getLeftSpace(first) + getGlyphWidth() + getRightSpace(last);
	    }
	    
	    public int getGlyphOffset() {
	    	return offset;
	    }
    }
}
