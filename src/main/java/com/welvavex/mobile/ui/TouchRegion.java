package com.welvavex.mobile.ui;

/**
 * A rectangle of the screen that reacts to touch. A point is inside when it lies on the left or
 * top edge or within, and outside when it lies on the right or bottom edge, so regions laid side
 * by side never both claim a point. A cleared region has no size and contains nothing.
 */
public class TouchRegion {

	private int x;
	private int y;
	private int width;
	private int height;
	private boolean touchable;

	/**
	 * Creates an empty, touchable region.
	 */
	public TouchRegion() {
		this(true);
	}

	/**
	 * Creates an empty region.
	 * 
	 * @param touchable whether the region starts sensitive to touch
	 */
	public TouchRegion(boolean touchable) {
		this.touchable = touchable;
	}

	/**
	 * Creates a touchable region.
	 */
	public TouchRegion(int x, int y, int width, int height) {
		this(true);
		setRegion(x, y, width, height);
	}

	/**
	 * Whether the point lies in the region. Sensitivity is not considered; see
	 * {@link #isTouchable()}.
	 */
	public boolean contains(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	public void setRegion(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Empties the region, for instance when its item is not shown.
	 */
	public void clearRegion() {
		setRegion(0, 0, 0, 0);
	}

	/**
	 * Outlines the region in the current color.
	 */
	public void drawRegion(GraphicsWrapper g) {
		g.drawRect(x, y, width, height);
	}

	/**
	 * Fills the region with the current color.
	 */
	public void fillRegion(GraphicsWrapper g) {
		g.fillRect(x, y, width, height);
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getRegionWidth() {
		return width;
	}

	public void setRegionWidth(int width) {
		this.width = width;
	}

	public int getRegionHeight() {
		return height;
	}

	public void setRegionHeight(int height) {
		this.height = height;
	}

	public boolean isTouchable() {
		return touchable;
	}

	/**
	 * @param touchable whether the region reacts to touch
	 */
	public void setSensitivity(boolean touchable) {
		this.touchable = touchable;
	}
}
