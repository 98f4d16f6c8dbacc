/*
 * Draws a round compass dial whose letters and tick marks turn against the current heading and,
 * when a navigation point is set, adds an arrow toward that point and a distance label at the
 * centre. Callers push state in through setLastValidLocationFix, setNavPoint and
 * setDistanceToNext, and each paint reads that state. The heading comes from the active location
 * manager's orientation sensor when the magnetic compass setting is on and an orientation exists,
 * otherwise from the last fix. paint also records the drawn diameter, which getYOffset halves, and
 * every key and pointer handler returns false.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.math.Matrix;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ImageUtil;

/**
 * Widget designed to show the compass heading with respect to North.
 *
 */
public class CompassWidget implements Widget {

    /**
     * Bearings in degrees from north; paint compares its letter loop angle against the four
     * cardinal values to choose N, E, S or W.
     */
    public static final int DIRECTION_NORTH = 0;
    public static final int DIRECTION_SOUTH = 180;
    public static final int DIRECTION_EAST = 90;
    public static final int DIRECTION_WEST = 270;
    public static final int DIRECTION_SOUTHEAST = 135;
    public static final int DIRECTION_NORTHEAST = 45;
    public static final int DIRECTION_SOUTHWEST = 225;
    public static final int DIRECTION_NORTHWEST = 315;

    /**
     * Upper bound in pixels on the dial diameter, applied even when paint is given a larger area.
     */
    public static final int MAX_COMPASS_SIZE = 150;
    private static final int compassTickColor = StyleSheet.ColorCompassForeground;
    private static final int compassBgColorOuter = StyleSheet.ColorCompassBackgroundOuter;
    private static final int compassBgColorInner = StyleSheet.ColorCompassBackgroundInner;
    private static final int arrowColor = StyleSheet.ColorCompassArrow;
    /**
     * Only the first character of each localized short label is drawn, so charAt(0) runs at class
     * initialization and an empty label string would throw there.
     */
    private static final char letterNorth = ResourceManager.getString("northLabelShort").charAt(0);
    private static final char letterSouth = ResourceManager.getString("southLabelShort").charAt(0);
    private static final char letterEast = ResourceManager.getString("eastLabelShort").charAt(0);
    private static final char letterWest = ResourceManager.getString("westLabelShort").charAt(0);
    private CustomFont compassFont = StyleSheet.FontCompassDirection;
    private CustomFont smallFont = StyleSheet.FontSmallBlack;

    private GeodeticCoordinate navPoint = null;
    private GpsFixData lastValidLocationFix = null;
    private String distanceToNext = "";
    /**
     * Diameter from the last paint; it stays 0 until the first paint, so getYOffset returns 0
     * before then.
     */
    private int widgetHeight = 0;

    /**
     * Kept between paints: with no fix and no usable orientation sensor, paint leaves the previous
     * heading in place.
     */
    private int heading = 0;

