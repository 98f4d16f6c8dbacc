/*
 * Draws a recording's trip data over a map view: track polylines, points of interest, navigation
 * points, start and stop markers, an opponent marker while racing, and a heading arrow at the
 * current position. paintMapOverlay drives each frame: it clears startPosition, and drawTrack then
 * sets startPosition and stopPosition while walking track positions, so these markers are only
 * correct after the tracks have been drawn in the same paint. POI and nav point touch regions are
 * rebuilt during each paint for callers to hit-test. setLastPressed makes the next paint highlight
 * any region containing the press, until clearLastPressed is called.
 */
package com.welvavex.outdoors.gpsapp.mapping;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.math.Matrix;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.mapping.MapControl;
import com.welvavex.mobile.ui.mapping.MapOverlay;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ImageUtil;
import com.welvavex.outdoors.gpsapp.AllSportStyleSheet;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

public class MapTripOverlay implements MapOverlay {

	/**
	 * First position drawn in the current paint; cleared at the start of paintMapOverlay, so no
	 * start icon appears while dragging, because tracks are then skipped.
	 */
	private GpsPosition startPosition;
	/**
	 * Last position drawn; never cleared, so while dragging the marker stays where the previous
	 * full paint left it.
	 */
	private GpsPosition stopPosition;
	private boolean drawCurrentTrackOnly = false;
	private GpsPosition currentPosition;
	/**
	 * Total padding added to each touch region, half on each side; an 8-pixel nav dot gets a 28x28
	 * region.
	 */
	private final int TOUCH_BUFFER = 20;

	private CustomFont smallFont = StyleSheet.SmallBlackFont;

	private ActivityRecorder recorder;

	private ImageWrapper startIcon;
	private ImageWrapper pauseIcon;
	private ImageWrapper stopIcon;
	private ImageWrapper opponentIcon;
	private ImageWrapper poiIcon;
	private ImageWrapper positionIcon; // the icon drawn at the current position
	private ImageWrapper dotIcon;
	/**
	 * Half the dot icon width; it stays 0 if that icon is missing, which collapses the heading
	 * triangle in drawMe to a point.
	 */
	private int markerRadius;

	/**
	 * Regions are rebuilt on every paint, in draw order, and handed out as the live Vector.
	 */
	private Vector navPointTouchRegions;
	private Vector poiTouchRegions;

	/**
	 * False in fitness mode; otherwise taken from the current trip at construction and forced true
	 * once a trip is followed.
	 */
	private boolean hasNavPoints;

	private int lastPressedX;
	private int lastPressedY;
	/**
	 * Set by setLastPressed and cleared by clearLastPressed; while set, each paint fills the
	 * region under the last press before drawing the item on top.
	 */
	private boolean highlightMatchedItem;

	/**
	 * True when the configured app type equals 1; it keeps hasNavPoints false, so nav points are
	 * never drawn in that mode.
	 */
	boolean showFitnessFeatures = false;


	/**
	 * recorder must not be null: its current trip is read here in non-fitness mode and on every
	 * paint. Icons come from the image cache by resource name.
	 */
	public MapTripOverlay(ActivityRecorder recorder) {

		showFitnessFeatures = ConfigurationManager.appType.get() == 1L;

		this.recorder = recorder;
		startIcon = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_play"));
		pauseIcon = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_pause"));
		stopIcon = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_stop"));
		opponentIcon = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_dot2"));
		poiIcon = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_poi"));
		dotIcon = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_dot"));
		if (dotIcon != null)
			markerRadius = dotIcon.getWidth() / 2;
		navPointTouchRegions = new Vector();
		poiTouchRegions = new Vector();

		if (showFitnessFeatures) {
			hasNavPoints = false;
		} else {
			hasNavPoints = recorder.getCurrentTrip().hasNavPoints();
		}
	}

