/*
 * Wraps an inflated footer layout and uses its content view's bottom margin as the pull-up
 * distance. HK_PushMessageView grows that margin while the user drags past the last row, animates
 * it back to zero, and switches setState between the normal, ready and loading displays. hide and
 * show collapse or restore the content height when loading more is turned off or on.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

public class HK_PushMessageViewFooter extends LinearLayout {
    private Context mContext;

    /**
     * Target of both the height changes in hide/show and the bottom margin read and written as the
     * pull distance.
     */
    private View mContentView;
    private View mProgressBar;
    private TextView mHintView;
    

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
    
    public HK_PushMessageViewFooter(Context context) {
        super(context);
        initView(context);
    }
    
    public HK_PushMessageViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // Inflated without a parent, so its layout params are set explicitly once it has been
        // added.
        LinearLayout moreView = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.hk_pushmessage_listview_footer, null);
        addView(moreView);
        moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        mContentView = moreView.findViewById(R.id.xlistview_footer_content);
        mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
        mHintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview);
    }
    
    
    public void hide() {
        LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
        lp.height = 0;
        mContentView.setLayoutParams(lp);
    }
    

    public void show() {
        LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        mContentView.setLayoutParams(lp);
    }


	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		return lp.bottomMargin;
	}
	
	/**
	 * 设置底部边距，负值忽略
	 * @param height
	 */
	public void setBottomMargin(int height) {
		// Negative values are dropped and the old margin is kept: a margin of 10 with a pull-back
		// delta of -30 gives -20, so the margin stays at 10.
		if (height < 0)
			return;
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	/**
	 * Hides the hint and the progress bar first, then shows one of them; any state other than
	 * READY or LOADING shows the normal hint.
	 */
	public void setState(int state) {
		mHintView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintView.setVisibility(View.INVISIBLE);
		if (state == STATE_READY) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText("松开载入更多");
		} else if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText("查看更多");
		}	
	}
	

}
