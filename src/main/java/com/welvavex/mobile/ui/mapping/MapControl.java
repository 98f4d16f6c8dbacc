package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.throwing.Thrower;
import com.welvavex.mobile.util.ImageUtil;

import java.util.Vector;

/**
 * Map control object.
 */
public class MapControl implements Widget {
    static final int LAT_IDX = 0;
    static final int LNG_IDX = 1;
    static final int X_IDX = 0;
    static final int Y_IDX = 1;

    /**
     * Metres to millimetres: 1.5 m is 1500 mm.
     */
    public static final int M_TO_MM = 1000;

    public static final int STATUS_NOT_READY = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_GETTING_MAP = 2;

    public static final int MAX_ZOOM_LEVEL = 23;
    public static final int MIN_ZOOM_LEVEL = 1;

    /**
     * Starts at STATUS_NOT_READY; only layout() changes it, setting STATUS_READY, which pan and
     * drag require.
     */
    protected int status = 0;

    /**
     * The logical top-left of the control.
     * This may not be the top-left coordinate that is
     * passed to paint().
     */
    public int top;
    public int left;
    public int width;
    public int height;

    private int lastPressedX;
    private int lastPressedY;

    private CustomFont font = StyleSheet.FontBlack;
    private CustomFont fontInverse = StyleSheet.FontWhite;
    private CustomFont smallFont = StyleSheet.FontSmallBlack;
    private CustomFont smallFontInverse = StyleSheet.FontSmallWhite;

    private boolean active = false;
    private boolean supportsTouch;
    private boolean isAndroid;
    private boolean isDragging;

    private boolean showMyLocationIcon;

    /**
     * The current map type.
     */
    protected char mapType;

    /**
     * Geodetic center of the map view.
     */
    double centerLat, centerLng;
    protected boolean viewIsSet = false;

    /**
     * Flag to turn on and off the crosshair overlay.
     */
    public boolean showCrossHair = true;

    /**
     * Kept within MIN_ZOOM_LEVEL..MAX_ZOOM_LEVEL by setView and the zoom methods; it is 0 until
     * one of them runs.
     */
    public int levelOfDetail;

    protected Vector overlays = new Vector();

    /**
     * The tile overlay. It will always be available and will provide the background
     * to the overlays.
     */
    public MapTileOverlay mapTileOverlay = new MapTileOverlay();

    /**
     * Positioned by drawControls during paint, so hit tests use the bounds from the last paint.
     */
    private TouchRegion zoomInRegion = new TouchRegion();
    private TouchRegion zoomOutRegion = new TouchRegion();
    private TouchRegion myLocationRegion = new TouchRegion();
    private TouchRegion panRegion = new TouchRegion();  // Touch Region for most of the map.
    private GpsFixData currentLocation;
    // When switching between levels of detail, we need to keep track of how we are dragging.

    private int dragLevelOfDetail;
    /**
     * Absolute pixels at dragLevelOfDetail. dragStartX and dragStartY include left and top, like
     * the dragged positions they are compared with.
     */
    private int dragStartCenterAbsX;
    private int dragStartCenterAbsY;
    private int dragStartX;
    private int dragStartY;
    GeodeticCoordinate dragStartCoord;

    private boolean isPanning;
    private ImageWrapper crosshairImage;

    private boolean myLocationTouched;

    private boolean zoomInTouched;
    private boolean zoomOutTouched;

    /**
     * While set, the highlighted My Location image shows, the same as during a press.
     */
    private boolean followMe;

    private final int MAX_THROWS = 12;

    private Thrower thrower;

    /**
     * Constructor.
     */
    public MapControl() {
        // The map type is the first character of the string stored by setMapType; an empty stored
        // string makes charAt throw.
        mapType = ConfigurationManager.Maps.lastMapType.get().charAt(0);
        this.supportsTouch = Application.getPlatformProvider().supportsTouchEvents();
        isAndroid = ConfigurationManager.isAndroid.get();
        isDragging = false;
        showMyLocationIcon = true;
        crosshairImage = ImageUtil.getImage("img_icon_maps_crosshair");
        thrower = new Thrower(this);
        thrower.setThrowLimit(MAX_THROWS);
    }

    /**
     * Sets the map type.
     * @param newMapType The new map type (style).
     */
    public void setMapType(char newMapType) {
        this.mapType = newMapType;
        // Stored as a one-character string so the constructor can read it back with charAt(0).
        ConfigurationManager.Maps.lastMapType.set(String.valueOf(newMapType));
        Application.repaint();
    }

