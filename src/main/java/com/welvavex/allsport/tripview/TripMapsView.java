/*
 * Shows the current trip on a map with its overlay, a map-type spinner, a center button and three
 * stat slots. Each slot is mirrored by a short label at the same index in a small stats row.
 * setupViews wires all of these after inflation and fills the slots from the stored fields.
 * updateStats then posts a runnable that redraws the map and refreshes each slot from the field
 * whose id is stored on that slot's value view. The view registers itself as the overlay's
 * listener so that follow-me changes show on the toggle.
 */
package com.welvavex.allsport.tripview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.map.MapOverlayListener;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.WelvavexTripOverlay;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.Vector;

public class TripMapsView extends StatsViewListener implements MapOverlayListener {
	private WelvavexMapView mapView;
	private WelvavexTripOverlay tripOverlay;
    private Spinner mapTypeSpinner;
    private ToggleButton centerMapButton;
    /**
     * Last map type that was accepted, used as the default when the stored type is read again
     * after a refused change.
     */
    private int lastMapSelection = 0;

	final Handler statsUpdateHandler = new Handler();
	final Runnable updateStats = new Runnable() {
		public void run() {
			mapView.invalidate();
			
			Vector statLayouts = getStatLayouts();
			LinearLayout smallStats = (LinearLayout)findViewById(R.id.LinearLayoutStatsSmall);
			
			for (int i = 0; i < statLayouts.size(); i++) {
				LinearLayout layout = (LinearLayout)statLayouts.elementAt(i);
				TextView fieldView = (TextView)layout.getChildAt(0);
				// The field is found from the id that updateStat placed on the slot's value view.
				// A null result shows placeholders in both the slot and its small label.
				TripField field = TripFieldManager.getFieldById(fieldView.getId());
				updateStat(layout, field);
				// Small labels are matched to slots by index, so the small row needs a child for
				// every slot.
				TextView smallFieldView = (TextView)smallStats.getChildAt(i);
				if (field == null) {
					smallFieldView.setText("----");
				}
				else {
					smallFieldView.setText(field.getShortName() + ": " + field.getValue() + " " + field.getUnitLabel());
				}
			}
		}
    };
	private Context context;

	public TripMapsView(Context context) {
		super(context);
		this.context = context;
	}

