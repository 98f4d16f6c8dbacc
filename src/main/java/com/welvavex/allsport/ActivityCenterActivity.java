/*
 * Drives the hub screen for one sport activity: a header, a button that starts a new recording
 * session, and four panes switched by a radio group. onCreate reads the selected activity from the
 * application, falling back to the "other" activity, and clears any recorder left from an earlier
 * session. It then wires up the panes, the tools grid and a broadcast receiver. The three custom
 * panes get this screen's pause, resume and destroy calls passed on to them. When a
 * trip-upload-finished broadcast arrives and the trip list pane is visible, the receiver refreshes
 * that list.
 */
package com.welvavex.allsport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvavex.allsport.activitycenter.TripListView;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.WelvavexAndroidView;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.GpsAppActivities;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.ArrayList;

public class ActivityCenterActivity extends GpsAppActivity
{
    public static final String TAG = "ActivityCenterActivity";

    private WelvavexAndroidView homeScreen;
    private WelvavexAndroidView myRunsScreen;
    private WelvavexAndroidView searchScreen;
    private View toolsScreen;
    /**
     * The sport activity this screen is built for, set once in onCreate; the new-session button,
     * the labels and the tools grid all read it, so it must be assigned before setupTools runs.
     */
    private GpsAppActivities activity;
    /**
     * Created in onCreate and unregistered in onDestroy only when it is non-null.
     */
    private BroadcastReceiver refresher;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activitycenter);

        // This is the value stored by launchGpsAppActivity. Clearing the recorder on the next line
        // makes triggerLap a no-op until a new session or race sets a recorder again.
        activity = ((AllSportApplication)getApplication()).getCurrentActivity();
        ((AllSportApplication)getApplication()).setActivityRecorder(null);
        if (activity == null) {
            // no activity selected, fall back to a default one
            activity = (GpsAppActivities) ActivityManager.getActivityById(ActivityManager.OTHER_ID);
        }
        
        ((TextView)findViewById(R.id.title)).setText(activity.getActivityCenterName());
        ((ImageView)findViewById(R.id.icon)).setImageResource(activity.getImageResourceId());
        ((Button)findViewById(R.id.MyRunsButton)).setText(activity.getActivityTripListName());
        Button newButton = (Button)findViewById(R.id.new_button);
        newButton.setText(activity.getActivityButtonName());
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Each click builds a fresh recorder for this screen's activity. The recorder and
            	// its current trip are stored in the application before the trip view is started.
            	ActivityRecorder recorder = new ActivityRecorder(activity);
            	((AllSportApplication)getApplication()).setActivityRecorder(recorder);
            	((AllSportApplication)getApplication()).setCurrentTrip(recorder.getCurrentTrip());
                Intent intent = new Intent(ActivityCenterActivity.this, TripViewActivity.class);
                startActivity(intent);
            }
        });
        
        homeScreen = (WelvavexAndroidView)findViewById(R.id.StatsView);
        myRunsScreen = (WelvavexAndroidView)findViewById(R.id.MyRunsView);
        searchScreen = (WelvavexAndroidView)findViewById(R.id.SearchView);
        toolsScreen = findViewById(R.id.ToolsView);
        
        // Home starts visible and the other three panes hidden. setupListView runs on the trip
        // list pane while it is still hidden.
        homeScreen.setVisibility(View.VISIBLE);
        myRunsScreen.setVisibility(View.GONE);
        ((TripListView)myRunsScreen).setupListView();
        searchScreen.setVisibility(View.GONE);
        toolsScreen.setVisibility(View.GONE);
        
        setupTools();
        
        RadioGroup menuButtons = (RadioGroup)findViewById(R.id.MenuButtons);
        menuButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
		        // Every pane is hidden first and then the one matching checkedId is shown, so at
		        // most one is visible. An id outside the four cases leaves all of them hidden.
		        homeScreen.setVisibility(View.GONE);
		        myRunsScreen.setVisibility(View.GONE);
		        searchScreen.setVisibility(View.GONE);
		        toolsScreen.setVisibility(View.GONE);
		        switch(checkedId) {
		        case R.id.HomeButton:
		            homeScreen.setVisibility(View.VISIBLE);
		            break;
		        case R.id.MyRunsButton:
		            myRunsScreen.setVisibility(View.VISIBLE);
		            break;
		        case R.id.SearchButton:
		            searchScreen.setVisibility(View.VISIBLE);
		            break;
		        case R.id.ToolsButton:
		            toolsScreen.setVisibility(View.VISIBLE);
		            break;
		        }
			}
        });
        
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
            }
        };
        
        Button btn = (Button)findViewById(R.id.HomeButton);
        btn.setOnClickListener(clickListener);
        btn = (Button)findViewById(R.id.MyRunsButton);
        btn.setOnClickListener(clickListener);
        btn = (Button)findViewById(R.id.SearchButton);
        btn.setOnClickListener(clickListener);
        btn = (Button)findViewById(R.id.ToolsButton);
        btn.setOnClickListener(clickListener);
        
        if (refresher == null) {
            refresher = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent)
                {
                    Debug.debugWrite("STLV:: refresher.onReceive");
                    // Refreshes only while the trip list pane is on screen; a broadcast that
                    // arrives while another pane is showing changes nothing.
                    if (myRunsScreen != null && myRunsScreen.getVisibility() == View.VISIBLE) {
                        ((TripListView)myRunsScreen).refreshTripList();
                    }
                }
            };
            Debug.debugWrite("STLV:: register refresher");
        }
        // Registered once per onCreate and unregistered in onDestroy, which keeps the pair
        // balanced.
        // Android 14 refuses a receiver of the app's own broadcasts that has no export flag.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(refresher, new IntentFilter("com.welvavex.mobile.android.synchronization.Trip.TRIP_UPLOAD_FINISHED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refresher, new IntentFilter("com.welvavex.mobile.android.synchronization.Trip.TRIP_UPLOAD_FINISHED"));
        }
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// toolsScreen is a plain View, so only the three WelvavexAndroidView panes receive
    	// lifecycle calls.
    	homeScreen.onPause();
    	myRunsScreen.onPause();
    	searchScreen.onPause();
    }

    /**
     * Resumes the same three panes that onPause pauses, in the same order.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    	homeScreen.onResume();
    	myRunsScreen.onResume();
    	searchScreen.onResume();
    }

    @Override
    public void onDestroy()
    {
    	// The panes are destroyed and the receiver unregistered before super.onDestroy runs last.
    	homeScreen.onDestroy();
    	myRunsScreen.onDestroy();
    	searchScreen.onDestroy();
    	if(refresher != null) {
    	    unregisterReceiver(refresher);
    	}
    	super.onDestroy();
    }
    
    /**
     * Takes the tool items from the application for the current activity. ToolsView is cast to a
     * GridView here, while onCreate handles it only as a plain View.
     */
    private void setupTools()
    {
    	GridView gv = (GridView) findViewById(R.id.ToolsView);
    	gv.setAdapter(new ToolsAdapter(this, ((AllSportApplication)getApplicationContext()).getToolActionItems(this, activity)));
    }

    /**
     * Backs the tools grid with a fixed list of items; the cell count is the list size.
     */
    private class ToolsAdapter extends BaseAdapter
    {
    	private LayoutInflater inflater;
    	private Context context;
    	ArrayList<ActionBarItem> items;
    	
    	public ToolsAdapter(Context c, ArrayList<ActionBarItem> items)
    	{
    		context = c;
    		this.items = items;
    		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is; a new one is inflated only when convertView is
            // null. The label is set only when the item has one.
            View btn = convertView;
            if (btn == null) {
            	btn = inflater.inflate(R.layout.tool_grid_item, null);
            }
            String s = items.get(position).getItemLabel();
            if (s != null) {
            	TextView tv = (TextView)btn.findViewById(R.id.ToolLabel);
            	tv.setText(items.get(position).getItemLabel());
            }
            ImageButton ib = (ImageButton)btn.findViewById(R.id.ToolImage);
            ib.setImageResource(items.get(position).getIconResource());
            // The final position is captured in a new listener on each bind. The action gets a
            // null popup; none of the actions built in getToolActionItems read that argument.
            ib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                	items.get(position).getItemAction().action(null);
                }
            });

	        return btn;
		}
    }
}
