package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.BaseWidget;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.NullGraphicsWrapper;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.throwing.Thrower;

/**
 * A container that shows a scrollable widget in a fixed viewable area,
 * scrolling in X and/or Y and optionally painting scroll bars or
 * scroll indicator arrows.
 */

public class ScrollContainer extends BaseWidget {

	/**
	 * The basic paint height that the scroll container passes to the scroll widget. If 
	 * the widget is scrolling in a particular direction the scroll container 
	 * will pass FAKE_PAINT_HEIGHT_OR_WIDTH as the height or width in order to get the widget
	 * to lay itself out fully.
	 */
	public static final int FAKE_PAINT_HEIGHT_OR_WIDTH = 10000;
	
	private static final int SCROLL_WIDTH = 5; // size of the double bar in
												// pixels
	private static final int SCROLL_COLOR = StyleSheet.ColorScrollbarOuter;
	private static final int ELEVATOR_COLOR = StyleSheet.ColorScrollbarInner;
	private static final int ELEVATOR_WIDTH = 3;
	private static final int ELEVATOR_PADDING = 1; // distance from two sides of
													// elevator to scrollbar

	/**
	 * The size of the arrow pointing to scrolled off text
	 */
	private static final int SCROLL_INDICATOR_WIDTH = 5;
	private static final int SCROLL_INDICATOR_HEIGHT = 15;
	
	// Is scrolling allowed in the X direction
	private boolean scrollableX = false;
	// Is scrolling allowed in the Y direction
	private boolean scrollableY = false;
	
	// Rendering size of this widget
	private int viewableWidth;
	protected int viewableHeight;
	
	// Sub-widget size
	private int scrollableWidth;
	private int scrollableHeight;

	protected int border = 0;
	// Scroll offset of the visible area
	protected int scrollX = 0;
	protected int scrollY = 0;
	
	// Scroll to this point. If scroll bar is displayed, this position should
	// always be visible
	private int focusX = 0;
	private int focusY = 0;
		
	protected boolean paintScrollBars = true;
	protected boolean paintScrollIndicator = false;
	
	// Space around the scroll indicator arrows
	private int scrollIndicatorMargin = 2;
	
	// Track pointer down activity
	private boolean isPressed;

	// Track drag activity
	private int dragStartX;
	private int dragStartY;
	private int dragStartScrollX;
	private int dragStartScrollY;
	protected boolean isDragging;

	// Touch region for this widget
	private TouchRegion viewportArea;
	// Sub-widget used for scrolling area
	private ScrollableWidget scrollingWidget;
	
	private Thrower thrower;

	/**
	 * Subclasses that implement ScrollableWidget scroll themselves. Any other caller must call
	 * setScrollableWidget before the first paint or pointer event, because paintBody and the
	 * pointer handlers call scrollingWidget with no null check.
	 */
	public ScrollContainer(boolean scrollableX, boolean scrollableY) {
		this.scrollableX = scrollableX;
		this.scrollableY = scrollableY;
		
		viewportArea = new TouchRegion(true);

		//If the widget is scrollable make it the scrolling widget.
		if(this instanceof ScrollableWidget) {
			scrollingWidget = (ScrollableWidget)this;
		}
		
		thrower = new Thrower(this);
	}

	public void setScrollableWidget(ScrollableWidget sw) {
		this.scrollingWidget = sw;
	}
	
	public boolean getScrollableX() {
		return scrollableX;
	}

	public boolean getScrollableY() {
		return scrollableY;
	}

	public void setScrollable(boolean scrollableX, boolean scrollableY) {
		this.scrollableX = scrollableX;
		this.scrollableY = scrollableY;
	}
	
	public int getViewableWidth() {
		return viewableWidth;
	}

	public int getViewableHeight() {
		return viewableHeight;
	}
	
	public void setBorderWidth(int borderWidth) {
		border = borderWidth;
	}

	/**
	 * Example: viewableWidth 200 and position 500 ask for scrollX 400, which setScrollX then
	 * clamps. focusX is set even when X scrolling is off and the scroll position does not move.
	 */
	public void centerAtXPosition(int position) {
		setScrollX(position - (viewableWidth / 2));
		focusX = position;
	}

