// Stand-in for the "byl DatePicker" wheel library (android-wheel), which no registry serves: the
// numbers min..max as the items of a wheel, formatted and followed by a label.
package com.byl.datepicker.wheelview.adapter;

import android.content.Context;

public class NumericWheelAdapter {
	private final int min;
	private final int max;
	private final String format;
	private String label = "";

	public NumericWheelAdapter(Context context, int min, int max) {
		this(context, min, max, null);
	}

	public NumericWheelAdapter(Context context, int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getItemsCount() {
		return max - min + 1;
	}

	/**
	 * Unlike android-wheel, no null for out-of-range indexes.
	 */
	public String getItemText(int index) {
		int value = min + index;
		return (format != null ? String.format(format, value) : Integer.toString(value)) + label;
	}
}
