/*
 * Shows a guide screen titled 我的报案. It has a back button that finishes the activity, square guide
 * images in a paged HK_ScrollLayout with matching dots, and a tip overlay. The order in onCreate
 * matters: initViews stores topTipImage, which showTopTip then reads. Page changes arrive through
 * onPageSelected, which calls updateIndicator to mark the dot for that page. The tip's visibility
 * comes from the PrefStore key UI_USER_GUIDE_FLAG, the same key that the policy and loss guide
 * screens use.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.views.HK_ScrollLayout;
import com.pelderio.smartvideophone.ansheng.views.PageChangeListener;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.PrefStore;

public class UI_UserGuide_Baoan extends Activity implements PageChangeListener {

    // ::: 图片部分
	private ImageView topTipImage;
	private ImageView guideImage05;
	private ImageView guideImage06;
	private ImageView guideImage07;
	private ImageView guideImage08;
	private ImageView guideImage09;

	// ::: 滑动部分
	private HK_ScrollLayout scrollLayout;
	/**
	 * Sized to the number of pages; the dot at the selected page is the one whose enabled state is
	 * false.
	 */
	private ImageView[] indicators;
	private int currentIndex;
	private int pageCount;
	private LinearLayout indicatorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to precede setContentView, since Android rejects feature requests made after the
		// content exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉应用名称
		
		setContentView(R.layout.ui_userguide_baoan);

		initViews();

		setupTitleBar();
		
		showTopTip();
		
	}
	
	private void setupTitleBar(){
		Button btn = (Button) findViewById(R.id.leftBtn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		TextView title = (TextView) findViewById(R.id.txt);
		title.setText("我的报案");
	}
	
	private void initViews(){
		
		// ::: 初始化图片
		topTipImage=(ImageView)findViewById(R.id.img_top_tip);
		guideImage05 = (ImageView) findViewById(R.id.img_guide_05);
		guideImage06 = (ImageView) findViewById(R.id.img_guide_06);
		guideImage07 = (ImageView) findViewById(R.id.img_guide_07);
		guideImage08 = (ImageView) findViewById(R.id.img_guide_08);
		guideImage09 = (ImageView) findViewById(R.id.img_guide_09);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Each guide image becomes a square this many pixels wide, for example 1080 - 20 = 1060 on
		// a 1080-pixel display.
		int screenWidth = wm.getDefaultDisplay().getWidth()-20;
		
		RelativeLayout.LayoutParams param = null;
		
		// Casting to RelativeLayout.LayoutParams requires a RelativeLayout parent; otherwise this
		// line throws ClassCastException.
		param = (RelativeLayout.LayoutParams) guideImage05.getLayoutParams();
		param.height = screenWidth;
		param.width = screenWidth;
		guideImage05.setLayoutParams(param);
		
		param = (RelativeLayout.LayoutParams) guideImage06.getLayoutParams();
		param.height = screenWidth;
		param.width = screenWidth;
		guideImage06.setLayoutParams(param);
		
		param = (RelativeLayout.LayoutParams) guideImage07.getLayoutParams();
		param.height = screenWidth;
		param.width = screenWidth;
		guideImage07.setLayoutParams(param);
		
		param = (RelativeLayout.LayoutParams) guideImage08.getLayoutParams();
		param.height = screenWidth;
		param.width = screenWidth;
		guideImage08.setLayoutParams(param);
		
		param = (RelativeLayout.LayoutParams) guideImage09.getLayoutParams();
		param.height = screenWidth;
		param.width = screenWidth;
		guideImage09.setLayoutParams(param);
		

		// ::: 初始化翻页圆点
		scrollLayout = (HK_ScrollLayout) findViewById(R.id.ScrollLayout_login_guide);
		indicatorLayout = (LinearLayout) findViewById(R.id.mobile_guide_llayout);

		// Sizes the dot array from the scroll layout's children, so indicatorLayout needs at least
		// as many ImageView children, and a layout with no pages would fail at index 0 below.
		pageCount = scrollLayout.getChildCount();
		indicators = new ImageView[pageCount];

		for (int i = 0; i < pageCount; i++) {
			indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
			indicators[i].setEnabled(true);
			indicators[i].setTag(i);
		}

		currentIndex = 0;
		// The first page counts as selected on entry, so its dot is the disabled one.
		indicators[currentIndex].setEnabled(false);

		// Set after the array is built so that page callbacks find the indicators filled.
		scrollLayout.setOnPageChangeListener(this);
		
	}

	public void showTopTip() {
		PrefStore sp = new PrefStore(getApplicationContext());
		// True by default, so the tip stays visible until a touch on it saves false.
		boolean first_run = sp.getBoolean("UI_USER_GUIDE_FLAG", true);
		if (first_run) {
			topTipImage.setVisibility(View.VISIBLE);
		} else {
			topTipImage.setVisibility(View.GONE);
		}
		// A touch of any kind saves false and hides the tip at once; returning true keeps the
		// touch from passing through to the views below.
		topTipImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				PrefStore sp = new PrefStore(getApplicationContext());
				sp.setBoolean("UI_USER_GUIDE_FLAG", false);
				topTipImage.setVisibility(View.GONE);
				return true;
			}
		});
	}

	@Override
	public void onPageSelected(int page) {
		updateIndicator(page);
	}

	/**
	 * Ignores positions that are not valid page indexes (with 4 pages only 0 to 3 pass),
	 * re-enables all dots, then disables the dot at position so that dot marks the current page.
	 */
	public void updateIndicator(int position) {

		pageCount = scrollLayout.getChildCount();

		if (position < 0 || position > pageCount - 1) {
			return;
		}

		for (int i = 0; i < pageCount; i++) {
			indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
			indicators[i].setEnabled(true);
			indicators[i].setTag(i);
		}

		indicators[position].setEnabled(false);

	}
	
}
