/*
 * Shows a mediation agreement page in a WebView, collects a self signature and an optional
 * third-party signature through SignatureActivity, and uploads a capture of the whole agreement to
 * a forwarding server. The page URL is built in initViews from the case number and third-party
 * loss amount that onCreate reads from the intent, so onCreate must read them first. The
 * signTarget field tells onActivityResult which image a returned signature belongs to. When no
 * forward IP or photo upload port is stored yet, submit first logs in through UserListThread.
 * MessageHandler then routes the login status to handleLoginStatus, which fills the server prefs
 * through parseServerInfo and calls saveAndUpload. Upload progress comes back through the same
 * handler to showSignUploadStatus.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone.ansheng.AppConfig;
import com.pelderio.smartvideophone.ansheng.dialog.ToastUtil;
import com.pelderio.smartvideophone05.network.SendThread;
import com.pelderio.smartvideophone05.network.UserListThread;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * 案件提交，签名显示及上传
 * 
 * 
 */
public class AgreementActivity extends Activity {

	/**
	 * Holds the agreement and both signature images. saveAndUpload captures its full content as
	 * the image that gets uploaded.
	 */
	private ScrollView attorneyScrollView;

	// 本人签名
	private ImageView selfSignImage;
	
	/**
	 * Set in onActivityResult when signTarget is 0. submit will not start while this is null.
	 */
	private Bitmap selfSignBitmap;
	
	private ImageView otherSignImage;
	
	/**
	 * Set in onActivityResult when signTarget is 1. It is only displayed; submit does not require
	 * it.
	 */
	private Bitmap otherSignBitmap;
	
	private Button otherSignButton;
	
	private Button selfSignButton;
	
	// 网页视图
	private WebView webView;
	
	// 案件转发服务器信息
	private ServerPrefs caseInfo = null;
	
	// 当前用户信息
	private AppPrefs userInfo = null;
	
	// 案件号
	private String caseNumber;
	
	// 提交案件进度
	private	ProgressDialog submitDialog = null;
	
	// 登录对话框
	private ProgressDialog loginDialog = null;
	
	// 记录签名类型 0-本人签名 1-第三方签名
	private int signTarget = -1;
	
	// 网页等待对话框
	private ProgressDialog pageDialog = null;
	
	// 第三方损失数额，作为网页参数
	private String otherLossNumber = "0";

