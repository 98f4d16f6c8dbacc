package com.welvavex.mobile.ui;

import java.util.Vector;

/**
 * A GraphicsWrapper that draws nothing. Widgets are painted into it to measure the space they
 * would take. Its clip area is empty; only the color is kept, so a widget that saves and restores
 * the color sees its own value.
 */
public class NullGraphicsWrapper implements GraphicsWrapper {

	private int color = 0;

	public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
	}

	public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int color) {
	}

	public void fillRect(int x, int y, int w, int h) {
	}

	public void clipRect(int x, int y, int w, int h) {
	}

	public void translate(int deltaX, int deltaY) {
	}

	public int getColor() {
		return color;
	}

	public void setColor(int rgb) {
		color = rgb;
	}

	public int getClipWidth() {
		return 0;
	}

	public int getClipHeight() {
		return 0;
	}

	public void setClip(int x, int y, int width, int height) {
	}

	public int getClipX() {
		return 0;
	}

	public int getClipY() {
		return 0;
	}

	public void drawImage(ImageWrapper image, int deltaX, int deltaY, int top) {
	}

	public void drawLine(int startX, int startY, int endX, int endY) {
	}

	public void drawRect(int upperLeftX, int upperleftY, int width, int height) {
	}

	public void drawArc(int upperLeftX, int upperLeftY, int width, int height, int startAngle,
			int endAngle) {
	}

	public void fillArc(int upperLeftX, int upperLeftY, int width, int height, int startAngle,
			int endAngle) {
	}

	public void setStrokeStyle(int style) {
	}

	public void drawLine(int startX, int startY, int endX, int endY, int style) {
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
			int height, boolean processAlpha) {
	}

	public void drawRoundRect(int x, int y, int w, int h, int radX, int radY) {
	}

	public void fillRoundRect(int x, int y, int w, int h, int radX, int radY) {
	}

	public void drawPath(Vector points, Vector types) {
	}

	/**
	 * @return null, as there is no platform graphics object behind this wrapper
	 */
	public Object getWrapped() {
		return null;
	}
}
