package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.Widget;

/**
 * An object capable of receiving scroll events and painting itself in the viewable area
 * of a {@link ScrollContainer}.
 *
 */

public interface ScrollableWidget extends Widget {

	/**
	 * Called twice per paint: once to measure with a NullGraphicsWrapper, possibly with
	 * FAKE_PAINT_HEIGHT_OR_WIDTH on a scrolling axis, and once to draw. Returns the content size.
	 * Pointer coordinates arrive already offset by the scroll.
	 */
	LayoutInfo scrollPaint(GraphicsWrapper g, int left, int top, int width,
			int height);

	boolean scrollPointerPressed(int x, int y);

	boolean scrollPointerReleased(int x, int y);
	
	boolean scrollPointerDragged(int x, int y);

	boolean scrollPointerActivated(int x, int y);


}
