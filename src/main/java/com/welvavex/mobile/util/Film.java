package com.welvavex.mobile.util;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;

/**
 * This class provides methods that tile a white or gray overlay image over an area of the
 * screen. It's supposed to mimic a glass behind which the screen sits. The images are loaded
 * once when the class is initialized.
 *
 */
public class Film {

    /* ImageWrapper for white screen */
    protected static ImageWrapper whiteout;

    /* ImageWrapper for gray screen */
    protected static ImageWrapper grayout;

    static {
        // Loaded once, when the class is first initialized. Both tiling methods assume these
        // images are present.
        whiteout = ImageUtil.getCacheImage("/com/welvavex/mobile/images/whiteout.png");
        grayout = ImageUtil.getCacheImage("/com/welvavex/mobile/images/grayout.png");
    }

    /**
     * This function tiles the white overlay image over the area starting at the
     * upper left corner
     *
     * @param xMax width of the area
     * @param yMax height of the area
     * @param g
     */
    public static void whiteOut(int xMax, int yMax, GraphicsWrapper g) {
        int height = whiteout.getHeight();
        int width = whiteout.getWidth();
        int xStart = 0, yStart = 0;
        // Fills column by column, left to right. The last tile in each direction may overhang xMax
        // or yMax. A non-positive xMax or yMax draws nothing. The image width and height must be
        // positive for the loops to end.
        while (xMax - xStart > 0) {
            while (yMax - yStart > 0) {
                // anchor 20: top left
                g.drawImage(whiteout, xStart, yStart, 20);
                yStart += height;
            }
            xStart += width;
            // Resets to the top for the next column.
            yStart = 0;
        }
    }

    public static void grayOut(int xMax, int yMax, GraphicsWrapper g) {
        // Tiles from the origin (0, 0) with xMax and yMax as the size.
        grayOut(0, 0, xMax, yMax, g);
    }


    /**
     * This function tiles the gray overlay image behind which this form will be displayed
     *
     * @param xMin left border of the film
     * @param yMin top border of the film
     * @param xMax width of the film
     * @param yMax height of the film
     * @param g
     */
    public static void grayOut(int xMin, int yMin, int xMax, int yMax, GraphicsWrapper g) {
        Double tempHeight = new Double(grayout.getHeight());
        Double tempWidth = new Double(grayout.getWidth());

        int height = tempHeight.intValue();
        int width = tempWidth.intValue();
        // xMax and yMax are sizes, not coordinates, so each end is the origin plus the size.
        int startX = xMin, endX = xMin + xMax, startY = yMin, endY = yMin + yMax;
        ImageWrapper resizedImage = ImageUtil.resize(grayout, height, width, true);

        while (startX < endX) {
            while (startY < endY) {
                // anchor 20: top left
                g.drawImage(resizedImage, startX, startY, 20);
                startY += height;
            }
            startX += width;
            // Resets to the film's top border rather than 0, so every column starts at yMin.
            startY = yMin;
        }

    }
}
