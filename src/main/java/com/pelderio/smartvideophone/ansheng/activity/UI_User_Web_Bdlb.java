/*
 * Shows a web page whose title and URL arrive as intent extras, with a loading dialog while each
 * page loads and a JavaScript bridge that lets the page open more copies of this same screen with
 * a new title and URL. When the title is the electronic-policy label, a right button asks the
 * server for the policy's image URL and then downloads that image to local storage. Both network
 * steps run on worker threads that report back through ResultHandler: arg1 (102 or 103) picks
 * handleStatus or handleDownloadStatus, and arg2 carries the status. The page callbacks, both
 * handlers and the 8-second timer share the single progressDialog field, so each path dismisses
 * and nulls any open dialog before showing another.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.FourFieldRecord;
import com.pelderio.smartvideophone.ansheng.net.WebFileThread;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保单列表中详细(前台的页面)
 */
public class UI_User_Web_Bdlb extends Activity {

    /**
     * Read from the intent in onCreate; shown in the title bar and compared with the
     * electronic-policy label to decide whether the download button appears.
     */
    private String title;
    /**
     * Read from the intent in onCreate; loaded into the WebView and also parsed for its query
     * parameters in downloadPolicy.
     */
    private String url;

    private WebView webView;

    /**
     * The one loading dialog on screen; null means none is showing, and every path checks for null
     * before dismissing.
     */
    private ProgressDialog progressDialog = null;

