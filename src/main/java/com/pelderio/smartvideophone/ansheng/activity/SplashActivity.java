/*
 * Startup screen that installs the crash handler and crash reporting, shows the splash layout in
 * portrait and logs app info. After 800 ms it opens UI_Home.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.pelderio.smartvideophone.ansheng.image.CrashHandler;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.tencent.bugly.crashreport.CrashReport;

public class SplashActivity extends BaseActivity {
	
	private void openHome() {
		Intent mainIntent = new Intent(this, UI_Home.class);
        startActivity(mainIntent);
        finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CrashHandler.getInstance().init(getApplicationContext());
		//异常上传
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
		
		// Must come before setContentView, which the platform enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
		
		AppLogger.getInstance().log("SplashActivity", AppInfo.describe());  
		
		
        // The Handler is created in onCreate, so the delayed runnable runs on the main thread.
        // Because openHome calls finish, Back from the home screen does not return here.
        new Handler().postDelayed(new Runnable() {
        	  
            @Override  
            public void run() {
            	openHome();  
            } 
        }, 800);  
            
	}
}