	/**
	 * Decides what to draw and makes the appropriate method calls
	 */
	@Override
	public void paintMapOverlay(MapControl map, GraphicsWrapper g, int left, int top, int width, int height,
			double centerLat, double centerLng, int levelOfDetail, boolean isDragging) {

		// Cleared so the first position drawTrack reaches in this paint becomes the start marker.
		startPosition = null;

		// Followed tracks are drawn first, in the followed color, so the user's own tracks paint
		// over them; the start marker therefore lands on the followed trip's first drawn point.
		if (!isDragging && recorder.getFollowedTrip() != null) {
			Trip followedTrip = recorder.getFollowedTrip();
			for (int i = 0; i < followedTrip.getTracks().size(); i++) {
				Track followedTrack = (Track) followedTrip.getTracks().elementAt(i);
				if (followedTrack != null) {
					drawTrack(map, g, left, top, width, height, followedTrack, true);
				}
			}
		}

		if (!isDragging) {
			if (drawCurrentTrackOnly) {
				drawTrack(map, g, left, top, width, height, recorder.getCurrentTrip().getCurrentTrack());
			} else {

				for (int i = 0; i < recorder.getCurrentTrip().getTracks().size(); i++) {
					Track currentTrack = (Track) recorder.getCurrentTrip().getTracks().elementAt(i);
					if (currentTrack != null) {
						drawTrack(map, g, left, top, width, height, currentTrack);
					}
				}
			}
		}

		// Touch regions are cleared each paint and rebuilt only while the block below runs, so
		// they match what was drawn in this paint.
		poiTouchRegions.removeAllElements();
		// POIs of both trips are drawn if either trip has any, and only when the setting is on.
		if (ConfigurationManager.Maps.showPois.get()
				&& (recorder.getCurrentTrip().getPoints().size() > 0 || (recorder.getFollowedTrip() != null && recorder
						.getFollowedTrip().getPoints().size() > 0))) {
			Vector points = recorder.getCurrentTrip().getPoints();
			for (int i = 0; i < points.size(); i++) {
				drawPoi(map, (PointOfInterest) points.elementAt(i), g, left, top, width, height);
			}
			if (recorder.getFollowedTrip() != null) {
				Vector followedTripPoints = recorder.getFollowedTrip().getPoints();
				for (int i = 0; i < followedTripPoints.size(); i++) {
					drawPoi(map, (PointOfInterest) followedTripPoints.elementAt(i), g, left, top, width, height);
				}
			}
		}

		// Once any trip is followed, nav points stay enabled for the rest of this overlay's life
		// in non-fitness mode.
		if (recorder.getFollowedTrip() != null) {
			if (!showFitnessFeatures)
				hasNavPoints = true;
		}

		navPointTouchRegions.removeAllElements();
		if (ConfigurationManager.Maps.showNavPoints.get() && hasNavPoints) {
			int origColor = g.getColor();
			int dotSize = 8;
			int color = StyleSheet.ColorNavPointDefault;
			boolean currentColorAssigned = false;
			GpsPosition opponentPosition = null;

			// Nav points come from the followed trip when there is one, else from the current
			// trip.
			Vector tracks = recorder.getCurrentTrip().getTracks();
			if (recorder != null) {
				// Points before the opponent's point get one color, the matching point gets the
				// "current" color, and every later point gets the other; when following backwards
				// the two outer colors swap. If the race is over, no point matches and all keep
				// this initial color.
				color = recorder.getFollowBackwards() ? StyleSheet.ColorNavPointNext
						: StyleSheet.ColorNavPointPrevious;
				opponentPosition = recorder.getOpponentPosition();
				if (recorder.getFollowedTrip() != null) {
					tracks = recorder.getFollowedTrip().getTracks();
				}
			}
			for (int i = 0; i < tracks.size(); i++) {
				Track t = (Track) tracks.elementAt(i);
				Vector navPoints = t.getAvailableNavPoints();
				for (int j = 0; j < navPoints.size(); j++) {
					GpsPosition position = (GpsPosition) navPoints.elementAt(j);

					if (currentColorAssigned) {
						color = recorder != null && recorder.getFollowBackwards() ? StyleSheet.ColorNavPointPrevious
								: StyleSheet.ColorNavPointNext;
					} else {
						if (position.equals(opponentPosition) && recorder != null && !recorder.isRaceOver()) {
							color = StyleSheet.ColorNavPointCurrent;
							currentColorAssigned = true;
						}
					}

					// The dot's top-left is offset by half its size so it is centred on the
					// projected pixel.
					Pixel poiPixel = map.getPixelCoordinate(position.getGpsFixData().getLatitude(), position
							.getGpsFixData().getLongitude());
					g.setColor(color);
					int x = poiPixel.x + left - dotSize / 2;
					int y = poiPixel.y + top - dotSize / 2;
					TouchRegion navPointTouchRegion = new TouchRegion(x - TOUCH_BUFFER / 2, y - TOUCH_BUFFER / 2,
							dotSize + TOUCH_BUFFER, dotSize + TOUCH_BUFFER);
					// The highlight is filled before the dot so the dot stays visible on top of
					// it.
					if (highlightMatchedItem) {
						if (navPointTouchRegion.contains(lastPressedX, lastPressedY)) {
							int prevColor = g.getColor();
							g.setColor(StyleSheet.ColorMenuBorder);
							g.fillRect(navPointTouchRegion.getX(), navPointTouchRegion.getY(),
									navPointTouchRegion.getRegionWidth(), navPointTouchRegion.getRegionHeight());
							g.setColor(prevColor);
						}
					}
					g.fillArc(x, y, dotSize, dotSize, 0, 360);
					navPointTouchRegions.addElement(navPointTouchRegion);
					if (ConfigurationManager.Maps.showLabels.get() && position.getNavLabel() != null) {
						smallFont.drawString(g, position.getNavLabel(), x + dotSize / 2 + 6, y + dotSize / 2 - 6,
								20);
					}
				}
			}
			// Restores the caller's color so later drawing is unaffected by the nav colors.
			g.setColor(origColor);
		}

		if (startPosition != null) {
			Pixel startPixel = map.getPixelCoordinate(startPosition.getGpsFixData().getLatitude(), startPosition
					.getGpsFixData().getLongitude());
			g.drawImage(startIcon, startPixel.x + left, startPixel.y + top, 3);
		}

		// The opponent marker is shown only while racing and only once an opponent position
		// exists.
		if (recorder != null && recorder.isRacing()) {
			GpsPosition opponentPosition = recorder.getOpponentPosition();
			if (opponentPosition != null) {
				Pixel opponentPixel = map.getPixelCoordinate(opponentPosition.getGpsFixData().getLatitude(), opponentPosition
						.getGpsFixData().getLongitude());
				g.drawImage(opponentIcon, opponentPixel.x + left, opponentPixel.y + top, 3);
			}
		}

		// positionIcon is taken from dotIcon on each paint; without it neither the arrow nor the
		// icon is drawn.
		if (currentPosition != null && currentPosition.hasPositionData()) {
			positionIcon = dotIcon;
			if (positionIcon != null) {
				Pixel myLocationPixel = map.getPixelCoordinate(currentPosition.getGpsFixData().getLatitude(),
						currentPosition.getGpsFixData().getLongitude());
				drawMe(g, myLocationPixel.x + left, myLocationPixel.y + top, currentPosition.getGpsFixData().getHeading());
			}
		}

		// status 6 means recording is paused
		ImageWrapper recordingStatusIcon;
		if (recorder != null && recorder.getStatus() == 6) {
			recordingStatusIcon = pauseIcon;
		} else {
			recordingStatusIcon = stopIcon;
		}
		// The marker at the last drawn position shows the pause icon while the status is 6, else
		// the stop icon.
		if (stopPosition != null && recordingStatusIcon != null) {
			Pixel stopPixel = map.getPixelCoordinate(stopPosition.getGpsFixData().getLatitude(), stopPosition.getGpsFixData()
					.getLongitude());
			g.drawImage(recordingStatusIcon, stopPixel.x + left, stopPixel.y + top, 3);
		}

	}

