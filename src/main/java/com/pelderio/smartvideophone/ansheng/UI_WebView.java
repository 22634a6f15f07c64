/*
 * Shows a page whose URL and title come from the intent extras WEB_VIEW_URL and WEB_VIEW_TITLE,
 * under a title bar whose button closes the screen. The WebViewClient shows a spinner dialog when
 * a page starts and dismisses it when the page finishes, when an error arrives or after eight
 * seconds. All of these share the progressDialog field, and each dismissal sets it to null so the
 * others skip it.
 */
package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;

public class UI_WebView extends Activity {
	private WebView webView;
	private String url;
	private String title;

	private ProgressDialog progressDialog = null;

	private void initTitleBar() {

		// The button found under R.id.leftBtn is made visible and finishes the activity when
		// clicked.
		Button btnRight = (Button) findViewById(R.id.leftBtn);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				UI_WebView.this.finish();
			}
		});

		TextView account = (TextView) findViewById(R.id.txt);
		// Concatenation turns a missing title extra into the text "null" instead of throwing.
		account.setText("" + title);
	}

	public void initWebView() {
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			// Timeout in milliseconds after which the loading dialog is hidden.
			private final int WAIT_MAX_TIME = 8*1000;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AppLogger.getInstance().log("shouldOverrideUrlLoading", "URL:" + url);
				
				// The default returns false, so the WebView loads the link itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					AppLogger.getInstance().log("onPageFinished", "hide the page");
				}

				AppLogger.getInstance().log("onPageFinished", "URL:" + url);

				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// An earlier dialog, for example one left by a redirect, is dismissed so that only
				// one dialog is ever showing.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					AppLogger.getInstance().log("onPageStarted", "hide the page");
				}

				try {
					progressDialog = new ProgressDialog(UI_WebView.this);
					progressDialog.setTitle("提示");
					progressDialog.setMessage("正在加载数据");
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(true);
					progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();
					
				
					final Handler handler = new Handler();
					
					// hide the progress dialog if the page has not finished loading in time
					final Runnable runnable = new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The timer is not cancelled when loading ends, so when it
									// fires it dismisses whatever dialog is current then, which
									// may belong to a later page start.
									if (progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
										AppLogger.getInstance().log("onPageStarted", "hide the page");
									}
								}
							});
						}
					};
					
					handler.postDelayed(runnable,WAIT_MAX_TIME);
						
					
				} catch (Exception e) {
					AppLogger.getInstance().log("onPageStarted", "error:" + e.toString());
				}

				AppLogger.getInstance().log("onPageStarted", "URL:" + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					AppLogger.getInstance().log("onReceivedError", "hide the page");
				}

				// A toast appears for every error callback, including repeated ones during a
				// single load.
				showToast("数据加载失败");

				AppLogger.getInstance().log("onReceivedError", "URL:" + failingUrl);

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		WebSettings webSettings = webView.getSettings();
		// JavaScript, DOM storage, database and app cache are enabled, while LOAD_NO_CACHE makes
		// each load fetch from the network.
		webSettings.setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		webSettings.setAppCacheEnabled(true);

		webView.loadUrl(url);
	}

	public void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The extras must be read before initTitleBar and initWebView, which use these fields.
		title  = getIntent().getStringExtra("WEB_VIEW_TITLE");
		url  = getIntent().getStringExtra("WEB_VIEW_URL");

		setContentView(R.layout.ui_webview);

		initTitleBar();
		initWebView();
	}
}
