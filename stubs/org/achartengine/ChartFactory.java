/*
 * Stand-in for AChartEngine's ChartFactory (not served by any registry): a small pie chart view.
 * Each value gets a slice sized by its share of the total, in its series renderer's colour, with
 * its category written at the slice's middle in the renderer's label colour and size.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {

	public static View getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
		return new PieChartView(context, series, renderer);
	}

	private static class PieChartView extends View {
		private CategorySeries series;
		private DefaultRenderer renderer;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
			super(context);
			this.series = series;
			this.renderer = renderer;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			double total = 0;
			for (int i = 0; i < series.getItemCount(); i++)
				total += series.getValue(i);
			if (total <= 0)
				return;
			float radius = Math.min(getWidth(), getHeight()) * 0.4f;
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
			float angle = -90f;
			paint.setTextSize(renderer.getLabelsTextSize());
			paint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < series.getItemCount(); i++) {
				float sweep = (float) (series.getValue(i) / total * 360);
				paint.setColor(renderer.getSeriesRendererAt(i).getColor());
				canvas.drawArc(oval, angle, sweep, true, paint);
				double middle = Math.toRadians(angle + sweep / 2);
				paint.setColor(renderer.getLabelsColor());
				canvas.drawText(series.getCategory(i), cx + (float) Math.cos(middle) * radius * 0.6f,
						cy + (float) Math.sin(middle) * radius * 0.6f, paint);
				angle += sweep;
			}
		}
	}
}
