/*
 * Lays a chart view out at 700 by 400 pixels and scans pixel rows with hitTest to check which
 * column point a touch finds in stacked column series. Each test first adds its series through
 * columns and then calls layOut, which adds the shared area, turns hit testing on and measures and
 * lays out the view. Hit tests are only made after that, so every point already has its place on
 * screen.
 */
package com.soldario.aiCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;


import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Types.ChartTypes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stats chart as StatsView builds it: touching a column finds its point.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartHitTest {

	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty chart and a
	 * fresh area.
	 */
	private final ChartView chart = new ChartView(RuntimeEnvironment.getApplication());
	private final ChartArea area = new ChartArea();

	private ChartSeries columns(double... values) {
		ChartSeries series = new ChartSeries(ChartTypes.StackedColumn);
		chart.getSeries().add(series);
		series.setArea(area.getName());
		series.getActualYAxis().getScale().setMinimum(0.0);
		// A point's x is its 1-based position in the values array, and a zero value gets no point.
		// For example, values 0, 2, 0, 8 give points at x 2 and 4, stored at indexes 0 and 1.
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				series.getPoints().add(new ChartPoint(i + 1, values[i]));
			}
		}
		return series;
	}

	private void layOut() {
		chart.getAreas().add(area);
		chart.setHitTestEnabled(true);
		chart.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 700, 400);
	}

	/** @return the x values of the points hit along the row, left to right */
	private List<Double> sweep(int y) {
		List<Double> xs = new ArrayList<Double>();
		for (int x = 0; x < 700; x++) {
			List<Object> hits = chart.hitTest(x, y);
			for (Object hit : hits) {
				double value = ((ChartPoint) hit).getX();
				// Only a change of x is recorded, so the many pixels across one column add its x
				// once.
				if (xs.isEmpty() || xs.get(xs.size() - 1) != value) {
					xs.add(value);
				}
			}
		}
		return xs;
	}

	@Test
	public void aTouchOnAWeekColumnFindsThatDaysPoint() {
		// This gives points at x 2, 4 and 7 with heights 2, 8 and 4. The point at x 4 is the
		// second point added, so its index is 1.
		ChartSeries week = columns(0, 2, 0, 8, 0, 0, 4);
		layOut();

		// Near the bottom every non-empty day is hit, near the top only the tallest.
		assertEquals(list(2, 4, 7), sweep(350));
		assertEquals(list(4, 7), sweep(200));
		assertEquals(list(4), sweep(20));
		ChartPoint thursday = (ChartPoint) chart.hitTest(columnX(4), 20).get(0);
		assertSame(week, thursday.getSeries());
		assertEquals(1, week.getPoints().indexOf(thursday));
	}

	@Test
	public void stackedColumnsAreHitInTheSeriesTheyBelongTo() {
		ChartSeries inMonth = columns(2, 2);
		ChartSeries spillOver = columns(2);
		layOut();

		int x = columnX(1);
		// At x 1 the second series stacks on top of the first, so the low row hits the first
		// series and the high row hits the second. At x 2 only the first series has a point, so
		// the high sweep finds x 1 alone.
		assertSame(inMonth, ((ChartPoint) chart.hitTest(x, 350).get(0)).getSeries());
		assertSame(spillOver, ((ChartPoint) chart.hitTest(x, 50).get(0)).getSeries());
		assertEquals(list(1, 2), sweep(350));
		assertEquals(list(1), sweep(50));
	}

	@Test
	public void nothingIsHitWhileHitTestingIsOff() {
		columns(8);
		layOut();
		chart.setHitTestEnabled(false);

		assertTrue(sweep(200).isEmpty());
	}

	/** @return a pixel column inside the column of the x value */
	private int columnX(double value) {
		int first = -1;
		int last = -1;
		for (int x = 0; x < 700; x++) {
			for (Object hit : chart.hitTest(x, 350)) {
				if (((ChartPoint) hit).getX() == value) {
					last = x;
					if (first < 0) {
						first = x;
					}
				}
			}
		}
		// This is the middle pixel of the run where the value is hit in the low row. If the value
		// is never hit, first and last stay -1 and the result is -1.
		return (first + last) / 2;
	}

	private static List<Double> list(double... values) {
		List<Double> list = new ArrayList<Double>();
		for (double v : values) {
			list.add(v);
		}
		return list;
	}
}