	public void centerAtYPosition(int position) {
		if (scrollableY) {
			int scrollHeight = viewableHeight;
			setScrollY(position - (scrollHeight / 2));
		}
		focusY = position;
	}

	/**
	 * Used to scroll to a Y position keeping it approximately centered, but
	 * only if necessary. Keeps the position between 1/6 and 5/6 of the
	 * viewable height.
	 * 
	 * @param position
	 *            Y offset to keep centered
	 */
	public void keepYPositionNearCenter(int position) {
		// Keeps position inside a band of the viewport. Example: viewableHeight 120 gives a band
		// 20..100 px below scrollY. A position 10 px below scrollY scrolls so it lands 20 px below
		// the new top.
		if (position - scrollY < (viewableHeight / 6)) {
			setScrollY(position - (viewableHeight / 6));
		} else if (position - scrollY > ((viewableHeight * 5) / 6)) {
			setScrollY(position - ((viewableHeight * 5) / 6));
		}
		focusY = position;
	}

	/**
	 * Used to override the normal touch region representing the entire widget
	 * area. Causes pointer events outside of the new region to be ignored.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void setTouchRegion(int x, int y, int width, int height) {
		viewportArea.setRegion(x, y, width, height);
	}

	public void scrollToTop() {
		setScrollY(0);
		focusY = 0;
	}

	/**
	 * Get the vertical scroll offset
	 * 
	 * @return top Y value shown
	 */
	public int getScrollY() {
		return scrollY;
	}

	public int getScrollX() {
		return scrollX;
	}

	public LayoutInfo paintHeader(GraphicsWrapper g, int left, int top, int width, int height) {
		return new LayoutInfo(0, 0, 0, 0);
	}

