/*
 * Lazily created singleton that turns a list of value arrays into a LineChartView. The view's
 * onDraw scales every series against the largest value across all series and spreads each series'
 * points evenly from left to right. For each series it draws the filled area under the line, the
 * line, and a ring at each point, above a baseline axis labelled with the rounded maximum.
 */
package cn.lanroren.gsjk.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表生成：把数据序列画成填充的折线图。
 */
public class ChartBuilder {
	private static ChartBuilder instance;

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized ChartBuilder getInstance() {
		if (instance == null) {
			instance = new ChartBuilder();
		}
		return instance;
	}

	/**
	 * @param series    数据序列（每个数组一条线，点在横向上等距排列）
	 * @param lineColor 折线颜色
	 * @param fillColor 折线下方的填充颜色
	 */
	public View buildChart(Context context, List<double[]> series, int lineColor, int fillColor) {
		// 调用方之后会清空传入的列表，所以留一份副本
		return new LineChartView(context, new ArrayList<double[]>(series), lineColor, fillColor);
	}

	private static class LineChartView extends View {
		private final List<double[]> series;
		private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Pixels per dp, used to scale every size in the chart.
		 */
		private final float density;

		LineChartView(Context context, List<double[]> series, int lineColor, int fillColor) {
			super(context);
			this.series = series;
			density = context.getResources().getDisplayMetrics().density;
			linePaint.setColor(lineColor);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2 * density);
			fillPaint.setColor(fillColor);
			fillPaint.setStyle(Paint.Style.FILL);
			axisPaint.setColor(0xFF999999);
			axisPaint.setStrokeWidth(density);
			axisPaint.setTextSize(11 * density);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// 160dp tall unless the parent gives an exact height; at density 2 that is 320px.
			// Width comes from the parent spec through getDefaultSize.
			int height = (int) (160 * density);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				height = MeasureSpec.getSize(heightMeasureSpec);
			}
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The 24dp top margin leaves room for the maximum label drawn above the plot area.
			float left = 16 * density, right = getWidth() - 16 * density;
			float top = 24 * density, bottom = getHeight() - 12 * density;
			// Starting at 0 means negative values never raise the maximum.
			double max = 0;
			for (double[] values : series) {
				for (double value : values) {
					max = Math.max(max, value);
				}
			}
			canvas.drawLine(left, bottom, right, bottom, axisPaint);
			// When every value is zero or negative, or there is no data, only the axis is drawn,
			// and the division by max below is avoided.
			if (max <= 0) {
				return;
			}
			canvas.drawText(String.valueOf(Math.round(max)), left, top - 8 * density, axisPaint);
			for (double[] values : series) {
				if (values.length == 0) {
					continue;
				}
				Path line = new Path();
				Path fill = new Path();
				float[] xs = new float[values.length];
				float[] ys = new float[values.length];
				for (int i = 0; i < values.length; i++) {
					// A single point is centred; otherwise points are evenly spaced, e.g. left 32,
					// right 688 and 4 points give x = 32, 250.67, 469.33, 688.
					xs[i] = values.length == 1 ? (left + right) / 2 : left + (right - left) * i / (values.length - 1);
					// Negative values sit on the baseline; with max 200, top 48 and bottom 308,
					// value 50 gives y = 308 - 260 × 50 / 200 = 243.
					ys[i] = (float) (bottom - (bottom - top) * Math.max(values[i], 0) / max);
					if (i == 0) {
						line.moveTo(xs[i], ys[i]);
						// The fill starts on the baseline under the first point, then follows the
						// line.
						fill.moveTo(xs[i], bottom);
					} else {
						line.lineTo(xs[i], ys[i]);
					}
					fill.lineTo(xs[i], ys[i]);
				}
				// Dropping to the baseline under the last point and closing seals the area under
				// the line.
				fill.lineTo(xs[values.length - 1], bottom);
				fill.close();
				canvas.drawPath(fill, fillPaint);
				// The fill is drawn first so the line stays on top.
				canvas.drawPath(line, linePaint);
				for (int i = 0; i < values.length; i++) {
					// Drawn with the stroke paint, so each point is a hollow ring in the line
					// colour.
					canvas.drawCircle(xs[i], ys[i], 3 * density, linePaint);
				}
			}
		}
	}
}
