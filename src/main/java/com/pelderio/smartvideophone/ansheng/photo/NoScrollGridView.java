/*
 * A GridView that sizes its height to fit all rows instead of scrolling.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridView extends GridView {
    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A very large AT_MOST height lets GridView measure the full height of every row, while
        // the width spec passes through unchanged.
        final int MEASURE_MODE = MeasureSpec.AT_MOST;
        final int MEASURE_MODE_SIZE = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MEASURE_MODE);
        super.onMeasure(widthMeasureSpec, MEASURE_MODE_SIZE);
    }
}