    public TripMapsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
    
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupViews();
	}

    public WelvavexMapView getMapView() {
    	return mapView;
    }
    
    public void saveMapViewState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Saved with commit, which writes the values before returning; restoreMapViewState reads
		// the same keys.
		editor.putInt("SCROLL_X", mapView.getScrollX());
		editor.putInt("SCROLL_Y", mapView.getScrollY());
		editor.putInt("ZOOM_LEVEL", mapView.getZoomLevel());
		editor.commit();
    }

    public void restoreMapViewState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The stored mapType index picks an entry of mapTypeValues, and the first character of
		// that entry is passed to the map. Zoom defaults to 1 and scroll to 0,0 when nothing was
		// saved.
		mapView.setMapType(ctxt.getResources().getTextArray(R.array.mapTypeValues)[prefs.getInt("mapType", 0)].charAt(0));
		mapView.getController().setZoom(prefs.getInt("ZOOM_LEVEL", 1));
		mapView.scrollTo(prefs.getInt("SCROLL_X", 0), prefs.getInt("SCROLL_Y", 0));
    }

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setVisibility(int visibility) {
		// The zoom controls follow the view's visibility, so they are shown only while the map is
		// visible.
		mapView.showZoomControllers(visibility == View.VISIBLE);
		super.setVisibility(visibility);
	}

    protected Vector getStatLayouts() {
         // Order matters: slot i takes stored field i and is mirrored by small label i.
         LinearLayout statLayout1 = (LinearLayout)findViewById(R.id.LinearLayoutStatsFirstRow);
         LinearLayout statLayout2 = (LinearLayout)findViewById(R.id.LinearLayoutStatsSecondRowLeft);
         LinearLayout statLayout3 = (LinearLayout)findViewById(R.id.LinearLayoutStatsSecondRowRight);
         Vector statLayouts = new Vector();
         statLayouts.add(statLayout1);
         statLayouts.add(statLayout2);
         statLayouts.add(statLayout3);
         return statLayouts;
    }
    
    /**
     * Update the clicked stat field with the given one.
     */
    protected void updateStat(TripField field) {
        // clickedStat holds the id of the slot layout the user picked.
        LinearLayout currentStatLayout = (LinearLayout)findViewById(clickedStat);
        updateStat(currentStatLayout, field);
    }

    /**
     * Show the given field in the stat layout, or a placeholder if there is none.
     */
    private void updateStat(LinearLayout layout, TripField field) {
        // Child 0 shows the value and carries the field id, and child 1 shows the name; an id of 0
        // marks an empty slot.
        if(field == null) {
	        ((TextView)layout.getChildAt(0)).setId(0);
	        ((TextView)layout.getChildAt(1)).setText("");
	        ((TextView)layout.getChildAt(0)).setText("----");
        }
        else {
	        ((TextView)layout.getChildAt(0)).setId(field.getId());
	        ((TextView)layout.getChildAt(1)).setText(field.getName());
	        ((TextView)layout.getChildAt(0)).setText(field.getValue() + " " + field.getUnitLabel());
        }
    }

    private void setupViews() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		mapView = (WelvavexMapView)findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);

        // The overlay draws the current trip. The recorder may be null, which puts the center
        // button into zoom-to-extents mode below.
        Trip currentTrip = ((AllSportApplication)(ctxt.getApplicationContext())).getCurrentTrip();
        final ActivityRecorder recorder = ((AllSportApplication)(ctxt.getApplicationContext())).getActivityRecorder();
        tripOverlay = new WelvavexTripOverlay(ctxt, currentTrip, recorder);
        tripOverlay.setListener(this);
        mapView.getOverlays().add(tripOverlay);
        mapView.setMapType(ctxt.getResources().getTextArray(R.array.mapTypeValues)[prefs.getInt("mapType", 0)].charAt(0));
        
        mapTypeSpinner = (Spinner)findViewById(R.id.MapTypeSpinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                ctxt, R.array.mapTypeNames, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapTypeSpinner.setAdapter(adapter);
        
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// changeMapType decides whether the switch is allowed. If it is not, the spinner
            	// returns to the stored type, or to the last accepted one when none is stored.
            	if(((AllSportApplication)(ctxt.getApplicationContext())).changeMapType(position, context)) {
                    lastMapSelection = position;
            	}
            	else {
                    mapTypeSpinner.setSelection(prefs.getInt("mapType", lastMapSelection));
            	}
            }

			public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        mapTypeSpinner.setSelection(prefs.getInt("mapType", lastMapSelection));
        // Records the position the spinner actually shows, so a later refused change falls back to
        // it.
        lastMapSelection = mapTypeSpinner.getSelectedItemPosition();

        centerMapButton = (ToggleButton)findViewById(R.id.CenterMapButton);
        centerMapButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// With a recorder the toggle turns follow-me on or off. Without one it zooms once
				// to the trip's extents and then unchecks itself.
				if (recorder != null) {
			        tripOverlay.setFollowMe(centerMapButton.isChecked());
				}
				else {
					tripOverlay.zoomToExtents();
					centerMapButton.setChecked(false);
				}
			}
		});
        if(recorder != null) {
            centerMapButton.setChecked(true);
        }

        Vector layouts = getStatLayouts();
    	Vector allFields = getStoredFields();
    	LinearLayout smallStats = (LinearLayout)findViewById(R.id.LinearLayoutStatsSmall);
    	for(int i = 0; i < layouts.size(); i++) {
    	   	LinearLayout layout = (LinearLayout)layouts.elementAt(i);
    	   	layout.setOnClickListener(this);
    		// Slots beyond the number of stored fields get placeholders. At setup the small labels
    		// show the value without its unit.
    		if(allFields.size() > i) {
    			TripField field = (TripField)allFields.elementAt(i);
    			updateStat(layout, field);
    	        TextView statView = (TextView)smallStats.getChildAt(i);
    	        statView.setText(field.getShortName() + ": " + field.getValue());
    		}
        	else {
        		updateStat(layout, null);
    	        TextView statView = (TextView)smallStats.getChildAt(i);
    	        statView.setText("----");
    		}
    	   	
    	}
	}
	
	/**
	 * After the base class handles the choice, every slot is refreshed.
	 */
	protected void setChoice(int which) {
		super.setChoice(which);
		updateStats();
	}	
    protected String getFieldsStoragePref() {
    	return "map_fields_";
    }

    /**
     * Call this function when views need to be updated.
     */
	public void updateStats() {
		// Posting runs the refresh on the handler's thread, which is the thread that created this
		// view.
		statsUpdateHandler.post(updateStats);
	}

	public void onFollowMeModeChanged(boolean state) {
		// The overlay may call this before setupViews has found the button, so the button is
		// looked up when it is needed.
		if(centerMapButton == null) {
	        centerMapButton = (ToggleButton)findViewById(R.id.CenterMapButton);			
		}
		centerMapButton.setChecked(state);
	}

}
