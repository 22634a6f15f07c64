/*
 * Shows the usage guide menu: a title bar with a back button and three text entries, each opening
 * its own guide screen. Views are looked up and listeners attached once in onCreate, after the
 * layout is set.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

public class UI_UserGuide extends Activity {
	/**
	 * Each entry listener starts its guide activity on top without finishing this one, so Back
	 * returns to this menu.
	 */
	public class BaoanClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(UI_UserGuide.this, UI_UserGuide_Baoan.class);
			startActivity(intent);
		}
	}

	public class BaodanFuwuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(UI_UserGuide.this, UI_UserGuide_BaoDanFuwu.class);
			startActivity(intent);
		}
	}

	public class DingsunClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(UI_UserGuide.this, UI_UserGuide_Dingsun.class);
			startActivity(intent);
		}
	}

	private TextView baoanText;
	private TextView dingsunText;
	private TextView baodanFuwuText;

	/**
	 * The left title button is made visible here and only finishes the activity; the title text is
	 * set in code, not taken from the layout.
	 */
	private void initTitleBar() {
		Button leftBtn = (Button) findViewById(R.id.leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UI_UserGuide.this.finish();
			}
		});
		TextView txt = (TextView) findViewById(R.id.txt);
		txt.setText("使用指南");
	}

	public void initTextViews() {
		baoanText = (TextView) findViewById(R.id.txt_baoan);
		dingsunText = (TextView) findViewById(R.id.txt_dingsun);
		baodanFuwuText = (TextView) findViewById(R.id.txt_baodanfuwu);

		dingsunText.setOnClickListener(new DingsunClickListener());
		baoanText.setOnClickListener(new BaoanClickListener());
		baodanFuwuText.setOnClickListener(new BaodanFuwuClickListener());
	}

	/**
	 * Keeps the default behaviour of finishing at once, with no confirmation dialog as on the OCR
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_user_guide);
		initTitleBar();
		initTextViews();
	}

}
