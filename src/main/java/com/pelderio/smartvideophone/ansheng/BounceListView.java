/*
 * Lets a list be dragged past its top or bottom by up to 60 dp, converted to pixels once from the
 * screen density.
 */
package com.pelderio.smartvideophone.ansheng;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView that may be pulled past its ends and springs back ("bounce"). */
public class BounceListView extends ListView {
	private static final int MAX_OVERSCROLL_DP = 60;
	private final int maxOverscroll;

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxOverscroll = (int) (context.getResources().getDisplayMetrics().density * MAX_OVERSCROLL_DP);
		// ALWAYS permits the pull even when the items do not fill the list.
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Only the vertical limit is replaced; for example, it is 120 px at density 2.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				maxOverscroll, isTouchEvent);
	}
}