	/**
	 * Registers a touch region for the POI even when it lies off screen; the region covers the
	 * icon height above the point and its width to the right, plus the touch padding.
	 */
	private void drawPoi(MapControl map, PointOfInterest poi, GraphicsWrapper g, int left, int top, int width, int height) {

		Pixel poiPixel = map.getPixelCoordinate(poi.getLatitude(), poi.getLongitude());
		TouchRegion poiRegion = new TouchRegion(poiPixel.x + left - TOUCH_BUFFER / 2, poiPixel.y + top - poiIcon.getHeight()
				- TOUCH_BUFFER / 2, poiIcon.getWidth() + TOUCH_BUFFER, poiIcon.getHeight() + TOUCH_BUFFER);
		poiTouchRegions.addElement(poiRegion);
		if (highlightMatchedItem) {

			if (poiRegion.contains(lastPressedX, lastPressedY)) {
				int color = g.getColor();
				g.setColor(StyleSheet.ColorMenuBorder);
				g.fillRect(poiRegion.getX(), poiRegion.getY(), poiRegion.getRegionWidth(), poiRegion
						.getRegionHeight());
				g.setColor(color);
			}
		}
		g.drawImage(poiIcon, poiPixel.x + left, poiPixel.y + top, 36);

		// Labels sit 6 pixels right of and above the point.
		if (ConfigurationManager.Maps.showLabels.get() && poi.getName() != null) {
			smallFont.drawString(g, poi.getName(), poiPixel.x + left + 6, poiPixel.y + top - 6, 20);
		}
	}

