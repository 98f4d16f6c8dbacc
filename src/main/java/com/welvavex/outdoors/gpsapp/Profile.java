/*
 * Draws a chart of one value against another over the positions of a trip, into a rectangle
 * through GraphicsWrapper. Subclasses supply the x and y value of each GpsPosition along with
 * units and title, and this class turns those into axis ranges and pixel coordinates.
 * drawProfileData calls setUpScale first, which widens the stored minX..maxY extents over the trip
 * and then picks the axis bounds. Those extents persist between calls until resetScale is called.
 * ElevationProfile gets special handling in both scaling and drawing.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

public abstract class Profile {

    /**
     * Starting step sizes, copied into xAxisScale and yAxisScale at the start of each setUpScale.
     * They stay 0 unless a subclass sets them.
     */
    protected double defaultXScale, defaultYScale;
    protected double xAxisScale, yAxisScale;
    protected double xAxisMin, xAxisMax;
    protected double yAxisMin, yAxisMax;
    protected boolean overTime;
    /**
     * Running data extents, kept across setUpScale calls and returned to the infinities only by
     * resetScale.
     */
    double minX = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    /**
     * Number of axis values; each axis spans one fewer scale step than this.
     */
    protected int xValues = 5;
    protected int yValues = 5;
    /**
     * Step added to the scale each time the range is not yet covered. When charting over time,
     * timeInterval replaces xAxisInterval.
     */
    protected double xAxisInterval = 0.25;
    protected double yAxisInterval = 1.0;
    protected double timeInterval = 30;
    protected String unitSystem;

    public abstract double getXValue(GpsPosition position);

    public abstract double getYValue(GpsPosition position);
    
    public abstract boolean hasYValue(GpsPosition position);

    public abstract String getTitle();

    public abstract String getXUnit();

    public abstract String getYUnit();
    
    public Profile() {
        // The unit system is captured at construction, so this instance does not see a later
        // settings change.
        this.unitSystem = ConfigurationManager.unitSystem.get();
    }

    public void setChartOverTime(boolean overTime) {
        // Changes xValues only on an actual switch, so repeated calls do not drift: 5 becomes 4
        // when time mode turns on and goes back to 5 when it turns off.
        if (overTime && !this.overTime)
            this.xValues--;
        else if (!overTime && this.overTime)
            this.xValues++;
        this.overTime = overTime;
    }

    public boolean getChartOverTime() {
        return overTime;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void drawProfileData(Trip trip, GraphicsWrapper g, int chartLeft, int chartTop, int chartWidth, int chartHeight, boolean followed) {
        setUpScale(trip);
        // Thresholds are a twentieth of the chart size; a 200-pixel width gives 10, so a segment
        // is drawn only once the point has moved more than 10 pixels across, or past the height
        // threshold vertically, from the last drawn point.
        int pointX, pointY, oldX = 0, oldY = 0, xThreshold = chartWidth / 20, yThreshold = chartHeight / 20, minElev, maxElev;
        GpsPosition pos, oldPosition = null;
        double xValue, yValue;
        Vector trackPositions;

        for (int trackIndex = 0; trackIndex < trip.getTracks().size(); trackIndex++) {
            trackPositions = ((Track) trip.getTracks().elementAt(trackIndex)).getPositions();
            for (int posIndex = 0; posIndex < trackPositions.size(); posIndex++) {
                pos = (GpsPosition) trackPositions.elementAt(posIndex);
                // type 3 positions are skipped
                if (pos != null && pos.hasPositionData() && pos.getType() != GpsPosition.TYPE_PAUSED && hasYValue(pos)) {
                    xValue = getXValue(pos);
                    yValue = getYValue(pos);
                    pointX = chartLeft + getXPosition(xValue, chartWidth);
                    pointY = chartTop + getYPosition(yValue, chartHeight);

                    if (oldPosition != null && (Math.abs(pointX - oldX) > xThreshold || Math.abs(pointY - oldY) > yThreshold)) {                        
                        // Elevation charts that are not followed are filled: a triangle between
                        // the two points with its third corner under the higher point at the lower
                        // point's level, plus a rectangle from that level down to the chart
                        // bottom.
                        if (this instanceof ElevationProfile && !followed) {                                            
                            minElev = oldY < pointY ? pointY : oldY;
                            maxElev = chartTop + chartHeight - minElev;
                            g.fillTriangle(oldX, oldY, pointX, pointY, oldY < pointY ? oldX : pointX, minElev);                            
                            g.fillRect(oldX, minElev, pointX - oldX + 1, maxElev);                            
                        } 
                        else {
                            g.drawLine(oldX, oldY, pointX, pointY, 2);
                        }
                        // The previous point moves only when a segment is drawn, so small moves
                        // add up until they cross a threshold.
                        oldPosition = pos;
                        oldX = pointX;
                        oldY = pointY;
                    }
                    if (oldPosition == null) {
                        // start the chart line at the far left side
                        oldPosition = pos;
                        oldX = pointX;
                        oldY = pointY;                        
                    }
                }
            }
        }
    }

    /**
     * Linear map from axis units to pixels from the left edge; an axis from 0 to 4 over 200 pixels
     * gives 50 pixels per unit, so 1.5 maps to 75.
     */
    public int getXPosition(double xValue, int width) {
        double valPerPixel = (xAxisMax - xAxisMin) / width;
        return (int) ((xValue - xAxisMin) / valPerPixel);
    }

    /**
     * Inverted so yAxisMax is at the top; an axis from 0 to 100 over 200 pixels maps 25 to (100 -
     * 25) / 0.5 = 150.
     */
    public int getYPosition(double yValue, int height) {
        double valPerPixel = (yAxisMax - yAxisMin) / height;
        return (int) ((yAxisMax - yValue) / valPerPixel);
    }

    public void resetScale() {
        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
    }

    protected void setUpScale(Trip trip) {
        xAxisScale = defaultXScale;
        yAxisScale = defaultYScale;

        Vector trackPositions;
        GpsPosition pos;
        double xValue, yValue;
        for (int trackIndex = 0; trackIndex < trip.getTracks().size(); trackIndex++) {
            trackPositions = ((Track) trip.getTracks().elementAt(trackIndex)).getPositions();
            for (int posIndex = 0; posIndex < trackPositions.size(); posIndex++) {
                pos = (GpsPosition) trackPositions.elementAt(posIndex);
                if (pos != null && pos.hasPositionData() && pos.getType() != GpsPosition.TYPE_PAUSED) {
                    xValue = getXValue(pos);
                    minX = Math.min(minX, xValue);
                    maxX = Math.max(maxX, xValue);

                    yValue = getYValue(pos);
                    minY = Math.min(minY, yValue);
                    maxY = Math.max(maxY, yValue);
                }
            }
        }
        // With no usable positions the minimums become 0 while the maximums stay at negative
        // infinity, so the loops below stop on their first pass.
        if (minX == Double.POSITIVE_INFINITY)
            minX = 0;
        
        if (minY == Double.POSITIVE_INFINITY)
            minY = 0;
        
        if (this instanceof ElevationProfile) {
            // expand max yAxis value 
        	ElevationProfile elevationProfile = (ElevationProfile) this;
            double elevationThreshold = elevationProfile.getElevationThreshold();
            // A flat elevation track gets extra headroom equal to the threshold, so the line is
            // not stretched across a tiny range.
            if (maxY - minY < elevationThreshold) {
                // chart will always begin at 0 or lowest point
                maxY += elevationThreshold;                                
            }
        } 

        boolean intervalWorks = false;
        while (!intervalWorks) {
            // The minimum is pulled down toward a multiple of the scale, then truncated to int,
            // and the scale grows until the axis covers maxX. With scale 0.25, five values, minX
            // 0.3 and maxX 2.1: the minimum is 0 and the axis ends at 1.0; scale 0.5 ends at 2.0;
            // scale 0.75 ends at 3.0, which is accepted.
            xAxisMin = (int) (minX - Math.abs(minX % xAxisScale));
            if (xAxisMin + ((xValues - 1) * xAxisScale) > maxX) // TODO: check why we need '- 1' to get the right number in every case
                intervalWorks = true;
            else if (xAxisScale < (overTime ? timeInterval : xAxisInterval))
                xAxisScale = (overTime ? timeInterval : xAxisInterval);
            else
                xAxisScale += (overTime ? timeInterval : xAxisInterval);
        }
        xAxisMax = xAxisMin + ((xValues - 1) * xAxisScale);

        intervalWorks = false;
        while (!intervalWorks) {            
            // Same search as for the x axis, always stepping by yAxisInterval.
            yAxisMin = (int) (minY - Math.abs(minY % yAxisScale));
            
            if (yAxisMin + ((yValues - 1) * yAxisScale) > maxY) // TODO: check why we need '- 1' to get the right number in every case
                intervalWorks = true;
            else if (yAxisScale < yAxisInterval)
                yAxisScale = yAxisInterval;
            else
                yAxisScale += yAxisInterval;
        }
        yAxisMax = yAxisMin + ((yValues - 1) * yAxisScale);
    }
}
