/*
 * Shows a web page whose title and URL arrive as intent extras in a WebView under a custom title
 * bar with a back button. A loading dialog opens as each page starts and closes on finish, on
 * error, or after 8 seconds. Unlike the policy-list screen, it has no JavaScript bridge, no
 * download button and no reload on resume.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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

public class UI_User_Web_Bdxq extends Activity {

    /**
     * Shown in the title bar; set from the intent before initTitleBar runs.
     */
    private String title;
    /**
     * Loaded once by initWebView; never reloaded elsewhere in this class.
     */
    private String url;
    private WebView webView;
    /**
     * The single loading dialog shared by the page callbacks and the timer; null means none is
     * showing.
     */
    private ProgressDialog progressDialog = null;

    /* 加载 控件 */
    private void initTitleBar() {
        Button leftBtn = (Button) findViewById(R.id.leftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView txt = (TextView) findViewById(R.id.txt);
        // Prefixing "" shows the text "null" if the title extra is missing.
        txt.setText("" + title);
    }

    /* 初始化 webView */
    public void initWebView() {
        webView = (WebView) findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Closing the dialog here keeps the spinner from lingering after a failed load
                // until the timer fires.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    AppLogger.getInstance().log("onReceivedError", "hide the page");
                }
                showToast("数据加载失败");
                AppLogger.getInstance().log("onReceivedError", "URL:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Closes any earlier dialog first, because the field keeps only one reference and
                // redirects start new pages before the old ones finish.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    AppLogger.getInstance().log("onPageStarted", "hide the page");
                }
                try {
                    progressDialog = new ProgressDialog(UI_User_Web_Bdxq.this);
                    progressDialog.setTitle("提示");
                    progressDialog.setMessage("正在加载数据");
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setProgressStyle(2);
                    progressDialog.show();
                    // 8 秒后自动关闭加载提示
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                // Fires 8000 ms later and closes whatever dialog the field holds
                                // then, which can belong to a newer page load.
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                                AppLogger.getInstance().log("onPageStarted", "hide the page");
                                            }
                                        }
                                    });
                                }
                            },
                            8000);
                } catch (Exception e) {
                    // A dialog failure is only logged, so the page still loads.
                    AppLogger.getInstance().log("onPageStarted", "error:" + e.toString());
                }
                AppLogger.getInstance().log("onPageStarted", "URL:" + url);
                super.onPageStarted(view, url, favicon);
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
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.getInstance().log("shouldOverrideUrlLoading", "URL:" + url);
                // The default result keeps navigation inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        WebSettings webSettings = webView.getSettings();
        // Page scripts can run, but no native bridge object is added to them here.
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // 无缓存加载页面
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 调用本地文件的权限
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // DOM storage, database and app cache let the page keep state between its own loads
        // despite the no-cache mode.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);

        /* 加载 网址 */
        webView.loadUrl(url); // 加载url
    }

    /* 显示用户提示信息 */
    public void showToast(String msg) {
        // The application context lets the toast stay up even if this screen closes.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, and the title bar and WebView
        // setup need both extras, so this order is required.
        super.onCreate(savedInstanceState);
        //设置无title栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* 获取 WebView标题 */
        Intent i = getIntent();
        title = i.getStringExtra("WEB_VIEW_TITLE"); // 标题名称

        /* 获取 WebView链接 */
        url = i.getStringExtra("WEB_VIEW_URL"); // 跳转页面

        /* 设置布局 */
        setContentView(R.layout.ui_webview);

        /* 加载自定义标题条 */
        initTitleBar();

        /* 加载WebView */
        initWebView();

    }

}