    public LayoutInfo paint(GraphicsWrapper g, int x, int y, int width, int height) {
        int xWidget = x;
        int yWidget = y;
        int compassRadius;
        int compassDiameter;
        // Example: width 200 and height 120 give min(120, 150) = 120, so the radius is 60.
        compassDiameter = Math.min(Math.min(width, height), MAX_COMPASS_SIZE);
        widgetHeight = compassDiameter;
        compassRadius = compassDiameter / 2;
        g.setColor(compassTickColor);
        // The gradient is inset by 2 px on each side of the filled disc, leaving a 2 px rim in the
        // tick colour.
        g.fillArc(xWidget, yWidget, compassDiameter, compassDiameter, 0, 360);
        ImageUtil.drawRadialGradiant(g, compassBgColorOuter, compassBgColorInner, compassDiameter / 3, xWidget + 2, yWidget + 2, compassDiameter - 4, compassDiameter - 4, 0, 360);

        if (lastValidLocationFix != null) {
            int deltaHeading;
            if (ConfigurationManager.useMagneticCompass.get()
                    && LocationManager.getActiveLocationManager().getOrientation() != null) {
                heading = (int)LocationManager.getActiveLocationManager().getOrientation().getCompassAzimuth();
                // If the data is magnetic then apply the magnetic declination.
                if ( LocationManager.getActiveLocationManager().getOrientation().isOrientationMagnetic()  ) {
                    // Declination is added only when the sensor reports magnetic data; the sum is
                    // not wrapped, so heading may leave 0..359 until the modulo below.
                    heading += ConfigurationManager.magneticDeclination.get();
                }
            } else {
                heading = lastValidLocationFix.getHeading();
            }

            if (navPoint != null) {
                double gcTC = GeodeticUtil.findTC(lastValidLocationFix, navPoint);
                // Adding 720 keeps the left side non-negative before the modulo. Example: course
                // 10 and heading 350 give (10 - 350 + 720) % 360 = 20 degrees.
                deltaHeading = ((int) gcTC - heading + 720) % 360;
                g.setColor(arrowColor);
                int arrowHalfWidth;
                int arrowEndYOffset;
                int arrowBackYOffset;
                double drawAngle = deltaHeading;
                
                double[][] p1;
                double[][] p2;
                double[][] p3;
                double[][] rotMat;

                // Main Arrow
                arrowHalfWidth = compassRadius * 4 / 5 ;
                // All arrow sizes scale with the radius; radius 60 gives 48, so the tip sits 48 px
                // from the centre and the head spans 48 px.
                arrowEndYOffset = arrowHalfWidth;
                arrowBackYOffset = arrowEndYOffset;
                rotMat = Matrix.build2DRotationMatrix(drawAngle);
                p1 = Matrix.multiply(Matrix.coordinateToMatrix(-arrowHalfWidth/2, arrowEndYOffset/2), rotMat);
                p2 = Matrix.multiply(Matrix.coordinateToMatrix(0, arrowEndYOffset), rotMat);
                p3 = Matrix.multiply(Matrix.coordinateToMatrix(arrowHalfWidth/2, arrowBackYOffset/2), rotMat);

                // Points are built in a centre-relative frame with y pointing up, then shifted to
                // the dial centre with y subtracted because screen y grows downward.
                g.fillTriangle(xWidget + compassRadius + (int) Matrix.getX(p1), yWidget + compassRadius - (int) Matrix.getY(p1),
                        xWidget  + compassRadius + (int) Matrix.getX(p2), yWidget + compassRadius - (int) Matrix.getY(p2),
                        xWidget + compassRadius + (int) Matrix.getX(p3), yWidget + compassRadius - (int) Matrix.getY(p3),
                        arrowColor);

                // Back tail
                p1 = Matrix.multiply(Matrix.coordinateToMatrix(-arrowHalfWidth/4, -arrowBackYOffset*3/4), rotMat);
                p2 = Matrix.multiply(Matrix.coordinateToMatrix(arrowHalfWidth/4, arrowBackYOffset/2), rotMat);
                p3 = Matrix.multiply(Matrix.coordinateToMatrix(arrowHalfWidth/4, -arrowBackYOffset*3/4), rotMat);

                // Shaft triangle running from 3/4 of the back offset behind the centre up to the
                // base of the head, on the right half of the shaft.
                g.fillTriangle(xWidget + compassRadius + (int) Matrix.getX(p1), yWidget + compassRadius - (int) Matrix.getY(p1),
                        xWidget  + compassRadius + (int) Matrix.getX(p2), yWidget + compassRadius - (int) Matrix.getY(p2),
                        xWidget + compassRadius + (int) Matrix.getX(p3), yWidget + compassRadius - (int) Matrix.getY(p3),
                        arrowColor);

                // Arrow point fill
                p3 = Matrix.multiply(Matrix.coordinateToMatrix(-arrowHalfWidth/4, arrowBackYOffset/2), rotMat);

                // Reuses the shaft's p1 and p2 with a new left-side p3, so together with the
                // previous triangle it fills a rectangular shaft half the head's width.
                g.fillTriangle(xWidget + compassRadius + (int) Matrix.getX(p1), yWidget + compassRadius - (int) Matrix.getY(p1),
                        xWidget  + compassRadius + (int) Matrix.getX(p2), yWidget + compassRadius - (int) Matrix.getY(p2),
                        xWidget + compassRadius + (int) Matrix.getX(p3), yWidget + compassRadius - (int) Matrix.getY(p3),
                        arrowColor);
            }
        } else if ( ConfigurationManager.useMagneticCompass.get() && LocationManager.getActiveLocationManager().getOrientation() != null    ) {
            // Without a fix the sensor still turns the dial, but no declination is added here and
            // no arrow is drawn.
            heading = (int)LocationManager.getActiveLocationManager().getOrientation().getCompassAzimuth();
        }

        // Show N W S E labels.
        //Draw the compass letters.
        for (int i = 0; i < 360; i += 90) {
            // Each cardinal mark is rotated by its bearing minus the heading, so the letters stay
            // tied to compass bearings while the device turns.
            double[][] rotMat = Matrix.build2DRotationMatrix(i - heading);
            double[][] p1 = Matrix.multiply(Matrix.coordinateToMatrix(0, compassRadius), rotMat);
            // The major tick runs from the rim to 3/4 of the radius, and the letter is centred on
            // that inner end using the font's char width and height.
            double[][] p2 = Matrix.multiply(Matrix.coordinateToMatrix(0, compassRadius * 3 / 4), rotMat);
            char letter = ' ';
            
            g.setColor(compassTickColor);
            g.drawLine(xWidget + compassRadius + (int) Matrix.getX(p1), yWidget + compassRadius - (int) Matrix.getY(p1),
                    xWidget + compassRadius + (int) Matrix.getX(p2), yWidget + compassRadius - (int) Matrix.getY(p2));
            if (i == DIRECTION_NORTH){
        	letter = letterNorth;
            } else if (i == DIRECTION_EAST){
        	letter = letterEast;
            } else if (i == DIRECTION_SOUTH){
        	letter = letterSouth;
            } else if (i == DIRECTION_WEST){
        	letter = letterWest;
            }
            compassFont.drawString(g, new String(new char[] {letter}),
            	xWidget + compassRadius + (int) Matrix.getX(p2) - compassFont.charWidth(letter) / 2,
            	yWidget + compassRadius - (int) Matrix.getY(p2) - compassFont.getHeight() / 2,
            	20);
            
            // Draw tick marks every 15 degrees.
            g.setColor(compassTickColor);
            // Six minor ticks per quadrant at 15 degree steps, 24 in all, reaching only to 5/6 of
            // the radius; j = 0 overlaps the major tick.
            for (int j = 0; j < 90; j += 15) {
        	rotMat = Matrix.build2DRotationMatrix(i+j - heading);
        	p1 = Matrix.multiply(Matrix.coordinateToMatrix(0, compassRadius), rotMat);
        	p2 = Matrix.multiply(Matrix.coordinateToMatrix(0, compassRadius * 5 / 6), rotMat);
        	
        	g.drawLine(xWidget + compassRadius + (int) Matrix.getX(p1), yWidget + compassRadius - (int) Matrix.getY(p1),
        		xWidget + compassRadius + (int) Matrix.getX(p2), yWidget + compassRadius - (int) Matrix.getY(p2));
            }
        }
        
        if (navPoint != null) {
            // Label is centred horizontally on the dial and vertically on half the font height.
            xWidget = x + compassRadius;
            yWidget = y + compassRadius - smallFont.getHeight() / 2;

            smallFont.drawString(g, distanceToNext, xWidget, yWidget,
                    17);
        }

        return new LayoutInfo(y, x, compassDiameter, compassDiameter);
   }