	/**
	 * 初始化界面构件
	 */
	public void initViews() {
		// 协议书滚动视图，提交时保存为图片
		attorneyScrollView = (ScrollView) findViewById(R.id.arrorney_scrollview);
		
		// 本人签名
		selfSignImage = (ImageView) findViewById(R.id.img_money_selfsign);
		
		// 第三方签名
		otherSignImage = (ImageView) findViewById(R.id.img_money_othersign);
		
		// 第三方签名按钮
		otherSignButton = (Button) findViewById(R.id.button_money_othersign);
	    
		// 本人签名按钮
		selfSignButton = (Button) findViewById(R.id.button_money_selfsign);
		
		// Both buttons open the same SignatureActivity; each listener first records in signTarget
		// which image the result should fill.
		otherSignButton.setOnClickListener(new OtherSignClickListener());
		selfSignButton.setOnClickListener(new SelfSignClickListener());
		
		webView = (WebView) findViewById(R.id.webview);
		
		// 网页视图事件处理
		webView.setWebViewClient(new WebViewClient() {
			
			/**
			 * 网页加载完毕显示
			 * 
			 * @param webView
			 * 			网页视图
			 * @param url
			 * 			页面URL地址
			 */
			@Override
			public void onPageFinished(WebView webView, String url) {
				// Nulling the field after dismiss lets the 8-second timer and later callbacks see
				// that the dialog is already gone and skip it.
				if(pageDialog != null){
					pageDialog.dismiss();
					pageDialog = null;
					AppLogger.getInstance().log("onPageFinished", "hide the page");
				}
				AppLogger.getInstance().log("onPageFinished", "URL:" + url);
				super.onPageFinished(webView, url);
			}
			
			/**
			 * 网页开始加载显示
			 * 
			 * @param webView
			 * 			网页视图
			 * @param url
			 * 			页面URL地址
			 */
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				// A redirect or reload can start a new page while the previous dialog is still up,
				// so it is closed before a new one replaces it.
				if(pageDialog != null){
					pageDialog.dismiss();
					pageDialog = null;
					AppLogger.getInstance().log("onPageStarted", "hide the page");
				}
				try {
					pageDialog = new ProgressDialog(AgreementActivity.this);
					pageDialog.setTitle("提示");
					pageDialog.setMessage("正在加载数据");
					pageDialog.setCancelable(true);
					pageDialog.setCanceledOnTouchOutside (true);
					pageDialog.setProgressStyle(2);
					pageDialog.show();
					// Fallback timer: after 8000 ms the dialog is closed even if the page never
					// finishes. It reads pageDialog when it fires, so if a newer load has replaced
					// the dialog, it closes the newer one.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									if(pageDialog != null){
										pageDialog.dismiss();
										pageDialog = null;
										AppLogger.getInstance().log("onPageStarted", "hide the page");
									}
								}
							});
						}
					}, 8000);
				} catch(Exception e) {
					AppLogger.getInstance().log("onPageStarted", "error:" + e.toString());
				}
				
				AppLogger.getInstance().log("onPageStarted", "URL:" + url);
				super.onPageStarted(webView, url, favicon);
			}
			
			/**
			 * 网页加载失败
			 * 
			 * @param webView
			 * 			网页视图
			 * @param errorCode
			 * 			错误码
			 * @param description
			 * 			错误描述
			 * @param failingUrl
			 * 			URL地址
			 */
			@Override
			public void onReceivedError(WebView webView, int errorCode,
					String description, String failingUrl) {
				// The dialog is closed and a toast is shown. A later onPageFinished finds
				// pageDialog null and only logs.
				if(pageDialog != null){
					pageDialog.dismiss();
					pageDialog = null;
					AppLogger.getInstance().log("onReceivedError", "hide the page");
				}
				showToast("数据加载失败");
				AppLogger.getInstance().log("onReceivedError", "URL:" + failingUrl);
				super.onReceivedError(webView, errorCode, description, failingUrl);
			}
			
			/**
			 * 连接URL
			 *  
			 * @param webView
			 * 			网页视图
			 * @param url
			 * 			URL地址
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				AppLogger.getInstance().log("shouldOverrideUrlLoading", "URL:" + url);
				// Only logs the URL; returning the superclass result keeps the WebView's default
				// navigation handling.
				return super.shouldOverrideUrlLoading(webView, url);
			}
			
		});
		
		webView.getSettings().setJavaScriptEnabled(true);//设置webview支持javascript脚本语言
	 
		// 大致预览一下显示的整个页面
		webView.getSettings().setLoadWithOverviewMode(true);
		
		//设置缓存模式。
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		//是否允许访问文件。
		webView.getSettings().setAllowFileAccess(true);

		//启用插件。
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// 获取服务器信息
		ServerPrefs bindedInfo = PrefsProvider.getServerPrefs(getApplicationContext());
		String urlStr = "http://" + bindedInfo.getWebIp() +
						":"+bindedInfo.getWebPort() +
						"/AxatpServer/ProtocolServlet?casenumber="+caseNumber+
						"&thirdapprovedAmountInsuredVehicle=" + otherLossNumber;
		
		webView.loadUrl(urlStr);
	}
	
    /**
     * 处理标题栏事件
     */
    private void initTitleBar(){
    	// 设置标题文字
        TextView title = (TextView) findViewById(R.id.txt);
        title.setText("调解协议书");
        
        // 返回键处理
        Button returnButton = (Button) findViewById(R.id.leftBtn);
        returnButton.setVisibility(View.VISIBLE);
        returnButton.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * 单击件事件处理
			 * 
			 * @param view
			 * 			视图信息
			 */
			@Override
			public void onClick(View view) {
				// Leaves without submitting; any signatures taken are discarded with the activity.
				AgreementActivity.this.finish();
			}
		});
        
        // The right title-bar button is restyled as a text button and becomes the submit action.
        Button submitButton = (Button) findViewById(R.id.rightBtn);
        submitButton.setBackgroundColor(Color.TRANSPARENT);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText("提交");
        submitButton.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * 提交按钮事件处理
			 * 
			 * @param view
			 * 			视图信息
			 */
			@Override
			public void onClick(View view) {
				submit();
			}
		});
    }
    
    /**
     *   签名事件处理
     */
	
    public class SelfSignClickListener implements View.OnClickListener{

		/**
		 * 本人签名
		 * 
		 * @param view
		 * 			视图信息
		 */
		@Override
		public void onClick(View view) {
			// signTarget must be set before launching, because onActivityResult uses it to choose
			// the image to fill.
			signTarget = 0;
			startSignature();
		}
    	
    }
    
    public class OtherSignClickListener implements View.OnClickListener{

    	/**
    	 * 第三方签名
    	 * 
    	 * @param view
    	 * 			视图信息
    	 */
    	@Override
    	public void onClick(View view) {
    		// Marks the coming result as the third-party signature.
    		signTarget = 1;
    		startSignature();
    	}
    	
    }
    
    /**
     * The request code is a resource id; onActivityResult matches the same id together with a
     * result-code resource id.
     */
    private void startSignature(){
		Intent intent = new Intent();
        intent.setClass(AgreementActivity.this, SignatureActivity.class);                             
        startActivityForResult(intent, R.id.request_signature);
	}
    
	/**
	 * Only the self signature is mandatory. If the forward IP is empty or the photo upload port is
	 * 0, this method logs in and returns, and the upload resumes from handleLoginStatus status 2.
	 * Otherwise it uploads at once.
	 */
	private void submit(){
		if(selfSignBitmap == null){
			showToast("请先点击签名按钮进行签名");
		} else{
			// 获取转发服务器地址
			if(TextUtils.isEmpty(caseInfo.getForwardIp()) || 
					caseInfo.getForwardPhotoUpPort() == 0){
				String loginIP = caseInfo.getLoginIp();
				int port = caseInfo.getLoginPort();
				
				// 设置登录标志
				UserListThread.loginInProgress = true;
				
				// 登陆服务器、校验用户、获取签名上传转发服务器IP、端口信息
				String corp = userInfo.getPhoneNum();
				// Login text is phone#phone#registration#; for example, phone P and registration R
				// give "P#P#R#".
				String msg = corp + "#" + corp + "#" + userInfo.getRegNum() + "#";
				Thread loginThread = new Thread(new UserListThread(loginIP, port,
						new MessageHandler(), msg));
				// Returns right away; the login result arrives later through MessageHandler on the
				// UI thread.
				loginThread.start();
				return;
			}
			
			saveAndUpload();
		}
	}
	
	/**
	 * 保存并上传至服务器
	 */
	private void saveAndUpload(){
		// 获取签字人信息
		String corp = userInfo.getPhoneNum();
		// 生成签字时间信息
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmssSSS", Locale.getDefault());
		// Seventeen digits down to milliseconds, so two submits within the same second still get
		// different file names.
		String signDate = dateFormat.format(new Date());
		// 签字文件名称
		String signFileName = caseNumber + "_" + signDate + ".jpg";
		
		// 保存签字文件
		String strSignPath = StorageManager.getInstance()
				.getSignaturePath(signFileName);// 签字文件路径
		// The capture includes the signature images shown on screen. The file is then read back so
		// that the bytes sent are exactly the stored ones.
		Bitmap bitmap = BitmapUtils.captureScrollView(attorneyScrollView);
		BitmapUtils.saveAsPng(bitmap, strSignPath);
		
		byte[] buffer = StorageManager.getInstance().readFileBytes(strSignPath);
		// A null buffer means the write or read-back failed; nothing is sent and the user is asked
		// to submit again.
		if (buffer == null) {
			// 无效时提醒
			showToast("保存失败，请重新提交数据");
		} 
		else{
			// 提醒提交数据
			showToast("保存成功，正在提交数据");
			
			// Header text with the file size; for example, phone P, length 5120 and case C1 give
			// "P#P#0#5120#6*C1*power_of_attorney*#".
			String replyMsg = corp + "#" + corp + "#0#" + buffer.length + "#"+"6"
					+ "*"
					+ caseNumber
					+ "*"
					+ "power_of_attorney" + "*#";
			AppLogger.getInstance().log("mPara_XP_Log", "msg : " + replyMsg);
			// 上传数据至转发服务器
			String ip = caseInfo.getForwardIp();
			int port = caseInfo.getForwardPhotoUpPort();
			// SendThread receives both the header packet and the file bytes and reports progress
			// through a new MessageHandler (arg1 125).
			byte[] buff = PacketCodec.getInstance().buildTextPacket((byte) 0x6C,
					(byte) 0x07, (byte) 0x01, replyMsg);
			Thread thread = new Thread(new SendThread(ip, port, buffer,
					buff, new MessageHandler()));
			thread.start();
		}

	}

	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
			// Only a signature request that returns the specific success result code is handled; a
			// cancel leaves both images unchanged.
			if (requestCode == R.id.request_signature
					&& resultCode == R.id.result_signature) {
			
				// 获取签字数据信息             
				Bitmap bitmap = SignatureActivity.getSignatureBitmap();             
				
				// 获取成功时进行显示处理             
				if (bitmap != null) {
					//签名类型
					if(signTarget == 0){
						selfSignBitmap = bitmap;
						// 显示本人签名信息
						selfSignImage.setImageBitmap(selfSignBitmap);
					} else if (signTarget==1){
						otherSignBitmap = bitmap;
						// 显示第三方签名交息
						otherSignImage.setImageBitmap(otherSignBitmap);
					}                 
				}         
			}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_agreement);
		
		// 获取转发服务器信息
		caseInfo = PrefsProvider.getServerPrefs(getApplicationContext());
		// 获取当前用户信息
		userInfo = PrefsProvider.getAppPrefs(getApplicationContext());
		// 获取案件号
		caseNumber = getIntent().getStringExtra("CASE_NUM");
		// Overwrites the "0" default; if the extra is absent, getStringExtra returns null and the
		// URL then contains the text null.
		otherLossNumber = getIntent().getStringExtra("OTHER_LOSS_NUM");
		
		//初始化标题栏按钮
    	initTitleBar();
    	//初始化控件按钮
    	initViews();
	}
	
	/**
	 * 显示签名上传信息
	 * 
	 * @param status
	 * 			状态信息
	 */
	public void showSignUploadStatus(int status){
		// Upload status codes: 1 opens the progress dialog, 2 closes it, 3 and 4 both show a
		// failure toast, and 5 shows success. Any other value is ignored.
		switch(status){
		case 1:				// 开始提交签名
			submitDialog = ProgressDialog.show(AgreementActivity.this,
					"提交", "正在提交签名文件");
			break;
		case 2:				// 签名上传完毕
			if (submitDialog != null) {
				submitDialog.dismiss();
			}
			submitDialog = null;
			break;
		case 3:				// 上传失败
			 ToastUtil.show(AgreementActivity.this, null,
			 "签名文件上传失败");
			break;
		case 4:				// 上传失败
			ToastUtil.show(AgreementActivity.this, null,
			"签名文件上传失败");
			break;
		case 5:				// 上传成功
			ToastUtil.show(AgreementActivity.this, null,
			"签名文件上传成功");
			break;
		}
	}
	
	/**
	 * 处理登录状态
	 * 
	 * @param status
	 * 			登录状态信息
	 * @param serverInfo
	 * 			针对消息转发服务器的信息
	 */
	public void handleLoginStatus(int status, String serverInfo){
		// Login status codes: 1 opens the login dialog and 6 closes it; 2 carries the server info
		// string; the rest show error toasts. Values outside 1–8 are ignored.
		switch(status){
		case 1:	// 开始登录
			loginDialog = ProgressDialog.show(AgreementActivity.this,
					"登录", "连接服务器");			
			break;
		case 2:	// 登录成功,获取并校验IP和端口
			// parseServerInfo returns -1 on empty or malformed data; both 0 and 1 count as success
			// and continue to the upload.
			if(parseServerInfo(serverInfo) != -1){
				saveAndUpload();			
			}
			break;
		case 3:	// 登录失败
			ToastUtil.show(AgreementActivity.this, null,
			"登录失败");
			break;
		case 4:	// 服务器不存在
			ToastUtil.show(AgreementActivity.this, null,
			"服务器不存在");
			break;
		case 5:	// 连接超时
			ToastUtil.show(AgreementActivity.this, null,
			"网络超时");
			break;
		case 6:	// 登录结束
			if(loginDialog != null)
				loginDialog.dismiss();
			break;
		case 7:	// 获取信息失败
			ToastUtil.show(AgreementActivity.this, null,
			"登录失败，获取信息失败");
			break;
		case 8:	// 验证失败
			ToastUtil.show(AgreementActivity.this, null,
			"验证失败");
			break;
		}
	}
	
	/**
	 * 消息处理
	 * 
     * 实现接收消息Handler，用于更新处理界面
     *
     */
    class MessageHandler extends Handler {
    	
        @Override
        public void handleMessage(Message msg) {
        	
            // arg1 names the source (125 upload, 200 login) and arg2 the status; obj carries the
            // server info string for login. The handler is created on the UI thread, so these
            // calls may touch dialogs.
            int msgid = msg.arg1;
            int status = msg.arg2;
            
            switch (msgid) {
	            case 125:	// 文件上传状态处理
	            	showSignUploadStatus(status);
					break;
	            case 200:	// 登录状态更新
	            	handleLoginStatus(status, (String) msg.obj);
	            	break;
            }
        }
    };
	
    /**
	 * 显示提示信息
	 * 
	 * @param msg
	 * 			消息内容
	 */
	public void showToast(String msg) {
		// Uses the application context, so the toast does not depend on this activity's window.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 解析消息服务器登录信息
	 * 
	 * @param info
	 * 			服务器IP和端口信息
	 * @return
	 * 			0 - <code>解析成功</code>
	 * 			-1 - <code>失败</code>
	 * 			1 - <code>数据以#1#结尾</code>
	 */
	public int parseServerInfo(String info){
		// Fields are read by position, and all caseInfo updates happen before the suffix check.
		int ret = 0;
		if(TextUtils.isEmpty(info)){
			AppLogger.getInstance().log("mParaLoginMsg", "data null");
			ret = -1;
		} else {
			try{
				//消息服务器外网IP#消息服务器内网IP#转发服务器外网IP#转发服务器内网IP#消息端口#转发上传视频端口#转发上传音频端口#转发上传图片端口#转发下载视频端口#转发下载音频端口#转发下载图片端口#扩展字段#
			
				String[] infos = info.split("#");
				
				AppLogger.getInstance().log("mGetIpAndPort", "消息服务器外网IP:"+ infos[0]);
				AppLogger.getInstance().log("mGetIpAndPort", "消息服务器内网IP:"+ infos[1]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发服务器外网IP:"+ infos[2]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发服务器内网IP:"+ infos[3]);
				// 保存IP地址
				caseInfo.setForwardIp(infos[2]);
				
				AppLogger.getInstance().log("mGetIpAndPort", "消息端口:"+ infos[4]);	
				caseInfo.setMsgPort(Integer.parseInt(infos[4]));
				
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传视频端口:"+ infos[5]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传音频端口:"+ infos[6]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传图片端口:"+ infos[7]);
				caseInfo.setForwardVideoUpPort(Integer.parseInt(infos[5]));
				caseInfo.setForwardVoiceUpPort(Integer.parseInt(infos[6]));
				caseInfo.setForwardPhotoUpPort(Integer.parseInt(infos[7]));				
				
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载视频端口:"+ infos[8]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载音频端口:"+ infos[9]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载图片端口:"+ infos[10]);
				caseInfo.setForwardPhotoDownPort(Integer.parseInt(infos[10]));
				
				// 保存案件编号
				AppLogger.getInstance().log("mGetIpAndPort", "扩展字段:"+ infos[11]);
				// The extension field is split on '*'; for example, "12*3" with phone P sets
				// caseNumberCode "12P" and caseCancelCode "3P" in the static AppConfig.
				String[] caseInfos = infos[11].split("\\*");
				String corp = userInfo.getPhoneNum();
				AppConfig.caseNumberCode = caseInfos[0] + corp;
				AppConfig.caseCancelCode = caseInfos[1] + corp;
				AppLogger.getInstance().log("mGetIpAndPort", "案件数:"+ caseInfos[0]);
				AppLogger.getInstance().log("mGetIpAndPort", "案件取消:"+ caseInfos[1]);
			}
			catch(Exception e){
				// 显示错误信息
				AppLogger.getInstance().log("mGetIpAndPort", "data error :"+
						e.toString());
				return -1;
			}
			// Distinguishes data ending in "#1#", which returns 1, from other well-formed data,
			// which returns 0.
			if(!info.endsWith("#1#")){
				ret = 0;
			} else {
				ret = 1;
			}
		}
		return ret;
	}
}
