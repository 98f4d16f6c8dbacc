/*
 * Shows training totals for the current activity type: three tiles that each show one chosen stat
 * for a week or month interval, and a stacked column chart of one chosen stat per weekday or per
 * week column of the month. onFinishInflate reads the activity and user ids, builds the stat list,
 * wires the listeners and draws placeholder values. launchUpdateThread then runs a worker thread
 * that queries the trip manager, fills statsCollection and the ValueInterval arrays, and posts
 * statsUpdater and chartUpdater to the Handler to refresh the widgets. startDay, endDay,
 * currentChart, overwriteTimeInterval and dateTime are shared between that worker and the
 * listeners. Tapping a bar opens the trip list for that day in week mode, or switches to the week
 * chart of that column in month mode.
 */
package com.welvavex.allsport.activitycenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;
import com.welvavex.allsport.AllSportView;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Sort;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Registers itself as the chart's touch listener in drawChart, so onTouch receives events only for
 * the chart view.
 */
public class StatsView extends AllSportView implements View.OnTouchListener{
	public static final String TAG = "ActivityCenter_StatsActivity";
	/**
	 * Millisecond bounds of the interval shown by the tiles, the title and the trip list.
	 * populateStatsValuesArray resets them to the current week or month only while
	 * overwriteTimeInterval is true; otherwise they keep the interval of a tapped chart column.
	 */
	private long startDay, endDay;
	/**
	 * Target of the open choices dialog, one of STATS_LEFT, STATS_MIDDLE, STATS_RIGHT or
	 * STATS_CHART. A click listener sets it before showDialog, and showChoices and
	 * setCurrentChoice read it.
	 */
	private String chosenStatsView;
	/**
	 * currentChart is static, so its value is shared by every instance, and setupViews overwrites
	 * it with the per-activity saved preference.
	 */
	private static String MONTH = "Month", WEEK = "Week", STATS_LEFT = "STATS_LEFT",STATS_MIDDLE="STATS_MIDDLE",STATS_RIGHT = "STATS_RIGHT", STATS_CHART = "STATS_CHART", currentChart = WEEK;
	private TextView statsTitle, chartStatsHeading;
	/**
	 * True when the activity has a nonzero rest speed threshold. It decides whether stats 2, 4 and
	 * 5 are listed in setupViews and queried in populateStatsValuesArray.
	 */
	private boolean restDetectionUsed;
	
	/**
	 * The "now" anchor for week and month bounds. The worker replaces it with a new DateTime at
	 * the start of each run.
	 */
	private DateTime dateTime = new DateTime();
	
	private LinearLayout aggregateStatsLeft,aggregateStatsMiddle,aggregateStatsRight;
	/**
	 * mDataSet1 holds one point per weekday or per week column. mDataSet2 holds month-mode points
	 * only for the parts of the first and last columns that fall in the neighbouring months.
	 */
	private ChartSeries mDataSet1, mDataSet2;
	private ChartView chart;
	/**
	 * Index last picked in the dialog, or -1 after a cancel.
	 */
	protected int selectedStat;
	protected static final int SHOW_STATS_CHOICES_DIALOG = 100;
	private int activityId, ownerId;
	/**
	 * choicesArray holds the stat titles in the same sorted order as statsCollection, so a tile
	 * index works in both. chartchoicesArray is the same list without stat 14, so its indices
	 * differ from statsCollection after that entry.
	 */
	private CharSequence[] choicesArray, chartchoicesArray;
	/**
	 * Seven entries for Monday to Sunday, index 0 being Monday.
	 */
	private ValueInterval[] weeklyStatsValueArray;
	private int currentChartStat;
	
	/**
	 * One entry per listed stat: {title, unit, formatted value, stat number as text}. The stat
	 * number is what tripManager.getStat is queried with.
	 */
	private Vector<CharSequence[]> statsCollection;
	
	/**
	 * Row 1 holds the in-month part of each week column. Row 0 holds only the out-of-month part of
	 * the first and last columns, and stays 0 elsewhere.
	 */
	private ValueInterval[][] monthlyStatsValueArray;
	/**
	 * Style of the highlighted chart point before highlighting, restored when the highlight moves
	 * or ends.
	 */
	private int initialBorderColor;
	private int initialBorderWidth;
	/**
	 * Indices into statsCollection and choicesArray, saved per activity in the shared preferences.
	 */
	private int currentLeftStat;
	private int currentMiddleStat;
	private int currentRightStat;
	/**
	 * Set while onTouch checks the week button from code, so the radio listener does not start a
	 * second reload. The worker's callback clears it.
	 */
	private boolean ignoreOnCheckedEvent = false;
	
	//flag for setting the start and end date of the current stat
	private boolean overwriteTimeInterval = true;
	/**
	 * Created with the view, so posts from the worker run on the thread that built the view.
	 */
	final Handler statUpdateHandler = new Handler();
	/**
	 * Padding captured before the trip list sets the top padding to 0, and restored by the exit
	 * button.
	 */
	private int initialTopPadding;
	private SimpleTripListView myRunsView;
	
	final Runnable statsUpdater = new Runnable() {
		public void run() {
			updateStatsView();
		}
	};
	
	final Runnable chartUpdater = new Runnable() {
		public void run() {
			updateChartView();
		}
	};
	
	public StatsView(Context context) {
		super(context);
	}
	
	public StatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * activityId and restDetectionUsed must be set before setupViews, because setupViews filters
	 * and keys the stat list by them. setupViews also loads the saved currentChart that the
	 * interval below depends on.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		activityId = getAllSportApplication().getCurrentActivity().getId();

		restDetectionUsed = ActivityFactors.getRestSpeedThreshold(activityId) != 0;

		// The configured user id is narrowed to int for the trip queries.
		ownerId = (int)ConfigurationManager.userId.get();
		setupViews();
		
