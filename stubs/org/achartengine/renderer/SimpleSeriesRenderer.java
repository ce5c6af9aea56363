/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer (not served by any registry): one slice's colour.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
	private int color;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
