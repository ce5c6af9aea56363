/*
 * Stand-in for AChartEngine's CategorySeries (the library is not served by any registry): a titled
 * list of named values.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class CategorySeries {
	private String title;
	private ArrayList<String> categories = new ArrayList<String>();
	private ArrayList<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public int getItemCount() {
		return values.size();
	}

	public String getCategory(int index) {
		return categories.get(index);
	}

	public double getValue(int index) {
		return values.get(index);
	}
}
