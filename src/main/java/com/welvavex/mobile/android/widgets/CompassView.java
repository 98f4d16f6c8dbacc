/*
 * Turns a compass rose image to point at true or magnetic north and, once a navigation point and a
 * fix are known, turns a bearing arrow toward that point. Headings come from two sources: GPS
 * fixes, used only while the magnetic compass setting is off, and sensor azimuth readings. Each
 * source sets one north value directly and works out the other from the configured magnetic
 * declination, then calls updateCompass() to redraw. The child image views are looked up in
 * onFinishInflate, so inflation must finish before the north mode is switched or any update is
 * made.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;

public class CompassView extends RelativeLayout {
    private ImageView roseView;

    private ImageView bearingView;

    private ImageView declinationView;

    /**
     * Both north values are headings in degrees. The no-argument updateCompass() reads them to
     * rotate the rose and to work out the bearing.
     */
    private float trueNorth;

    private float magneticNorth;

    private float bearing;

    /**
     * Starts in true-north mode, so the declination marker only becomes visible after
     * pointToMagneticNorth.
     */
    private boolean pointToTrueNorth = true;

    private boolean gpsAvailable = false;

    private GeodeticCoordinate navPoint = null;

    private GpsFixData lastFix = null;

    public CompassView(Context context) {
        super(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The rose and declination views are used without null checks. The bearing view is
        // optional: it is null-checked everywhere and stays hidden until a navigation point is
        // set.
        roseView = (ImageView) findViewById(R.id.rose_view);
        bearingView = (ImageView) this.findViewById(R.id.bearing_view);
        if (bearingView != null) {
            bearingView.setVisibility(View.GONE);
        }
        declinationView = (ImageView) this.findViewById(R.id.declination_view);
    }

    /**
     * Losing GPS forces magnetic-north mode. Getting GPS back does not switch back to true north.
     */
    public void gpsAvailable(boolean gpsAvailable) {
        this.gpsAvailable = gpsAvailable;
        if (!gpsAvailable) {
            pointToMagneticNorth();
        }
    }

    public void pointToTrueNorth() {
        pointToTrueNorth = true;
        declinationView.setVisibility(View.INVISIBLE);
        updateCompass();
    }

    public void pointToMagneticNorth() {
        pointToTrueNorth = false;
        declinationView.setVisibility(View.VISIBLE);
        updateCompass();
    }

    public float getBearing() {
        return bearing;
    }

    /**
     * Only stores the fix. Nothing is redrawn until the next updateCompass call.
     */
    public void setLastValidLocationFix(GpsFixData lastValidLocationFix) {
        this.lastFix = lastValidLocationFix;
    }

    /**
     * Only shows or hides the arrow. Its angle is worked out on the next updateCompass.
     */
    public void setNavPoint(GeodeticCoordinate point) {
        navPoint = point;
        if (navPoint != null && bearingView != null) {
            bearingView.setVisibility(View.VISIBLE);
        } else if (bearingView != null) {
            bearingView.setVisibility(View.GONE);
        }
    }

    /**
     * The fix is always stored, but the headings change only when the magnetic compass setting is
     * off. The GPS heading is taken as true north, and magnetic north is that heading minus the
     * declination, so a heading of 90 with a declination of 3 gives 87.
     */
    public void updateCompass(GpsFixData newFix) {
        lastFix = newFix;
        if (!ConfigurationManager.useMagneticCompass.get()) {
            trueNorth = lastFix.getHeading();
            Log.d("heading", "" + trueNorth);
            magneticNorth = lastFix.getHeading()
                    - ConfigurationManager.magneticDeclination.get();
            updateCompass();
        }
    }

    /** Updates the compass with a new azimuth measurement from a compass sensor. */
    public void updateCompass(float compassAzimuth) {
        // Readings less than 5 degrees from the current magnetic north are dropped to cut jitter.
        // The test uses raw values, so 358 and 2 count as 356 apart and are not dropped.
        if (Math.abs(magneticNorth - compassAzimuth) < 5) {
            return;
        }
        magneticNorth = compassAzimuth;
        // True north is the magnetic heading corrected by the magnetic
        // declination.
        trueNorth = magneticNorth
                + ConfigurationManager.magneticDeclination.get();
        updateCompass();
    }

    /** Updates the compass view with the current north and bearing values */
    protected void updateCompass() {
        // The rose is rotated to true or magnetic north; when pointing to
        // magnetic north the declination marker shows true north.
        if (pointToTrueNorth) {
            updateCompassNorth(trueNorth);
        } else {
            updateCompassNorth(magneticNorth);
            updateDeclination(trueNorth);
        }

        if (navPoint != null && lastFix != null) {
            if (bearingView != null) {
                bearingView.setVisibility(View.VISIBLE);
            }
            // Course from the last fix to the navigation point, in the same degree units as the
            // headings.
            float gcTC = (float) GeodeticUtil.findTC(lastFix, navPoint);
            // Bearing to the nav point relative to true north, in 0..360.
            bearing = (gcTC - trueNorth + 720) % 360;

            if (bearingView != null) {
                updateBearing(bearing);
            }
        } else if (bearingView != null) {
            bearingView.setVisibility(View.GONE);
        }

    }

    /** Rotates the bearing image to the given azimuth */
    protected void updateBearing(float degrees) {
        // Not negated like the rose, because the bearing is already measured from the current
        // heading.
        rotateViewTo(bearingView, degrees);
    }

    protected void updateCompassNorth(float degrees) {
        // The image turns opposite to the heading so its north mark keeps pointing north. A
        // heading of 30 turns the rose by -30 degrees.
        rotateViewTo(roseView, -degrees);
    }

    protected void updateDeclination(float degrees) {
        rotateViewTo(declinationView, -degrees);
    }

    private void rotateViewTo(ImageView view, float degrees) {
        Matrix matrix = new Matrix();
        // The image turns around its centre: move the centre to the origin, rotate, then move it
        // back. A view that has not been laid out yet has a width or height of 0, so the rotation
        // is skipped until a later update.
        int transY = view.getHeight() / 2;
        int transX = view.getWidth() / 2;
        if (transY != 0 && transX != 0) {
            matrix.setTranslate(-transX, -transY);
            matrix.postRotate(degrees);
            matrix.postTranslate(transX, transY);

            view.setImageMatrix(matrix);
            // The image matrix only takes effect under the MATRIX scale type.
            view.setScaleType(ImageView.ScaleType.MATRIX);

            view.invalidate();
        }
    }
}
