/*
 * Runs the first step of an online report form: three choices (hurt or not; single, double or
 * more; can move or not) are restored from ReportStore, kept one-of-N by hand-written radio
 * listeners, and written back when Next is pressed. initViews also starts location and clears
 * saved answers older than 48 hours before reading them. Next either opens a dialog of call
 * buttons, when hurt is chosen or the "more" option is checked, or moves on to
 * OnlineReportStep2Activity. The title-bar cancel button confirms through a dialog, then returns
 * home and sends a cancel request, built from stored server and policy settings, on a background
 * thread.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.ReportStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

public class OnlineReportStep1Activity extends Activity {
	
	/**
	 * NextClickListener reads the checked state of this pair back as hasHurt; YesClickListener and
	 * NoClickListener keep the two mutually exclusive.
	 */
	private RadioButton yesRadio;
	private RadioButton noRadio;
	/**
	 * singleRadio, doubleRadio and moreRadio map to accident types 1, 2 and 3 in ReportStore; when
	 * none is checked, Next stores 3.
	 */
	private RadioButton singleRadio;
	private RadioButton doubleRadio;
	private RadioButton moreRadio;
	private RadioButton yesMoveRadio;
	private RadioButton noMoveRadio;
	/**
	 * Visible only while noMoveRadio is checked, both when answers are restored and when the user
	 * clicks.
	 */
	private TextView moveTipText;
	private Button nextButton;
	
	/**
	 * Must run after setContentView because it looks up the title-bar views; the left button
	 * simply closes this step while the right one goes through the abort dialog.
	 */
	private void setupTitleBar() {
        ((TextView)findViewById(R.id.txt)).setText("在线报案");
        
        Button leftBtn = (Button)findViewById(R.id.leftBtn); 
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
        
        Button rightBtn = (Button)findViewById(R.id.rightBtn); 
        rightBtn.setBackgroundColor(Color.TRANSPARENT);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText("取消");
        rightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showAbortDialog();
			}
		});
    }
	
    /**
     * Binds the views, then restores earlier answers so a user returning within 48 hours sees
     * their last choices.
     */
    public void initViews() {
    	
    	// Location is started as soon as the form opens, through the shared instance from
    	// getInstance.
    	LocationManager locationManager = LocationManager.getInstance(getApplicationContext());
    	locationManager.startLocation();
    	
		yesRadio = (RadioButton) findViewById(R.id.radioButton_yes);
		noRadio = (RadioButton) findViewById(R.id.radioButton_no);
		singleRadio = (RadioButton) findViewById(R.id.radioButton_single);
		doubleRadio = (RadioButton) findViewById(R.id.radioButton_double);
		moreRadio = (RadioButton) findViewById(R.id.radioButton_more);
		yesMoveRadio = (RadioButton) findViewById(R.id.radioButton_yes_move);
		noMoveRadio = (RadioButton) findViewById(R.id.radioButton_no_move);
		moveTipText = (TextView) findViewById(R.id.tv_move_tip);
		// Each radio gets its own listener that checks it and unchecks its siblings, so these
		// listeners enforce the one-of-N rule.
		yesRadio.setOnClickListener(new YesClickListener());
		noRadio.setOnClickListener(new NoClickListener());
		singleRadio.setOnClickListener(new SelectSingleListener());
		doubleRadio.setOnClickListener(new SelectDoubleListener());
		moreRadio.setOnClickListener(new SelectMoreListener());
		yesMoveRadio.setOnClickListener(new YesMoveListener());
		noMoveRadio.setOnClickListener(new NoMoveListener());
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new NextClickListener());
		
		ReportStore reportStore = new ReportStore(getApplicationContext());
		// 已存储信息有效期为 2 天(48小时)
		long startTime = reportStore.getStoreStartTime();
		long currentTime = System.currentTimeMillis();
		// Elapsed milliseconds are cut to whole hours by integer division, so 47 h 59 min gives 47
		// and keeps the data, while exactly 48 h gives 48 and clears it.
		if ((currentTime - startTime) / 3600000 >= 48) {
			reportStore.clearAll();
		}
		
		// Read after the possible clearAll, so expired answers fall back to whatever ReportStore
		// returns once cleared.
		boolean hasHurt = reportStore.hasHurt();
		if (hasHurt) {
			yesRadio.setChecked(true);
			noRadio.setChecked(false);
		} else {
			yesRadio.setChecked(false);
			noRadio.setChecked(true);
		}
		
		boolean canMove = reportStore.canMove();
		if (canMove) {
			yesMoveRadio.setChecked(true);
			noMoveRadio.setChecked(false);
			moveTipText.setVisibility(View.GONE);
		} else {
			yesMoveRadio.setChecked(false);
			noMoveRadio.setChecked(true);
			moveTipText.setVisibility(View.VISIBLE);
		}
		
		// A value other than 1, 2 or 3 leaves all three at their layout state; pressing Next then
		// stores type 3.
		int accidentType = reportStore.getAccidentType();
		if(accidentType == 1){
			singleRadio.setChecked(true);
			doubleRadio.setChecked(false);
			moreRadio.setChecked(false);
		} else if(accidentType == 2){
			singleRadio.setChecked(false);
			doubleRadio.setChecked(true);
			moreRadio.setChecked(false);
		} else if(accidentType == 3){
			singleRadio.setChecked(false);
			doubleRadio.setChecked(false);
			moreRadio.setChecked(true);
		}
		
	}
	
	/**
	 * Mirrors the restore logic in initViews, so both places must change together when options
	 * change.
	 */
	public class YesClickListener implements OnClickListener {

		public void onClick(View v) {
			yesRadio.setChecked(true);
			noRadio.setChecked(false);
		}
		
	}
	
	public class NoClickListener implements OnClickListener {

		public void onClick(View v) {
			yesRadio.setChecked(false);
			noRadio.setChecked(true);
		}
		
	}
	
	public class YesMoveListener implements OnClickListener {

		public void onClick(View v) {
			yesMoveRadio.setChecked(true);
			noMoveRadio.setChecked(false);
			moveTipText.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Unlike the hurt and type pairs, the move pair also toggles moveTipText.
	 */
	public class NoMoveListener implements OnClickListener {

		public void onClick(View v) {
			yesMoveRadio.setChecked(false);
			noMoveRadio.setChecked(true);
			moveTipText.setVisibility(View.VISIBLE);
		}
		
	}
	
	public class SelectSingleListener implements OnClickListener {

		public void onClick(View v) {
			singleRadio.setChecked(true);
			doubleRadio.setChecked(false);
			moreRadio.setChecked(false);
		}
		
	}
	
	public class SelectDoubleListener implements OnClickListener {

		public void onClick(View v) {
			singleRadio.setChecked(false);
			doubleRadio.setChecked(true);
			moreRadio.setChecked(false);
		}
		
	}

	public class SelectMoreListener implements OnClickListener {

		public void onClick(View v) {
			singleRadio.setChecked(false);
			doubleRadio.setChecked(false);
			moreRadio.setChecked(true);
		}
		
	}
	
	public class NextClickListener implements OnClickListener {

		public void onClick(View v) {
			
			// A fresh start time is saved with every answer, which restarts the 48-hour window
			// checked in initViews.
			ReportStore reportStore = new ReportStore(getApplicationContext());
			reportStore.setStoreStartTime(System.currentTimeMillis());
			
			reportStore.setHasHurt(yesRadio.isChecked());
			
			// Single wins over double, and the else branch stores 3 even when no option is
			// checked.
			if(singleRadio.isChecked()){
				reportStore.setAccidentType(1);
			} else if(doubleRadio.isChecked()){
				reportStore.setAccidentType(2);
			} else {
				reportStore.setAccidentType(3);
			}
			
			if (yesMoveRadio.isChecked()) {
				reportStore.setCanMove(true);
			} else {
				reportStore.setCanMove(false);
			}
			
			// Hurt or type 3 stops the flow at the call dialog instead of advancing, although the
			// answers are already saved.
			if (yesRadio.isChecked() || moreRadio.isChecked()) {
				showCallDialog();
			} else {
				Intent intent = new Intent();
				intent.setClass(OnlineReportStep1Activity.this,  OnlineReportStep2Activity.class);
				// Here the type is 1 or 2, because type 3 took the other branch, so IS_SINGLE is
				// true exactly for type 1.
				intent.putExtra("IS_SINGLE", singleRadio.isChecked());
				startActivity(intent);
			}
		}
		
	}
	
	/**
	 * Uses a custom layout inside a plain Dialog; starting a call leaves the dialog open, and only
	 * the close button dismisses it.
	 */
	public void showCallDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		View view = inflater.inflate(R.layout.ui_alert_dial_dialog, null);
		Button dial95550Button = (Button) view.findViewById(R.id.dial95550);
		Button dial110Button = (Button) view.findViewById(R.id.negativeButton);
		Button dial120Button = (Button) view.findViewById(R.id.positiveButton);
		Button closeButton = (Button) view.findViewById(R.id.button_close);
		dial95550Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialer, which the
				// platform allows only with the CALL_PHONE permission; NEW_TASK starts the phone
				// app in its own task.
				Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + "95550"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		dial110Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + "110"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		dial120Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + "120"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
	
	/**
	 * Asks for confirmation before dropping the report; the negative button only dismisses.
	 */
	public void showAbortDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		View view = inflater.inflate(R.layout.ui_alert_report_abort_dialog, null);
		Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
		Button positiveButton = (Button) view.findViewById(R.id.positiveButton);
		positiveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dismissing before finish keeps the dialog window from outliving the activity.
				dialog.dismiss();
				
				Intent intent = new Intent();
				intent.setClass(OnlineReportStep1Activity.this,  UI_Home.class);
				startActivity(intent);
				//发起取消报案请求
				cancelReport();
				// Removes this step from the back stack, so going back from home does not return
				// to it.
				finish();
			}
		});
		negativeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
	
	/**
	 * Sends a cancel request and returns at once; the network call runs on a new plain thread, and
	 * nothing here waits for its result.
	 */
	public void cancelReport() {
		
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
    	String ip = serverPrefs.getWebIp();
    	int port = serverPrefs.getWebPort();
		
		PrefStore store = new PrefStore(getApplicationContext());
		// A missing policy number defaults to an empty string, which leaves that parameter empty
		// in the URL.
		String voluntaryPolicyNumber = store.getString("PolicyInfo_voluntaryPolicyNumber", "");
		String ctplPolicyNumber = store.getString("PolicyInfo_ctplPolicyNumber", "");
		
		String url = "http://IP:PORT/AxatpServer/CancelReport?voluntaryPolicyNumber=xx&ctplPolicyNumber=xx";
		url = url.replace("IP:", ip + ":").replace(":PORT", ":" + port);
		url = url.replace("voluntaryPolicyNumber=xx", "voluntaryPolicyNumber=" + voluntaryPolicyNumber);
		url = url.replace("ctplPolicyNumber=xx", "ctplPolicyNumber=" + ctplPolicyNumber);
		
        // The constant and null are passed to WebGetThread as given; the Runnable runs on a new
        // Thread so the request stays off the UI thread.
        WebGetThread cancelReport = new WebGetThread(url, 615, null);
        new Thread(cancelReport).start();
        
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must come before setContentView or the platform throws, and
        // setupTitleBar and initViews then need the inflated layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_online_report_step01);
        
        setupTitleBar();
        
        initViews();
        
    }

}
