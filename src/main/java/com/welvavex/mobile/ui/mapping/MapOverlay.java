/*
 * A layer that a MapControl paints into its view rectangle for the given center, zoom and drag
 * state.
 */
package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.ui.GraphicsWrapper;

public interface MapOverlay
{
	public void paintMapOverlay(MapControl map, GraphicsWrapper g, int left, int top, int width, int height, double latitude, double longitude, int levelOfDetail, boolean isDragging);
}
