package com.welvavex.mobile.util;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.resources.ResourceManager;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Image Utility
 * Utility class to assist with image management
 *
 */
public class ImageUtil {

	/** Cache that stores and retrieves previously loaded images */
	private static Hashtable rmsIsSlowImgCache = new Hashtable();

	/**
	 * Gets the image from the cache image
	 * @param path
	 * 				String containing the image's path
	 * @return ImageWrapper, or the missing image placeholder if the image could not be created
	 */
	public static synchronized ImageWrapper getCacheImage(String path) {
		ImageWrapper i = null;
		// Entries stay until clearImageCache is called. The method is synchronized so two threads
		// cannot load and store the same path at once.
		if (rmsIsSlowImgCache.containsKey(path)) {
			i = (ImageWrapper) rmsIsSlowImgCache.get(path);
		} else {
			try {
				i = Application.getPlatformProvider().createImage(path);
				// Only images that loaded are cached. A failed path is not stored, so every later
				// call for it tries the load again and logs again.
				rmsIsSlowImgCache.put(path, i);
			} catch (IOException ioe) {
				Debug.debugWrite("IU::GCI -> caught: "+ioe+"  -> bad image path or data: "+path, true);
				try{
					i = Application.getPlatformProvider().createImage(ResourceManager.getString("img_icon_missing_img"));
				} catch(IOException ioe2){
					Debug.debugWrite("MMS::CON error creating missing image -> ioe2: "+ioe2.toString(), true);
					// Last resort when the placeholder resource also fails, so both failures still
					// yield a 1x1 image.
					i = Application.getPlatformProvider().createImage(1,1);
				}
			}
		}
		return i;
	}

	/**
	 * Clears the image cache
	 */
	public static synchronized void clearImageCache() {
		// Images already handed out stay usable; only the cache's references are dropped.
		rmsIsSlowImgCache.clear();
	}

	/**
	 * Drawing a gradiant ARC wherein the colors fill the arc as a series of radial lines.
	 * Each radial line is identical. 
	 *
	 *
	 * @param g					Reference to the graphics object that will be drawn on
	 * @param FromColor			Color at the begining of the gradiant fill
	 * @param ToColor			Color at the end of the gradiant fill
	 * @param tillRadius		If going towards center, stop at this radius
	 * @param x					X coordinate of the upper-left corner of the arc
	 * @param y					Y coordinate of the upper-left corner of the arc
	 * @param width				The width of the arc
	 * @param height			The height of the arc
	 * @param startAngle		The beginning angle
	 * @param arcAngle			The angular extent of the arc, relative to the start angle
	 */
	public static void drawRadialGradiant(GraphicsWrapper g, int FromColor, int ToColor, int tillRadius, int x, int y, int width, int height, int startAngle, int arcAngle){

		// Saved so the caller's drawing color is restored at the end.
		int old = g.getColor();

		// Finding the starting colors components
		int iSr = FromColor / ( 256 * 256 ) % 256;
		// Components are taken by byte position. For 0x123456, red is 0x12, this green is
		// 0x123456/256%256 = 0x34, and blue is 0x56.
		int iSg = FromColor / ( 256 ) % 256;
		int iSb = FromColor / ( 1 ) % 256;

		// Finding the ending colors components
		int iEr = ToColor / ( 256 * 256 ) % 256;
		int iEg = ToColor / ( 256 ) % 256;
		int iEb = ToColor / ( 1 ) % 256;

		// Finding the number of iterations
		int iInternalStep = ( width / 2 - tillRadius );

		/*
		 * x = x + i
		 * y = y + i
		 * width  = width - 2*i
		 * height = height - 2*i
		 */

		// Drawing the filled arcs
		for (int i = 0; i < iInternalStep; i++) {

			// Linear step toward ToColor. The multiply comes before the divide to keep integer
			// precision, and i never reaches iInternalStep, so the last arc stops just short of
			// ToColor. If width/2 is not above tillRadius, nothing is drawn.
			int r = iSr + ( (iEr - iSr) * i / iInternalStep );
			int g1 = iSg + ( (iEg - iSg) * i / iInternalStep );
			int b = iSb + ( (iEb - iSb) * i / iInternalStep );

			int iColor = 65536 * r + 256 * g1 + b;

			g.setColor(iColor);
			// Each arc is inset one pixel on every side, so it paints over the inner part of the
			// previous one. Each color is left as a one-pixel band, and a hole of radius
			// tillRadius (measured on the width) stays unpainted.
			g.fillArc( x+i, y+i, width - 2*i, height - 2*i , startAngle , arcAngle );
		}

		// Restores the color saved on entry.
		g.setColor(old);
	}

