/*
 * Stand-in for the aiCharts chart library (com.soldario.aiCharts), which can't be had: a plain
 * chart view with only the members this project calls, written from its callers.
 */
package com.soldario.aiCharts.Types;

/**
 * How a series is drawn.
 */
public enum ChartTypes {
	/** A line with the space below it filled. */
	Area,
	/** A line through the points. */
	Spline,
	/** Columns, stacked on those of the series before it at the same x. */
	StackedColumn
}
