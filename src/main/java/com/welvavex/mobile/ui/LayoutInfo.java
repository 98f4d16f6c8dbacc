package com.welvavex.mobile.ui;

/**
 * The area a widget used when it was painted, returned by {@link Widget#paint}.
 */
public class LayoutInfo {

	private int top;
	private int left;
	private int width;
	private int height;

	/**
	 * @param top y coordinate of the painted area
	 * @param left x coordinate of the painted area
	 * @param width width used
	 * @param height height used
	 */
	public LayoutInfo(int top, int left, int width, int height) {
		this.top = top;
		this.left = left;
		this.width = width;
		this.height = height;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
