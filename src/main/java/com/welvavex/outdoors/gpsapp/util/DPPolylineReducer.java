package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Stack;
import java.util.Vector;

/** <b> Description: </b> 
 * Assigns each point of a polyline the zoom level from which it must be drawn, with the
 * Douglas-Peucker algorithm: within a segment, the point farthest from the line between the
 * segment's ends gets the zoom level PolylineReducer gives its distance, and the segment is split
 * there. The two end points always get level 0, so they show at every zoom. PolylineReducer also
 * gives level 0 to a distance too small to matter; the points of such a segment get the finest
 * level and the segment is not split further.
 */
public class DPPolylineReducer
{
	/** the finest of PolylineReducer's 23 zoom levels */
	private static final int FINEST_LEVEL = 22;

	/**<b> Description: </b> 
	 * Sets the zoom level of every point.
	 * @param points the GpsPositions of the polyline, in order
	 */
	public void setZoomLevel(Vector points)
	{
		int size = points.size();
		if (size == 0)
		{
			return;
		}
		// every point lies in some examined segment, so each gets its level below
		int[] levels = new int[size];

		// segments still to split, as {start, end} index pairs
		Stack segments = new Stack();
		if (size > 2)
		{
			segments.push(new int[] { 0, size - 1 });
		}
		while (!segments.isEmpty())
		{
			int[] segment = (int[]) segments.pop();
			GpsPosition start = (GpsPosition) points.elementAt(segment[0]);
			GpsPosition end = (GpsPosition) points.elementAt(segment[1]);
			int farthest = -1;
			int farthestLevel = Integer.MAX_VALUE;
			for (int i = segment[0] + 1; i < segment[1]; i++)
			{
				// a lower level means a larger distance from the line; 0 means too small to matter
				int level = PolylineReducer.GetZoomLevel((GpsPosition) points.elementAt(i), start, end);
				if (level == 0)
				{
					level = FINEST_LEVEL + 1;
				}
				if (level < farthestLevel)
				{
					farthestLevel = level;
					farthest = i;
				}
			}
			if (farthestLevel > FINEST_LEVEL)
			{
				for (int i = segment[0] + 1; i < segment[1]; i++)
				{
					levels[i] = FINEST_LEVEL;
				}
			}
			else if (farthest != -1)
			{
				levels[farthest] = farthestLevel;
				if (farthest - segment[0] > 1)
				{
					segments.push(new int[] { segment[0], farthest });
				}
				if (segment[1] - farthest > 1)
				{
					segments.push(new int[] { farthest, segment[1] });
				}
			}
		}

		for (int i = 0; i < size; i++)
		{
			((GpsPosition) points.elementAt(i)).setZoomLevel(levels[i]);
		}
	}
}
