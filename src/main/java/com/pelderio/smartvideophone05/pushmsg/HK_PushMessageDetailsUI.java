/*
 * Shows one stored push message as a web page. onCreate reads the message id from the "id" extra
 * and fetches the message from PushMessageDao. It loads the message's URL into a WebView with zoom
 * and JavaScript enabled. Without an id it shows a toast and closes.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;

public class HK_PushMessageDetailsUI extends Activity{
	private String tag = this.getClass().getSimpleName();
	  private WebView webView;
	private void setupTitleBar() {		  
		  TextView topTV = (TextView)findViewById(R.id.txt); 
		  topTV.setText("公共信息平台"); 
		  
		  Button leftBtn = (Button)findViewById(R.id.leftBtn); 
		  leftBtn.setVisibility(View.VISIBLE);
		  leftBtn.setOnClickListener(new Button.OnClickListener(){  
		     public void onClick(View v) {   
		    	HK_PushMessageDetailsUI.this.finish();
		     }
		  });
	}	
	  public void showToast(String toast) {
		    Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
		  }
	@Override
  	public void onBackPressed() {
			super.onBackPressed();
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  	  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  	  AppLogger.getInstance().log(tag, "oncreate");
	  	  Intent i = getIntent();
	  	  // -1 is returned when the extra is absent, so it marks a missing id.
	  	  int msgId = i.getIntExtra("id", -1);
	  	  if (msgId == -1){
	  		showToast("参数获取失败");
	  		// finish does not leave onCreate; it is the else branch that keeps the layout and
	  		// WebView from being set up.
	  		finish();
	  	  }
	  	  else{
		        setContentView(R.layout.hk_pushmessage_listdetailsui);
				  webView = (WebView) findViewById(R.id.msg_webView);
		        // setupTitleBar must follow setContentView because it looks up the title views in
		        // that layout.
		        setupTitleBar();
				

		        webView.getSettings().setBuiltInZoomControls(true);
		           
		        webView.getSettings().setSupportZoom(true);  
		        webView.getSettings().setJavaScriptEnabled(true);
		           
		        webView.getSettings().setBlockNetworkImage(false);
		      	  
		      	  // Loading the URL here and returning true keeps every followed link inside this
		      	  // WebView.
		      	  webView.setWebViewClient(new WebViewClient(){
		      		  public boolean shouldOverrideUrlLoading(WebView view, String url) {
		      			  webView.loadUrl(url);
		      			  return true;
		      		  }
		      		  });
		      	    PushMessage msg = new PushMessageDao(getApplicationContext()).getById(msgId);
		      	    AppLogger.getInstance().log(tag, msg.getUrl());
		      	  webView.loadUrl(msg.getUrl());
	  	  }
	}
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	}
    @Override
    protected void onResume() {
      super.onResume();
    }	
}
