// Stand-in for the "byl DatePicker" wheel library (android-wheel), which no registry serves: told
// when the user starts and stops turning a wheel.
package com.byl.datepicker.wheelview;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
