/*
 * Stand-in for the aiCharts chart library (com.soldario.aiCharts), which can't be had: a plain
 * chart view with only the members this project calls, written from its callers.
 */
package com.soldario.aiCharts.Base;

import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;

import java.util.ArrayList;

/**
 * A list of points drawn in one way in one area of a chart.
 */
public class ChartSeries {

	private final ChartTypes type;
	private final ArrayList<ChartPoint> points = new ArrayList<ChartPoint>() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(final ChartPoint point) {
			point.series = ChartSeries.this;
			final boolean added = super.add(point);
			changed();
			return added;
		}

		@Override
		public void clear() {
			super.clear();
			changed();
		}
	};
	private String area;
	private int lineWidth = 1;
	private Drawable backDrawable;
	private ChartView chart;
	private ChartArea ownArea;

	public ChartSeries(final ChartTypes type) {
		this.type = type;
	}

	public ChartTypes getType() {
		return type;
	}

	public ArrayList<ChartPoint> getPoints() {
		return points;
	}

	/** @param area the name of the chart area to draw in */
	public void setArea(final String area) {
		this.area = area;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(final int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public Drawable getBackDrawable() {
		return backDrawable;
	}

	/** @param backDrawable drawn inside each column instead of the palette colour */
	public void setBackDrawable(final Drawable backDrawable) {
		this.backDrawable = backDrawable;
	}

	public ChartAxis getActualXAxis() {
		return getActualArea().getDefaultXAxis();
	}

	public ChartAxis getActualYAxis() {
		return getActualArea().getDefaultYAxis();
	}

	/**
	 * @return the chart's area of this series' name, else the chart's first area; one of its own
	 *         while the series is in no chart with areas
	 */
	public ChartArea getActualArea() {
		if (chart != null) {
			final ChartArea found = chart.findArea(area);
			if (found != null) {
				return found;
			}
		}
		if (ownArea == null) {
			ownArea = new ChartArea();
		}
		return ownArea;
	}

	/** Called by the chart the series is added to. */
	public void setChart(final ChartView chart) {
		this.chart = chart;
	}

	void changed() {
		if (chart != null) {
			chart.postInvalidate();
		}
	}
}