		// Chosen after setupViews so the interval follows the restored week or month mode.
		if(WEEK.equals(currentChart)) {
			startDay = dateTime.getStartOfWeek();
			endDay = dateTime.getEndOfWeek();
		} else {
			startDay = dateTime.getStartOfMonth();
			endDay = dateTime.getEndOfMonth();
		}
		
		// The first redraw shows the "--" placeholders set in setupViews. The worker started next
		// posts the real values.
		updateStatsView();
		updateChartView();
		launchUpdateThread(false, null);
		
		// Read before any setPadding call in this class, so it is the layout's own top padding.
		initialTopPadding = getPaddingTop();
		myRunsView = (SimpleTripListView)findViewById(R.id.weeklyTripList);
		if (myRunsView.getVisibility() == View.VISIBLE) {
			myRunsView.refreshTripList();
		}
	}
	
	/**
	 * Builds statsCollection and the choice arrays, restores the saved selections, and wires the
	 * chart mode buttons, the tiles, the chart heading and the trip-list exit button. Any failure
	 * is logged and the remaining steps are skipped.
	 */
	protected void setupViews() {
		try {
			CharSequence[] temp;
		
			// Activity ids 41, 4 and 7 use the ride list, 8 and 9 the run list, and all others the
			// generic list.
			if(activityId == 41 || activityId == 4 || activityId == 7) {
				temp = getResources().getTextArray(R.array.select_stat_ride);
				
			} else if (activityId == 8 || activityId == 9) {
				temp = getResources().getTextArray(R.array.select_stat_run);
				
			} else {
				temp = getResources().getTextArray(R.array.select_stat_generic);
			}
			
			Vector<CharSequence> tempVector = new Vector<CharSequence>();
			statsCollection = new Vector<CharSequence[]>();
			int tempStat;
			
			for(int i = 0;i<temp.length;i++) {
				// A stat's number is its 1-based position in the resource array, so the array
				// order fixes which getStat query each title gets.
				tempStat = i+1;
				// rest stats (2, 4, 5) are only listed when rest detection is used
				if(restDetectionUsed || 
						!(tempStat == 2 || tempStat == 4 || tempStat == 5) ) {
					// [0] -- statTitle, [1] -- statUnit, [2] -- statValue, [3] --statNumber
					statsCollection.add( new CharSequence[] {temp[i], "", "--", ""+tempStat} );
					tempVector.add(temp[i]);
				}
			}
			
			// Only the titles are sorted. The loop below then looks up each sorted title's entry
			// so statsCollection and choicesArray share one order.
			Sort.sort(tempVector, new Comparator() {
				public int compareTo(Object object1, Object object2) {
					// Compares by the stats title
					return ((String)object1).compareTo((String)object2);
				}
			});
			
			// Filled by appending in sorted order, so the i-th element matches choicesArray[i].
			Vector<CharSequence[]> newStatsCollection = new Vector<CharSequence[]>(statsCollection.size());
			
			int raceResultsIndex = -1;
			
			choicesArray = new CharSequence[statsCollection.size()];
			
			//sorting alphabetically by first element in the array 
			for(int i=0 ; i<statsCollection.size() ; i++){
				for(int j=0 ; j<statsCollection.size() ; j++){
					CharSequence[] value = statsCollection.elementAt(j);
					if(tempVector.elementAt(i).equals(value[0])) {
						// [0] -- statTitle, [1] -- statUnit, [2] -- statValue, [3] --statNumber
						newStatsCollection.add(value);
						
						// Remembers the sorted index of stat 14 (wins/losses) so it can be left
						// out of the chart choices.
						if(new Integer(value[3].toString()).intValue() == 14) {
							raceResultsIndex = i;
						}
						
						choicesArray[i] = value[0];
						break;
					}
				}
			}
			statsCollection = newStatsCollection;
			
			// [0] -- statTitle, [1] -- statUnit, [2] -- statValue, [3] --statNumber
			//set default
			int defaultCurrentLeftStat = choicesArray.length - 4;
			int defaultCurrentMiddleStat = 0;
			int defaultCurrentRightStat = choicesArray.length - 9;
			
			// Keys carry the activity id, so each activity type keeps its own tile, chart and mode
			// choices.
			currentLeftStat = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("currentLeftStat_"+activityId+"_", defaultCurrentLeftStat);
			currentMiddleStat = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("currentMiddleStat_"+activityId+"_", defaultCurrentMiddleStat);
			currentRightStat = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("currentRightStat_"+activityId+"_", defaultCurrentRightStat);
			currentChartStat = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("currentChartStat_"+activityId+"_", defaultCurrentMiddleStat);
			currentChart = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("currentChart_"+activityId+"_", WEEK);
			
			// One slot shorter than choicesArray because the stat 14 entry is skipped below.
			chartchoicesArray = new CharSequence[choicesArray.length-1];

			int counter = 0;
			for(int i = 0; i < choicesArray.length; i ++){
				if(raceResultsIndex != i){
					chartchoicesArray[counter] = choicesArray[i];
					counter++;
				}
			}
			
			// Filled with zero-valued intervals so drawChart can plot before the worker has run.
			weeklyStatsValueArray = new ValueInterval[7];
			for (int i = 0; i < weeklyStatsValueArray.length; i++) {
				weeklyStatsValueArray[i] = new ValueInterval();
			}
			
			// There is one column per Monday-to-Sunday week that holds a day of the month, so a
			// month gives 4 to 6 columns.
			monthlyStatsValueArray = new ValueInterval[2][getNumberOfWeekColumns()];
			for(int i=0;i<2;i++) {
				for (int j = 0; j < monthlyStatsValueArray[i].length; j++) {
					monthlyStatsValueArray[i][j] = new ValueInterval();
				}
			}
			
			// The radio button is checked before the listener is attached, so restoring the saved
			// mode does not start a reload.
			RadioGroup chartTypes = (RadioGroup)findViewById(R.id.ChartType);
			if(WEEK.equals(currentChart)) {
				chartTypes.check(R.id.weekButton);
			} else {
				chartTypes.check(R.id.monthButton);
			}
			
			chartTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Skips the change that onTouch makes from code. The flag is cleared after
					// that reload's worker run.
					if (!ignoreOnCheckedEvent) {
						if(checkedId == R.id.weekButton) {
							currentChart = WEEK;
						} else {
							currentChart = MONTH;
							// Month mode always resets the interval to the current month. Week
							// mode leaves overwriteTimeInterval as it is.
							overwriteTimeInterval = true;
						}
						PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("currentChart_"+activityId+"_", currentChart).commit();
						launchUpdateThread(false, null);
					}
				}
			});
			
			OnClickListener listener = new OnClickListener() {
				public void onClick(View v) {
				}
			};
			
			((Button) findViewById(R.id.weekButton)).setOnClickListener(listener);
			((Button) findViewById(R.id.monthButton)).setOnClickListener(listener);
			
			// Must come after chartchoicesArray, statsCollection and both value arrays exist,
			// since drawChart and updateSeries read them.
			drawChart();
			
			//Set popup for stats sections
			aggregateStatsLeft = (LinearLayout)findViewById(R.id.aggregatelinearLayoutLeft);
			// Highlights the tile and records it as the dialog target. resetStatsBg restores the
			// background when a choice is made or cancelled.
			aggregateStatsLeft.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					aggregateStatsLeft.setBackgroundResource(R.drawable.stat_name);
					chosenStatsView = STATS_LEFT;
					showDialog(SHOW_STATS_CHOICES_DIALOG);
				}
			});
			
			aggregateStatsMiddle = (LinearLayout)findViewById(R.id.aggregatelinearLayoutMiddle);
			aggregateStatsMiddle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					aggregateStatsMiddle.setBackgroundResource(R.drawable.stat_name);
					chosenStatsView = STATS_MIDDLE;
					showDialog(SHOW_STATS_CHOICES_DIALOG);
				}
			});
			
			aggregateStatsRight = (LinearLayout)findViewById(R.id.aggregatelinearLayoutRight);
			aggregateStatsRight.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					aggregateStatsRight.setBackgroundResource(R.drawable.stat_name);
					chosenStatsView = STATS_RIGHT;
					showDialog(SHOW_STATS_CHOICES_DIALOG);
				}
			});
						
			chartStatsHeading = (TextView)findViewById(R.id.statsChartHeadingText);
			chartStatsHeading.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					chosenStatsView = STATS_CHART;
					showDialog(SHOW_STATS_CHOICES_DIALOG);
				}
			});
			
			// Closing the trip list restores the stats layout and padding, resets the interval to
			// the current period and reloads everything.
			ImageButton button = (ImageButton)findViewById(R.id.weeklyTripList_exit_button);
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					setPadding(-1, initialTopPadding, -1, -1);
					
					findViewById(R.id.statsLinearLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.chartsButtons).setVisibility(View.VISIBLE);
					findViewById(R.id.chartView).setVisibility(View.VISIBLE);
					findViewById(R.id.weeklyTripList_nav_pane).setVisibility(View.GONE);
					findViewById(R.id.weeklyTripList).setVisibility(View.GONE);
					overwriteTimeInterval = true;
					launchUpdateThread(false, null);
				}
			});
		} catch(Throwable t) {
			Log.e("SV::SV", "Error setting up view: " + t);
		}
	}
	
	/**
	 * Replaces the entry whose stat number matches with a new array, keeping the title. Stats that
	 * are not listed, such as the rest stats without rest detection, are left unchanged.
	 */
	private void setStatsValues(int statsNumber, String statsUnit, String statsValue) {
		int statsSize = statsCollection.size();
		for (int i = 0; i < statsSize; i++) {
			CharSequence[] value = statsCollection.elementAt(i);
			if(value[3].equals(statsNumber+"")) {
				statsCollection.set(i, new CharSequence[] {value[0],statsUnit, statsValue, ""+statsNumber});
				break;
			}
		}
	}
	
	/**
	 * Runs on the worker thread. When resetTimeInterval is true, startDay and endDay are first set
	 * to the current week or month according to currentChart.
	 */
	private final void populateStatsValuesArray(boolean resetTimeInterval) {
		if(resetTimeInterval){
			if(WEEK.equals(currentChart)) {
				startDay = dateTime.getStartOfWeek();
				endDay = dateTime.getEndOfWeek();
				
			} else {
				startDay = dateTime.getStartOfMonth();
				endDay = dateTime.getEndOfMonth();
			}
		}
		
		SQLiteTripManager tripManager = (SQLiteTripManager) TripManager.getInstance();
		UnitFormatter uf = new UnitFormatter();
		try {
			// Each stat is the trip manager's value for startDay to endDay, formatted without its
			// unit. The unit goes into the separate unit slot.
			setStatsValues(1, uf.getDistanceUnits(), uf.getDistanceValueWithoutUnit(tripManager.getStat(1,activityId,ownerId, startDay, endDay)));
			// Rest stats are only queried when they are listed.
			if(restDetectionUsed) {
				setStatsValues(2, uf.getDistanceUnits(), uf.getDistanceValueWithoutUnit(tripManager.getStat(2,activityId,ownerId, startDay, endDay)));
				setStatsValues(4, "", uf.getTimeValue((int)tripManager.getStat(4,activityId,ownerId, startDay, endDay)));
				setStatsValues(5, "", uf.getTimeValue((int)tripManager.getStat(5,activityId,ownerId, startDay, endDay)));
			}
			
			setStatsValues(3, "", uf.getTimeValue((int)tripManager.getStat(3,activityId,ownerId, startDay, endDay)));
			setStatsValues(6, "", ""+new Integer((int)tripManager.getStat(6,activityId,ownerId, startDay, endDay)).toString());
			setStatsValues(7, uf.getSpeedUnits(), uf.getSpeedValueWithoutUnit(tripManager.getStat(7,activityId,ownerId, startDay, endDay)));
			setStatsValues(8, uf.getPaceUnits(), uf.getPaceValueWithoutUnit(tripManager.getStat(8,activityId,ownerId, startDay, endDay)));
			setStatsValues(9, uf.getElevationUnits(), uf.getElevationValueWithoutUnit((int)tripManager.getStat(9,activityId,ownerId, startDay, endDay)));
			setStatsValues(10, uf.getElevationUnits(), uf.getElevationValueWithoutUnit((int)tripManager.getStat(10,activityId,ownerId, startDay, endDay)));
			setStatsValues(11, "", new Integer((int)tripManager.getStat(11,activityId,ownerId, startDay, endDay)).toString());
			// Stat 14 is built from the wins and losses strings, so 5 wins and 2 losses give
			// "5/2".
			String wins = (new Integer((int)tripManager.getStat(12,activityId,ownerId, startDay, endDay))).toString();
			setStatsValues(12, "", wins);
			String losses = (new Integer((int)tripManager.getStat(13,activityId,ownerId, startDay, endDay))).toString();
			setStatsValues(13, "", losses);
			setStatsValues(14, "", wins+"/"+losses);
		} catch(Throwable t) {
			Log.e("SV::SV", "Throwable caught updating stats: " + t);
		}
	}
	
	/**
	 * With reset true, fills the seven days of the current week. With reset false, zeroes every
	 * slot and fills only the days from startDay to endDay, each at its weekday. A month column
	 * starting on a Wednesday therefore leaves Monday and Tuesday at 0.
	 */
	private final void populateChartWeeklyStatsValueArray(int statsNumber, boolean reset) {
		
		if(reset){
			int start;
			DateTime dateTime = this.dateTime;
			for(int i=0;i<weeklyStatsValueArray.length;i++) {
				// Maps index 0..5 to Calendar.MONDAY (2) through Calendar.SATURDAY (7), and index
				// 6 to Calendar.SUNDAY (1).
				start = i+Calendar.MONDAY;
				if(i==weeklyStatsValueArray.length-1)
					start = Calendar.SUNDAY;
				
				long sod = dateTime.getStartOfDay(start);
				long eod = dateTime.getEndOfDay(start);
				
				weeklyStatsValueArray[i] = new ValueInterval();
				weeklyStatsValueArray[i].value = getFormattedStat(statsNumber, sod, eod);
				weeklyStatsValueArray[i].startTime = sod;
				weeklyStatsValueArray[i].endTime = eod;
			}
		} else {
			DateTime tempDate = new DateTime(startDay);
			long s = tempDate.getStartOfDay(), e = tempDate.getEndOfDay();
		
			for(int i = 0;i<weeklyStatsValueArray.length;i++) {
				weeklyStatsValueArray[i] = new ValueInterval();
				weeklyStatsValueArray[i].value = 0;
				weeklyStatsValueArray[i].startTime = 0;
				weeklyStatsValueArray[i].endTime = 0;
			}

			
			// Steps one day at a time from startDay's first day and stops once a day's end passes
			// endDay.
			while(e <= endDay) {				
				for(int i = 0;i<weeklyStatsValueArray.length;i++) {
					int start=i+Calendar.MONDAY;
					if(i==weeklyStatsValueArray.length-1)
						start = Calendar.SUNDAY;
					if(tempDate.getDayOfWeek() == start) {
						weeklyStatsValueArray[i] = new ValueInterval();
						weeklyStatsValueArray[i].value = getFormattedStat(statsNumber, s, e);
						weeklyStatsValueArray[i].startTime = s;
						weeklyStatsValueArray[i].endTime = e;
						break;
					}
				}
				
				s = s+DateTime.MILLIS_PER_DAY;
				e = e+DateTime.MILLIS_PER_DAY;
				tempDate = new DateTime(s);
			}
		}
	}
	
	/**
	 * Recreates the array for the current month's column count, since the month can change between
	 * runs. The intervals come from dateTime, not startDay, so the month chart always covers the
	 * current month.
	 */
	private final void populateChartMonthlyStatsValueArray(int statsNumber) {
		monthlyStatsValueArray = new ValueInterval[2][getNumberOfWeekColumns()];
		
		for(int j = 0; j<monthlyStatsValueArray[0].length;j++) {
			monthlyStatsValueArray[0][j] = new ValueInterval();
			monthlyStatsValueArray[1][j] = new ValueInterval();
			monthlyStatsValueArray[0][j].value = 0; monthlyStatsValueArray[1][j].value = 0;
		} 
		
		long endOfMonth = dateTime.getEndOfMonth();
		long startOfMonth = dateTime.getStartOfMonth();
		
		DateTime monthStart = new DateTime(startOfMonth);
		if(monthStart.getDayOfWeek() != Calendar.MONDAY) {
			// The days of the first week before the 1st, ending one second before the month
			// starts.
			long s = monthStart.getStartOfWeek(), e = startOfMonth-1000;
			monthlyStatsValueArray[0][0].value = getFormattedStat(statsNumber, s, e);
			monthlyStatsValueArray[0][0].startTime = s;
			monthlyStatsValueArray[0][0].endTime = e;
		}
		for (int i = 0; i < monthlyStatsValueArray[1].length; i++) {
			// The first column starts at the 1st. If the 1st is not a Monday, startOfMonth is then
			// moved back to that week's Monday, so later columns start on Mondays. For a month
			// starting Wednesday, column 0 runs Wednesday to Sunday and column 1 starts on the
			// following Monday.
			long s = startOfMonth+i*DateTime.DAYS_PER_WEEK*DateTime.MILLIS_PER_DAY, e;
			DateTime columnStart = new DateTime(s);
			
			// The last column is cut at the month's end.
			if(columnStart.getEndOfWeek() < endOfMonth)
				e = columnStart.getEndOfWeek();
			else
				e = endOfMonth;
			
			monthlyStatsValueArray[1][i].value = getFormattedStat(statsNumber, s, e);
			monthlyStatsValueArray[1][i].startTime = s;
			monthlyStatsValueArray[1][i].endTime = e;
			
			if(columnStart.getDayOfWeek() != Calendar.MONDAY)
				startOfMonth = columnStart.getStartOfWeek();			
		}
		
		DateTime monthEnd = new DateTime(endOfMonth);
		// The days after the month's last day up to that week's Sunday, starting one second after
		// the month's end.
		if(monthEnd.getDayOfWeek() != Calendar.SUNDAY) {
			long s = endOfMonth+1000, e;
			DateTime nextMonthStart = new DateTime(s);

			Log.i("SV::PCMSVA", "StartOfNextMonth: " + (new DateTime(s)).getDateFormatString());
			e = nextMonthStart.getEndOfWeek();

			monthlyStatsValueArray[0][monthlyStatsValueArray[0].length-1].value = getFormattedStat(statsNumber, s, e);
			monthlyStatsValueArray[0][monthlyStatsValueArray[0].length-1].startTime = s;
			monthlyStatsValueArray[0][monthlyStatsValueArray[0].length-1].endTime = e;
		}
	}
	
	/**
	 * Queries one stat for s to e and converts distances, elevations, speed and pace to the
	 * current units. Time stats 3 to 5 and all other numbers are returned raw. A failed query is
	 * logged and gives 0.
	 */
	private double getFormattedStat(int statsNumber, long s, long e){
		double value = 0;
		
		SQLiteTripManager tripManager = (SQLiteTripManager) TripManager.getInstance();
		UnitFormatter uf = new UnitFormatter();
		
		try{
			switch (statsNumber) {
			case 1:
			case 2:{
				value = uf.getDistanceInCurrentUnit(tripManager.getStat(statsNumber,activityId,ownerId, s, e));
				break;
			}
			
			case 9: 
			case 10:{
				
				value = uf.getElevationValueInCurrentUnits(tripManager.getStat(statsNumber,activityId,ownerId, s, e));		
				break;
			}
			
			case 3: 
			case 4: 
			case 5:{
				value = tripManager.getStat(statsNumber,activityId,ownerId, s, e);
				break;
			}
			
			case 7:{
				value = uf.getSpeedInCurrentUnit(tripManager.getStat(statsNumber,activityId,ownerId, s, e));
				break;
			}
			
			case 8:{
				value = uf.getPaceInCurrentUnit(tripManager.getStat(statsNumber,activityId,ownerId, s, e));	
				break;
			}
			
			default:
				value = tripManager.getStat(statsNumber,activityId,ownerId, s, e);
			}
		} catch(Throwable t){
			Log.e("SV::GFS", "Caught when querying stat", t);
		}
		
		return value;
	}
	
	/**
	 * getDayOfWeek is compared with Calendar constants elsewhere, so (day + 5) % 7 maps Monday (2)
	 * to 0 and Sunday (1) to 6. A 31-day month starting on Sunday gives ceil((31 + 6) / 7) = 6
	 * columns, and a 28-day month starting on Monday gives 4.
	 */
	private int getNumberOfWeekColumns() {
		// Days from the Monday of the first week to the month's first day.
		int offset = (new DateTime(dateTime.getStartOfMonth()).getDayOfWeek() + 5) % 7;
		return (int)Math.ceil((dateTime.getNumberOfDaysForCurrentMonth() + offset)/7.0);
	}
	
	/**
	 * Rebuilds the chart from scratch each time: areas and series are cleared and both series are
	 * recreated. Old spill-over points therefore disappear even though updateSeries clears only
	 * mDataSet1.
	 */
	private void drawChart() {
		chart = (com.soldario.aiCharts.ChartView) findViewById(R.id.chartView);
		chart.setPalette(new ChartPalette(Color.argb(190, 230, 170, 50), Color.argb(190, 160, 125, 20)));

		chart.getAreas().clear();
		chart.getSeries().clear();
		chart.setOnTouchListener(this);
		chart.setHitTestEnabled(true);// Enable hit testing for onTouch..
		
		// create area.
		ChartArea area = new ChartArea();
		
		// create first series.
		mDataSet1 = new ChartSeries(ChartTypes.StackedColumn);
		mDataSet1.setBackDrawable(getResources().getDrawable(R.drawable.bar_chart_bright));
		
		// create second series.
		mDataSet2 = new ChartSeries(ChartTypes.StackedColumn);
		mDataSet2.setBackDrawable(getResources().getDrawable(R.drawable.bar_chart_light));

		// associate area object with chart
		chart.getAreas().add(area);

		// add first series on the area
		chart.getSeries().add(mDataSet1);
		mDataSet1.setArea(area.getName());

		// add second series on the area.
		chart.getSeries().add(mDataSet2);
		mDataSet2.setArea(area.getName());
		
		// configure x axis
		ChartAxis xAxis = area.getDefaultXAxis();
		xAxis.setSpacing(3);
		xAxis.getLabelPaint().setTextSize(18f);
		xAxis.getTitlePaint().setTextSize(16f);
		xAxis.setTitle(null);
		xAxis.setGridVisible(false);
		
		// configure y axis
		ChartAxis yAxis = area.getDefaultYAxis();
		yAxis.getLabelPaint().setTextSize(18f);
		// Stats 3, 4, 5 and 8 get y labels from DateTime.getTimeString instead of plain numbers.
		if(isTimeStatSelected()) {
			yAxis.setFormat(new Format() {
				public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
					buffer.append(DateTime.getTimeString(((Double)object).longValue()));
					return buffer;
				}
				public Object parseObject(String arg0, ParsePosition arg1) {
					return null;
				}
			});
		}
		
		// Automatic labels are replaced by custom ones at x = 1..n, matching the x positions
		// updateSeries gives the points.
		xAxis.setLabelsMode(ChartAxis.LabelsMode.NoLabels);
		if(WEEK.equals(currentChart)) {
			xAxis.getCustomLabels().add(new ChartAxis.Label(getString(R.string.mondayFirstCharacter), 1));
			xAxis.getCustomLabels().add(new ChartAxis.Label(getString(R.string.tuesdayFirstCharacter), 2));
			xAxis.getCustomLabels().add(new ChartAxis.Label(getString(R.string.wednesdayFirstCharacter), 3));
			xAxis.getCustomLabels().add(new ChartAxis.Label(getString(R.string.thursdayFirstCharacter), 4));
			xAxis.getCustomLabels().add(new ChartAxis.Label(getString(R.string.fridayFirstCharacter), 5));
			xAxis.getCustomLabels().add(new ChartAxis.Label(getString(R.string.saturdayFirstCharacter), 6));
			xAxis.getCustomLabels().add(new ChartAxis.Label(getString(R.string.sundayFirstCharacter), 7));
		} else if (MONTH.equals(currentChart)){
			for(int i=1;i<=monthlyStatsValueArray[0].length;i++) {
				xAxis.getCustomLabels().add(new ChartAxis.Label("Wk."+i, i));
			}
		}
		
		updateSeries();
	}
	
	/**
	 * Finds the chart choice's entry by title and reports whether its stat number is 3, 4, 5 or 8.
	 * The case fall-through into default only reaches a break.
	 */
	private boolean isTimeStatSelected() {
		boolean ret = false;
		CharSequence[] choices = chartchoicesArray;
		
		int size = statsCollection.size();
		for(int j=0;j<size;j++) {
			if(choices[currentChartStat].equals(statsCollection.elementAt(j)[0])) {
				switch(new Integer(statsCollection.elementAt(j)[3].toString())) {
				case 3:
				case 4:
				case 5:
				case 8:
					ret = true;
				default:
					break;
				}
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Points use x = i + 1 so they line up with the custom labels. In month mode only positive
	 * spill-over values are added to mDataSet2, so its point indices do not equal column indices.
	 */
	private void updateSeries () {
		mDataSet1.getPoints().clear();
		mDataSet1.getActualYAxis().getScale().setMinimum(0.0);
		
		if(WEEK.equals(currentChart)) {
			for(int i=0;i<weeklyStatsValueArray.length;i++){
				mDataSet1.getPoints().add(new ChartPoint(i+1, weeklyStatsValueArray[i].value));
			}
		} else if (MONTH.equals(currentChart)) {
			for(int i=0;i<monthlyStatsValueArray[1].length;i++) {
				mDataSet1.getPoints().add(new ChartPoint(i+1, monthlyStatsValueArray[1][i].value));
			}
			
			for(int i=0;i<monthlyStatsValueArray[0].length;i++) {
				if(monthlyStatsValueArray[0][i].value > 0)
					mDataSet2.getPoints().add(new ChartPoint(i+1, monthlyStatsValueArray[0][i].value));
			}
		}
	}

	private ChartPoint prevPoint = null;
	/**
	 * Down and move events highlight the touched point. An up event opens the data behind it.
	 * Returns true only when a chart point was hit.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		com.soldario.aiCharts.ChartView chart = (com.soldario.aiCharts.ChartView) findViewById(R.id.chartView);
		List<Object> hits = chart.hitTest(x, y);
		boolean status = false;
		
		// only the first hit chart point is handled
		for (int i = 0; i < hits.size(); i++) {
			Object hit = hits.get(i);
			if (hit instanceof ChartPoint) {
				ChartPoint p = (ChartPoint) hit;
				
				if (MotionEvent.ACTION_DOWN == event.getAction() || MotionEvent.ACTION_MOVE == event.getAction()) {
					// The original style is saved only when a new point is entered. Repeated moves
					// over the same point therefore do not save the highlight as the original.
					if(prevPoint != hit) {
						if(prevPoint != null) {
							prevPoint.setBorderColor(initialBorderColor);
							prevPoint.setLineWidth(initialBorderWidth);
							prevPoint = null;
						}
						
						initialBorderColor = p.getBorderColor();
						initialBorderWidth = p.getLineWidth();
						prevPoint = p;
						
					}
					
					p.setBorderColor(Color.argb(255, 136, 148, 240));
					//makes highlight thicker
					p.setLineWidth(4);
					
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					
					// data-series info from point
					ChartSeries s = p.getSeries();

					// index of the point in series
					int n = s.getPoints().indexOf(p);
					
					// Week mode shows the trip list for the tapped day and hides the stats and
					// chart.
					if(WEEK.equals(currentChart)) {
						ValueInterval value = weeklyStatsValueArray[n];
						startDay = value.startTime;
						endDay = value.endTime;
						myRunsView.setInterval(startDay, endDay);
						myRunsView.setupListView();
		
						setPadding(-1, 0, -1, -1);
						
						findViewById(R.id.statsLinearLayout).setVisibility(View.GONE);
						findViewById(R.id.chartsButtons).setVisibility(View.GONE);
						findViewById(R.id.chartView).setVisibility(View.GONE);
						
						((TextView)findViewById(R.id.weeklyTripList_heading)).setText((new DateTime(startDay)).getDate(true));
						findViewById(R.id.weeklyTripList_nav_pane).setVisibility(View.VISIBLE);
						myRunsView.setVisibility(View.VISIBLE);
						
					} else {
						if(chart != null){
							int si = chart.getSeries().indexOf(s);
							ValueInterval value;
							
							// Series 0 is mDataSet1, which drawChart adds first.
							if(si == 0) {
								value = monthlyStatsValueArray[1][n];
							} else {
								// Only positive spill-over values have points, so n counts those.
								int col = 0, seen = 0;
								// Skips columns without a point and counts those with one until
								// the n-th is reached. With row 0 values [3, 0, 0, 0, 2] and n =
								// 1, column 0 is counted, columns 1 to 3 are skipped, and the loop
								// stops at column 4.
								while (monthlyStatsValueArray[0][col].value <= 0 || seen++ < n)
									col++;
								value = monthlyStatsValueArray[0][col];
							}
							
							// Keeps the tapped column's interval for the reload: the tiles use it,
							// and the weekly chart fills only its days.
							overwriteTimeInterval = false;
							startDay = value.startTime;
							endDay = value.endTime;
							currentChart = WEEK;
							
							// Checking the week button from code would otherwise make the listener
							// start a second reload.
							ignoreOnCheckedEvent = true;
							((RadioGroup)findViewById(R.id.ChartType)).check(R.id.weekButton);
							launchUpdateThread(false, new CallbackHandler() {
								public boolean callbackAction(Object object, String label) {
									ignoreOnCheckedEvent = false;
									return true;
								}
							});
						}
					
					}
					
					// Restores the style after the tap. prevPoint stays set until another point or
					// an empty area is touched.
					p.setBorderColor(initialBorderColor);
					p.setLineWidth(initialBorderWidth);
				}
				status = true;
				break;
			}
		}
		
		// A touch that hits no point removes any remaining highlight.
		if (!status && prevPoint != null) {// nothing is hit
			prevPoint.setBorderColor(initialBorderColor);
			prevPoint.setLineWidth(initialBorderWidth);
			prevPoint = null;
		}
		
		return status;
	}
	
	/**
	 * Week mode shows startDay and endDay as "month/day - month/day". Month mode names the current
	 * month and year from dateTime.
	 */
	private String getChartTitle() {
		String chartTitle;
		
		if(WEEK.equals(currentChart)) {
			DateTime temp = new DateTime(startDay);
			chartTitle = temp.getMonth(true, false)+"/"+temp.getDayOfMonth()+" - ";
			temp = new DateTime(endDay);
			chartTitle += temp.getMonth(true, false)+"/"+temp.getDayOfMonth();
		} else {
			chartTitle = dateTime.getMonth(false, false)+" "+dateTime.getYear(false);
		}
		
		return chartTitle;
	}

	/** Creates Dialog when showDialog is called **/
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id)
		{
			case SHOW_STATS_CHOICES_DIALOG:
				dialog = showChoices();
				break;
		}
		return dialog;
	}
	
	/**
	 * The preselected item and the list are read from chosenStatsView when the dialog is created.
	 * resetStatsBg removes the dialog, so each opening builds a fresh one.
	 */
	private AlertDialog showChoices() {
		
		//sets current selected choice
		int currentChoice = getCurrentChoice(chosenStatsView);
		
		CharSequence[] choicesToShow = getDialogChoices();
		
		//Builds current dialog
		AlertDialog dialog = new AlertDialog.Builder(this.getContext())
				.setTitle(R.string.choose_stat) 
				.setSingleChoiceItems(choicesToShow,currentChoice, new DialogInterface.OnClickListener() {
					/** Called when a list item is selected **/
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only the chart reload is started here. setCurrentChoice first redraws at
						// once with the existing values, and the worker's post redraws again.
						selectedStat = whichButton;
						setCurrentChoice(chosenStatsView, selectedStat);
						if (STATS_CHART.equals(chosenStatsView)) {
							launchUpdateThread(true, null);
						}
							
						resetStatsBg();
					}
				})
				
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/** Called when cancel is pressed **/
					public void onCancel(DialogInterface dialog) {
						// Cancelling changes no selection and only restores the tile backgrounds.
						selectedStat = -1;
						resetStatsBg();
					}
				}) 
				.create();
		
			return dialog;
	}
	
	/**
	 * The chart list omits stat 14, so a chart pick indexes chartchoicesArray while a tile pick
	 * indexes statsCollection.
	 */
	private CharSequence[] getDialogChoices() {
		
		return (STATS_CHART.equals(chosenStatsView)?chartchoicesArray:choicesArray);
	}

	/**
	 * Returns 0 for an unknown target.
	 */
	private int getCurrentChoice(String currentView) {
		int currentVal = 0;
		
		if(STATS_LEFT.equals(currentView)) {
			currentVal = currentLeftStat;
		} else if(STATS_MIDDLE.equals(currentView)) {
			currentVal = currentMiddleStat;
		} else if(STATS_RIGHT.equals(currentView)) {
			currentVal = currentRightStat;
		} else if(STATS_CHART.equals(currentView)) {
			currentVal = currentChartStat;
		}
		
		return currentVal;
	}
	
	/**
	 * Saves the pick and redraws its target. A tile shows the value in child 0, the title in child
	 * 1 and the unit in child 2, wrapped as "(km)" when it is nonempty and left empty otherwise.
	 * The chart sets its heading and rebuilds through drawChart.
	 */
	private void setCurrentChoice(String currentView, int chosenVal) {
		if(STATS_LEFT.equals(currentView)) {
			currentLeftStat = chosenVal;
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("currentLeftStat_"+activityId+"_", currentLeftStat).commit();
		
			CharSequence[] chosenStatParams = statsCollection.elementAt(chosenVal);
			((TextView)aggregateStatsLeft.getChildAt(2)).setText((chosenStatParams[1].length()>0)?"("+chosenStatParams[1]+")":chosenStatParams[1]);
			((TextView)aggregateStatsLeft.getChildAt(1)).setText(chosenStatParams[0]);
			((TextView)aggregateStatsLeft.getChildAt(0)).setText(chosenStatParams[2]);
		} else if(STATS_MIDDLE.equals(currentView)) {
			currentMiddleStat = chosenVal;
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("currentMiddleStat_"+activityId+"_", currentMiddleStat).commit();
			
			CharSequence[] chosenStatParams = statsCollection.elementAt(chosenVal);
			((TextView)aggregateStatsMiddle.getChildAt(2)).setText((chosenStatParams[1].length()>0)?"("+chosenStatParams[1]+")":chosenStatParams[1]);
			((TextView)aggregateStatsMiddle.getChildAt(1)).setText(chosenStatParams[0]);
			((TextView)aggregateStatsMiddle.getChildAt(0)).setText(chosenStatParams[2]);
			
		} else if(STATS_RIGHT.equals(currentView)) {
			currentRightStat = chosenVal;
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("currentRightStat_"+activityId+"_", currentRightStat).commit();			
			
			CharSequence[] chosenStatParams = statsCollection.elementAt(chosenVal);
			((TextView)aggregateStatsRight.getChildAt(2)).setText((chosenStatParams[1].length()>0)?"("+chosenStatParams[1]+")":chosenStatParams[1]);
			((TextView)aggregateStatsRight.getChildAt(1)).setText(chosenStatParams[0]);
			((TextView)aggregateStatsRight.getChildAt(0)).setText(chosenStatParams[2]);
			
		} else if(STATS_CHART.equals(currentView)) {
			currentChartStat = chosenVal;
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("currentChartStat_"+activityId+"_", currentChartStat).commit();			
			chartStatsHeading.setText(chartchoicesArray[chosenVal]);
			drawChart();
		}
		
	}
	
	/**
	 * Also removes the dialog so it is rebuilt with current values on the next showDialog.
	 */
	private void resetStatsBg() {
		aggregateStatsLeft.setBackgroundResource(R.drawable.kiran_blank_padded);
		aggregateStatsMiddle.setBackgroundResource(R.drawable.kiran_blank_padded);
		aggregateStatsRight.setBackgroundResource(R.drawable.kiran_blank_padded);
		removeDialog(SHOW_STATS_CHOICES_DIALOG);
	}
	
	/**
	 * Posted from the worker after the stats are filled. Re-applying each saved pick copies the
	 * new values into the tiles, and the title follows startDay and endDay.
	 */
	private void updateStatsView() {
		statsTitle = (TextView)findViewById(R.id.lastDaysTitle);
		statsTitle.setText(getChartTitle());
		
		setCurrentChoice(STATS_LEFT,currentLeftStat);
		setCurrentChoice(STATS_MIDDLE,currentMiddleStat);
		setCurrentChoice(STATS_RIGHT,currentRightStat);
	
	}
	
	/**
	 * Redraws the chart from the arrays the worker just filled, including the x labels for the
	 * current mode.
	 */
	private void updateChartView() {
		setCurrentChoice(STATS_CHART,currentChartStat);
	}
	
	/**
	 * Reloads stats and chart, and passes the resume on to the trip list only while it is shown.
	 */
	public void onResume() {
		launchUpdateThread(false, null);
		
		if (myRunsView.getVisibility() == View.VISIBLE)
			myRunsView.onResume();
	}
	
	/**
	 * Turns the chart choice index into a stat number by matching titles in statsCollection. It
	 * returns 0 when no title matches.
	 */
	private final int getCurrentStatId() {
		CharSequence[] choices = chartchoicesArray;
		int statId = 0;
		
		int size = statsCollection.size();
		for(int i = 0; i<size;i++) {
			if(choices[currentChartStat].equals(statsCollection.elementAt(i)[0])) {
				statId = new Integer(statsCollection.elementAt(i)[3].toString());
				break;
			}
		}
		
		return statId;
	}
	
	/**
	 * Each call starts its own thread. updateChartOnly skips the tile queries, and the callback
	 * runs on the worker thread at the end of the run.
	 */
	private void launchUpdateThread(final boolean updateChartOnly, final CallbackHandler callbackHandler) {
		Runnable runnable = new Runnable(){
			public void run() {
				// A fresh DateTime lets the current week and month move forward between reloads.
				dateTime = new DateTime();
				
				if(!updateChartOnly) {
					populateStatsValuesArray(overwriteTimeInterval);
					// Posted only after statsCollection is filled, so the tiles read the new
					// values.
					statUpdateHandler.post(statsUpdater);
				}
				
				// Week mode uses overwriteTimeInterval to choose between the current week and the
				// days from startDay to endDay.
				int currentStatId = getCurrentStatId();
				if(WEEK.equals(currentChart)) {
					populateChartWeeklyStatsValueArray(currentStatId,overwriteTimeInterval);
				} else {
					populateChartMonthlyStatsValueArray(currentStatId);
				}
					
				statUpdateHandler.post(chartUpdater);

				// Runs right after chartUpdater is posted, so it may run before that redraw has
				// executed.
				if(callbackHandler != null) {
					callbackHandler.callbackAction(null, null);
				}
			}
		};
		
		new Thread(runnable).start();
	}
	
	/**
	 * One chart column's value with the millisecond bounds it was queried for. Bounds are 0 for
	 * days outside the walked interval and for unused spill-over slots.
	 */
	private class ValueInterval {
		private double value;
		private long startTime;
		private long endTime;
	}
}