	/**
	 * Drawing a vertical gradient wherein the colors fill the rectangle as a series of lines.
	 * Outside colors on each side fill and then meet at the center.
	 *
	 *
	 * @param g					Reference to the graphics object that will be drawn on
	 * @param x1				X value for top-left corner
	 * @param y1				Y value for top-left corner
	 * @param x2				X value for bottom-right corner
	 * @param y2				Y value for bottom-right corner
	 * @param OutColor			Color at the top and bottom edges of the gradiant fill
	 * @param InColor			Color at the center of the gradiant fill
	 */
	public static void drawVerticalGradient(GraphicsWrapper g, int x1, int y1, int x2, int y2, int OutColor, int InColor){

		// Lines run from y1 to y2-1, so y2 itself is not drawn. If y2 is not below y1, nothing is
		// drawn.
		int iCalculatedHeight = y2-y1;

		// Finding the starting colors components
		int iSr = OutColor / ( 256 * 256 ) % 256;
		int iSg = OutColor / ( 256 ) % 256;
		int iSb = OutColor / ( 1 ) % 256;

		// Finding the ending colors components
		int iEr = InColor / ( 256 * 256 ) % 256;
		int iEg = InColor / ( 256 ) % 256;
		int iEb = InColor / ( 1 ) % 256;

		// Computing difference
		int iDiffR = iEr - iSr;
		int iDiffG = iEg - iSg;
		int iDiffB = iEb - iSb;

		// Finding the number of iterations
		int iInternalStep = iCalculatedHeight/2;
		// With an odd height the top half gets the extra line. For example, a height of 7 gives 4
		// lines on top and 3 below.
		int iInternalStep2 = iCalculatedHeight - iInternalStep;

		// Drawing from top down to the middle of the gradient
		for (int i = 0; i < iInternalStep2; i++) {
			// Top half runs from OutColor toward InColor and never quite reaches InColor.
			int iColor = 65536 *  ( iSr + ( iDiffR*i / iInternalStep2 ) ) + 256*( iSg + ( iDiffG*i / iInternalStep2 ) ) + 1*( iSb + ( iDiffB*i / iInternalStep2 ) );
			g.setColor(iColor);
			g.drawLine(x1, y1+i, x2, y1+i);
		}

		// Drawing from the middle down to the bottom of the gradient
		for (int i = 0; i < iInternalStep; i++) {
			// Bottom half starts at InColor and steps back toward OutColor, mirroring the top.
			int iColor = 65536 *  ( iEr - ( iDiffR*i / iInternalStep ) ) + 256*( iEg - ( iDiffG*i / iInternalStep ) ) + 1*( iEb - ( iDiffB*i / iInternalStep ) );

			g.setColor(iColor);
			g.drawLine( x1, y1+i+iInternalStep2, x2, y1+i+iInternalStep2 );
		}

	}

