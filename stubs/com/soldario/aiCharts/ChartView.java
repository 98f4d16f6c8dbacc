/*
 * Stand-in for the aiCharts chart library (com.soldario.aiCharts), which can't be had: a plain
 * chart view with only the members this project calls, written from its callers.
 */
package com.soldario.aiCharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Types.ChartTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain chart view. Its areas share the view's height, one above the other; each draws the
 * series that name it, in list order, over its axes: lines, areas filled down to the x axis, or
 * columns stacked across the column series. Scales whose ends are not set fit the data.
 */
public class ChartView extends View {

	/** Distance in pixels within which a touch hits a point of a line. */
	private static final int TOUCH_RADIUS = 12;
	private static final int MARGIN = 8;
	private static final int LABEL_STEPS = 4;

	private final List<ChartArea> areas = new ArrayList<ChartArea>() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(final ChartArea area) {
			final boolean added = super.add(area);
			postInvalidate();
			return added;
		}
	};
	private final List<ChartSeries> series = new ArrayList<ChartSeries>() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(final ChartSeries s) {
			s.setChart(ChartView.this);
			final boolean added = super.add(s);
			postInvalidate();
			return added;
		}
	};
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Where each point was last laid out: its column, or the square it can be touched in. */
	private final Map<ChartPoint, RectF> pointBounds = new HashMap<ChartPoint, RectF>();
	private ChartPalette palette = new ChartPalette(Color.BLUE);
	private boolean hitTestEnabled;

	public ChartView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ChartView(final Context context) {
		this(context, null);
	}

	public List<ChartArea> getAreas() {
		return areas;
	}

	public List<ChartSeries> getSeries() {
		return series;
	}

	public void setPalette(final ChartPalette palette) {
		this.palette = palette;
		postInvalidate();
	}

	public void setHitTestEnabled(final boolean enabled) {
		hitTestEnabled = enabled;
	}

	/** @return the area of the name, else the first area, or null when there is none */
	public ChartArea findArea(final String name) {
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).getName().equals(name)) {
				return areas.get(i);
			}
		}
		return areas.isEmpty() ? null : areas.get(0);
	}

	/**
	 * @return the points under the view pixel, topmost first; none while hit testing is off
	 */
	public List<Object> hitTest(final int x, final int y) {
		final List<Object> hits = new ArrayList<Object>();
		if (!hitTestEnabled) {
			return hits;
		}
		layOut(null);
		for (int s = series.size() - 1; s >= 0; s--) {
			final List<ChartPoint> points = series.get(s).getPoints();
			for (int i = points.size() - 1; i >= 0; i--) {
				final RectF r = pointBounds.get(points.get(i));
				if (r != null && r.contains(x, y)) {
					hits.add(points.get(i));
				}
			}
		}
		return hits;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		layOut(canvas);
	}

	/** Places every point, and draws the chart when a canvas is given. */
	private synchronized void layOut(final Canvas c) {
		pointBounds.clear();
		final int n = areas.size();
		for (int a = 0; a < n; a++) {
			final int top = getHeight() * a / n;
			final int bottom = getHeight() * (a + 1) / n;
			layOutArea(c, areas.get(a), top, bottom);
		}
	}

	private void layOutArea(final Canvas c, final ChartArea area, final int areaTop, final int areaBottom) {
		final List<ChartSeries> inArea = new ArrayList<ChartSeries>();
		for (int i = 0; i < series.size(); i++) {
			if (series.get(i).getActualArea() == area) {
				inArea.add(series.get(i));
			}
		}
		final ChartAxis xAxis = area.getDefaultXAxis();
		final ChartAxis yAxis = area.getDefaultYAxis();

		// Data ranges; columns stack on the sum of the column series before them.
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		double columnUnit = Double.POSITIVE_INFINITY;
		boolean columns = false;
		final Map<Double, Double> stackTops = new HashMap<Double, Double>();
		for (int s = 0; s < inArea.size(); s++) {
			final ChartSeries cs = inArea.get(s);
			final List<ChartPoint> points = cs.getPoints();
			for (int i = 0; i < points.size(); i++) {
				final ChartPoint p = points.get(i);
				double y = p.getY();
				if (cs.getType() == ChartTypes.StackedColumn) {
					columns = true;
					final Double below = stackTops.get(p.getX());
					y += below == null ? 0 : below.doubleValue();
					stackTops.put(p.getX(), y);
					minY = Math.min(minY, 0);
					if (i > 0 && p.getX() != points.get(i - 1).getX()) {
						columnUnit = Math.min(columnUnit, Math.abs(p.getX() - points.get(i - 1).getX()));
					}
				}
				minX = Math.min(minX, p.getX());
				maxX = Math.max(maxX, p.getX());
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}
		}
		if (columnUnit == Double.POSITIVE_INFINITY) {
			columnUnit = 1;
		}
		if (columns) {
			minX -= columnUnit / 2;
			maxX += columnUnit / 2;
		}
		minX = end(xAxis.getScale().getMinimum(), minX, 0);
		maxX = end(xAxis.getScale().getMaximum(), maxX, minX + 1);
		minY = end(yAxis.getScale().getMinimum(), minY, 0);
		maxY = end(yAxis.getScale().getMaximum(), maxY, minY + 1);
		if (maxX <= minX) {
			maxX = minX + 1;
		}
		if (maxY <= minY) {
			maxY = minY + 1;
		}

		// The plot leaves room for the y labels on the left and the x labels below.
		final Paint yLabels = yAxis.getLabelPaint();
		final Paint xLabels = xAxis.getLabelPaint();
		float yLabelWidth = 0;
		for (int i = 0; i <= LABEL_STEPS; i++) {
			yLabelWidth = Math.max(yLabelWidth, yLabels.measureText(yAxis.formatValue(minY + (maxY - minY) * i / LABEL_STEPS)));
		}
		for (int i = 0; i < yAxis.getCustomLabels().size(); i++) {
			yLabelWidth = Math.max(yLabelWidth, yLabels.measureText(yAxis.getCustomLabels().get(i).getText()));
		}
		final RectF plot = new RectF(MARGIN + yLabelWidth + yAxis.getSpacing(), areaTop + MARGIN,
				getWidth() - MARGIN, areaBottom - MARGIN - xLabels.getTextSize() - xAxis.getSpacing());
		final double sx = plot.width() / (maxX - minX);
		final double sy = plot.height() / (maxY - minY);

		if (c != null) {
			drawAxes(c, plot, xAxis, yAxis, minX, maxX, minY, maxY, sx, sy);
		}

		stackTops.clear();
		final float baseY = (float) (plot.bottom - (Math.max(minY, Math.min(maxY, 0)) - minY) * sy);
		for (int s = 0; s < inArea.size(); s++) {
			final ChartSeries cs = inArea.get(s);
			final int color = palette.getColor(series.indexOf(cs));
			final List<ChartPoint> points = cs.getPoints();
			final Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				final ChartPoint p = points.get(i);
				final float px = (float) (plot.left + (p.getX() - minX) * sx);
				if (cs.getType() == ChartTypes.StackedColumn) {
					final Double below = stackTops.get(p.getX());
					final double from = below == null ? 0 : below.doubleValue();
					stackTops.put(p.getX(), from + p.getY());
					final float half = (float) (columnUnit * sx * 0.35);
					final RectF r = new RectF(px - half, (float) (plot.bottom - (from + p.getY() - minY) * sy),
							px + half, (float) (plot.bottom - (from - minY) * sy));
					r.sort();
					pointBounds.put(p, r);
					if (c != null) {
						drawColumn(c, cs, p, r, color);
					}
				} else {
					final float py = (float) (plot.bottom - (p.getY() - minY) * sy);
					pointBounds.put(p, new RectF(px - TOUCH_RADIUS, py - TOUCH_RADIUS, px + TOUCH_RADIUS,
							py + TOUCH_RADIUS));
					if (i == 0) {
						path.moveTo(px, py);
					} else {
						path.lineTo(px, py);
					}
				}
			}
			if (c != null && cs.getType() != ChartTypes.StackedColumn && !points.isEmpty()) {
				c.save();
				c.clipRect(plot);
				if (cs.getType() == ChartTypes.Area) {
					final Path fill = new Path(path);
					fill.lineTo((float) (plot.left + (points.get(points.size() - 1).getX() - minX) * sx), baseY);
					fill.lineTo((float) (plot.left + (points.get(0).getX() - minX) * sx), baseY);
					fill.close();
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					c.drawPath(fill, paint);
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(cs.getLineWidth());
				paint.setColor(color | 0xff000000);
				c.drawPath(path, paint);
				c.restore();
			}
		}
	}

	/** @return the set end of a scale, else the one from the data, else the fallback */
	private static double end(final Double set, final double fromData, final double fallback) {
		if (set != null) {
			return set.doubleValue();
		}
		return Double.isInfinite(fromData) ? fallback : fromData;
	}

	private void drawColumn(final Canvas c, final ChartSeries cs, final ChartPoint p, final RectF r, final int color) {
		final Drawable back = cs.getBackDrawable();
		if (back != null) {
			back.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
			back.draw(c);
		} else {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			c.drawRect(r, paint);
		}
		if (p.getBorderColor() != 0 && p.getLineWidth() > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(p.getLineWidth());
			paint.setColor(p.getBorderColor());
			c.drawRect(r, paint);
		}
	}

	/** Draws a label centred on x, moved in as far as it needs to stay whole inside the view. */
	private void drawXLabel(final Canvas c, final String text, final float x, final float y, final Paint labels) {
		final float half = labels.measureText(text) / 2;
		c.drawText(text, Math.max(half, Math.min(getWidth() - half, x)), y, labels);
	}

	private void drawAxes(final Canvas c, final RectF plot, final ChartAxis xAxis, final ChartAxis yAxis,
			final double minX, final double maxX, final double minY, final double maxY, final double sx,
			final double sy) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		final Paint xLabels = xAxis.getLabelPaint();
		final Paint yLabels = yAxis.getLabelPaint();
		xLabels.setTextAlign(Paint.Align.CENTER);
		yLabels.setTextAlign(Paint.Align.RIGHT);
		final float xLabelY = plot.bottom + xAxis.getSpacing() + xLabels.getTextSize();
		final float yLabelX = plot.left - yAxis.getSpacing();

		for (int i = 0; i <= LABEL_STEPS; i++) {
			final double v = minY + (maxY - minY) * i / LABEL_STEPS;
			final float y = (float) (plot.bottom - (v - minY) * sy);
			if (yAxis.isGridVisible()) {
				paint.setColor(Color.LTGRAY);
				c.drawLine(plot.left, y, plot.right, y, paint);
			}
			if (yAxis.getLabelsMode() == ChartAxis.LabelsMode.AutoLabels) {
				c.drawText(yAxis.formatValue(v), yLabelX, y + yLabels.getTextSize() / 3, yLabels);
			}
		}
		for (int i = 0; i <= LABEL_STEPS; i++) {
			final double v = minX + (maxX - minX) * i / LABEL_STEPS;
			final float x = (float) (plot.left + (v - minX) * sx);
			if (xAxis.isGridVisible()) {
				paint.setColor(Color.LTGRAY);
				c.drawLine(x, plot.top, x, plot.bottom, paint);
			}
			if (xAxis.getLabelsMode() == ChartAxis.LabelsMode.AutoLabels) {
				drawXLabel(c, xAxis.formatValue(v), x, xLabelY, xLabels);
			}
		}
		for (int i = 0; i < xAxis.getCustomLabels().size(); i++) {
			final ChartAxis.Label l = xAxis.getCustomLabels().get(i);
			drawXLabel(c, l.getText(), (float) (plot.left + (l.getPosition() - minX) * sx), xLabelY, xLabels);
		}
		for (int i = 0; i < yAxis.getCustomLabels().size(); i++) {
			final ChartAxis.Label l = yAxis.getCustomLabels().get(i);
			c.drawText(l.getText(), yLabelX, (float) (plot.bottom - (l.getPosition() - minY) * sy), yLabels);
		}
		paint.setColor(Color.DKGRAY);
		c.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
		c.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
		if (xAxis.getTitle() != null) {
			c.drawText(xAxis.getTitle(), plot.centerX(), plot.top + xAxis.getTitlePaint().getTextSize(),
					xAxis.getTitlePaint());
		}
	}
}
