/*
 * Draws numeric series as a simple line chart inside a custom view, which replaces whatever the
 * given layout held. createChartView takes the line color from the report type and the date labels
 * from CommonHelper. On each draw the y axis runs from 0 to the largest value across all series.
 * Each series is stretched across the full width by its own x range, and only the first and last
 * dates get labels.
 */
package com.ralnovel.app.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 走势图：把选中的报表序列画成折线图放入布局
 */
public class LineChartHelper {
	// 各类型(展现、点击、点击率、消费、点击单价)的折线颜色
	private static final int[] COLORS = { Color.rgb(0x1E, 0x6F, 0xD9), Color.rgb(0x2E, 0x9E, 0x44),
			Color.rgb(0xE0, 0x8A, 0x00), Color.rgb(0xD9, 0x33, 0x33), Color.rgb(0x88, 0x44, 0xCC) };

	/**
	 * @param titles   每条序列的标题(如单位)
	 * @param x        每条序列的横轴值
	 * @param values   每条序列的纵轴值
	 * @param datearea 天数，横轴标注这些天的日期
	 * @param type     报表类型，决定折线颜色
	 */
	public static void createChartView(Context context, LinearLayout layout, String[] titles,
			List<double[]> x, List<double[]> values, int datearea, int type) {
		// The type wraps around the five colors. For example, type 7 gives 7 % 5 = 2, the third
		// color.
		ChartView chart = new ChartView(context, titles, x, values,
				CommonHelper.getDateAreaArray(datearea), COLORS[type % COLORS.length]);
		layout.removeAllViews();
		layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private static class ChartView extends View {
		private String[] titles;
		private List<double[]> x;
		private List<double[]> values;
		private String[] dates;
		private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ChartView(Context context, String[] titles, List<double[]> x, List<double[]> values, String[] dates, int color) {
			super(context);
			// 复制数据，调用方之后清空列表不影响已画的图
			this.titles = titles.clone();
			this.x = new ArrayList<double[]>(x);
			this.values = new ArrayList<double[]>(values);
			this.dates = dates;
			setMinimumHeight(200);
			axisPaint.setColor(Color.GRAY);
			axisPaint.setStrokeWidth(2);
			linePaint.setColor(color);
			linePaint.setStrokeWidth(3);
			textPaint.setColor(Color.DKGRAY);
			textPaint.setTextSize(20);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float left = 70, top = 40, right = getWidth() - 20, bottom = getHeight() - 40;
			// Before layout, or when the view is smaller than the margins, there is no room to
			// plot.
			if (right <= left || bottom <= top) {
				return;
			}
			// 纵轴范围取所有序列的最大值，最小从0起
			double maxY = 0;
			for (double[] v : values) {
				for (double d : v) {
					maxY = Math.max(maxY, d);
				}
			}
			// All-zero or empty data would divide by zero when scaling, so the top is set to 1.
			if (maxY == 0) {
				maxY = 1;
			}
			canvas.drawLine(left, top, left, bottom, axisPaint);
			canvas.drawLine(left, bottom, right, bottom, axisPaint);
			canvas.drawText(format(maxY), 4, top + 8, textPaint);
			canvas.drawText("0", 4, bottom, textPaint);
			if (dates.length > 0) {
				// substring(5) drops the first five characters, so a date in yyyy-MM-dd form is
				// labeled MM-dd.
				canvas.drawText(dates[0].substring(5), left, bottom + 28, textPaint);
				String last = dates[dates.length - 1].substring(5);
				canvas.drawText(last, right - textPaint.measureText(last), bottom + 28, textPaint);
			}

			for (int s = 0; s < values.size(); s++) {
				// A series without its own x array reuses the last one, so a single x array can
				// serve every series.
				double[] xs = x.get(Math.min(s, x.size() - 1));
				double[] ys = values.get(s);
				double minX = xs[0], maxX = xs[xs.length - 1];
				// A one-point series has equal min and max x. A span of 1 puts that point at the
				// left edge instead of dividing by zero.
				double spanX = maxX == minX ? 1 : maxX - minX;
				float px = 0, py = 0;
				for (int i = 0; i < ys.length && i < xs.length; i++) {
					// For example, with xs from 0 to 6 and a plot from 70 to 370 px, x 3 lands at
					// 70 + 3/6 × 300 = 220.
					float cx = (float) (left + (xs[i] - minX) / spanX * (right - left));
					float cy = (float) (bottom - ys[i] / maxY * (bottom - top));
					if (i > 0) {
						canvas.drawLine(px, py, cx, cy, linePaint);
					}
					canvas.drawCircle(cx, cy, 4, linePaint);
					px = cx;
					py = cy;
				}
				if (s < titles.length && titles[s] != null) {
					canvas.drawText(titles[s], left + 10, top - 12, textPaint);
				}
			}
		}

		// 整数不带小数，其余保留两位
		private static String format(double d) {
			// Checks for a whole number: 1250.0 prints as 1250 and 12.5 prints as 12.50.
			return d == Math.rint(d) ? String.valueOf((long) d) : String.format("%.2f", d);
		}
	}
}