    /**
     * Returns the map type.
     * @return The map type style.
     */
    public char getMapType() {
        return this.mapType;
    }

    // Keyboard panning moves the view by 20 pixels at the current detail level.

    /**
     * Moves the viewport up.
     */
    public void panUp() {
        pan(20, 0);
    }

    /**
     * Moves the viewport down.
     */
    public void panDown() {
        pan(-20, 0);
    }

    /**
     * Moves the viewport left.
     */
    public void panLeft() {
        pan(0, -20);
    }

    /**
     * Moves the viewport right.
     */
    public void panRight() {
        pan(0, 20);
    }

    /**
     * Pans by the given number of pixels.
     * @param deltaY Change in y
     * @param deltaX Change in x
     */
    private void pan(int deltaY, int deltaX) {
        // Ignored until layout() has set STATUS_READY. The parameters are (deltaY, deltaX): a
        // positive deltaY is subtracted from the centre's pixel y, and a positive deltaX is added
        // to pixel x. No repaint happens here; widgetKeyPressed repaints.
        if (status == STATUS_READY) {
            // get the center point of the current screen
            Pixel centerXY = TileSystem.LatLongToPixelXY(centerLat, centerLng, levelOfDetail);

            //	move the screen by delta x and y
            GeodeticCoordinate newCenterLatLng = TileSystem.PixelXYToLatLong(centerXY.x + deltaX,
                           centerXY.y - deltaY, levelOfDetail);

            //set the new center point
            centerLat = newCenterLatLng.getLatitude();
            centerLng = newCenterLatLng.getLongitude();
        }
    }

    /**
     * Zoom In. Increases the level of detail.
     */
    public void zoomIn() {
       // Starts from 0 until a view is set, so a first zoom in yields 1. No repaint here; callers
       // repaint.
       levelOfDetail++;
       if (levelOfDetail > MAX_ZOOM_LEVEL) {
           levelOfDetail = MAX_ZOOM_LEVEL;
       }
    }

    /**
     * Zoom Out. Decreases the level of detail.
     */
    public void zoomOut() {
       // Stops at MIN_ZOOM_LEVEL, which also lifts a level still at 0 up to 1.
       levelOfDetail--;
       if (levelOfDetail < MIN_ZOOM_LEVEL) {
           levelOfDetail = MIN_ZOOM_LEVEL;
       }
    }

    /**
     * Adds a map overlay to the map.
     * @param overlay The map overlay to add.
     */
    public void addOverlay(MapOverlay overlay) {
        overlays.addElement(overlay);
    }

    /**
     * Removes a map overlay from the map.
     * @param overlay The map overlay to remove.
     */
    public void removeOverlay(MapOverlay overlay) {
        overlays.removeElement(overlay);
    }

    /**
     *  Removes all overlays from the map.
     */
    public void removeAllOverlays() {
        overlays.removeAllElements();
    }

    /**
     * Centers the map viewport on the given latitude and longitude.
     * @param viewCenterLat The latitude to center on.
     * @param viewCenterLng The longitude to center on.
     * Does not modify the zoom level or map style.
     */
    public synchronized void setView(double viewCenterLat, double viewCenterLng) {
        // Keeps the current map type and level, so a level still at 0 is raised to 1 here.
        setView(this.mapType, viewCenterLat, viewCenterLng, this.levelOfDetail);
    }

    /**
     * Set the view for the given latitude and longitude.
     * @param viewCenterLat The latitude to center on.
     * @param viewCenterLng The longitude to center on.
     * @param detailLevel The detail level (zoom level) the map will be displayed at).
     */
    public synchronized void setView(char mapType, double viewCenterLat, double viewCenterLng, int detailLevel) {
        // Clamps into 1..23, so 30 becomes 23 and 0 becomes 1. Unlike setMapType, the map type is
        // not stored and no repaint is requested.
        int lod = detailLevel;
        if (lod > MAX_ZOOM_LEVEL) {
            lod = MAX_ZOOM_LEVEL;
        }
        if (lod < MIN_ZOOM_LEVEL) {
            lod = MIN_ZOOM_LEVEL;
        }

        centerLat = viewCenterLat;
        centerLng = viewCenterLng;
        this.levelOfDetail = lod;
        this.mapType = mapType;
    }