    public void setLastValidLocationFix(GpsFixData lastValidLocationFix) {
        // Stores the fix for the next paint; until a non-null fix is set, no arrow is drawn.
        this.lastValidLocationFix = lastValidLocationFix;
    }

    public void setNavPoint(GeodeticCoordinate point) {
        // A null point hides both the arrow and the distance text on the next paint.
        this.navPoint = point;
    }

    public void setDistanceToNext(String distance) {
        // Shown as given; the caller formats the distance text.
        distanceToNext = distance;
    }

    public boolean widgetKeyReleased(int keyCode) {
        return false;
    }

    public void setActive(boolean active) {
    }

    public int getYOffset() {
        // Half of the last painted diameter, the vertical distance from the widget top to the dial
        // centre.
        return widgetHeight / 2;
    }

    public boolean widgetPointerDragged(int x, int y) {
        return false;
    }

    public boolean widgetKeyRepeated(int keyCode) {
        return false;
    }

    public boolean widgetPointerActivated(int x, int y) {
        return false;
    }

    public boolean widgetPointerPressed(int x, int y) {
        return false;
    }

    public boolean widgetPointerReleased(int x, int y) {
        return false;
    }

    public boolean widgetKeyPressed(int keyCode) {
        return false;
    }

    public boolean isActive() {
        return false;
    }

}
