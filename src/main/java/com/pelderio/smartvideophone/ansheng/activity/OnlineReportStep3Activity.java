/*
 * Shows an accident-situation screen that loads the same layout as OnlineReportStep4Activity and
 * sets the title. Both title-bar buttons finish the activity, and initContent is empty, so nothing
 * in the content area is bound.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

public class OnlineReportStep3Activity extends Activity {
	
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
        rightBtn.setTextColor(Color.WHITE);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText("取消");
        // Unlike the other steps, cancel here just closes the screen, with no abort dialog and no
        // cancel request.
        rightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
    }

    public void initContent() {
		
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must precede setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_online_report_step04);
        
        setupTitleBar();
        
        initContent();
        
    }

}