	public LayoutInfo paintBody(GraphicsWrapper g, int left, int top, int width, int height) {

		LayoutInfo li = new LayoutInfo(top, left, width, height);
		boolean paintLeftIndicator = false;
		boolean paintRightIndicator = false;
		
		viewableWidth = width;
		viewableHeight = height;

		int widgetWidth = viewableWidth;
		int widgetHeight = viewableHeight;
		// Measuring pass with a NullGraphicsWrapper. A scrolling axis gets
		// FAKE_PAINT_HEIGHT_OR_WIDTH so the widget lays out its full length. A fixed axis gives up
		// SCROLL_WIDTH for the bar that would run along it.
		if (scrollableX || scrollableY) {
			
			//See if we need to leave room for scroll bars.
			if(scrollableX) {
				widgetWidth = FAKE_PAINT_HEIGHT_OR_WIDTH;
			} else if (paintScrollBars) {
				widgetWidth = viewableWidth - SCROLL_WIDTH;
			}
			
			if (scrollableY) {
				widgetHeight = FAKE_PAINT_HEIGHT_OR_WIDTH;
			} else if (paintScrollBars) {
				widgetHeight = viewableHeight - SCROLL_WIDTH;
			}
			
			li = scrollingWidget.scrollPaint(new NullGraphicsWrapper(),
					left, top, widgetWidth, widgetHeight);

			//See if we needed to remove scrollbars.
			if (scrollableX) {
				// Content fits, so no horizontal bar is needed. The reserved SCROLL_WIDTH goes
				// back to the other axis, and scrollableWidth equals viewableWidth so setScrollX
				// clamps to 0.
				if (li.getWidth() <= viewableWidth + (2 * border)) {
					if (paintScrollBars) {
						widgetHeight = widgetHeight + SCROLL_WIDTH;
					}
					widgetWidth = viewableWidth;
					scrollableWidth = viewableWidth;
				} else {
					scrollableWidth = li.getWidth();
				}
				// Content may have changed size since the last paint, so the old offset is clamped
				// to the new range.
				setScrollX(scrollX);
			}

			if (scrollableY) {
				if (li.getHeight() <= viewableHeight + (2 * border)) {
					if (paintScrollBars) {
						widgetWidth = widgetWidth + SCROLL_WIDTH;
					}
					widgetHeight = viewableHeight;
					
					scrollableHeight = viewableHeight;
				} else {
					scrollableHeight = li.getHeight();
				}
				// clamp the scroll position to the new size
				setScrollY(scrollY);
			}

			// shift drawing by the scroll offset
			g.translate(-scrollX, -scrollY);
		}

		// The original clip is restored in finally, so scroll bars and indicators are drawn
		// unclipped even if scrollPaint throws.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		try {	
			// paintLeftIndicator and paintRightIndicator also stand for the top and bottom arrows
			// when scrolling in Y.
			if(scrollableX && paintScrollIndicator) {
				if(li.getWidth() > viewableWidth) {
					if(scrollX > 0) {
						paintLeftIndicator = true;
					}
					// The region size was set from the content size at the end of the previous
					// paintBody, so this compares against the last painted size.
					if(scrollX + viewableWidth < viewportArea.getRegionWidth()) {
						paintRightIndicator = true;
					}
				}
			}
		
			if(scrollableY && paintScrollIndicator) {
				if(li.getHeight() > viewableHeight) {
					if(scrollY > 0) {
						paintLeftIndicator = true;
					}
					if(scrollY + viewableHeight < viewportArea.getRegionHeight()) {
						paintRightIndicator = true;
					}
				}
			}
			
			// The graphics is still translated by the scroll offset, so adding scrollX/scrollY
			// puts the clip back over the viewport. Example: with scrollY 300, the clip starts at
			// content y 300, which is the screen top.
			int clipWidgetX = left + scrollX;
			int clipWidgetY = top + scrollY;
			int clipWidgetWidth = viewableWidth - scrollIndicatorMargin;
			int clipWidgetHeight = viewableHeight - scrollIndicatorMargin;
			
			if(scrollableX) {
				if(paintLeftIndicator) {
					// Each arrow takes 2 * 2 + 5 = 9 px off the content clip.
					clipWidgetX += (2 * scrollIndicatorMargin + SCROLL_INDICATOR_WIDTH);
					clipWidgetWidth -= (2 * scrollIndicatorMargin + SCROLL_INDICATOR_WIDTH);
				}
				
				if(paintRightIndicator) {
					clipWidgetWidth -= (2 * scrollIndicatorMargin + SCROLL_INDICATOR_WIDTH);
				}
			}
			
			if(scrollableY) {
				if(paintLeftIndicator) {
					clipWidgetY += (2 * scrollIndicatorMargin + SCROLL_INDICATOR_WIDTH);
					clipWidgetHeight -= (2 * scrollIndicatorMargin + SCROLL_INDICATOR_WIDTH);
				}
				
				if(paintRightIndicator) {
					clipWidgetHeight -= (2 * scrollIndicatorMargin + SCROLL_INDICATOR_WIDTH);
				}
			}
			
			//Make sure the scroll widget doesn't stray into the scroll indicator area.
			g.clipRect(clipWidgetX,
					clipWidgetY,
					clipWidgetWidth,
					clipWidgetHeight);
			
			// Paint the scrollable region
			li = scrollingWidget.scrollPaint(g, left, top, widgetWidth,
					widgetHeight);
			
		} finally {
			// Reset clipping
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// go back to where you were
			if (scrollableX || scrollableY) {
				// Undoes the translate above. It must use the same condition, or later drawing
				// ends up shifted.
				g.translate(scrollX, scrollY);
			}
		}

		// Bars are drawn after the clip and translation reset, so they are in viewport coordinates
		// and sit over the content.
		if (paintScrollBars) {
			if (scrollableX && scrollableWidth > viewableWidth) {
				renderXScrollBar(g, left, top);
			}
			if (scrollableY && scrollableHeight > viewableHeight) {
				renderYScrollBar(g, left, top);
			}
		}
		
