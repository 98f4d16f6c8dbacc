/*
 * Checks the activity center's stats against the two trips the base class records. It builds the
 * center from the go button's intent and reads the week's total distance. It then taps chart
 * columns found by scanning hitTest, checks the day's trip list, and checks that a month column
 * switches back to the week. Each tap is followed by StartApp.settle() before the views are read.
 */
package com.welvavex.allsport.activitycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.ChartView;
import com.welvavex.allsport.ActivityCenterActivity;
import com.welvavex.allsport.StartApp;
import com.welvavex.allsportle.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Stats, from the start: the week totals of the two recorded trips, the chart's
 * columns through the chart stand-in's hitTest, the month view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StatsViewTest extends ActivityCenterTrips {

	/** Taps the chart where its hitTest finds a column of the x value, or any column for 0. */
	private static void tapColumn(ChartView chart, double x) {
		// Rows are scanned from the bottom up, four pixels apart, testing every x of each row, so
		// the first match is the lowest hit found.
		for (int py = chart.getHeight() - 1; py >= 0; py -= 4) {
			for (int px = 0; px < chart.getWidth(); px++) {
				List<Object> hits = chart.hitTest(px, py);
				// An x of 0 accepts whatever column is hit; otherwise the first hit's x must equal
				// the value, as 1 does for Monday's column below.
				if (!hits.isEmpty() && (x == 0 || ((ChartPoint) hits.get(0)).getX() == x)) {
					long t = SystemClock.uptimeMillis();
					chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
					chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px, py, 0));
					return;
				}
			}
		}
		throw new AssertionError("no column at " + x);
	}

	@Test
	public void weekTotalsAndATappedDaysTrips() throws Exception {
		record();
		Activity center = Robolectric.buildActivity(ActivityCenterActivity.class, centerIntent).setup().get();
		StartApp.settle();
		LinearLayout total = (LinearLayout) center.findViewById(R.id.aggregatelinearLayoutLeft);
		assertEquals("Total Distance", ((TextView) total.getChildAt(1)).getText().toString());
		// 8.0 is the 5 km Monday trip plus the 3 km Tuesday trip stored by record().
		assertEquals("8.0", ((TextView) total.getChildAt(0)).getText().toString());

		// Monday's column lists Monday's trip.
		ChartView chart = (ChartView) center.findViewById(R.id.chartView);
		tapColumn(chart, 1);
		StartApp.settle();
		SimpleTripListView days = (SimpleTripListView) center.findViewById(R.id.weeklyTripList);
		assertEquals(View.VISIBLE, days.getVisibility());
		// Only Monday's trip is listed, not Tuesday's.
		assertEquals(1, ((ListView) days.findViewById(R.id.TripList)).getAdapter().getCount());
		row(days, monday);

		// Back, then the month: a column with trips opens its week.
		center.findViewById(R.id.weeklyTripList_exit_button).performClick();
		center.findViewById(R.id.monthButton).performClick();
		StartApp.settle();
		TextView title = (TextView) center.findViewById(R.id.lastDaysTitle);
		// The month title is non-digits, a space and four digits; after the tap the week title is
		// two number/number pairs joined by a dash.
		assertTrue(title.getText().toString().matches("\\D+ \\d{4}"));
		tapColumn(chart, 0);
		StartApp.settle();
		assertTrue(((RadioButton) center.findViewById(R.id.weekButton)).isChecked());
		assertTrue(title.getText().toString().matches("\\d+/\\d+ - \\d+/\\d+"));
	}
}