    /**
     * Sets the map view for the given bounding box.
     *
     * @param viewBottomLat
     * @param viewLeftLng
     * @param viewTopLat
     * @param viewRightLng
     */
    public void setView(char mapType, double viewBottomLat, double viewLeftLng,
                          double viewTopLat, double viewRightLng) {
    	
        // Midpoints in degrees: a bottom of 10 and a top of 20 give a centre latitude of 15.
        double viewCenterLat = viewBottomLat + (viewTopLat - viewBottomLat)/2;
        double viewCenterLng = viewLeftLng + (viewRightLng - viewLeftLng)/2;

        try {
            // Fits against the size from the last layout(), so call this after layout().
            int newDetailLevel = getEncompassingDetailLevel(width, height, viewBottomLat, viewLeftLng,
                                                            viewTopLat, viewRightLng);
            // Caps the fitted zoom at 15, so a tiny or single-point box is not shown at the
            // closest levels.
            if (newDetailLevel > 15) {
                newDetailLevel = 15;
            }
            setView(mapType, viewCenterLat, viewCenterLng, newDetailLevel);

        } catch (Throwable e) {
        	Debug.debugWrite("Exception in setView:" + e.toString());
            // Any failure while fitting leaves the map centred at latitude 0, longitude 0, at
            // level 15.
            setView(mapType, 0.0, 0.0, 15);
        }
    }

    /**
     * Returns the latitude of the current map viewport's center.
     * @return The latitude of the map viewport center's position.
     */
    public double getViewCenterLat() {
        return this.centerLat;
    }

    /**
     * Returns the longitude of the current map viewport's center.
     * @return The longitude of the map viewport center's position.
     */
    public double getViewCenterLng() {
        return this.centerLng;
    }

    /**
     * Returns the view Pixel coordinate of the given latitude and longitude.
     * @param lat The latitude of the position.
     * @param lng The longitude of the position.
     * @return A Pixel coordinate.
     */
    public Pixel getPixelCoordinate(double lat, double lng) {
        // The result is relative to the control's top-left. With width 240 and the centre at
        // absolute x 1000, the view's left is 880, so absolute x 1000 maps to view x 120.
        Pixel absolutePixel = TileSystem.LatLongToPixelXY(lat, lng, levelOfDetail);
        // Now we get the map view as view pixels and need to make adjustments.
        Pixel centerPixel = TileSystem.LatLongToPixelXY(centerLat, centerLng, levelOfDetail);
        // Get center of the viewport
        int centerX = centerPixel.x;
        int centerY = centerPixel.y;

        //get the top-left of the view and translate that to view pixels
        int leftPixelX = centerX - (width/2);
        // Integer halving: an odd height of 241 puts the centre 120 rows from the top.
        int topPixelY = centerY - (height/2);

        return new Pixel(absolutePixel.x - leftPixelX, absolutePixel.y - topPixelY);

    }


    /**
     * Determines the detail level (map zoom level) that will encompass the area defined by the given
     * latitude and longitude values and pixel width and height.
     *
     *
     * @param bottomLat the bottom most latitude.
     * @param leftLng
     * @param topLat
     * @param rightLng
     *
     * @return the detail level
     */
    public static int getEncompassingDetailLevel(int width, int height,
                                            double bottomLat, double leftLng,
                                            double topLat, double rightLng) {

        // Searches from the closest zoom outward and stops at the first level whose box span fits
        // the given pixel size.
        int detailLevel = MAX_ZOOM_LEVEL;
        boolean foundDetailLevel = false;

        while (!foundDetailLevel && detailLevel > MIN_ZOOM_LEVEL) {

            Pixel topLeftXY = TileSystem.LatLongToPixelXY(topLat, leftLng, detailLevel);
            Pixel bottomRightXY = TileSystem.LatLongToPixelXY(bottomLat, rightLng, detailLevel);
            int detailLevelWidth = bottomRightXY.x - topLeftXY.x;
            int detailLevelHeight = bottomRightXY.y - topLeftXY.y;

            // Both spans must fit. While width and height are still 0 before layout(), only zero
            // or negative spans fit.
            if (detailLevelWidth <= width && detailLevelHeight <= height) {
                foundDetailLevel = true;
            }
            // The detail level is reduced on every pass, including the one that found a fit.
            detailLevel--;
        }

        // The loop lowers the level once more after the first fit, so this is one level below the
        // closest fit: a fit first found at 12 returns 11. Level 1 is never tested and is returned
        // when nothing fits above it.
        return detailLevel;
    }

