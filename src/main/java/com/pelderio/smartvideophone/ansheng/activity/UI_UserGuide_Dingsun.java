/*
 * Shows a guide screen titled 我的定损, with three square guide images in a paged HK_ScrollLayout, a
 * row of page dots, a back button that finishes the activity, and a tip overlay. Unlike the other
 * guide screens, showTopTip looks up the tip image itself, so it does not depend on initViews
 * running first. When HK_ScrollLayout reports a new page through onPageSelected, updateIndicator
 * marks the dot for that page. The tip is driven by the PrefStore key UI_USER_GUIDE_FLAG, which
 * the other guide screens also use.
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

public class UI_UserGuide_Dingsun extends Activity implements
		PageChangeListener {

	private ImageView topTipImage;
	private ImageView guideImage02;
	private ImageView guideImage03;
	private ImageView guideImage04;

	// ::: 滑动部分
	private HK_ScrollLayout scrollLayout;
	/**
	 * Holds one dot per page; the selected page's dot is kept disabled while all others are
	 * enabled.
	 */
	private ImageView[] indicators;
	private int currentIndex;
	private int pageCount;
	private LinearLayout indicatorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call is only accepted before setContentView; Android refuses it once the content
		// has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉应用名称

		setContentView(R.layout.ui_userguide_dingsun);

		initViews();

		setupTitleBar();

		showTopTip();

	}

	private void setupTitleBar() {
		Button btn = (Button) findViewById(R.id.leftBtn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.txt);
		title.setText("我的定损");
	}

	private void initViews() {

		// ::: 初始化图片
		guideImage02 = (ImageView) findViewById(R.id.img_guide_02);
		guideImage03 = (ImageView) findViewById(R.id.img_guide_03);
		guideImage04 = (ImageView) findViewById(R.id.img_guide_04);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Width and height for each of the three guide images, for example 700 × 700 on a
		// 720-pixel-wide display.
		int screenWidth = wm.getDefaultDisplay().getWidth() - 20;

		RelativeLayout.LayoutParams param = null;

		// The parent of each image must be a RelativeLayout, or this cast throws
		// ClassCastException.
		param = (RelativeLayout.LayoutParams) guideImage02.getLayoutParams();
		param.height = screenWidth;
		param.width = screenWidth;
		guideImage02.setLayoutParams(param);

		param = (RelativeLayout.LayoutParams) guideImage03.getLayoutParams();
		param.height = screenWidth;
		param.width = screenWidth;
		guideImage03.setLayoutParams(param);

		param = (RelativeLayout.LayoutParams) guideImage04.getLayoutParams();
		param.height = screenWidth;
		param.width = screenWidth;
		guideImage04.setLayoutParams(param);

		// ::: 初始化翻页圆点
		scrollLayout = (HK_ScrollLayout) findViewById(R.id.ScrollLayout_login_guide);
		indicatorLayout = (LinearLayout) findViewById(R.id.mobile_guide_llayout);

		// indicatorLayout must contain at least one ImageView per scroll page, and at least one
		// page must exist, or the lookups below fail.
		pageCount = scrollLayout.getChildCount();
		indicators = new ImageView[pageCount];

		for (int i = 0; i < pageCount; i++) {
			indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
			indicators[i].setEnabled(true);
			indicators[i].setTag(i);
		}

		currentIndex = 0;
		// Marks page 0 as the starting page by disabling its dot.
		indicators[currentIndex].setEnabled(false);

		scrollLayout.setOnPageChangeListener(this);

	}

	public void showTopTip() {
		// Looked up here rather than in initViews, so this method works whatever the call order in
		// onCreate.
		topTipImage = (ImageView) findViewById(R.id.img_top_tip);
		
		PrefStore sp = new PrefStore(getApplicationContext());
		// Defaults to true, so the tip stays visible until a touch stores false.
		boolean first_run = sp.getBoolean("UI_USER_GUIDE_FLAG",
				true);
		if (first_run) {
			topTipImage.setVisibility(View.VISIBLE);
		} else {
			topTipImage.setVisibility(View.GONE);
		}

		// Returning true consumes the touch, so the first contact both hides the tip and keeps the
		// touch from reaching the views below.
		topTipImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 首次运行, 不再显示提示, "以后不再提示"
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
	 * Positions outside 0 to page count minus 1 are ignored (with 3 pages, position 3 does
	 * nothing); otherwise every dot is re-enabled and only the dot at position is disabled.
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
