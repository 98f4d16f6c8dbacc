package com.welvavex.mobile.ui;

/**
 * A platform image, created by the platform provider and drawn through a {@link GraphicsWrapper}.
 */
public interface ImageWrapper {

	/**
	 * @return the width in pixels
	 */
	int getWidth();

	/**
	 * @return the height in pixels
	 */
	int getHeight();

	/**
	 * Copies the pixels of a region as 0xAARRGGBB values into argb, row by row.
	 * 
	 * @param argb the array receiving the pixels
	 * @param offset index of the first pixel written
	 * @param scanlength distance between the starts of two rows in argb
	 * @param x left of the region
	 * @param y top of the region
	 * @param width width of the region
	 * @param height height of the region
	 */
	void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height);
}
