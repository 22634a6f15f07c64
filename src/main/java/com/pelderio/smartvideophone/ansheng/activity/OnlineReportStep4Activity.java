/*
 * Lets the user pick an accident reason from a list of buttons and records the choice in
 * ReportStore before closing. initViews shows a different subset by accident type: type 1 hides
 * the 001 button, while other types hide 01 to 04 and leave 001 and 05. The reason passed in the
 * SELECT_REASON extra is matched against the button texts to show the image beside the current
 * choice. Each click stores the button's text and a fixed index string, then finishes, so the
 * choice leaves this screen only through ReportStore. The cancel path repeats the first step's
 * abort dialog and cancel request.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.ReportStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

public class OnlineReportStep4Activity extends Activity {
	
	/**
	 * The button texts serve both as the stored reason values and as the keys matched against
	 * SELECT_REASON, so changing a label changes what is saved and what is matched.
	 */
	private Button reason001Button;
	private Button reason01Button;
	private Button reason02Button;
	private Button reason03Button;
	private Button reason04Button;
	private Button reason05Button;
	
	/**
	 * Each image pairs with the button of the same suffix and is made visible to mark the selected
	 * reason.
	 */
	private ImageView image001;
	private ImageView image01;
	private ImageView image02;
	private ImageView image03;
	private ImageView image04;
	private ImageView image05;
	
    /**
     * Same title-bar wiring as the first step: back finishes, and cancel goes through
     * showAbortDialog.
     */
    private void setupTitleBar() {
        ((TextView)findViewById(R.id.txt)).setText("事故情况");
        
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
     * The fields must be bound before hideAllImages runs, because it dereferences every image.
     */
    public void initViews() {
		reason001Button = (Button) findViewById(R.id.btn_001);
		reason01Button = (Button) findViewById(R.id.btn_01);
		reason02Button = (Button) findViewById(R.id.btn_02);
		reason03Button = (Button) findViewById(R.id.btn_03);
		reason04Button = (Button) findViewById(R.id.btn_04);
		reason05Button = (Button) findViewById(R.id.btn_05);
		
		image001 = (ImageView) findViewById(R.id.iv_001);
		image01 = (ImageView) findViewById(R.id.iv_01);
		image02 = (ImageView) findViewById(R.id.iv_02);
		image03 = (ImageView) findViewById(R.id.iv_03);
		image04 = (ImageView) findViewById(R.id.iv_04);
		image05 = (ImageView) findViewById(R.id.iv_05);
		
		reason001Button.setOnClickListener(new Reason001Listener());
		
		reason01Button.setOnClickListener(new Reason01Listener());
		reason02Button.setOnClickListener(new Reason02Listener());
		reason03Button.setOnClickListener(new Reason03Listener());
		reason04Button.setOnClickListener(new Reason04Listener());
		reason05Button.setOnClickListener(new Reason05Listener());
		
		// Starts with every marker hidden, so at most one is turned on below.
		hideAllImages();
		ReportStore reportStore = new ReportStore(getApplicationContext());
		int accidentType = reportStore.getAccidentType();
		
		Intent intent = getIntent();
        // When the extra is absent, selectReason is null and every equals check returns false, so
        // no marker is shown.
        String selectReason = intent.getStringExtra("SELECT_REASON");
        
		// Type 1 offers 01 to 05; any other value, including one never set, takes the else branch.
		if(accidentType == 1) {
			reason001Button.setVisibility(View.GONE);
			image001.setVisibility(View.GONE);
			if(reason01Button.getText().toString().equals(selectReason)) {
				image01.setVisibility(View.VISIBLE);
			} else if(reason02Button.getText().toString().equals(selectReason)) {
				image02.setVisibility(View.VISIBLE);
			} else if(reason03Button.getText().toString().equals(selectReason)) {
				image03.setVisibility(View.VISIBLE);
			} else if(reason04Button.getText().toString().equals(selectReason)) {
				image04.setVisibility(View.VISIBLE);
			} else if(reason05Button.getText().toString().equals(selectReason)) {
				image05.setVisibility(View.VISIBLE);
			}
		} else {
			// Only 001 and 05 remain for accidents that are not type 1.
			reason01Button.setVisibility(View.GONE);
			image01.setVisibility(View.GONE);
			
			reason02Button.setVisibility(View.GONE);
			image02.setVisibility(View.GONE);
			
			reason03Button.setVisibility(View.GONE);
			image03.setVisibility(View.GONE);
			
			reason04Button.setVisibility(View.GONE);
			image04.setVisibility(View.GONE);
			
			// Matching stops at the first equal text, so if two buttons shared a label only the
			// earlier one would be marked.
			if(reason001Button.getText().toString().equals(selectReason)) {
				image001.setVisibility(View.VISIBLE);
			} else if(reason05Button.getText().toString().equals(selectReason)) {
				image05.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * The listeners call this before showing their own marker, so only one is visible.
	 */
	public void hideAllImages() {
		image001.setVisibility(View.GONE);
		image01.setVisibility(View.GONE);
		image02.setVisibility(View.GONE);
		image03.setVisibility(View.GONE);
		image04.setVisibility(View.GONE);
		image05.setVisibility(View.GONE);
	}
	
	/**
	 * The index strings do not follow screen order: 001 stores "6" while 01 to 05 store "1" to
	 * "5".
	 */
	public class Reason001Listener implements OnClickListener {

		public void onClick(View v) {
			hideAllImages();
			image001.setVisibility(View.VISIBLE);
			
			ReportStore reportStore = new ReportStore(getApplicationContext());
			reportStore.setReason(reason001Button.getText().toString());
            reportStore.setReasonIndex("6");
            // No result Intent is set, so the screen that started this one learns the choice only
            // through ReportStore.
            finish();
		}
		
	}
	
	/**
	 * Same steps as Reason001Listener with index "1"; the listeners for 02 to 05 repeat the
	 * pattern with their own button and index.
	 */
	public class Reason01Listener implements OnClickListener {

		public void onClick(View v) {
			hideAllImages();
			image01.setVisibility(View.VISIBLE);
			
			ReportStore reportStore = new ReportStore(getApplicationContext());
			reportStore.setReason(reason01Button.getText().toString());
            reportStore.setReasonIndex("1");
            finish();
		}
		
	}
	
	public class Reason02Listener implements OnClickListener {

		public void onClick(View v) {
			hideAllImages();
			image02.setVisibility(View.VISIBLE);
			
			ReportStore reportStore = new ReportStore(getApplicationContext());
			reportStore.setReason(reason02Button.getText().toString());
            reportStore.setReasonIndex("2");
            finish();
		}
		
	}
	
	public class Reason03Listener implements OnClickListener {

		public void onClick(View v) {
			hideAllImages();
			image03.setVisibility(View.VISIBLE);
			
			ReportStore reportStore = new ReportStore(getApplicationContext());
			reportStore.setReason(reason03Button.getText().toString());
            reportStore.setReasonIndex("3");
            finish();
		}
		
	}
	
	public class Reason04Listener implements OnClickListener {

		public void onClick(View v) {
			hideAllImages();
			image04.setVisibility(View.VISIBLE);
			
			ReportStore reportStore = new ReportStore(getApplicationContext());
			reportStore.setReason(reason04Button.getText().toString());
            reportStore.setReasonIndex("4");
            finish();
		}
		
	}
	
	public class Reason05Listener implements OnClickListener {

		public void onClick(View v) {
			hideAllImages();
			image05.setVisibility(View.VISIBLE);
			
			ReportStore reportStore = new ReportStore(getApplicationContext());
			reportStore.setReason(reason05Button.getText().toString());
            reportStore.setReasonIndex("5");
            finish();
		}
		
	}
	
	
	/**
	 * The positive button dismisses, opens UI_Home, sends the cancel request and finishes; the
	 * negative button only dismisses.
	 */
	public void showAbortDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		View view = inflater.inflate(R.layout.ui_alert_report_abort_dialog, null);
		Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
		Button positiveButton = (Button) view.findViewById(R.id.positiveButton);
		positiveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dismissed before finish so the dialog window does not stay attached to a
				// finishing activity.
				dialog.dismiss();
				
				Intent intent = new Intent();
				intent.setClass(OnlineReportStep4Activity.this,  UI_Home.class);
				startActivity(intent);
				//发起取消报案请求
				cancelReport();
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
	 * Builds the URL the same way as the first step: IP, PORT and both policy numbers are replaced
	 * as plain text, and empty policy values give empty parameters.
	 */
	public void cancelReport() {
		
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
    	String ip = serverPrefs.getWebIp();
    	int port = serverPrefs.getWebPort();
		
		PrefStore store = new PrefStore(getApplicationContext());
		String voluntaryPolicyNumber = store.getString("PolicyInfo_voluntaryPolicyNumber", "");
		String ctplPolicyNumber = store.getString("PolicyInfo_ctplPolicyNumber", "");
		
		String url = "http://IP:PORT/AxatpServer/CancelReport?voluntaryPolicyNumber=xx&ctplPolicyNumber=xx";
		url = url.replace("IP:", ip + ":").replace(":PORT", ":" + port);
		url = url.replace("voluntaryPolicyNumber=xx", "voluntaryPolicyNumber=" + voluntaryPolicyNumber);
		url = url.replace("ctplPolicyNumber=xx", "ctplPolicyNumber=" + ctplPolicyNumber);
		
        WebGetThread cancelReport = new WebGetThread(url, 615, null);
        // The thread is started and never joined, so the activity can finish while the request is
        // still running.
        new Thread(cancelReport).start();
        
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must precede setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Shares this layout with OnlineReportStep3Activity.
        setContentView(R.layout.activity_online_report_step04);
        
        setupTitleBar();
        
        initViews();
        
    }

}
