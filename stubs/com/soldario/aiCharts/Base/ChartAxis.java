/*
 * Stand-in for the aiCharts chart library (com.soldario.aiCharts), which can't be had: a plain
 * chart view with only the members this project calls, written from its callers.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * An axis: its scale, how its labels look and are written, and labels set by hand.
 */
public class ChartAxis {

	/** Whether labels are made from the scale. */
	public enum LabelsMode {
		/** Labels at even steps of the scale. */
		AutoLabels,
		/** Only the custom labels. */
		NoLabels
	}

	/** A label written at a value of the axis. */
	public static class Label {
		private final String text;
		private final double position;

		public Label(final String text, final double position) {
			this.text = text;
			this.position = position;
		}

		public String getText() {
			return text;
		}

		public double getPosition() {
			return position;
		}
	}

	/** The range of the axis; a null end is taken from the data. */
	public static class Scale {
		private Double minimum;
		private Double maximum;

		public Double getMinimum() {
			return minimum;
		}

		public void setMinimum(final Double minimum) {
			this.minimum = minimum;
		}

		public Double getMaximum() {
			return maximum;
		}

		public void setMaximum(final Double maximum) {
			this.maximum = maximum;
		}
	}

	private final Scale scale = new Scale();
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Label> customLabels = new ArrayList<Label>();
	private LabelsMode labelsMode = LabelsMode.AutoLabels;
	private Format format;
	private String title;
	private int spacing;
	private boolean gridVisible = true;

	public ChartAxis() {
		labelPaint.setColor(Color.BLACK);
		titlePaint.setColor(Color.BLACK);
	}

	public Scale getScale() {
		return scale;
	}

	public Paint getLabelPaint() {
		return labelPaint;
	}

	public Paint getTitlePaint() {
		return titlePaint;
	}

	public List<Label> getCustomLabels() {
		return customLabels;
	}

	public LabelsMode getLabelsMode() {
		return labelsMode;
	}

	public void setLabelsMode(final LabelsMode labelsMode) {
		this.labelsMode = labelsMode;
	}

	public void setFormat(final Format format) {
		this.format = format;
	}

	/** @return the value written as a label, through the format if there is one */
	public String formatValue(final double value) {
		return format != null ? format.format(Double.valueOf(value)) : String.valueOf(value);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	/** @return the space in pixels between the axis and its labels */
	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(final int spacing) {
		this.spacing = spacing;
	}

	public boolean isGridVisible() {
		return gridVisible;
	}

	public void setGridVisible(final boolean gridVisible) {
		this.gridVisible = gridVisible;
	}
}
