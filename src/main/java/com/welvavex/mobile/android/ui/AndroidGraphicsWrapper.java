/*
 * Draws the toolkit's shapes, images and pixel data onto one Android Canvas through a single
 * shared Paint that each call restyles before use. Fill calls switch the paint to solid fill, and
 * outline calls switch it to stroke, adding a dot pattern for DOTTED. The wrapper tracks the
 * colour and the summed translation itself, because setClip restores the canvas to a saved state
 * and must then apply that translation again.
 */
package com.welvavex.mobile.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;

import java.util.Vector;

/**
 * GraphicsWrapper implementation for Android devices, drawing on a Canvas. Coordinates, anchors
 * and angles follow the toolkit's conventions: angles in degrees counterclockwise from three
 * o'clock, arc sizes of rounded rectangles as diameters, and setClip replacing the clip area in
 * translated coordinates.
 */
public class AndroidGraphicsWrapper implements GraphicsWrapper {

    private Canvas canvas;
    private Paint paint = new Paint();
    /**
     * Colour as 24-bit RGB without alpha; getColor returns this.
     */
    private int color = 0;
    private int strokeStyle = SOLID;
    /**
     * Sum of all translate calls, applied again by setClip after it restores the canvas.
     */
    private int translateX = 0;
    private int translateY = 0;
    /**
     * Save count that setClip restores to, dropping every later clip and translation.
     */
    private int baseSaveCount;
    /**
     * One pixel drawn, two skipped.
     */
    private static final DashPathEffect DOTS = new DashPathEffect(new float[] {1, 2}, 0);

    /**
     * @param canvas the canvas to draw on
     */
    public AndroidGraphicsWrapper(Canvas canvas) {
        this.canvas = canvas;
        // Saved before any drawing, so setClip has a state with no clip or translation to return
        // to.
        baseSaveCount = canvas.save();
        // Width 0 draws hairlines one pixel wide.
        paint.setStrokeWidth(0);
        // Starts as opaque black.
        setColor(0);
    }

    /**
     * Clearing the path effect keeps a dotted outline from leaking into fills.
     */
    private Paint fill() {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        return paint;
    }

    private Paint stroke(int style) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(style == DOTTED ? DOTS : null);
        return paint;
    }

    public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        Path path = new Path();
        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.close();
        canvas.drawPath(path, fill());
    }

    /**
     * The previous colour is restored, so the given colour applies to this triangle only.
     */
    public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int color) {
        int oldColor = this.color;
        setColor(color);
        fillTriangle(x0, y0, x1, y1, x2, y2);
        setColor(oldColor);
    }

    /**
     * Width and height become right and bottom edges: x 10 and w 5 fill from 10 to 15.
     */
    public void fillRect(int x, int y, int w, int h) {
        canvas.drawRect(x, y, x + w, y + h, fill());
    }

    public void clipRect(int x, int y, int w, int h) {
        canvas.clipRect(x, y, x + w, y + h);
    }

    public void translate(int deltaX, int deltaY) {
        canvas.translate(deltaX, deltaY);
        translateX += deltaX;
        translateY += deltaY;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int rgb) {
        // Any alpha passed in is masked off and the paint forced opaque: 0x80FF0000 stores
        // 0xFF0000 and paints 0xFFFF0000.
        color = rgb & 0xFFFFFF;
        paint.setColor(0xFF000000 | color);
    }

    public int getClipWidth() {
        return canvas.getClipBounds().width();
    }

    public int getClipHeight() {
        return canvas.getClipBounds().height();
    }

    /**
     * Replaces the clip area. A canvas clip can only shrink, so the canvas is restored to its
     * state at construction and the translation applied again.
     */
    public void setClip(int x, int y, int width, int height) {
        // Restoring pops the clip and the translation together, and saving again gives the next
        // setClip the same point to return to.
        canvas.restoreToCount(baseSaveCount);
        baseSaveCount = canvas.save();
        canvas.translate(translateX, translateY);
        canvas.clipRect(x, y, x + width, y + height);
    }

    public int getClipX() {
        return canvas.getClipBounds().left;
    }

    public int getClipY() {
        return canvas.getClipBounds().top;
    }

    public void drawImage(ImageWrapper image, int x, int y, int anchor) {
        Bitmap bitmap = ((AndroidImageWrapper) image).getImage();
        // Anchors shift the given point to the bitmap's top-left: HCENTER with width 40 at x 100
        // draws from 80, and odd widths round down.
        if ((anchor & HCENTER) != 0) {
            x -= bitmap.getWidth() / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= bitmap.getWidth();
        }
        if ((anchor & VCENTER) != 0) {
            y -= bitmap.getHeight() / 2;
        } else if ((anchor & BOTTOM) != 0) {
            y -= bitmap.getHeight();
        }
        canvas.drawBitmap(bitmap, x, y, null);
    }

    public void drawLine(int startX, int startY, int endX, int endY) {
        drawLine(startX, startY, endX, endY, strokeStyle);
    }

    public void drawRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, stroke(strokeStyle));
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Canvas angles run clockwise, so both angles are negated: a start of 90, twelve o'clock,
        // becomes -90. Passing false draws only the curve, while fillArc's true closes the arc
        // into a wedge from the centre.
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, false,
                stroke(strokeStyle));
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true,
                fill());
    }

    public void setStrokeStyle(int style) {
        strokeStyle = style;
    }

    /**
     * The given style is used for this line only; strokeStyle is left unchanged.
     */
    public void drawLine(int startX, int startY, int endX, int endY, int style) {
        canvas.drawLine(startX, startY, endX, endY, stroke(style));
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
            int height, boolean processAlpha) {
        // Without processAlpha every pixel is drawn opaque.
        int[] pixels = new int[width * height];
        // Pixel (row, col) is read from offset + row * scanlength + col, so with offset 2 and
        // scanlength 10, (1, 3) comes from index 15.
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = rgbData[offset + row * scanlength + col];
                pixels[row * width + col] = processAlpha ? pixel : 0xFF000000 | pixel;
            }
        }
        canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
                x, y, null);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        // Arc sizes are diameters while Canvas takes radii, so an arcWidth of 10 gives a radius of
        // 5.
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcWidth / 2f, arcHeight / 2f,
                stroke(strokeStyle));
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcWidth / 2f, arcHeight / 2f,
                fill());
    }

    /**
     * Nothing calls this and no element type of points or types is defined, so nothing is drawn.
     */
    public void drawPath(Vector points, Vector types) {
    }

    /**
     * @return the Canvas drawn on
     */
    public Object getWrapped() {
        return canvas;
    }
}