	/**
	 * Draws a user-recorded track, so segment colors follow each position's type.
	 */
	public void drawTrack(MapControl map, GraphicsWrapper g, int left, int top, int width, int height, Track track) {
		drawTrack(map, g, left, top, width, height, track, false);
	}

	/**
	 * Projects each position to global pixels at the map's detail level, then shifts it so the
	 * view centre sits at the middle of the given bounds, and draws a 3-pixel line from the
	 * previous kept position. It also updates startPosition and stopPosition, which
	 * paintMapOverlay uses for markers.
	 */
	public void drawTrack(MapControl map, GraphicsWrapper g, int left, int top, int width, int height, Track track,
			boolean following) {

		int lastPixelX = 0;
		int lastPixelY = 0;
		GpsPosition p = null;
		GpsPosition previousPosition = null;
		Vector positions = track.getPositions();

		int detailLevel = map.getDetailLevel();

		// store the center in pixels once so we don't repeat this every time
		// through the loop
		Pixel centerXY = TileSystem.LatLongToPixelXY(map.getViewCenterLat(), map.getViewCenterLng(), detailLevel);

		for (int i = 0; i < positions.size(); i++) {

			p = (GpsPosition) positions.elementAt(i);

			// Positions tagged with a zoom level above the current detail level are skipped,
			// thinning tracks when zoomed out; level 0 means always drawn.
			if (p.getZoomLevel() == 0 || p.getZoomLevel() <= detailLevel) {

				// set the default color
				g.setColor(following?AllSportStyleSheet.ColorTrackFollowed:AllSportStyleSheet.ColorTrackDefault);

				// validate that the position contains position data
				if (p != null && p.hasPositionData()) {

					// Resting, paused and no-GPS colors apply only to the user's own tracks;
					// followed tracks keep one color.
					if (!following) {
						if (p.getType() == GpsPosition.TYPE_RESTING) {
							// change the color of this line
							g.setColor(AllSportStyleSheet.ColorTrackResting);
						} else if (p.getType() == GpsPosition.TYPE_PAUSED) {
							// change the color of this line
							g.setColor(AllSportStyleSheet.ColorTrackPaused);
						} else if (p.getType() == GpsPosition.TYPE_UNACCOUNTED) {
							// change the color of this line
							g.setColor(AllSportStyleSheet.ColorTrackNoGps);
						}
					}

					// determine where to draw the point based on the center
					// point of the map and the point
					// in a global pixel world

					// the global pixel location of each point is cached per
					// detail level
					Pixel xy = p.cachedPixelLocations[detailLevel - 1];
					if (xy == null) {
						xy = TileSystem.LatLongToPixelXY(p.getGpsFixData().getLatitude(), p.getGpsFixData().getLongitude(),
								detailLevel);
						p.cachedPixelLocations[detailLevel - 1] = xy;
					}

					// get the pixel coordinate in a global system and convert
					// it to the local pixels for the bounds we have been
					// provided
					int pixelX = (xy.x - (centerXY.x - width / 2));
					int pixelY = (xy.y - (centerXY.y - height / 2));

					pixelX += left;
					pixelY += top;

					// Segments whose endpoints share a pixel are skipped; the visibility test then
					// draws a segment only if an endpoint is inside the bounds or it crosses one
					// of the four edges.
					if (previousPosition != null && (pixelX != lastPixelX || pixelY != lastPixelY)) {
						// draw the lines if they are at least one pixel apart
						// and touch the visible area; use a brush width of 3
						// pixels so the lines are always visible
						if ((pixelX >= left && pixelX < left + width && pixelY >= top && pixelY < top + height)
								|| (lastPixelX >= left && lastPixelX < left + width && lastPixelY >= top && lastPixelY < top
										+ height)
								|| segmentsIntersect(lastPixelX, lastPixelY, pixelX, pixelY, left, top, left, top + height)
								|| segmentsIntersect(lastPixelX, lastPixelY, pixelX, pixelY, left, top, left + width, top)
								|| segmentsIntersect(lastPixelX, lastPixelY, pixelX, pixelY, left + width, top, left + width,
										top + height)
								|| segmentsIntersect(lastPixelX, lastPixelY, pixelX, pixelY, left, top + height, left + width,
										top + height)) {
							g.drawLine(lastPixelX, lastPixelY, pixelX, pixelY, 3);
						}
					}

					lastPixelX = pixelX;
					lastPixelY = pixelY;

					// Set only once per paint, across all tracks drawn, while stopPosition moves
					// to every drawn point.
					if (startPosition == null) {
						startPosition = p;
					}
					stopPosition = p;
					previousPosition = p;
				}
			}
		}
	}