    /**
     * Renders the control
     * @param g
     * @param left
     * @param top
     * @param width
     * @param height
     * @return layout info
     */
   public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height) {
        // First we paint the tile overlay, which is the map tiles.
        try {
        	// Tiles are painted first so every overlay draws over them. A tile failure is logged
        	// and the rest still paints.
        	mapTileOverlay.paintMapOverlay(this, g, left, top, width, height, centerLat, centerLng,
                    levelOfDetail, false);
        } catch (Exception ex) {
            Debug.debugWrite("Tile Overlay Exception:" + ex.toString(), true);
        }

        //All other overlays
        for (int i = 0; i < overlays.size(); i++) {
            // Overlays paint in insertion order, so later ones cover earlier ones. An exception
            // here is not caught.
            MapOverlay overlay = (MapOverlay) overlays.elementAt(i);
            overlay.paintMapOverlay(this, g, left, top, width, height, centerLat, centerLng, levelOfDetail, false);
        }


        int x = left + StyleSheet.MarginLabel;
        int y = top + height - StyleSheet.MarginLabel;
        int yOffset;


        // On touch devices the controls are drawn even while inactive, so their touch regions are
        // refreshed on every paint.
        if (active || supportsTouch) {
            drawControls(g, left, top, width, height);
        }

        //show how to select the map if not active.
        if (!active && !ConfigurationManager.isAndroid.get() && !supportsTouch) {
            // Only keypad devices that are not Android get this hint, drawn bottom-left in the
            // small outlined font.
            String helpText = ResourceManager.getString("selectLabel") + ": "
                              + ResourceManager.getString("controlMap");

            // anchor 36: bottom-left
            drawHighlightedText(helpText, g, x, y, 36, true);
        }


        // Initial width and height of the scale bar in pixels, and the height of its label.
        int width_px = 30;
        int height_px = 7;
        // Reserves room below the bar for its label, two pixels more than the font baseline.
        yOffset = font.getBaselinePosition() + 2;

        // Get ground resolution at the current latitude (i.e. meters per pixel at the center of the map)
        double metersPerPixel = TileSystem.GroundResolution(centerLat, levelOfDetail);

        // The crosshair marks the centre only for keypad navigation while active. A drawing
        // failure is logged and skipped.
        if (!supportsTouch && active && crosshairImage != null && showCrossHair) {

            try {
                x = ((width - crosshairImage.getWidth()) / 2) + left;
                y = ((height - crosshairImage.getHeight()) / 2) + top;
    
                // anchor 20: top-left
                g.drawImage(crosshairImage, x, y, 20);
            } catch (Throwable t) {
                Debug.debugWrite("Exception drawing crosshair: " + t.toString(), true);
            }
        }

        // Ground length of the 30-pixel bar: at 2.5 metres per pixel it is 75 m. It is measured at
        // the centre latitude only.
        double width_m = width_px * metersPerPixel;
        // turn meters into friendly display text, for example 150m or 1.25mi.
        String dislay_width = GeodeticUtil.getDisplayDistance(width_m, true, ConfigurationManager.unitSystem.get());
        // Two extra pixels for the frame make the drawn bar 32 by 9, placed bottom-right above the
        // label space.
        width_px += 2;
        height_px += 2;
        x = left + width - StyleSheet.MarginLabel - width_px;
        y = top + height - StyleSheet.MarginLabel - height_px - yOffset;

        // White 3-pixel left, right and bottom strokes form a U, and the black 1-pixel lines below
        // trace inside it.
        g.setColor(StyleSheet.ColorWhite);
        int line_thickness = 3;
        g.fillRect(x, y, line_thickness, height_px);
        g.fillRect(x + width_px - line_thickness, y, line_thickness, height_px);
        g.fillRect(x, y + height_px - line_thickness, width_px, line_thickness);


        g.setColor(StyleSheet.ColorBlack);
        g.drawLine(x + 1, y + height_px - 1 - 1, x + width_px - 1 - 1, y + height_px - 1 - 1);
        g.drawLine(x + 1, y + 1, x + 1, y + height_px - 1 - 1);
        g.drawLine(x + width_px - 1 - 1, y + 1, x + width_px - 1 - 1, y + height_px - 1 - 1);

        // Moves to the bar's bottom-right corner, so the top-right-anchored label sits just below
        // it in the reserved space.
        x += width_px;
        y += height_px;

        // anchor 24: top-right
        drawHighlightedText(dislay_width, g, x, y, 24, false);

        return new LayoutInfo(top, left, width, height);
    }

   /**
    * Draws the inverse font one pixel left, right, up and down, then the normal font on top,
    * giving an outline that reads over any tile.
    */
   private void drawHighlightedText(String text, GraphicsWrapper g, int x, int y, int anchor, boolean small) {
       CustomFont normalFont = small ? smallFont : font;
       CustomFont inverseFont = small ? smallFontInverse : this.fontInverse;

       inverseFont.drawString(g, text, x - 1, y, anchor);
       inverseFont.drawString(g, text, x + 1, y, anchor);
       inverseFont.drawString(g, text, x, y - 1, anchor);
       inverseFont.drawString(g, text, x, y + 1, anchor);

       normalFont.drawString(g, text, x, y, anchor);
   }

   private void drawControls(GraphicsWrapper g, int left, int top, int width, int height) {
       ImageWrapper zoomInImage = null;
       ImageWrapper zoomOutImage = null;
       ImageWrapper zoomInOnImage = null;
       ImageWrapper zoomOutOnImage = null;
       ImageWrapper myLocationImage = null;
       ImageWrapper myLocationOnImage = null;

       // The My Location and pressed-state images exist only on Android. Elsewhere the My Location
       // icon never draws and its region is never sized here.
       if (isAndroid) {
           zoomInImage = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_g_zoomin"));
           zoomOutImage = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_g_zoomout"));
           zoomInOnImage = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_g_zoomin_on"));
           zoomOutOnImage = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_g_zoomout_on"));
           myLocationImage = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_g_myLocation"));
           myLocationOnImage = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_g_myLocation_on"));
       } else {
           zoomInImage = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_zoomin"));
           zoomOutImage = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_zoomout"));
       }


       int x;
       int y;
       int border;
       int xPadding = 8;
       int yPadding = 8;

       if (supportsTouch) {
           border = 3;
           xPadding = 13;
           yPadding = 13;
       } else {
           border = 3;
       }

       x = (left + width) - xPadding;
       y = top + yPadding;

       if (supportsTouch) {
           g.setColor(StyleSheet.ColorTouchIconBackgroundActive);

           if (isAndroid) {
               // On Android both zoom buttons meet at width / 2: zoom out ends there (right
               // anchor) and zoom in starts there (left anchor). The row sits above the bottom
               // margin and one line of the default font.
               x = width / 2;
               y = top + height - StyleSheet.MarginLabel - StyleSheet.FontDefault.getHeight()
                   - zoomInImage.getHeight() - yPadding;
       }

           // Touch buttons get a 6-pixel border around each image in their regions instead of 3.
           border = 6;
       }

       // Zoom Out
       if (supportsTouch && zoomOutImage != null) {
           if (isAndroid) {
               // Zoom out is right-anchored at x, so its region extends left from x, with the
               // border added on every side.
               zoomOutRegion.setX(x - zoomOutImage.getWidth() - border);
           } else {
               zoomOutRegion.setX(x - zoomOutImage.getWidth() - border);
           }

           zoomOutRegion.setY(y - border);
           zoomOutRegion.setRegionWidth(zoomOutImage.getWidth() + (2 * border));
           zoomOutRegion.setRegionHeight(zoomOutImage.getHeight() + (2 * border));
       }

       // Image anchors: 24 is top-right, 20 is top-left.
       if (isAndroid) {
           // On Android the image itself shows the pressed state. Elsewhere, on touch devices, the
           // region is filled while pressed and outlined otherwise.
           if (zoomOutTouched && zoomOutOnImage != null) {
               g.drawImage(zoomOutOnImage, x, y, 24);
           } else {
               g.drawImage(zoomOutImage, x, y, 24);
           }
       } else if (zoomOutImage != null) {
           if (supportsTouch) {
               if (zoomOutTouched) {
                   zoomOutRegion.fillRegion(g);
               } else {
                   zoomOutRegion.drawRegion(g);
               }
           }

          g.drawImage(zoomOutImage, x, y, 24);
       }


       // Zoom In
       if (!isAndroid)
           x = left + xPadding;

       // Zoom in is left-anchored at x, so its region starts one border's width to the left of it.
       if (supportsTouch && zoomInImage != null) {
           if (isAndroid) {
               zoomInRegion.setX(x - border);
           } else {
               zoomInRegion.setX(x - border);
           }

           zoomInRegion.setY(y - border);
           zoomInRegion.setRegionWidth(zoomInImage.getWidth() + (2 * border));
           zoomInRegion.setRegionHeight(zoomInImage.getHeight() + (2 * border));

       }


       if (isAndroid) {
           x = width / 2;

           if (zoomInTouched && zoomInOnImage != null) {
               g.drawImage(zoomInOnImage, x, y, 20);
           } else {
               g.drawImage(zoomInImage, x, y, 20);
           }

       } else if (zoomInImage != null) {
           if (supportsTouch) {
               if (zoomInTouched) {
                   zoomInRegion.fillRegion(g);
               } else {
                   zoomInRegion.drawRegion(g);
               }
           }

           g.drawImage(zoomInImage, x, y, 20);
       }

       // Draw the My Location icon from topLeft.
       if (showMyLocationIcon) {
           if (supportsTouch && myLocationImage != null) {
               // The region starts at the control's corner and the image is inset by the border,
               // so the region frames the image.
               myLocationRegion.setX(left);
               myLocationRegion.setY(top);
               myLocationRegion.setRegionWidth(myLocationImage.getWidth() + (2 * border));
               myLocationRegion.setRegionHeight(myLocationImage.getHeight() + (2 * border));
           }

           if (myLocationTouched) {
               g.setColor(StyleSheet.ColorMenuBorder);
               g.fillRect(myLocationRegion.getX(), myLocationRegion.getY(),
                          myLocationRegion.getRegionWidth(), myLocationRegion.getRegionHeight());
           }

           if ((followMe || myLocationTouched) && myLocationOnImage != null) {
               g.drawImage(myLocationOnImage, left + border, top + border, 20);
           } else if (myLocationImage != null) {
               g.drawImage(myLocationImage, left + border, top + border, 20);
           }
       }

       // The pan region covers the whole control; presses test the button regions first.
       panRegion.setX(left);
       panRegion.setY(top);
       panRegion.setRegionWidth(width);
       panRegion.setRegionHeight(height);
   }

    /**
     * Given an absolute pixel x coordinate and the current levelOfDetail,
     * returns the view's x coordinate.
     * @param absoluteX The input x coordinate.
     * @return The x coordinate of the view.
     */
    public int absoluteXToViewX(int absoluteX) {
        // Now we get the map view as view pixels and need to make adjustments.
        Pixel centerPixel = TileSystem.LatLongToPixelXY(centerLat, centerLng, levelOfDetail);
        // Get center of the viewport
        int centerX = centerPixel.x;

        //get the top-left of the view and translate that to view pixels
        int leftPixelX = centerX - (width/2);
        // convert absolute to view pixel x coordinate.
        return absoluteX - leftPixelX;
    }

    /**
     * Given an absolute pixel y coordinate and the current levelOfDetail,
     * returns the view's y coordinate.
     * @param absoluteY The input y coordinate.
     * @return The y coordinate of the view.
     */
    public int absoluteYToViewY(int absoluteY) {

        // Get center of the map
        Pixel centerXY = TileSystem.LatLongToPixelXY(centerLat, centerLng, levelOfDetail);
        int centerY = centerXY.y;

        //get the "top-left" of the screen
        int topPixelY = centerY - (height/2);

        // convert absolute to view pixel y coordinate.
        return absoluteY - topPixelY;
    }


    /**
     * Given a view x coordinate, returns the absolute x coordinate.
     * @param viewX The view x coordinate
     * @return The absolute x coordinate.
     */
    public int viewXToAbsoluteX(int viewX) {
         // Now we get the map view as view pixels and need to make adjustments.
        Pixel centerPixel = TileSystem.LatLongToPixelXY(centerLat, centerLng, levelOfDetail);
        // Get center of the viewport
        int centerX = centerPixel.x;
        //get the top-left of the view in absolute pixels
        int leftPixelX = centerX - (width/2);
        // Inverse of absoluteXToViewX at the same centre and level. With width 240 and centre x
        // 1000, view x 0 is absolute 880.
        return viewX + leftPixelX;
   }

    /**
     * Given a view y coordinate, returns the absolute y coordinate.
     * @param viewY The view y coordinate.
     * @return the absolute y coordinate
     */
    public int viewYToAbsoluteY(int viewY) {
        // Now we get the map view as view pixels and need to make adjustments.
        Pixel centerPixel = TileSystem.LatLongToPixelXY(centerLat, centerLng, levelOfDetail);
        // Get center of the viewport
        int centerY = centerPixel.y;

        //get the "top-left" of the screen
        int topPixelY = centerY - (height/2);

        // convert view to absolute pixel y coordinate.
        return viewY + topPixelY;
    }

    /**
     * Returns the latitude and longitude for the given point.
     * @param x x coordinate on the viewport
     * @param y y coordinate on the viewport.
     * @return The geodetic coordinate for the given x and y coordinates.
     */
    public GeodeticCoordinate getPosition(int x, int y) {
        // x and y are relative to the control's top-left, matching getPixelCoordinate.
        return TileSystem.PixelXYToLatLong(viewXToAbsoluteX(x), viewYToAbsoluteY(y), levelOfDetail);
    }
	   
    /**
     * Specifies the bounds of the map on the screen.
     *
     * @param left
     * @param top
     * @param width
     * @param height
     */
    public void layout(int left, int top, int width, int height) {
        // Must run before panning, dragging or fitting a bounding box has any effect.
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        status = STATUS_READY;
    }

    public void disableMyLocation() {
        showMyLocationIcon = false;
    }

    public void enableMyLocation() {
        showMyLocationIcon = true;
    }

    public void setFollowMeMode(boolean followMe) {
        this.followMe = followMe;
    }

    public void setCurrentLocation(GpsFixData myLocation) {
        this.currentLocation = myLocation;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

     /**
      * Called when a key is pressed and this widget has the focus.
      * Assigns zoom functions and panning to the arrow keys.
      * @param keyCode key code for which key was pressed
      * @return true if keyPress handled
      */
     public boolean widgetKeyPressed(int keyCode) {
         boolean handled = false;

         // Keys are ignored unless the map has been activated.
         if (active) {
             // Actions 27 and 29 are the map zoom in and zoom out actions.
             if (Keys.performsAction(27, keyCode)) {
                 zoomIn();
                 handled = true;
             } else if (Keys.performsAction(29, keyCode)) {
                 zoomOut();
                 handled = true;
             } else if (keyCode == Keys.KEY_CODE_UP.keyCode) {
                 panUp();
                 handled = true;
             } else if (keyCode == Keys.KEY_CODE_LEFT.keyCode) {
                 panLeft();
                 handled = true;
             } else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode) {
                 panRight();
                 handled = true;
             } else if (keyCode == Keys.KEY_CODE_DOWN.keyCode) {
                 panDown();
                 handled = true;
             }
         }

         // Zoom and pan do not repaint themselves, so a handled key repaints here.
         if (handled) {
             Application.repaint();
         }

         return handled;
     }

    /**
     * Required by Widget interface. No keys are handled.
     * @param keyCode The key code
     * @return false
     */
    public boolean widgetKeyReleased(int keyCode) {
        return false;
    }

    /**
     * Required by Widget interface. No keys are handled.
     * @param keyCode The key code
     * @return false
     */
   public boolean widgetKeyRepeated(int keyCode) {
       return false;
   }

    public boolean widgetPointerActivated(int x, int y) {

        boolean pointerHandled = false;
        // Ends any pressed highlight before acting on the activation.
        zoomOutTouched = false;
        zoomInTouched = false;
        myLocationTouched = false;

        if (!isDragging) {
            if (thrower.isRunning()) {
                thrower.press(x, y);
            }

            if (zoomInRegion.contains(x, y)) {
                zoomIn();
                pointerHandled = true;
            } else if (zoomOutRegion.contains(x, y)) {
                zoomOut();
                pointerHandled = true;
            } else if (myLocationRegion.contains(x, y)) {
                // Recentres only with a usable fix, keeping zoom and map type; without one the
                // press is reported as unhandled.
                if (currentLocation != null && currentLocation != GpsFixData.BAD_FIX) {
                    setView(currentLocation.getLatitude(), currentLocation.getLongitude());
                   pointerHandled = true;
                }
            }


            if (pointerHandled)
                Application.repaint();

        }
        return pointerHandled;
    }

    /**
     * Returns the last pressed position
     * @return The last pressed position.
     */
    public GeodeticCoordinate getLastPressedPosition() {
        // The stored press is a raw pointer position; subtracting left and top gives the view
        // position passed to getPosition.
        Debug.debugWrite("getLastPressedPosition() abs x=" + lastPressedX + " abs y=" + lastPressedY
                    + " left=" + left
                    + " top=" + top
                    + " poi.x=" + (lastPressedX-left)
                    + " poi.y=" + (lastPressedY-top));
        return getPosition(lastPressedX-left, lastPressedY-top);
    }

    /**
    * Pointer Dragged.
    * @param x
    * @param y
    *
    * @return true if the pointer drag was handled.
    */
   public boolean widgetPointerDragged(int x, int y) {
       boolean pointerHandled = false;
       zoomOutTouched = false;
       zoomInTouched = false;

       // Runs both for a user drag and while the thrower is running.
       if (isPanning || thrower.isRunning()) {


           if (status == STATUS_READY) {
               // The centre comes from the press-time centre and the total movement, not step by
               // step, so rounding does not build up. Using dragLevelOfDetail means a zoom
               // mid-drag does not rescale the offset. Dragging right by 10 pixels moves the
               // centre 10 pixels left, so the map follows the finger.
               int currentViewDragX = left + x;
               int currentViewDragY = top + y;
               //move the center from the drag start by the dragged delta x and y
               GeodeticCoordinate newCenterLatLng
                               = TileSystem.PixelXYToLatLong(dragStartCenterAbsX - (currentViewDragX-dragStartX),
                                               dragStartCenterAbsY - (currentViewDragY-dragStartY), dragLevelOfDetail);

               //set the new center point
               centerLat = newCenterLatLng.getLatitude();
               centerLng = newCenterLatLng.getLongitude();
               Application.repaint();
           }
           // Reported as handled even before layout(), when the centre is left unchanged.
           pointerHandled = true;
       }

       // Drag positions reach the thrower only while it is not running.
       if (!thrower.isRunning()) {
           thrower.drag(x, y);
       }

       return pointerHandled;
   }


   /**
    * Takes view pixels relative to the control; gives the same result as getPosition.
    */
   private GeodeticCoordinate getGeodeticCoordinate(int x, int y) {
       // translate the view pixels to absolute pixels
       int absoluteX = viewXToAbsoluteX(x);
       int absoluteY = viewYToAbsoluteY(y);

       return TileSystem.PixelXYToLatLong(absoluteX, absoluteY, levelOfDetail);
   }

   /**
    * Pointer Pressed. Marks a touched control, or starts panning when
    * the press is on the map.
    * @param x
    * @param y
    *
    * @return true if the pointer press was handled
    */
   public boolean widgetPointerPressed(int x, int y) {
       boolean pointerHandled = false;
       // Raw positions are kept for getLastPressedPosition.
       lastPressedX = x;
       lastPressedY = y;

       isDragging = false;

       // Control regions are checked before the pan region, so a press on a button never starts
       // panning.
       if (zoomInRegion.contains(x, y)) {
           zoomInTouched = true;
           pointerHandled = true;
       } else if (zoomOutRegion.contains(x, y)) {
           zoomOutTouched = true;
           pointerHandled = true;
       } else if (myLocationRegion.contains(x, y)) {
           myLocationTouched = true;
           pointerHandled = true;
       } else if (panRegion.contains(x, y)) {
           // A press on the map starts panning but is reported as unhandled and requests no
           // repaint.
           thrower.press(x, y);
           // The user is dragging the map.
           isPanning = true;
           // Captures the level and centre at press time; widgetPointerDragged measures every move
           // from these.
           dragLevelOfDetail = levelOfDetail;

           dragStartX = left + x;
           dragStartY = top + y;

           Pixel centerPixel = TileSystem.LatLongToPixelXY(centerLat, centerLng, dragLevelOfDetail);

           dragStartCenterAbsX = centerPixel.x;
           dragStartCenterAbsY = centerPixel.y;
       }

       if (pointerHandled)
           Application.repaint();

       return pointerHandled;
   }

   /**
    * Pointer Released. Clears the touched and panning state and hands the
    * release to the thrower.
    * @param x
    * @param y
    *
    * @return true
    */
   public boolean widgetPointerReleased(int x, int y) {


       // Every release clears pressed highlights and panning, is passed to the thrower, and
       // returns true.
       zoomOutTouched = false;
       zoomInTouched = false;
       myLocationTouched = false;

       isPanning = false;

       boolean pointerHandled = true;

       if (isDragging) {
           isDragging = false;
           Application.repaint();
       }

       // Utilize the Thrower while pointer released actions.
       thrower.release(x, y);
       return pointerHandled;
   }

   /**
    * Current level of detail.
    * @return Level of detail
    */
   public int getDetailLevel() {
       return levelOfDetail;
   }

   /**
    * Widget interface method to get the center point for throwing.
    * @return (height / 2)
    */
   public int getYOffset() {
       // Half the height is the vertical centre used for throwing.
       return (height / 2);
   }

   /**
     * Checks if one of the controls was touched.
     * @param x
     * @param y
     * @return true if a mapping control was touched
     */
    public boolean controlsTouched(int x, int y) {
        // Uses the region bounds from the last paint.
        return (zoomInRegion.contains(x, y) || zoomOutRegion.contains(x, y) || myLocationRegion.contains(x, y));
    }

    // True while one of the controls is held down.
    public boolean controlsTouched() {
        // widgetPointerActivated and release clear all three flags; a drag clears only the zoom
        // flags.
        return (zoomInTouched || zoomOutTouched || myLocationTouched);
    }

}
