/*
 * Stand-in for the aiCharts chart library (com.soldario.aiCharts), which can't be had: a plain
 * chart view with only the members this project calls, written from its callers.
 */
package com.soldario.aiCharts.Base;

/**
 * A plotting area with its x and y axes. Series name the area they are drawn in.
 */
public class ChartArea {

	private static int count;

	private final String name;
	private final ChartAxis xAxis = new ChartAxis();
	private final ChartAxis yAxis = new ChartAxis();

	public ChartArea() {
		synchronized (ChartArea.class) {
			name = "Area" + (++count);
		}
	}

	public String getName() {
		return name;
	}

	public ChartAxis getDefaultXAxis() {
		return xAxis;
	}

	public ChartAxis getDefaultYAxis() {
		return yAxis;
	}
}