	/**
	 * Resizes an image by a specified height and width
	 * 
	 * @param originalImage
	 * 					image to be resized
	 * 
	 * @return ImageWrapper
	 * 				resized image
	 * @throws IllegalArgumentException
	 * 				only shrinking images is supported
	 */
	public static ImageWrapper resize(ImageWrapper originalImage, int newHeight, int newWidth, boolean processAlpha) {
		// Ratios are scaled by 1000 to keep three decimals in integer math. For example, 300 wide
		// shrunk to 100 gives 3000, so every third column is taken.
		final int roundValue = 1000;
		int originalWidth = originalImage.getWidth();
		int originalHeight = originalImage.getHeight();

		// cannot enlarge an image
		if ((newHeight > originalHeight) || (newWidth > originalWidth))
			throw new IllegalArgumentException("You can only shrink images.");

		// get the ratio for width and height
		int onePixlePer_width = originalWidth * roundValue / newWidth;
		// A newWidth or newHeight of 0 throws ArithmeticException at these divisions.
		int onePixlePer_height = originalHeight * roundValue / newHeight;

		int[] oldRGBData = new int[originalWidth];
		int newRowIndex = 0;
		int newCellIndex = 0;
		int[] newRGBData = new int[newHeight * newWidth];

		for (int j = 0; j < originalHeight; j++) {
			// Rows are picked by dropping source rows, not by averaging them. Once newHeight rows
			// are filled, the remaining source rows are skipped.
			if ((((j) * roundValue) / onePixlePer_height>= newRowIndex) && newRowIndex < (newHeight)) {
				// Reads one source row at a time, so only originalWidth ints are held for the
				// source.
				originalImage.getRGB(oldRGBData, 0, originalWidth, 0, j, originalWidth, 1);
				
				for (int i = 0; i < originalWidth; i++) {
					if ((((i) * roundValue) / onePixlePer_width >= newCellIndex) && newCellIndex < (newWidth)) {
						int oldPos = i;
						int newPos = (newRowIndex * newWidth) + newCellIndex;
						// Stops before writing past the end of the output buffer.
						if( newPos >= newRGBData.length ) {
							break;
						}
						newRGBData[newPos] = oldRGBData[oldPos];
						newCellIndex++;
					}
				}
				
				newCellIndex = 0;
				newRowIndex++;
			}
		}
		return Application.getPlatformProvider().createImage(newRGBData, newWidth, newHeight, processAlpha);
	}

	/**
	 * Makes the image fit within a specified height and width
	 * 
	 * @param originalImage
	 * 					image to be resized
	 * 
	 * @return ImageWrapper
	 * 				resized image
	 */
	public static ImageWrapper makeImageThatFits(ImageWrapper originalImage, int newWidth, int newHeight, boolean processAlpha) {
		ImageWrapper retImage=originalImage;
		// An image that already fits, or null, is returned as is without a resize.
		if (originalImage != null && (originalImage.getWidth() > newWidth || originalImage.getHeight() > newHeight)) {
			final int roundValue = 1000;
			// Aspect ratio is kept by scaling the other side with the larger ratio. For example,
			// 400x200 into 100x100 gives ratios 4000 and 2000, so the height becomes 200*1000/4000
			// = 50 and the result is 100x50.
			int widthRatio = (originalImage.getWidth() * roundValue)/newWidth;
			int heightRatio = (originalImage.getHeight() * roundValue)/newHeight;
			// the largest ratio gives the best downsizing
			if (widthRatio > heightRatio) {
				newHeight = Math.max(1, originalImage.getHeight() * roundValue / widthRatio);
			} else {
				newWidth = Math.max(1, originalImage.getWidth() * roundValue / heightRatio);
			}
			retImage = ImageUtil.resize(originalImage, newHeight, newWidth, processAlpha);
		}
		return retImage;
	}

	/**
	 * Gets the image from the resource manager
	 * @param imageKey
	 * 				String specifying the image resource
	 * @return ImageWrapper, or the missing image placeholder if the image could not be created
	 */
	public static ImageWrapper getImage(String imageKey){
		ImageWrapper img = null;
		try{
			// Unlike getCacheImage, nothing is cached here; each call loads again.
			img= Application.getPlatformProvider().createImage(ResourceManager.getString(imageKey));
		} catch(IOException ioe1){
			Debug.debugWrite("IU::GI error creating image: "+imageKey+" ioe1: "+ioe1.toString(), true);
			try{
				img = Application.getPlatformProvider().createImage(ResourceManager.getString("img_icon_missing_img"));
			} catch(IOException ioe2){
				Debug.debugWrite("IU::GI error creating missing image -> ioe2: "+ioe2.toString(), true);
				img = Application.getPlatformProvider().createImage(1,1);
			}
		}
		return img;
	}
}
