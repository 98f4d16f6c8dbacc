package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

/** <b> Description: </b> 
 * This class contains methods to help reduce the number of points for rendering a polyline,
 * by assigning zoom levels to points based on their distance from a line.
 */

public class PolylineReducer 
{
	 private static int zoomFactor = 2;    // ratio between the breaks of consecutive zoom levels

	 private static double minDistance = 0.00001; // the largest distance that we will consider to be insignificant

	 private static int numLevels = 23;  // determines the number of levels of detail

	 /**
	  * Breaks descend from minDistance * 2^22 (about 41.94) at index 0 down to minDistance itself
	  * at index 22. The static block fills them once, at class load.
	  */
	 private static double[] zoomLevelBreaks = new double[numLevels]; 

	 //Static block that computes the zoom levels.
	 static
	 {
		 for ( int i = 0; i < numLevels; i++ )
		 {
			 zoomLevelBreaks[i] = minDistance * MathUtil.pow( zoomFactor, numLevels-i-1 );
		 }
	 }//end of static block.
	
	
	/**<b> Description: </b> 
	 * Gets the zoom level of a point on the triangle (3 points)
	 * @param point The point not belonging to the line whose zoom level is to be found out.
	 * @param lineStart One of the points of the line 
	 * @param lineEnd Another point of the line
	 * @return The zoom level for the point.
	 */
	public static int GetZoomLevel(GpsPosition point, GpsPosition lineStart, GpsPosition lineEnd)
	{
		double distance = GetDistance(point.getGpsFixData(), lineStart.getGpsFixData(), lineEnd.getGpsFixData());
		return ComputeZoomLevel( distance );

	}//end of GetZoomLevel


	/**<b> Description: </b> 
	 * Gets the distance between the point and the line
	 * @param point The point not belonging to the line whose distance is to be found.
	 * @param lineStart start point of the line
	 * @param lineEnd end point of the line
	 * @return The distance between the point and the line.
	 */
	private static double GetDistance(GpsFixData point, GpsFixData lineStart, GpsFixData lineEnd)
	{
		double distance = 0;
		// When both line ends coincide the line has no length, so the point-to-point distance is
		// used instead of dividing by zero below.
		if ( lineStart.getLatitude() == lineEnd.getLatitude() && lineStart.getLongitude() == lineEnd.getLongitude() )
		{
			distance = MathUtil.pow(lineEnd.getLatitude() - point.getLatitude(), 2) + 
			MathUtil.pow(lineEnd.getLongitude() - point.getLongitude(), 2);
			distance = Math.sqrt(distance);
		}
		else
		{
			// Cross product of the line direction and the offset to the point. Divided by the line
			// length, it gives the perpendicular distance to the infinite line, with latitude and
			// longitude treated as plane coordinates in degrees.
			double u = ( (lineEnd.getLongitude() - lineStart.getLongitude()) * (lineStart.getLatitude() - point.getLatitude())
					- (lineStart.getLongitude() - point.getLongitude()) * (lineEnd.getLatitude() - lineStart.getLatitude()) );
			distance = Math.abs(u);
			double v = Math.sqrt(MathUtil.pow(lineEnd.getLongitude() - lineStart.getLongitude(),2) + 
					MathUtil.pow(lineEnd.getLatitude() - lineStart.getLatitude(),2) );
			distance = distance / v;
		}
		return distance;
	}//end of GetDistance
	
	/**<b> Description: </b> 
	 * Computes the zoomLevel for the distance passed.
	 * 
	 * @param variantDistance To find the zoom level for
	 * @return The zoom level for the distance.
	 */

	private static int ComputeZoomLevel(double variantDistance)
	{
		int lev = 0;
		// Distances at or below minDistance return level 0 without searching.
		if ( variantDistance > minDistance )
		{
			// The last break equals minDistance and the distance exceeds it, so the loop stops by
			// index 22 and never runs off the array. Larger distances get lower levels.
			while ( variantDistance < zoomLevelBreaks[lev] )
			{
				lev++;
			}
		}
		return lev;
	} // end of ComputeZoomLevel

}//end of PolylineReducer
