/*
 * Draws a chart of the current trip's recorded GPS positions, plotting altitude or speed against
 * elapsed time or distance in the user's unit system. After inflation, the saved chart type for
 * the current activity is read into the static currentChart. setupChart then builds one area and
 * one series, and updateSeries fills that series from the trip's tracks. The spinner saves a newly
 * chosen type to preferences and rebuilds the chart, while updateStats limits refreshes to one
 * every five seconds. The axis formatters and the value getters all branch on currentChart each
 * time they run.
 */
package com.welvavex.allsport.tripview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;
import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.AllSportView;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Vector;

public class TripChartView extends AllSportView {
	final Handler chartUpdateHandler = new Handler();

	private ChartSeries series;

	/**
	 * The four chart types are spinner positions 0 to 3, so the order of
	 * R.array.select_chart_types must match these values; chartElevation and chartOverTime split
	 * them into two pairs.
	 */
	private static final int ELEVATION_TIME = 0; // altitude over time
	private static final int ELEVATION_DIST = 1; // altitude over distance
	private static final int SPEED_TIME = 2; // speed over time
	private static final int SPEED_DIST = 3; // speed over distance

	/**
	 * Static, so the selected chart type and the throttle flag are shared by every instance of
	 * this view in the process.
	 */
	private static int currentChart = ELEVATION_TIME;
	private static boolean needsUpdate = true;

	public TripChartView(Context context) {
		super(context);
	}