		//Draw the scroll indicators.
		if (paintScrollIndicator) {
			g.setColor(StyleSheet.ColorScrollIndicator);
			
			if(scrollableX) {
				
				if(paintLeftIndicator) {
					// Arrow apex at the vertical centre, with a 15 px tall base set 5 px inward
					// from it.
					g.fillTriangle(
							scrollIndicatorMargin, top + viewableHeight / 2,
							scrollIndicatorMargin + SCROLL_INDICATOR_WIDTH, viewableHeight / 2 + top - SCROLL_INDICATOR_HEIGHT / 2,
							scrollIndicatorMargin + SCROLL_INDICATOR_WIDTH, viewableHeight / 2 + top + SCROLL_INDICATOR_HEIGHT / 2
					);
				}
				
				if(paintRightIndicator) {
					g.fillTriangle(
							viewableWidth - scrollIndicatorMargin, top + viewableHeight / 2,
							viewableWidth - scrollIndicatorMargin - SCROLL_INDICATOR_WIDTH, viewableHeight / 2 + top - SCROLL_INDICATOR_HEIGHT / 2,
							viewableWidth - scrollIndicatorMargin - SCROLL_INDICATOR_WIDTH, viewableHeight / 2 + top + SCROLL_INDICATOR_HEIGHT / 2
					);
				}
			}
			
			if(scrollableY) {
				
				if(paintLeftIndicator) {
					g.fillTriangle(
							viewableWidth / 2, top + scrollIndicatorMargin,
							viewableWidth / 2 - SCROLL_INDICATOR_HEIGHT / 2, scrollIndicatorMargin + top + SCROLL_INDICATOR_WIDTH,
							viewableWidth / 2 + SCROLL_INDICATOR_HEIGHT / 2, scrollIndicatorMargin + top + SCROLL_INDICATOR_WIDTH
					);
				}
				
				if(paintRightIndicator) {
					g.fillTriangle(
							viewableWidth / 2, viewableHeight + top - scrollIndicatorMargin ,
							viewableWidth / 2 - SCROLL_INDICATOR_HEIGHT / 2, viewableHeight + top - scrollIndicatorMargin -SCROLL_INDICATOR_WIDTH,
							viewableWidth / 2 + SCROLL_INDICATOR_HEIGHT / 2, viewableHeight + top - scrollIndicatorMargin - SCROLL_INDICATOR_WIDTH
					);
				}
			}
		}

