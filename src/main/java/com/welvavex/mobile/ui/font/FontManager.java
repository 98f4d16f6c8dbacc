/*
 * Hands out CustomFont variants keyed by size, style and colour. Subclasses register one base font
 * per size through putBaseFont and set initialized. getFont then clones the base for a size,
 * recolours and restyles the clone once, and caches it for later calls.
 */
package com.welvavex.mobile.ui.font;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class FontManager {
	public static int BLACK = 0x000000;
	public static int RED = 0xBD0000;
	public static int WHITE = 0xFFFFFF;
	protected static boolean initialized =false;
	private static Hashtable baseFonts;
	private static Hashtable fontCache;
	
	protected static void putBaseFont(int size, CustomFont f) {
		if (baseFonts==null) {
			baseFonts = new Hashtable();
			fontCache= new Hashtable();
		}
		baseFonts.put(new Integer(size),f);
		// Pre-caches the plain black variant, so getFont returns the base object itself for that
		// combination.
		fontCache.put(""+size+"x"+CustomFont.STYLE_PLAIN+"x"+BLACK,f);
	}
	
	public static synchronized CustomFont getFont(int face,int style,int size) {
		return getFont(face,style,size,BLACK);
	}
	
	public static synchronized CustomFont getFont(int face,int style,int size,int color) {
		
		if (!initialized) {
			throw new RuntimeException("Fontmanager has not been initialized");
		}
		// Face is not part of the key; size 8, bold and RED give the key "8x1x12386304".
		String key = ""+size+"x"+style+"x"+color;
		if (!fontCache.containsKey(key)) {
			// This needs a base font registered for the requested size.
			CustomFont f = ((CustomFont)baseFonts.get(new Integer(size))).clone();
			f.setColor(color);
			f.setStyle(style);
			fontCache.put(key,f);
		}
		
		return (CustomFont)fontCache.get(key);
	}
	
	public static void dump() {
		Enumeration e = fontCache.keys();
		
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			CustomFont f = (CustomFont)fontCache.get(key);
		}
	}
}
