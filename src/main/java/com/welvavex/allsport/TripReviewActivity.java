package com.welvavex.allsport;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.media.GalleryActivity;

/** This class is the child class of Trip View activity. This child class provides the trip 
 * review page, from which the user can race against or follow the trip or open its media gallery.
 */
public class TripReviewActivity extends TripViewActivity {

    /**
     * Buttons from the review layout, wired in setupButtons.
     */
    private Button guideButton;
    private Button raceButton;
    private Button stopCloseButton;
    private Button mediaGalleryButton;

    /** Button icons are not updated in the review activity */
    @Override
    public void updateButtonIcons() {
    }

    @Override
    protected int tripViewResource() {
        return R.layout.tripreview;
    }

    /** This method defines the set of possible actions the user can perform while reviewing a trip */
    @Override
    protected void setupButtons() {
        guideButton = (Button) findViewById(R.id.menu_guide_button);
        mediaGalleryButton = (Button) findViewById(R.id.menu_media_gallery_button);
        raceButton = (Button) findViewById(R.id.menu_race_button);
        stopCloseButton = (Button) findViewById(R.id.menu_stop_button);

        // Guide follows the trip (race flag false), and race competes against it (flag true). Both
        // close the review first.
        guideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AllSportApplication) getApplicationContext()).startRace(TripReviewActivity.this, trip, false);
                finish();
            }
        });
        mediaGalleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The gallery opens only when some point carries media. getNextPointId counts the
                // points without media, plus one.
                if (trip.getPoints().size() != trip.getNextPointId() - 1) {
                    startActivity(new Intent(TripReviewActivity.this, GalleryActivity.class));
                } else {
                    showToast(R.string.nomedia_in_trip);
                }
            }
        });
        raceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AllSportApplication) getApplicationContext()).startRace(TripReviewActivity.this, trip, true);
                finish();
            }
        });
        stopCloseButton.setOnClickListener(new View.OnClickListener() {
            // Closes the review without starting anything.
            public void onClick(View view) {
                finish();
            }
        });
    }
}
