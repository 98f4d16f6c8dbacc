/*
 * Preview of one online trip search result. The trip whose id arrives in the "tripID" extra is
 * loaded from the local search results, and its icon, name, summary, date, distance, time,
 * elevation figures and trailhead are shown. Each of the three buttons downloads the full trip by
 * its server ID through OnlineTripManager while a progress dialog shows. The callback then opens
 * the trip for review or starts a race or a follow run through AllSportApplication, and finishes
 * this screen. Download errors show an error dialog and leave the preview open.
 */
package com.welvavex.allsport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

/**
 * This activity is responsible for showing the trip preview details for online trips.
 */
public class SearchResultsTripPreview extends GpsAppActivity {

    private int tripId;
    /**
     * Created on the UI thread in onCreate; the download callback posts its UI work through it.
     */
    private Handler handler;
    
    private Trip trip;

    /**
     * Download purposes passed to downloadTrip, deciding what the callback does with the fetched
     * trip.
     */
    private static final int PURPOSE_VIEW = 0;
    private static final int PURPOSE_RACE = 1;
    private static final int PURPOSE_FOLLOW = 2;

    /**
     * This method is the entry point to the trip preview.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        
        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* Set the layout */
        setContentView(R.layout.searchresults_preview);
        setTitle(getResources().getString(R.string.trip_preview_title));
        // The id is the local search-result row _id that SearchResultsListView puts into the
        // intent.
        tripId = getIntent().getIntExtra("tripID", -1);

        trip = ((SQLiteTripManager) TripManager.getInstance()).getTripSearchResultById(tripId);

        final ImageView activityIcon = (ImageView) this.findViewById(R.id.trip_preview_img_view);
        // The trip's activity is cast to GpsAppActivities to get its icon resource.
        activityIcon.setImageResource(((GpsAppActivities) trip.getActivity()).getImageResourceId());

        final TextView tripName = (TextView) this.findViewById(R.id.trip_preview_name);
        tripName.setText(trip.getName());

        final TextView tripNotes = (TextView) this.findViewById(R.id.trip_preview_summary);
        tripNotes.setText(trip.getSummary());
        UnitFormatter unitFormater = new UnitFormatter();
        DateTime dateTime = new DateTime(trip.getTimeStamp());
        String date = dateTime.getDayOfWeek(true) + " " + dateTime.getMonth(false, true) + " "
                + dateTime.getYear(false) + " - " + dateTime.getThisTimeOfDay(false);

        // Each row is a label/value pair; the elevation change row adds gain and loss, so a gain
        // of 120 and a loss of 80 give 200 before formatting.
        final String fieldData[][] = { { "Date", date },
                { "Total Distance", unitFormater.getDisplayDistanceValue(trip.getTotalDistance()) },
                { "Total Time", unitFormater.getTimeValue(trip.getTotalTime()) },
                { "Elevation Gain", unitFormater.getElevationValue(trip.getElevationGain()) },
                { "Elevation Loss", unitFormater.getElevationValue(trip.getElevationLoss()) },
                { "Elevation Change", unitFormater.getElevationValue(trip.getElevationGain() + trip.getElevationLoss()) }, };
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final LinearLayout entries = (LinearLayout) findViewById(R.id.tripstats_entries_layout);
        /* Add text entries to each row view. */
        for (int row = 0; row < fieldData.length; row++) {
            // One inflated label/value entry per pair is appended to the stats layout, in array
            // order.
            final LinearLayout entry = (LinearLayout) inflater.inflate(R.layout.forecast_condition_entry, null);
            final TextView label = (TextView) entry.findViewById(R.id.label_view);
            label.setText(fieldData[row][0]);
            final TextView value = (TextView) entry.findViewById(R.id.value_view);
            value.setText(fieldData[row][1]);
            entries.addView(entry);
        }
        final TextView trailheadView = (TextView) this.findViewById(R.id.trip_preview_trailhead);
        trailheadView.setText(trip.getTrailHead());
        
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

        }};
        
        // Add button click functionality. 
        Button downloadButton = (Button) this.findViewById(R.id.menu_download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadTrip(PURPOSE_VIEW);
            }
        });
        Button raceButton = (Button) this.findViewById(R.id.menu_raceagainst_button);
        raceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadTrip(PURPOSE_RACE);
            }
        });
        Button followButton = (Button) this.findViewById(R.id.menu_useasguide_button);
        followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadTrip(PURPOSE_FOLLOW);
            }
        });
    }
    
    private void downloadTrip(final int purpose) {
        // Created for each download and captured by the callback, which dismisses it when the
        // result arrives.
        final ProgressDialog dialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);

        CallbackHandler callback = new CallbackHandler() {
            public boolean callbackAction(final Object object, String errorMsg) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The callback gets either an Exception or the downloaded Trip in object. On an
                // Exception it prints the trace and posts an error dialog with the exception
                // message, and this screen stays open.
                if (object instanceof Exception) {
                    ((Exception) object).printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            showDialog(getString(R.string.error), ((Exception) object).getMessage());
                        }
                    });
                }
                else {
                    final AllSportApplication app = (AllSportApplication) getApplicationContext();
                    // Viewing sets the downloaded trip as the application's current trip and
                    // clears the activity recorder before opening TripReviewActivity. Race and
                    // follow both call startRace, with true for race and false for follow, posted
                    // through handler.
                    if (purpose == PURPOSE_VIEW) {
                        app.setCurrentTrip((Trip) object);
                        app.setActivityRecorder(null);
                        Intent intent = new Intent(SearchResultsTripPreview.this, TripReviewActivity.class);
                        SearchResultsTripPreview.this.startActivity(intent);
                    }
                    else if (purpose == PURPOSE_RACE) {
                        handler.post(new Runnable() {
                            public void run() {
                                app.startRace(SearchResultsTripPreview.this, (Trip) object, true); // race
                            }
                        });
                    }
                    else if (purpose == PURPOSE_FOLLOW) {
                        handler.post(new Runnable() {
                            public void run() {
                                app.startRace(SearchResultsTripPreview.this, (Trip) object, false); // follow
                            }
                        });
                    }
                    // Every non-error result finishes the preview, after the review has started or
                    // the race start has been posted.
                    SearchResultsTripPreview.this.finish();
                }
                return true;
            }
        };
        
        dialog.setMessage(getString(R.string.action_downloading));
        dialog.show();
        
        OnlineTripManager.getInstance().getTrip(callback, trip.getServerId(), false, -1);
    }
}
