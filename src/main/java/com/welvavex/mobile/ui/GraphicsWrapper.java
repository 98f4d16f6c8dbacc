package com.welvavex.mobile.ui;

import java.util.Vector;

/**
 * GraphicsWrapper
 *
 */
public interface GraphicsWrapper {

	/**
	 * Solid line style
	 */
	public static final int SOLID = 0;
	/**
	 * Dotted line style
	 */
	public static final int DOTTED = 1;
	/**
	 * Center anchor vertically
	 */
	public static final int VCENTER = 2;
	/**
	 * Use bottom anchor
	 */
	public static final int BOTTOM = 32;
	/**
	 * Center anchor horizontally
	 */
	public static final int HCENTER = 1;
	/**
	 * Use left anchor
	 */
	public static final int LEFT = 4;
	/**
	 * Use top anchor
	 */
	public static final int TOP = 16;
	/**
	 * Use right anchor
	 */
	public static final int RIGHT = 8;
	/**
	 * Use baseline anchor
	 */
	public static final int BASELINE = 64;
	
	/**
	 * Fill a triangle with current color
	 * 
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2);

	/**
	 * Variant that takes the fill color as 0x00RRGGBB, the same format setColor uses, instead of
	 * using the current color.
	 */
	void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int color);

	/**
	 * Fill internal space with current color
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	void fillRect(int x, int y, int w, int h);
	
	/**
	 * Clip the current available space
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	void clipRect(int x, int y, int w, int h);

	/*
     * Translate drawing location
     */
	void translate(int deltaX, int deltaY);

	/*
	 * Get the current color that will be used to draw
	 */
	int getColor();


	/**
	 * Set the current color using RGB
	 * 
	 * @param color as 0x00RRGGBB
	 */
	void setColor(int rgb);
	
	/* 
	 * return the width of the clipped area
	 */
	int getClipWidth();
		
	/* 
 	 * return the height of the clipped area
 	 */
	int getClipHeight();

	/**
	 * Set the clipping region
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	void setClip(int x, int y, int width, int height);

	/* 
 	 * return the x position of the clipped area
 	 */
	int getClipX();

	/* 
 	 * return the y position of the clipped area
 	 */
	int getClipY();
	
	/**
	 * @param image
	 * @param deltaX
	 * @param deltaY
	 * @param top
	 */
	void drawImage(ImageWrapper image, int deltaX, int deltaY, int top);
	
	/**
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 */
	void drawLine(int startX, int startY, int endX, int endY);
	
	/**
	 * 
	 * @param upperLeftX
	 * @param upperleftY
	 * @param width
	 * @param height
	 */
	void drawRect(int upperLeftX, int upperleftY, int width, int height);
	

	/**
	 * Outline an arc with the current color using RGB.  Arcs outline an elliptical area.
	 * 
	 * @param upperLeftX
	 * @param upperLeftY
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param endAngle
	 */
	void drawArc(int upperLeftX, int upperLeftY, int width, int height, int startAngle, int endAngle);
	
	
	/**
	 * Fill a circular or elliptical arc with the current color using RGB
	 * 
	 * @param upperLeftX
	 * @param upperLeftY
	 * @param width
	 * @param height
	 * @param startAngle
	 * @param endAngle
	 */
	void fillArc(int upperLeftX, int upperLeftY, int width, int height, int startAngle, int endAngle);
	
	
	/**
	 * Set stroke style drawn by 2D primitives.  SOLID and DOTTED are currently supported.
	 * 
	 * @param style
	 */
	void setStrokeStyle(int style);

	/**
	 * Draw a line with the current stroke style
	 * 
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param style
	 */
	void drawLine(int startX, int startY, int endX, int endY, int style);
    

	/**
	 * @param rgbData
	 * @param i
	 * @param newW
	 * @param x2
	 * @param y2
	 * @param width
	 * @param height
	 * @param b
	 */
	void drawRGB(int[] rgbData, int i, int newW, int x2, int y2, int width, int height, boolean b);
	

	/**
	 * Outline a rectangle with rounded corners. radX and radY size the corner arcs horizontally
	 * and vertically.
	 */
	void drawRoundRect(int x, int y, int w, int h, int radX, int radY);

	/**
	 * Fill a rectangle with rounded corners in the current color. radX and radY size the corner
	 * arcs as in drawRoundRect.
	 */
	void fillRoundRect(int x, int y, int w, int h, int radX, int radY);
	
	
	/**
	 * @param points
	 * @param types
	 */
	void drawPath(Vector points, Vector types);

	/**
	 * Returns the underlying graphics object as a plain Object. Using it needs a cast to a
	 * platform type, which ties the caller to that platform.
	 */
	Object getWrapped();
}
