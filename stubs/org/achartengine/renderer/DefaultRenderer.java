/*
 * Stand-in for AChartEngine's DefaultRenderer (not served by any registry): the slices' renderers
 * and the label style. The pie view has no zoom or legend, so those settings are only kept.
 */
package org.achartengine.renderer;

import java.util.ArrayList;

public class DefaultRenderer {
	private ArrayList<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private int labelsColor;
	private float labelsTextSize = 10f;
	private boolean zoomButtonsVisible, zoomEnabled, showLegend;
	private float legendTextSize;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}
}
