/*
 * Tests the recorder end to end. Each test builds a new GpsApp, injects GPS fixes through
 * Robolectric's shadow location service and delivers them on the main looper. It then checks the
 * laps and trips read back from the SQLite store, the location filters, and races against a
 * synthetic followed trip. The fix helper sets the recorder's trip and lap timers to the fix's
 * second before each injection, and lapStart must be updated when a new lap begins. Teardown
 * closes the recorder, joins pending background saves and then closes the trip, profile and record
 * stores.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.BaseActivity;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.android.GpsApp;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Vector;

/**
 * Records through the app's own joins: GpsApp sets up the location manager with its filters and
 * the SQLite trip store, Android location updates reach the ActivityRecorder through them. The
 * recorder's one-second tick is driven by the test (its timer is cancelled), so the recorded times
 * are exact.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecorderTest {

    /** An activity of the app, as GpsApp is started from one. */
    public static class HostActivity extends android.app.Activity implements BaseActivity {
        /**
         * Returns null; nothing in these tests goes through login.
         */
        public LoginManager getLoginManager() {
            return null;
        }
    }

    /**
     * Start of every injected fix; fixes only move north from here, so distances are pure latitude
     * differences.
     */
    private static final double LAT = 33.4;
    private static final double LON = -111.9;
    /** meters per degree of latitude */
    private static final double M = 111195.0;
    /**
     * Wall-clock base of the fixes: second s is at T0 + s * 1000 ms.
     */
    private static final long T0 = 1700000000000L;

    /**
     * The host's Android location service, whose shadow injects the fixes.
     */
    private android.location.LocationManager gps;
    /**
     * Looked up only after GpsApp has been built, since the activity list is read from the app.
     */
    private Activity running;
    /**
     * Set by startRecording and null in tests that don't record; fix and stop check for that.
     */
    private ActivityRecorder recorder;

    @Before
    public void startApp() throws Exception {
        // GpsApp is built from a created activity, as the app starts from one; the GPS provider is
        // then enabled on the shadow that fix injects into.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).create().get();
        new GpsApp(host);
        gps = (android.location.LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        running = ActivityManager.getActivityById(ActivityManager.RUNNING_ID);
    }

    @After
    public void stop() throws Exception {
        // The recorder is closed first and pending saves are joined before the stores close, so no
        // save is cut off by a closed database.
        if (recorder != null) {
            recorder.close();
        }
        awaitBackgroundSaves();
        ((SQLiteTripManager) TripManager.getInstance()).close();
        ((SQLiteUserProfileManager) UserProfileManager.getInstance()).close();
        SQLiteRecordStore.closeDB();
    }

    /** the second the current lap started */
    private int lapStart;

    /**
     * A GPS fix from the device: north of the start, at the given second. The recorder's clock is
     * set to that second first, as its one-second tick would.
     */
    private void fix(int second, double north, int altitude) {
        // Only while recording: the trip timer gets the absolute second and the lap timer the
        // seconds since lapStart, then both totals are recomputed. For example, fix(40, ...) in a
        // lap begun at 30 sets the trip to 40 and the lap to 10.
        if (recorder != null) {
            Trip trip = recorder.getCurrentTrip();
            trip.tripTimer = second;
            trip.getCurrentTrack().setTrackTimer(second - lapStart);
            trip.calculateTotalTime();
            trip.getCurrentTrack().calculateTotalTime();
        }
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        // Latitude moves by north / M degrees, and longitude stays fixed, so the distance between
        // fixes is their north difference.
        location.setLatitude(LAT + north / M);
        location.setLongitude(LON);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setSpeed(2.5f);
        // Wall time and elapsed realtime both follow the given second, so every interval the app
        // measures matches the test's seconds.
        location.setTime(T0 + second * 1000L);
        location.setElapsedRealtimeNanos(second * 1000000000L);
        shadowOf(gps).simulateLocation(location);
        // Runs the posted delivery before returning, so each fix is fully handled before the next
        // one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the trip saves that the recording started in the background. */
    private static void awaitBackgroundSaves() throws InterruptedException {
        // Save threads are found by a Trip$TripSaveThread frame in their stack snapshot and
        // joined. A thread that has already ended returns from join at once; one not yet started
        // is not in the snapshot.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("Trip$TripSaveThread")) {
                    thread.getKey().join();
                    // One matching frame identifies the thread, so the frame scan stops after the
                    // join.
                    break;
                }
            }
        }
    }

    private ActivityRecorder startRecording(Activity activity) {
        recorder = new ActivityRecorder(activity);
        recorder.start();
        // Cancelled right after start, so only fix moves the clock and the recorded times are
        // exact.
        recorder.notifyTimer.cancel();
        return recorder;
    }

    @Test
    public void twoLapsAreStoredWithTheDistanceTimeAndClimbOfTheFixes() throws Exception {
        // Each lap has fixes 25 m apart every 10 s; altitude rises 15 at second 20 and 15 at
        // second 40, for 30 m of gain.
        startRecording(running);
        fix(0, 0, 100);
        fix(10, 25, 100);
        fix(20, 50, 115);
        fix(30, 75, 115);
        // The second lap starts at second 30. lapStart follows it, so fix counts that lap's timer
        // from 30.
        recorder.newLap();
        lapStart = 30;
        // The second lap reaches 75 m and a 30000 ms span only if it begins at the position at
        // second 30, 75 m north, even though its own fixes start at 100 m.
        fix(40, 100, 130);
        fix(50, 125, 130);
        fix(60, 150, 130);
        recorder.stop();
        // Waits for the saves started by stop before saveTrip writes the trip that is read back
        // next.
        awaitBackgroundSaves();
        Trip recorded = recorder.getCurrentTrip();
        TripManager.getInstance().saveTrip(recorded);

        // Read back from the store, so the laps checked are the stored ones rather than the
        // recorder's objects.
        Trip stored = TripManager.getInstance().getFullTrip(recorded.getId());
        Vector laps = stored.getTracks();
        assertEquals(2, laps.size());
        for (int i = 0; i < 2; i++) {
            Track lap = (Track) laps.elementAt(i);
            assertEquals(75.0, lap.getDistance(), 0.5);
            assertEquals(30, lap.getTotalTime());
            assertEquals(30, lap.getActiveTime());
            Vector points = lap.getPositions();
            long first = ((GpsPosition) points.firstElement()).getGpsFixData().getSystemTimestamp();
            long last = ((GpsPosition) points.lastElement()).getGpsFixData().getSystemTimestamp();
            assertEquals(30000, last - first);
        }
        // 150 m in 60 s over both laps, with 1 m allowed for rounding in the degree conversion.
        assertEquals(150.0, stored.getTotalDistance(), 1.0);
        assertEquals(60, stored.getTotalTime());
        assertEquals(30, stored.getElevationGain());
    }

    @Test
    public void theFiltersDropAFarJumpUntilItLasts() {
        final Vector received = new Vector();
        // Starts at a value the status callback must overwrite, so the GPS_OK check proves the
        // callback ran.
        final int[] status = new int[] { -99 };
        LocationListener listener = new LocationListener() {
            public void positionChanged(GpsFixData gpsFixData) {
                received.addElement(gpsFixData);
            }

            public void gpsStatusChange(int newStatus, long waitingUntil) {
                status[0] = newStatus;
            }
        };
        LocationManager.addListener(listener);
        // Tracking is turned on so fixes pass through the filters to the listener.
        LocationManager.getActiveLocationManager().setTracking(true);

        // a jump of 30 km in 10 s is dropped without a word
        fix(10, 0, 100);
        fix(20, 30000, 100);
        // 40 m from the first accepted fix, so it passes again, giving two received.
        fix(30, 40, 100);
        assertEquals(2, received.size());
        assertEquals(LAT + 40 / M, ((GpsFixData) received.lastElement()).getLatitude(), 1e-6);
        assertEquals(LocationManager.GPS_OK, status[0]);

        // staying far away: after three drops the receiver is taken to have moved
        fix(40, 30000, 100);
        fix(50, 30000, 100);
        fix(60, 30000, 100);
        assertEquals(2, received.size());
        // The fourth far fix in a row, at second 70, is delivered; counting started again after
        // the fix accepted at second 30.
        fix(70, 30000, 100);
        assertEquals(3, received.size());
        LocationManager.removeListener(listener);
    }

    /** A trip as loaded from the store: four points, one every step meters and seconds. */
    private Trip followedTrip(Activity activity, int meters, int seconds) {
        // With (25, 20) the points lie at 0, 25, 50 and 75 m at 0, 20, 40 and 60 s;
        // calculateRelativeStats prepares the stats the race compares against.
        Trip followed = new Trip(activity);
        Track track = new Track(activity);
        for (int i = 0; i < 4; i++) {
            GpsFixData f = GpsFixData.create(LAT + meters * i / M, LON, 100, 4.5, T0 + seconds * 1000L * i);
            track.addPosition(new GpsPosition(f), false, false);
        }
        followed.addTrack(track);
        followed.calculateRelativeStats();
        return followed;
    }

    @Test
    public void raceAgainstAFollowedTripReportsBehindThenAheadThenWon() {
        // the followed trip covers 25 m every 20 s, 75 m in 60 s
        Trip followed = followedTrip(running, 25, 20);
        startRecording(running);
        recorder.startRace(followed, true);
        fix(0, 0, 100);
        fix(20, 12, 100);
        fix(30, 25, 100);
        recorder.calculateRaceResult();
        // 25 m took 30 s here and 20 s there
        assertEquals(-10, recorder.getRaceResult());
        assertFalse(recorder.isRaceOver());

        fix(40, 60, 100);
        recorder.calculateRaceResult();
        // 60 m after 40 s; the followed trip was there after 48 s
        assertEquals(8, recorder.getRaceResult());

        // At 80 m the recorder has passed the followed trip's 75 m end, so the race is over. The
        // followed trip needed 60 s, and this one 50 s, so the result is 10 ahead.
        fix(50, 80, 100);
        assertTrue(recorder.isRaceOver());
        recorder.calculateRaceResult();
        assertEquals(10, recorder.getRaceResult());
    }

    @Test
    public void aNavigationActivityRacesFromPointToPointOfTheFollowedTrip() {
        // Points lie at 0, 200, 400 and 600 m and are reached at 0, 100, 200 and 300 s.
        NavigationActivity hiking = new NavigationActivity("Hiking", "", ActivityManager.HIKING_ID);
        // points every 200 m, reached by the followed trip every 100 s
        Trip followed = followedTrip(hiking, 200, 100);
        startRecording(hiking);
        recorder.startRace(followed, true);
        Vector points = ((Track) followed.getTracks().firstElement()).getPositions();

        fix(0, 0, 100);
        // At the start, the target is the point at 200 m.
        assertEquals(points.elementAt(1), recorder.getOpponentPosition());
        fix(60, 200, 100);
        recorder.calculateRaceResult();
        // 200 m reached at 60 s, where the followed trip needed 100 s, gives 40. The target moves
        // on to the 400 m point, 200 m away, with 400 m left to the end at 600.
        assertEquals(40, recorder.getRaceResult());
        assertEquals(points.elementAt(2), recorder.getOpponentPosition());
        assertEquals(200, recorder.getDistToNextPoint(), 2);
        assertEquals(400, ((TripLocationFollower) recorder.follower).getDistToEnd(), 4);

        fix(120, 300, 100);
        // At 300 m the 400 m point is not yet reached, so the target stays.
        assertEquals(points.elementAt(2), recorder.getOpponentPosition());
        fix(160, 400, 100);
        fix(250, 600, 100);
        // The end at 600 m is reached at 250 s against the followed trip's 300 s, so the race is
        // over with 50.
        assertTrue(recorder.isRaceOver());
        recorder.calculateRaceResult();
        assertEquals(50, recorder.getRaceResult());
    }
}
