/*
 * Shows seven trip statistic slots, each a LinearLayout whose first child is a label TextView and
 * whose second child is a group holding a value TextView and a unit TextView. After inflation,
 * setupViews fills the slots in order from getStoredFields and blanks any slot left over.
 * updateStats posts a Runnable that refreshes every slot from the field whose id is stored on that
 * slot's label view. The label's id is the state shared between updateStat, which writes it, and
 * the refresh, which reads it back.
 */
package com.welvavex.allsport.tripview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.allsportle.R;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;

import java.util.Vector;

public class TripStatsView extends StatsViewListener implements View.OnClickListener{
	final Handler statsUpdateHandler = new Handler();
	/**
	 * Finds each slot's field again from the id updateStat put on the label, so a refresh shows
	 * whatever field each slot was last given.
	 */
	final Runnable updateStats = new Runnable(){
		public void run(){
			Vector stats = getStatLayouts();
			for (int i = 0; i < stats.size(); i++){
				LinearLayout stat = (LinearLayout) stats.elementAt(i);
				TripField field = TripFieldManager.getFieldById(((TextView) stat
						.getChildAt(0)).getId());
				updateStat(stat, field);
			}
		}
	};
	
	public TripStatsView(Context context) {
		super(context);
	}
	
	public TripStatsView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupViews();
	}
	
	// TODO: Get rid of this, no point in doing this lookup
	protected Vector getStatLayouts() {
		Vector stats = null;
		// Linear layouts containing each stat
		LinearLayout firstRowStat = (LinearLayout) findViewById(R.id.TripViewStatsFirstRow);
		LinearLayout secondRowLeftStat = (LinearLayout) findViewById(R.id.TripViewStatsSecondRowLeft);
		LinearLayout secondRowRightStat = (LinearLayout) findViewById(R.id.TripViewStatsSecondRowRight);
		LinearLayout thirdRowLeftStat = (LinearLayout) findViewById(R.id.TripViewStatsThirdRowLeft);
		LinearLayout thirdRowRightStat = (LinearLayout) findViewById(R.id.TripViewStatsThirdRowRight);
		LinearLayout fourthRowLeftStat = (LinearLayout) findViewById(R.id.TripViewStatsFourthRowLeft);
		LinearLayout fourthRowRightStat = (LinearLayout) findViewById(R.id.TripViewStatsFourthRowRight);
		
		// The order is fixed: the first row, then left before right for rows two to four.
		// setupViews pairs stored field i with index i, so reordering these adds moves stored
		// fields to other slots.
		stats = new Vector();
		stats.add(firstRowStat);
		stats.add(secondRowLeftStat);
		stats.add(secondRowRightStat);
		stats.add(thirdRowLeftStat);
		stats.add(thirdRowRightStat);
		stats.add(fourthRowLeftStat);
		stats.add(fourthRowRightStat);
		return stats;
	}
	
	protected void updateStat(TripField selectedField) {
		// clickedStat is inherited. Only the slot whose view id matches it is redrawn, through the
		// same path setupViews uses.
		LinearLayout currentStat = (LinearLayout) findViewById(clickedStat);
		updateStat(currentStat, selectedField);
	}
	
	private void updateStat(LinearLayout stat, TripField selectedField){
		// A null field clears the slot: label id 0, empty label, "----" as the value and no unit.
		// A refresh then looks up field id 0 for this slot.
		if (selectedField == null) {
			((TextView) stat.getChildAt(0)).setId(0);
			((TextView) stat.getChildAt(0)).setText("");
			((TextView) ((ViewGroup) stat.getChildAt(1)).getChildAt(0))
					.setText("----");
			((TextView) ((ViewGroup) stat.getChildAt(1)).getChildAt(1))
					.setText("");
		} else {
			String fieldName;
			// Names longer than 10 characters are swapped for the short name. An 11-character name
			// shows getShortName(), while a name of exactly 10 is kept.
			if (selectedField.getName().length() > 10) {
				fieldName = selectedField.getShortName();
			} else {
				fieldName = selectedField.getName();
			}
			((TextView) stat.getChildAt(0)).setId(selectedField.getId());
			((TextView) stat.getChildAt(0)).setText(fieldName);
			((TextView) ((ViewGroup) stat.getChildAt(1)).getChildAt(0))
					.setText(selectedField.getValue());
			((TextView) ((ViewGroup) stat.getChildAt(1)).getChildAt(1))
					.setText(selectedField.getUnitLabel());
		}
	}
	
	protected void setupViews(){
		Vector stats = getStatLayouts();
		Vector fields = getStoredFields();
		for (int i = 0; i < stats.size(); i++){
			LinearLayout stat = (LinearLayout) stats.elementAt(i);
			stat.setOnClickListener(this);
			// With 3 stored fields, slots 0 to 2 get those fields and slots 3 to 6 are cleared, so
			// every slot is drawn once.
			if (fields.size() > i){
				TripField field = (TripField) fields.elementAt(i);
				updateStat(stat, field);
			}else{
				updateStat(stat, null);
			}
		}
	}
	
    public void updateStats(){
    	// Posts instead of updating directly, so the redraw runs on the looper of the thread that
    	// built this view (Handler() binds to that thread's looper). It can therefore be called
    	// from another thread.
    	statsUpdateHandler.post(updateStats);
    }
	
	protected String getFieldsStoragePref() {
		return "stats_fields_";
	}
}
