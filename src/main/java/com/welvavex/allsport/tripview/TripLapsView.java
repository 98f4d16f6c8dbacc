/*
 * Refreshes a lap tree and its expandable list by posting work to a Handler created with this
 * view, so the updates run on that handler's thread rather than the caller's. updateLaps rebuilds
 * the list through setupListView. updateStats only refreshes the current lap and redraws the rows
 * already in the list.
 */
package com.welvavex.allsport.tripview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.welvavex.allsport.AllSportView;
import com.welvavex.allsportle.R;

public class TripLapsView extends AllSportView {
	final Handler statsUpdateHandler = new Handler();
	private LapTreeView lapTreeView;

	final Runnable updateLaps = new Runnable() {
		public void run() {
			// The lap tree is looked up on every run, so neither runnable depends on an earlier
			// assignment of the field.
			lapTreeView = (LapTreeView)findViewById(R.id.LapTreeView);
			lapTreeView.setupListView();
		}
    };

	final Runnable updateStats = new Runnable() {
		public void run() {
			lapTreeView = (LapTreeView)findViewById(R.id.LapTreeView);

			lapTreeView.updateCurrentLap();

			// invalidateViews redraws the visible rows without rebuilding the list's contents.
			ExpandableListView list = (ExpandableListView)findViewById(R.id.LapList);
			list.invalidateViews();
		}
    };

	public TripLapsView(Context context) {
		super(context);
	}

    public TripLapsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
     * Call this function when laps need to be updated.
     */
	public void updateLaps() {
		statsUpdateHandler.post(updateLaps);
	}

	/**
     * Call this function when stats need to be updated.
     */
	public void updateStats() {
		statsUpdateHandler.post(updateStats);
	}
	
}