	public TripChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupViews();
	}
	
	private void setupViews() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		Activity activity = ((AllSportApplication)(getContext().getApplicationContext())).getCurrentActivity();
		// The key is per activity: activity id 3 reads chartType_3. It must be loaded before
		// setupChart, because the series type depends on it.
		currentChart = prefs.getInt("chartType_" + activity.getId(), ELEVATION_TIME);
		setupChart();
		setupSpinner(R.id.ChartTypeSpinner, R.array.select_chart_types, false);
	}

	private void setupChart() {
		ChartView chart = (ChartView)findViewById(R.id.chartView);
		
		chart.setPalette(new ChartPalette(Color.argb(190, 230, 170, 50)));
		
		//Clear everything b4 adding new values to it.
		chart.getAreas().clear();
		chart.getSeries().clear();
		
		// add area
		ChartArea area = new ChartArea();
		// Elevation is drawn as a filled area and speed as a spline. The areas and series are
		// cleared just above, so each call from the spinner still leaves exactly one series.
		series = new ChartSeries(chartElevation() ? ChartTypes.Area : ChartTypes.Spline);
		chart.getAreas().add(area);
		chart.getSeries().add(series);
		// connect series with area
		series.setArea(area.getName());
		
		series.setLineWidth(1);
		
		// Read once here, so the formatters below keep this unit system until the chart is next
		// rebuilt.
		final String unitSystem = ConfigurationManager.unitSystem.get();

		ChartAxis xAxis = area.getDefaultXAxis();
		xAxis.setSpacing(4);
		xAxis.getLabelPaint().setTextSize(18);
		xAxis.setFormat(new Format() {
			@Override
			public StringBuffer format(Object object,
					StringBuffer stringbuffer, FieldPosition fieldposition) {
				// The x value is a raw timestamp for the time charts and a distance in
				// long-distance units otherwise, matching getXValue.
				if (chartOverTime()) {
					long time = ((Double)object).longValue();
					stringbuffer.append(DateTime.getTimeString(time));
				}
				else{
					stringbuffer.append(MathUtil.round(((Double)object),2) + " " + GeodeticUtil.getUnitsForLongDistance(unitSystem));
				}
				
				return stringbuffer;
			}

			@Override
			public Object parseObject(String s, ParsePosition parseposition) {
				return null;
			}
		});
		ChartAxis yAxis = area.getDefaultYAxis();
		yAxis.getLabelPaint().setTextSize(18);
		yAxis.setFormat(new Format() {
			@Override
			public StringBuffer format(Object object,
					StringBuffer stringbuffer, FieldPosition fieldposition) {
				//Altitude
				if (chartElevation()){
					// Altitude labels are rounded to whole units, so 412.37 shows as 412 followed
					// by the altitude unit.
					stringbuffer.append(Math.round(((Double)object).doubleValue()) + " " + GeodeticUtil.getUnitsForAltitude(unitSystem));
				}
				//Speed								
				else{
					stringbuffer.append(Math.abs((Double)object) + " " + GeodeticUtil.getUnitsForSpeed(unitSystem));
				}
				
				return stringbuffer;
			}

			@Override
			public Object parseObject(String s, ParsePosition parseposition) {
				return null;
			}
		});
	
		updateSeries();
	}

	public void updateStats() {
    	// The first call schedules one rebuild five seconds later and clears the static flag, so
    	// every call in that window is ignored. The flag is set again only after the rebuild has
    	// run.
    	if (needsUpdate) {
    		needsUpdate = false;
	    	chartUpdateHandler.postDelayed(new Runnable() {
				public void run() {
					updateSeries();
					needsUpdate = true;
				}
	    	}, 5000);
	        //Delaying the update limits the number of consecutive
	        //chart rebuilds, and therefore the stutter.
    	}		
	}
	
	private void updateSeries() {
		// There is nothing to fill until setupChart has created the series.
		if (series == null){
			return;
		}
		
		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		// Points are cleared before the trip check, so with no current trip the chart is left
		// empty and keeps its previous axis bounds.
		series.getPoints().clear();
		Trip trip = ((AllSportApplication)(getContext().getApplicationContext())).getCurrentTrip();
		if (trip == null) {
			return;
		}
		
		for (int i = 0; i < trip.getTracks().size(); i++) {
			Track t = (Track)trip.getTracks().elementAt(i);
			Vector points = t.getPositions();
			for (int j = 0; j < points.size(); j++) {
				GpsPosition p = (GpsPosition)points.elementAt(j);
				
				// Skips positions that are null, have no position data or are paused. Speed charts
				// also skip positions without a speed reading; altitude charts accept the rest.
				if (p == null || !p.hasPositionData() || p.getType() == GpsPosition.TYPE_PAUSED || !hasYValue(p)) {
					continue;
				}
				
				// Rounding to two decimals before tracking the minimum and maximum keeps the axis
				// bounds equal to the plotted values.
				double xVal = MathUtil.round(getXValue(p), 2);
				double yVal = MathUtil.round(getYValue(p), 2);
				
				maxX = Math.max(maxX, xVal);
				maxY = Math.max(maxY, yVal);
				minX = Math.min(minX, xVal);
				minY = Math.min(minY, yVal);
				
				ChartPoint chartPoint = new ChartPoint(
						xVal,
						yVal
				);
				series.getPoints().add(chartPoint);
			}
		}
		
		/*
		 * Ensure that the chart has some minimum height
		 * so that it doesn't look like a square box containing
		 * random quivering lines.
		 */
		double MIN_CHART_HEIGHT = 200;
		// Altitudes of 100 to 150 give a range of 50, so the bounds become -100 and 350. The clamp
		// below then raises the minimum to 0.
		if (chartElevation() && (maxY - minY) < MIN_CHART_HEIGHT) {
			maxY += MIN_CHART_HEIGHT;
			minY -= MIN_CHART_HEIGHT;
		}
		
		// An infinite minimum means no point was added, so it falls back to 0. The y minimum is
		// also kept from going below 0.
		if (minX == Double.POSITIVE_INFINITY) {
			minX = 0;
		}
		if (minY == Double.POSITIVE_INFINITY) {
			minY = 0;
		}
		else if (minY < 0) {
			minY = 0;
		}
		series.getActualXAxis().getScale().setMinimum(minX);
		// With no points, or a maximum of exactly 0, the fixed maximum is set to null instead of a
		// bound.
		if (maxX != Double.NEGATIVE_INFINITY && maxX != 0) {
			series.getActualXAxis().getScale().setMaximum(maxX);
		}
		else {
			series.getActualXAxis().getScale().setMaximum(null);
		}
		series.getActualYAxis().getScale().setMinimum(minY);
		if (maxY != Double.NEGATIVE_INFINITY && maxY != 0) {
			series.getActualYAxis().getScale().setMaximum(maxY);
		}
		else {
			series.getActualYAxis().getScale().setMaximum(null);
		}
	}

	public double getXValue(GpsPosition p) {
		double time;
		final String unitSystem = ConfigurationManager.unitSystem.get();
		if (chartOverTime()){
			// Time charts use the position's timestamp as a double. Distance charts convert the
			// position's distance from meters to the long-distance unit.
			time = (double)p.getTime();
		}
		else{
			String unitName = GeodeticUtil.getUnitsForLongDistance(unitSystem);
			time = GeodeticUtil.convert(p.getDistance(), GeodeticUtil.meters, unitName);
		}
		return time;
	}
	
	public double getYValue(GpsPosition p) {
		double y;
		final String unitSystem = ConfigurationManager.unitSystem.get();
		if (chartElevation()){
			String unitName = GeodeticUtil.getUnitsForAltitude(unitSystem);
			// Altitude is read in meters and speed in kilometers per hour; both are converted to
			// the configured unit system on every call.
			y = GeodeticUtil.convert(p.getGpsFixData().getAltitude(), GeodeticUtil.meters, unitName);
		}
		else{
			String unitName = GeodeticUtil.getUnitsForSpeed(unitSystem);
			y = GeodeticUtil.convert(p.getGpsFixData().getSpeed(), GeodeticUtil.kilometersPerHour, unitName);
		}
		
		return y;
	}
	
	public boolean hasYValue(GpsPosition p) {
		if (chartElevation()) {
		    return true;	
		} else {
			// Only speed charts depend on the fix having a speed.
			return p.getGpsFixData().hasSpeed();
		}
	}

	private boolean chartElevation(){
		return currentChart == ELEVATION_TIME || currentChart == ELEVATION_DIST;
	}
	private boolean chartOverTime(){
		return currentChart == ELEVATION_TIME || currentChart == SPEED_TIME;
	}
	
	/**
	 * isMultiple only changes the item layouts. The listener treats the selected position as the
	 * chart type, saves it under the activity's key with commit and rebuilds the chart.
	 */
	protected void setupSpinner(int spinnerId, int spinnerItemsArray, final boolean isMultiple) {
        final Activity activity = ((AllSportApplication)(getContext().getApplicationContext())).getCurrentActivity();

        Spinner activitySpinner = (Spinner) findViewById(spinnerId);
        ArrayAdapter<CharSequence> adapter;
        if (isMultiple) {
	        adapter = ArrayAdapter.createFromResource(
	                getContext(), spinnerItemsArray, android.R.layout.simple_list_item_multiple_choice);
	        adapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
        }
        else {
	        adapter = ArrayAdapter.createFromResource(
	                getContext(), spinnerItemsArray, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        activitySpinner.setAdapter(adapter);
        
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				currentChart = position;
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getContext());
    			SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("chartType_" + activity.getId(), currentChart);
				editor.commit();
            	setupChart();
            }

			public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows the stored chart type as the spinner's current item.
        activitySpinner.setSelection(currentChart);
    }

}