		// Overwrites any earlier setTouchRegion on every paint, and becomes the size the next
		// paint's indicator checks compare against.
		viewportArea.setRegion(left, top, li.getWidth(), li.getHeight());
		return new LayoutInfo(top, left, li.getWidth(), li.getHeight());
	}

	@Override
	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width,
			int height) {
		// Fill the whole area with the border colour, then shrink the content area by border on
		// each side. Example: width 100 and border 2 leave 96. The later block grows the result
		// back so the returned size includes the border.
		if(border > 0) {
			g.setColor(StyleSheet.ColorMenuBorder);
			g.fillRect(left, top, width, height);
			left += border;
			top += border;
			width -= 2 * border;
			height -= 2 * border;
		}
		LayoutInfo header = paintHeader(g, left, top, width, height);
		int headerHeight = header.getHeight();

		LayoutInfo body = paintBody(g, left, top + headerHeight, width, height - headerHeight);
		width = Math.max(header.getWidth(), body.getWidth());
		height = headerHeight + body.getHeight();
		if(border > 0) {
			left -= border;
			top -= border;
			width += 2 * border;
			height += 2 * border;
		}
		
		return new LayoutInfo(top, left, width, height); 
	}

	/**
	 * @param leftX
	 *            left point of rect in pixels
	 */
	private void setScrollX(int leftX) {
		// Does nothing when X scrolling is off. The upper clamp runs last, so it wins over the 0
		// floor. Example: scrollableWidth 500, viewableWidth 200, leftX 350 gives 300.
		if (scrollableX) {
			scrollX = leftX < 0 ? 0 : leftX;
			if (scrollX + viewableWidth > scrollableWidth) {
				scrollX = scrollableWidth - viewableWidth;
			}
		}
	}

	/**
	 * @param topY
	 *            top point of rect in pixels
	 */
	private void setScrollY(int topY) {
		if (scrollableY) {
			scrollY = topY < 0 ? 0 : topY;
			if (scrollY + viewableHeight > scrollableHeight) {
				scrollY = scrollableHeight - viewableHeight;
			}
		}
	}

	/**
	 * Draw the horizontal scroll bar
	 * 
	 * @param g
	 *            Graphics object on which to paint
	 */
	private void renderXScrollBar(GraphicsWrapper g, int left, int top) {
		// Frame starts in the upper left-hand corner
		// Distance the elevator can travel
		int elevatorAvailableDistance = viewableWidth - (ELEVATOR_PADDING * 2);
		// Length of elevator
		int elevatorLength = ((viewableWidth * elevatorAvailableDistance) / scrollableWidth);

		// X position of elevator
		int elevatorStart = ((scrollX * elevatorAvailableDistance) / scrollableWidth)
				+ ELEVATOR_PADDING;
		
		g.setColor(SCROLL_COLOR);
		g.fillRect(
				left,
				top + viewableHeight - SCROLL_WIDTH,
				viewableWidth, SCROLL_WIDTH);
		g.setColor(ELEVATOR_COLOR);
		g.fillRect(
				left + elevatorStart + ELEVATOR_PADDING,
				top + viewableHeight - SCROLL_WIDTH + ELEVATOR_PADDING,
				elevatorLength, ELEVATOR_WIDTH);
	}

	/**
	 * Draw the vertical scroll bar
	 * 
	 * @param g
	 *            Graphics object on which to paint
	 */
	private void renderYScrollBar(GraphicsWrapper g, int left, int top) {
		// Frame starts in the upper left-hand corner
		// Distance the elevator can travel
		int elevatorAvailableDistance = viewableHeight - 2;
		
		// Same proportion as the horizontal bar. The track is inset 1 px at the top and bottom.
		int elevatorLength = ((viewableHeight * elevatorAvailableDistance) / scrollableHeight);
		int elevatorStart = (((scrollY * elevatorAvailableDistance) / scrollableHeight)
				+ ELEVATOR_PADDING);

		g.setColor(SCROLL_COLOR);
		g.fillRect(
				left + viewableWidth - SCROLL_WIDTH,
				top + 1,
				SCROLL_WIDTH,
				viewableHeight - 2);
		g.setColor(ELEVATOR_COLOR);
		g.fillRect(
				left + viewableWidth - SCROLL_WIDTH + ELEVATOR_PADDING,
				top + elevatorStart + ELEVATOR_PADDING,
				ELEVATOR_WIDTH,
				elevatorLength);
	}

	/**
	 * Actions that move the visible area up/down/left/right by a third of the
	 * viewable size
	 * @return whether the action was handled
	 */
	public boolean upAction() {
		boolean handled = false;
		//we've just shifted up so bring in more from above
		if(scrollableY && scrollY != 0) {
			// Moves a third of the viewport. Example: viewableHeight 120 steps 40 px, clamped at
			// 0. focusY moves the same amount.
			scrollY -= viewableHeight/3;
			if(scrollY < 0) {
				scrollY = 0;
			}
			focusY -= viewableHeight/3;
			if(focusY < 0) {
				focusY = 0;
			}
			handled = true;
		}
		return handled;
	}	
	public boolean downAction() {
		boolean handled = false;
		//we've just shifted down so bring in more from below
		if(scrollableY && scrollY != scrollableHeight-viewableHeight) {
			scrollY += viewableHeight/3;
			if(scrollY + viewableHeight > scrollableHeight) {
				scrollY = scrollableHeight - viewableHeight;
			}
			focusY += viewableHeight/3;
			if(focusY > scrollableHeight) {
				focusY = scrollableHeight;
			}
			handled = true;
		}
		return handled;
	}
	public boolean rightAction() {
		//we've just shifted right so bring in more from right
		if(scrollableX) {
			scrollX += viewableWidth/3;
			if(scrollX + viewableWidth > scrollableWidth) {
				scrollX = scrollableWidth - viewableWidth;
			}
			focusX += viewableWidth/3;
			if(focusX > scrollableWidth) {
				focusX = scrollableWidth;
			}
		}
		// Left and right always report handled, even with X scrolling off, so those keys always
		// trigger a repaint.
		return true;
	}
	public boolean leftAction() {
		//we've just shifted left so bring in more from left
		if(scrollableX) {
			scrollX -= viewableWidth/3;
			if(scrollX < 0) {
				scrollX = 0;
			}
			focusX -= viewableWidth/3;
			if(focusX < 0) {
				focusX = 0;
			}
		}
		return true;
	}
	@Override
	public boolean widgetKeyPressed(int keyCode) {
		boolean handled = false;
		
		//Handle arrow keys. To override the action or to disable them, 
		//sub-classes should override the upAction, downAction, etc methods.
		if (keyCode == Keys.KEY_CODE_UP.keyCode) {
			// The action methods do not repaint themselves. Only a handled key triggers
			// Application.repaint.
			handled = upAction();
		}else if (keyCode == Keys.KEY_CODE_DOWN.keyCode) {
			handled = downAction();
		}else if (keyCode == Keys.KEY_CODE_LEFT.keyCode) {
			handled = leftAction();
		}else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode) {
			handled = rightAction();
		}
		
		if (handled) {
			Application.repaint();
		}
		return handled;
	}

	@Override
	public boolean widgetPointerDragged(int x, int y) {
		boolean handled = false;
		// Drags count while pressed or while a throw is running. During a throw, this returns
		// before thrower.drag.
		if (isPressed || thrower.isRunning()) {
			dragged(x, y);
			// pass the drag on to the scrolling widget in its coordinates
			handled = scrollingWidget.scrollPointerDragged(scrollX + x, scrollY + y);
			if(thrower.isRunning()) {
				Application.repaint();
				return handled;
			}
		} else {
			// No press and no throw, so the next drag starts a new anchor.
			isDragging = false;
		}
		thrower.drag(x, y);
		return handled;
	}


	/**
	 * The first call only records the anchor and returns true without scrolling. Later calls
	 * scroll by the distance from the anchor. Example: anchor y 100, start scrollY 50, now y 70
	 * gives setScrollY(80), so content follows the finger.
	 */
	public boolean dragged(int x, int y) {
		boolean wasHandled = false;
		if (!isDragging) {
			wasHandled = true;
			dragStartX = x;
			dragStartY = y;
			dragStartScrollX = scrollX;
			dragStartScrollY = scrollY;
			isDragging = true;
		} else {
			if (scrollableX) {
				setScrollX(dragStartScrollX + (dragStartX - x));
				// Focus is in content coordinates, measured from the viewport origin.
				focusX = (scrollX + x) - viewportArea.getX();
				wasHandled = true;
			}
			if (scrollableY) {
				setScrollY(dragStartScrollY + (dragStartY - y));
				focusY = (scrollY + y) - viewportArea.getY();

				wasHandled = true;
			}
		}
		return wasHandled;
	}

	@Override
	public boolean widgetPointerPressed(int x, int y) {
		boolean handled = false;
		isDragging = false;
		// A press must fall inside the region and the region must be touchable.
		if (viewportArea.contains(x, y) && viewportArea.isTouchable()) {
			thrower.press(x, y);
			isPressed = true;
			// The scrolling widget gets content coordinates, offset by the current scroll.
			handled = scrollingWidget.scrollPointerPressed(scrollX + x, scrollY + y);
			focusY = (scrollY + y) - viewportArea.getY();
			focusX = (scrollX + x) - viewportArea.getX();
			dragStartX = x;
			dragStartY = y;
			dragStartScrollX = scrollX;
			dragStartScrollY = scrollY;
		}
		return handled;
	}

	@Override
	public boolean widgetPointerActivated(int x, int y) {
		boolean handled = false;
		if (viewportArea.contains(x, y) && viewportArea.isTouchable()) {
			handled = scrollingWidget.scrollPointerActivated(scrollX + x, scrollY + y);
		}
		return handled;
	}

	@Override
	public boolean widgetPointerReleased(int x, int y) {
		boolean handled = false;
		isDragging = false;
		boolean scrollingWidgetHandled = false;
	
		if (isPressed) {
			isPressed = false;
			handled = true;
		}

		// The release goes to the scrolling widget only when no throw started, so a fling is not
		// also delivered as a release.
		thrower.release(x, y);
		if(!thrower.isRunning()) {
			scrollingWidgetHandled = scrollingWidget.scrollPointerReleased(scrollX + x, scrollY + y);
		}
		return scrollingWidgetHandled || handled;
	}
}