	/**
	 * Solves for the parameters uA and uB along each segment; both must lie in [0, 1] for the
	 * segments to meet. Parallel or collinear segments give denom 0 and return false. Example:
	 * (0,0)-(10,10) against (0,10)-(10,0) gives denom -200 and uA = uB = 0.5, so true. Products
	 * are taken in double to avoid int overflow.
	 */
	private boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		boolean result = false;
		double denom = ((double) (y4 - y3) * (x2 - x1)) - ((double) (x4 - x3) * (y2 - y1));
		if (denom != 0) {
			double uA = (((double) (x4 - x3) * (y1 - y3)) - ((double) (y4 - y3) * (x1 - x3))) / denom;
			double uB = (((double) (x2 - x1) * (y1 - y3)) - ((double) (y2 - y1) * (x1 - x3))) / denom;

			if (uA >= 0 && uA <= 1 && uB >= 0 && uB <= 1) {
				result = true;
			}
		}
		return result;
	}

	private void drawMe(GraphicsWrapper g, int x, int y, int heading) {
		double[][] rot = Matrix.build2DRotationMatrix(heading);
		// With markerRadius 10 the tip is at (0, 18.3) and the base corners at (±7, 7.7) before
		// rotation, so the tip reaches past the icon drawn over it.
		double[][] point1 = Matrix.multiply(Matrix.coordinateToMatrix(0, markerRadius + markerRadius / 1.2), rot);
		double[][] point2 = Matrix.multiply(Matrix.coordinateToMatrix(0 - markerRadius * 0.7, 0 + markerRadius / 1.3), rot);
		double[][] point3 = Matrix.multiply(Matrix.coordinateToMatrix(0 + markerRadius * 0.7, 0 + markerRadius / 1.3), rot);
		g.setColor(AllSportStyleSheet.ColorMapPositionMarker);
		// Y is subtracted because screen y grows downward while the rotated coordinates grow
		// upward.
		g.fillTriangle(x + (int) Matrix.getX(point1), y - (int) Matrix.getY(point1), x + (int) Matrix.getX(point2),
				y - (int) Matrix.getY(point2), x + (int) Matrix.getX(point3), y - (int) Matrix.getY(point3));
		g.drawImage(positionIcon, x, y, 3);
	}

	/**
	 * Takes effect on the next paint; a position without fix data draws no marker.
	 */
	public void setCurrentPosition(GpsPosition currentPosition) {
		this.currentPosition = currentPosition;
	}

	public Vector getNavPointTouchRegions() {
		return navPointTouchRegions;
	}

	public Vector getPoiTouchRegions() {
		return poiTouchRegions;
	}

	/**
	 * The highlight appears on the next paint and stays on every later paint until
	 * clearLastPressed is called.
	 */
	public void setLastPressed(int x, int y) {
		lastPressedX = x;
		lastPressedY = y;
		highlightMatchedItem = true;
	}

	public void clearLastPressed() {
		highlightMatchedItem = false;
	}

}
