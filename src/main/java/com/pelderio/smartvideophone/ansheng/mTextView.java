/*
 * Text view that always reports itself focused, so TextView features that depend on focus, such as
 * marquee scrolling, behave as if it had focus.
 */
package com.pelderio.smartvideophone.ansheng;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自定义TextView
 */
public class mTextView extends TextView {

    public mTextView(Context context) {
        super(context);
    }

    public mTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public mTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns true whatever the real focus state is; this does not change which view actually
     * receives key input.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
