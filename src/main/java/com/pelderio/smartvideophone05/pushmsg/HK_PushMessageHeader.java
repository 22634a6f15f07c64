/*
 * Wraps one inflated header layout and opens or closes it by changing the inner container's layout
 * height. setState swaps the hint text and shows the progress bar. BOTTOM gravity keeps the
 * content against the lower edge as the container grows. The visible height lives only in the
 * container's LayoutParams, so setVisiableHeight and getVisiableHeight read and write the same
 * value.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

/**
 * The pull-down header of the message lists. The pulled-open height is the container's height;
 * the content sits at its bottom and shows the state: 0 normal, 1 ready, 2 refreshing.
 */
public class HK_PushMessageHeader extends LinearLayout {
	private LinearLayout mContainer;
	private View mProgressBar;
	private TextView mHintView;

	public HK_PushMessageHeader(Context context) {
		super(context);
		initView(context);
	}

	public HK_PushMessageHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// The header starts closed: height 0.
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.hk_pushmessage_listview_header, null);
		// Height 0 starts the header closed. The params created here are the ones
		// setVisiableHeight later casts to this class's LayoutParams.
		addView(mContainer, new LayoutParams(LayoutParams.FILL_PARENT, 0));
		setGravity(Gravity.BOTTOM);

		// findViewById searches this view's children, so these ids resolve only after the inflated
		// container has been added above.
		mProgressBar = findViewById(R.id.msg_header_progressbar);
		mHintView = (TextView) findViewById(R.id.msg_header_hint_textview);
		setState(0);
	}

	public void setState(int state) {
		// The spinner shows only in state 2. INVISIBLE rather than GONE keeps its space in the
		// layout.
		mProgressBar.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
		// Any state other than 1 or 2 gets the normal hint, so 0 and unknown values look the same.
		if (state == 1) {
			mHintView.setText("松开刷新数据");
		} else if (state == 2) {
			mHintView.setText("正在加载...");
		} else {
			mHintView.setText("下拉刷新");
		}
	}

	/**
	 * 设置可见高度，负值按0处理
	 */
	public void setVisiableHeight(int height) {
		// For example, a drag that works out to -15 leaves the header at 0, fully closed.
		if (height < 0)
			height = 0;
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Reads the params rather than getHeight(), so it returns the last value set even before a
		// layout pass has run.
		return mContainer.getLayoutParams().height;
	}
}
