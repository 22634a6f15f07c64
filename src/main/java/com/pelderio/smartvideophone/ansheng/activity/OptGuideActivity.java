/*
 * Shows a screen with a back button, a title and one guide image. The image is stretched to nearly
 * the full screen width and keeps its 720 by 1169 proportions.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

public class OptGuideActivity extends Activity
{
	private ImageView guideImage;

	// 初始化标题
	private void initTitleBar() {
		// 后退
		Button btn_back = (Button) findViewById(R.id.leftBtn);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						OptGuideActivity.this.finish();
					}
				});

		TextView titleText = (TextView) findViewById(R.id.txt);
		titleText.setText("理赔流程介绍");
	}

	/**
	 * Sizes the image view from the display width. It relies on the view's parent being a
	 * RelativeLayout, because its layout params are cast to that type.
	 */
	public void resizeGuideImage() {
		guideImage = (ImageView) findViewById(R.id.img_opt_guide);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// 得到屏幕宽度
		int width = wm.getDefaultDisplay().getWidth() - 20;
		RelativeLayout.LayoutParams ll2 = (RelativeLayout.LayoutParams) guideImage
				.getLayoutParams();
		// 得到图片真实尺寸
		int realHeight = 1169;
		// Height is width times 1169 over 720, with the multiply done first so integer division
		// loses at most one pixel. A 720-pixel screen gives width 700 and height 818300 / 720 =
		// 1136.
		int realWidth = 720;
		// 根据比例缩放尺寸
		ll2.height = width * realHeight / realWidth;
		ll2.width = width;
		guideImage.setLayoutParams(ll2);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, and the platform enforces
		// that order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_optguide);

		initTitleBar();
		// 调整图片大小
		resizeGuideImage();
	}
}