    /* 加载 控件 */
    private void initTitleBar() {
        // Needs setContentView to have run first, and title to be set, because the label and the
        // button choice below depend on it.
        Button leftBtn = (Button) findViewById(R.id.leftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button rightBtn = (Button) findViewById(R.id.rightBtn);
        // INVISIBLE rather than GONE keeps the button's space in the bar, so the title stays in
        // the same place whether or not the button is shown.
        rightBtn.setVisibility(View.INVISIBLE);

        if ("电子保单".equals(title)) {
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setText("下载保单");
            // Colour 0 is fully transparent, so only the button text shows.
            rightBtn.setBackgroundColor(0);
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadPolicy();
                }
            });
        }

        TextView txt = (TextView) findViewById(R.id.txt);
        // Concatenating with "" shows the text "null" instead of failing when the title extra is
        // missing.
        txt.setText("" + title);
    }

    /* 初始化 webView */
    public void initWebView() {
        webView = (WebView) findViewById(R.id.webView);

        // Each page load opens a dialog in onPageStarted and closes it in onPageFinished or
        // onReceivedError, whichever comes first.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Closes the dialog on a failed load so the spinner does not wait for the timer.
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


                // Closes any earlier dialog first, because the field holds only one reference and
                // a redirect starts a new page before the old one finishes.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    AppLogger.getInstance().log("onPageStarted", "hide the page");
                }
                try {
                    progressDialog = new ProgressDialog(UI_User_Web_Bdlb.this);
                    progressDialog.setTitle("提示");
                    progressDialog.setMessage("正在加载数据");
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setProgressStyle(2);
                    progressDialog.show();
                    // 8 秒后自动关闭加载提示
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                // Runs 8000 ms later on the thread that created the Handler; it
                                // closes whatever dialog is in the field at that moment, which may
                                // belong to a later page load than this one.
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
                    // A failure while building or showing the dialog is only logged, and page
                    // loading goes on.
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
                // Returning the default result leaves all navigation inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to reach the pelderio bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // 无缓存加载页面
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 调用本地文件的权限
        webView.getSettings().setAllowFileAccess(true);
        // 启用缩放
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);// 设置显示缩放按钮
        // SINGLE_COLUMN lays content out to the screen width, alongside the overview mode set
        // again below.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 自适应屏幕
        webView.getSettings().setLoadWithOverviewMode(true);
        // DOM storage, database and app cache let the page keep its own state between loads even
        // though HTTP caching is off.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);

        /* 增加 js 接口 */
        webView.addJavascriptInterface(
                new mPelderioJavaScript(), "pelderio"); // 调用js

        /* 加载 网址 */
        webView.loadUrl(url); // 加载url
    }

    /* 处理结果 */
    public void handleStatus(int status, String data) {
        // Status 1 means the request started, 2 means it ended, and 3 carries the response text;
        // any other value does nothing.
        switch (status) {
            case 1: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The old dialog is closed first so a repeated start never leaves two dialogs
                // open.
                progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
            }
            break;
            case 2: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            break;
            case 3: {
                if (!TextUtils.isEmpty(data)) {
                    // parseResponse always returns a record, but fields whose keys were missing
                    // stay unset.
                    FourFieldRecord jsonData = parseResponse(data);
                    // For example, {"issuccess":"1",...,"urlElectronicPolicy":u} downloads u, "0"
                    // shows errorMessage, and any other value, including an unset field after a
                    // parse error, shows the generic failure text.
                    if ("1".equals(jsonData.getValue1())) {
                        saveImage(jsonData.getValue3());
                    } else if ("0".equals(jsonData.getValue1())) {
                        showToast("" + jsonData.getValue2());
                    } else {
                        showToast("加载失败");
                    }
                } else {
                    showToast("加载失败");
                }
            }
            break;
        }
    }

    /* 显示用户提示信息 */
    public void showToast(String msg) {
        // The application context lets the toast outlive this screen if it finishes.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /* 解析Json数据 */
    public FourFieldRecord parseResponse(String data) {
        FourFieldRecord record = new FourFieldRecord();
        try {
            // getString throws when a key is missing, so the keys read before the missing one keep
            // their values and the later ones stay unset.
            JSONObject json = new JSONObject(data); // 从服务器端 返回的 json
            record.setValue1(json.getString("issuccess")); // 服务器端返回的
            record.setValue2(json.getString("errorMessage")); // 服务器端返回的
            record.setValue3(json.getString("urlElectronicPolicy")); // 服务器端返回的
        } catch (JSONException e) {
            AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
        }

        return record;
    }

    /**
     * 下载保单
     */
    public void downloadPolicy() {
        // Both values come from the query string of the page URL this screen was opened with.
        String policyNumber = Uri.parse(url).getQueryParameter("policyNumber");
        String certificateNo = Uri.parse(url).getQueryParameter("certificateNo");

        ServerPrefs sp = PrefsProvider.getServerPrefs(getApplicationContext());
        String webIp = sp.getWebIp();
        int webPort = sp.getWebPort();
        // The template's placeholders are replaced in order. For example, host h and port 8080
        // turn "IP:" and ":PORT" into "h:8080", and the two "=xxx" parts then become the encoded
        // query values.
        String request_URL = "http://IP:PORT/OnLineCorrectionServer/ElectronicPolicyQuery?policyNumber=xxx&certificateNo=xxx";
        // Matching "IP:" and ":PORT" together with their colons limits the replacement to the
        // host-and-port part of the template.
        request_URL = request_URL.replace("IP:", webIp + ":");
        request_URL = request_URL.replace(":PORT", ":" + webPort);

        // The single-argument encode uses the platform charset and form encoding, so "A B" becomes
        // "A+B".
        String policyNumber_URL = "policyNumber=" + URLEncoder.encode(policyNumber);
        String certificateNo_URL = "certificateNo=" + URLEncoder.encode(certificateNo);
        request_URL = request_URL.replace("policyNumber=xxx", policyNumber_URL);
        request_URL = request_URL.replace("certificateNo=xxx", certificateNo_URL);

        // ResultHandler is created here on the UI thread, so the worker's replies, tagged 102, are
        // handled on the UI thread by handleStatus.
        new Thread(
                new WebGetThread(request_URL, 102, new ResultHandler())).start(); // 访问网络

    }

    /* 处理结果 */
    public void handleDownloadStatus(int status, String data) {
        // Status 1 means the download started, 2 means it ended, 3 carries the saved file path,
        // and 4 means it failed; any other value does nothing.
        switch (status) {
            case 1: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
            }
            break;
            case 2: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            break;
            case 3: {
                showToast("下载成功，文件路径：" + data);

                if (!TextUtils.isEmpty(data)) {
                    // The media-scan broadcast registers the saved file so that gallery apps can
                    // list it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File file = new File(data);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                }

            }
            break;
            case 4: {
                showToast("加载失败");
            }
            break;
        }
    }


    /**
     * 保存图片
     */

    public void saveImage(String imageUrl) {
        // Names the file by the current second, so two downloads started within the same second
        // map to the same name.
        SimpleDateFormat mdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = mdf.format(new Date());
        fileName = fileName + ".jpg";
        // A null path means storage is unavailable, and the download stops with a message asking
        // about the SD card.
        String localPath = StorageManager.getInstance().getBillPath(fileName); // 保单图片的 存储路径
        if (localPath == null) {
            showToast("文件无法存储，请确认是否有SD存储卡");
            return;
        }
        // The worker writes to localPath and reports back tagged 103, which routes to
        // handleDownloadStatus.
        new Thread(new WebFileThread(imageUrl, 103, new ResultHandler(), localPath)).start(); // 访问网络
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, and initTitleBar and initWebView
        // need the layout and both extras, so this order matters.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate's loadUrl, so the page refreshes
        // when the user comes back from a screen opened through the bridge.
        webView.reload();
    }

    /* 接收 网络返回的数据 */
    class ResultHandler extends Handler {
        /**
         * arg1 picks the request (102 for the policy query, 103 for the file download), arg2 is
         * the status, and obj is read as a String; any other code is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            int type = msg.arg1;
            int status = msg.arg2;
            switch (type) {
                case 102:
                    handleStatus(status, (String) msg.obj); // 这样 自动 传递的是 String 字符串
                    break;
                case 103:
                    handleDownloadStatus(status, (String) msg.obj); // 这样 自动 传递的是 String 字符串
                    break;
            }
        }
    }

    /**
     * Registered as "pelderio", so page script calls, for example,
     * pelderio.mStartWebDeliver(title, url); all three methods do the same thing and open a new
     * copy of this screen with the given title and URL.
     */
    public class mPelderioJavaScript {

        /* 保单列表中详细--加载批单列表 */
        @JavascriptInterface
        public void mStartEndorsementInfo(String title, String loaclUrl) {
            AppLogger.getInstance().log("mStartEndorsementInfo", title + "-" + loaclUrl);
            Intent i = new Intent();
            // Targeting this same class means the new screen gets the same bridge and download
            // button rules again.
            i.setClass(UI_User_Web_Bdlb.this, UI_User_Web_Bdlb.class); // 目标类与Activity
            i.putExtra("WEB_VIEW_TITLE", title); // 目标标题
            i.putExtra("WEB_VIEW_URL", loaclUrl); // 目标URL(**)
            startActivity(i);
        }

        /* 保单列表中详细--加载运送记录 */
        @JavascriptInterface
        public void mStartWebDeliver(String title, String loaclUrl) {
            AppLogger.getInstance().log("mStartWebDeliver", title + "-" + loaclUrl);
            Intent i = new Intent();
            i.setClass(UI_User_Web_Bdlb.this, UI_User_Web_Bdlb.class); // 目标类与Activity
            i.putExtra("WEB_VIEW_TITLE", title); // 目标标题
            i.putExtra("WEB_VIEW_URL", loaclUrl); // 目标URL(**)
            startActivity(i);
        }

        @JavascriptInterface
        public void mStartWebPolicyInfo(String title, String loaclUrl) {
            AppLogger.getInstance().log("mStartWebPolicyInfo", title + "-" + loaclUrl);
            Intent i = new Intent();
            i.setClass(UI_User_Web_Bdlb.this, UI_User_Web_Bdlb.class); // 目标类与Activity
            i.putExtra("WEB_VIEW_TITLE", title); // 目标标题
            i.putExtra("WEB_VIEW_URL", loaclUrl); // 目标URL(**)
            startActivity(i);
        }

    }
}
