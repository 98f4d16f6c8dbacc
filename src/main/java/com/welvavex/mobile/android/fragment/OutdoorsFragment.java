package com.welvavex.mobile.android.fragment;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.locations.UserLocation;

/**
 * Fragments schema to be implemented by fragment implementations
 *
 */
public class OutdoorsFragment extends WelvavexFragment {

	protected OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication)this.getActivity().getApplication();
	}

	protected ITripEditActivity getTripEditActivity(){
		return ((ITripEditActivity)this.getActivity());
	}

	protected OutdoorsBaseActivity getOutdoorsActivity(){
		return ((OutdoorsBaseActivity)this.getActivity());
	}

	protected UserLocation getCurrentWaypoint() {
		return ((OutdoorsBaseActivity)getActivity()).getCurrentWaypoint();
	}

	public void startedTracking(){
		//to override in fragments
	}

	public void pausedTracking(){
		//to override in fragments
	}

	public void locationChanged(){
		//to override in fragments
	}

	public void updatedTrip(){
		//to override in fragments
	}

	public void createdTrip(){
		//to override in fragments
	}

	public void updateViews() {
		//to override in fragments
	}

	public void updatedWaypoint() {
		//to override in fragments
	}

	public void updatedPOIs() {
		//to override in fragments
	}
}
