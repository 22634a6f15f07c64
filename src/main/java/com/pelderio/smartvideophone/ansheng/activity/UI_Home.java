/*
 * Runs the home screen activity: it wires the menu buttons and image banner to other screens,
 * keeps a phone number and login session in sessionStore, and talks to several servers through
 * worker threads. Each worker reports back through the shared MessageHandler. Its arg1 picks a
 * handler method (registration, login, update, case request, dispatch, task query), and its arg2
 * gives the step or outcome. Server replies are '#'- or '*'-separated strings that the parse
 * methods write into configStore, sessionStore and AppConfig before the next request or screen
 * starts. On create the lifecycle callbacks register the device and check for updates. On resume
 * they reset the video session, refresh the unread push-message badge and ask for a phone number
 * when none is stored.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.AppConfig;
import com.pelderio.smartvideophone.ansheng.UI_Config;
import com.pelderio.smartvideophone.ansheng.UI_UserSet;
import com.pelderio.smartvideophone.ansheng.UI_Video;
import com.pelderio.smartvideophone.ansheng.dialog.CustomDialog;
import com.pelderio.smartvideophone.ansheng.image.BannerImageLoader;
import com.pelderio.smartvideophone.ansheng.image.CrashHandler;
import com.pelderio.smartvideophone.ansheng.mSingleApp;
import com.pelderio.smartvideophone.ansheng.net.ApkDownloadThread;
import com.pelderio.smartvideophone.ansheng.net.CaseNumPollThread;
import com.pelderio.smartvideophone.ansheng.net.LastVersionThread;
import com.pelderio.smartvideophone.ansheng.net.MessageReceiveThread;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.network.ServerDataThread;
import com.pelderio.smartvideophone05.network.ServerQueryThread;
import com.pelderio.smartvideophone05.network.UserListThread;
import com.pelderio.smartvideophone05.network.UserRegThread;
import com.pelderio.smartvideophone05.pushmsg.HK_PushMessageComUI;
import com.pelderio.smartvideophone05.pushmsg.HK_PushMessageService;
import com.pelderio.smartvideophone05.pushmsg.PushMessageDao;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.pelderio.smartvideophone05.util.SocketManager;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.caselist.CaseListActivity;
import com.tencent.bugly.crashreport.CrashReport;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The activity is its own click listener for most menu buttons; onClick tells them apart by view
 * id.
 */
public class UI_Home extends BaseActivity implements View.OnClickListener{

	private Button settingsButton;
	
	private ImageView backgroundImage;
	
	private TextView numberText;
	
	private Banner banner;
	
	private ImageView topTipImage;
	
	private PushTipReceiver pushReceiver;
	
	/**
	 * These localized strings are filled by initStrings during onCreate and stay null until then,
	 * so dialogs and toasts built from them depend on that call having run.
	 */
	private String hintText ;
	private String confirmText;
	private String cancelText ;
	private String noSimText;
	private String uriCallText ;
	private String loginText ;
	private String serverConnectText ;
	private String downloadingText ;
	private String serverErrorText ;
	
	/**
	 * Registered in onResume and unregistered in onPause, so the badge only follows broadcasts
	 * while this screen is in the foreground; it recounts unread rows from PushMessageDao rather
	 * than reading the broadcast's payload.
	 */
	class PushTipReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			intent.getSerializableExtra("obj");
			
			// Any other action is ignored; the filter in registerPushReceiver lists only this one.
			if ( action.equals("COM_PELDERIO_PUSH_MESSAGE_TIP") )
			{
				PushMessageDao dao = new PushMessageDao(UI_Home.this.getApplicationContext());
				
				// The DAO is closed right after counting, so each broadcast opens a fresh one.
				int unReadMsgCnt = dao.countUnread();
				dao.close();
				
				// A zero count hides both the number and its background; INVISIBLE rather than
				// GONE keeps their layout space.
				if ( unReadMsgCnt != 0 )
				{
					numberText.setText(""+unReadMsgCnt);
					numberText.setVisibility(View.VISIBLE);
					backgroundImage.setVisibility(View.VISIBLE);
				}
				else
				{
					numberText.setVisibility(View.INVISIBLE);
					backgroundImage.setVisibility(View.INVISIBLE);
				}

			}
			
		}
		
	}
		
	private Button reportButton;
	private Button billButton;
	private Button messageButton;
	private Button selfButton;
	private Button userButton;
	

	private Button wdButton;
	private Button xlcButton;
	private Button lpxzButton;
	private Button syznButton;
	
	/**
	 * Consumes only the first BACK press (repeat count 0), so together with setCancelable(false)
	 * the update dialog cannot be closed with the back key; every other key falls through to
	 * default handling.
	 */
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener(){
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
				return true;
			return false;
		}
	};
	
	/**
	 * Created when the activity object is constructed, so it binds to the main thread's Looper and
	 * every worker result below runs on the UI thread, where views and dialogs may be touched.
	 */
	private MessageHandler handler = new MessageHandler();
	
	private boolean 	firstLaunch = true;// 第一次不做查询动作
	
	private boolean 	needLogin = false;// 首次需要登陆
	
	private CustomDialog phoneDialog = null;	// 手机号填写对话框
	
	private ProgressDialog progressDialog = null;	// 进度对话框

	/**
	 * arg1 carries the request kind and arg2 the step or result code; obj is cast to String for
	 * every routed kind, and unknown kinds are dropped by the default branch.
	 */
	class MessageHandler extends Handler{	
		@Override
		public void handleMessage( Message msg ){
			
			int messageType	= msg.arg1;
			int messageFun	= msg.arg2;	
			Object obj = msg.obj;
			
			switch ( messageType ){
				case 101:{	// 注册功能
					handleUserRegResult( messageFun, (String) obj );
					break;
				}
				case 102:{	// 直接登陆
					handleLoginResult( messageFun, (String) obj );
					break;
				}
				case 15:{	// 自动更新
					handleUpdateResult( messageFun, (String) obj );
					break;
				}
				case 200:{// 请求案件
					handleCaseResult(messageFun, (String) obj);
					break;
				}
				case 220: //调度处理
					handleDispatchResult(messageFun, (String) obj);
					break;
				case 221:
					handleCode(messageFun);
					break;
				case 333:
					dispatchResult(messageFun, (String) obj);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Reads this package's versionName; a null or empty name, or any exception during the lookup,
	 * yields an empty string, which checkUpdate and the update dialog then use as-is.
	 */
	public static String initPrefs(Context context) {
		String chnl="";
		try{
			chnl=context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		    if((chnl==null)||(chnl.length()<=0)){
		    	chnl="";
			}
		}catch (Exception e) {
			AppLogger.getInstance().log( "VersionInfo", "Exception"+e.toString()); 
		}
		return chnl;
	}
	
	/**
	 * Closes any earlier progress dialog first, so progressDialog holds at most one;
	 * ProgressDialog.show creates and shows in one step.
	 */
	private void showProgress(String title, String content) {
		dismissProgress();
		progressDialog = ProgressDialog.show(UI_Home.this, title, content);
	}
	
	/**
	 * Handles kind 333, the task query started by loadTasks: 1 shows the connecting dialog, 2
	 * closes it, and 3 moves to a stage taken from the reply body.
	 */
	private void dispatchResult(int messageFun, String szMsg) {
		switch (messageFun) {
			case 1:
				showProgress(loginText,serverConnectText);
				break;
			case 2:
				dismissProgress();
				break;
			case 3:
				// The body "2" gives stage 2, "3" gives stage 3, and anything else, including
				// null, gives 1; afterwards a login that startLogin deferred (needLogin true) is
				// retried.
				handleStage("2".equals(szMsg)?2:("3".equals(szMsg)?3:1));
				// 调用新一次注册
				if (needLogin) {
					startLogin();
				}
				break;
		}

	}

	private void handleStage(int stage) {
		
	}

	/**
	 * Compares the archive's signing certificates with the installed app's as unordered sets, so
	 * order does not matter but the sets must be equal; an unreadable archive, missing or empty
	 * signatures, or any exception returns false.
	 */
	private boolean hasAppSignature(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| current == null || current.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(current.signatures)));
		} catch (Exception e) {
			AppLogger.getInstance().log("installApk", "Exception" + e.toString());
			return false;
		}
	}

	/**
	 * Takes the local path of the downloaded package; a path that does not exist is ignored with
	 * no message, and a signature mismatch stops with a toast before any install intent is built.
	 */
	private void installApk(String szMsg) {
		File file = new File(szMsg);  
		  if (file.exists()) { 
			  if (!hasAppSignature(file)) {
				  showToast("下载安装失败");
				  return;
			  }
			  
		  	Intent intent = new Intent();  
	        intent.setAction(Intent.ACTION_VIEW);
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					// setFlags replaces all earlier flags, so on this branch the intent carries
					// only the read grant that lets the installer open the content URI.
					intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
					Uri contentUri = FileProvider.getUriForFile(
							this,getApplicationContext().getPackageName() + ".provider", file);
					intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				} catch (NullPointerException e) {
	        		Uri uri = Uri.fromFile(file);
   		            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
				}
			} else {
				Uri uri = Uri.fromFile(file);
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			}
	        startActivity(intent); 
	        
		  }
	}

	private void initStrings() {
		hintText = getString(R.string.hint);
		confirmText = getString(R.string.confirm);
		cancelText = getString(R.string.cancel);
		noSimText = getString(R.string.no_sim);
		uriCallText = getString(R.string.uri_call);
		loginText = getString(R.string.login);
		serverConnectText = getString(R.string.server_connect);
		downloadingText = getString(R.string.downloading);
		serverErrorText = getString(R.string.server_error);
	}

	private void resetToStart(){
		handleStage(1);
	}
	
	/**
	 * 登陆
	 */
	private void startLogin(){
		// needLogin records that the login was put off for lack of a phone number; dispatchResult
		// checks it after a task query and calls back here.
		needLogin = false;
		String phone = sessionStore.getPhone();
		if ( TextUtils.isEmpty(phone) )
		{
			needLogin = true;
			showPhoneInputDialog();
		}else {
			// UserListThread.loginInProgress is a static guard set before the worker starts, so a
			// call made while it is true sends nothing; this class only ever sets it to true.
			if (!UserListThread.loginInProgress) {
				// The login_server_login template is filled with the phone twice and then the
				// stored user code; results return as kind 102 to handleLoginResult.
				String szSend = getString(R.string.login_server_login, phone,phone,sessionStore.getUserCode());
				UserListThread.loginInProgress = true;
				Thread mWorkThread = new Thread( new UserListThread(configStore.getLoginHost(),configStore.getLoginPort(),handler,szSend) );
				mWorkThread.start();
			}
		}	
	}
	
	private void openCaseList() {
		
		// Without a phone number the case list is not opened; the input dialog appears instead,
		// with needLogin false so no login follows the next task query.
		if ( TextUtils.isEmpty(sessionStore.getPhone()) )
		{
			needLogin = false;
			showPhoneInputDialog();
		}else
		{
			Intent intent = new Intent();
			intent.setClass(this, CaseListActivity.class);
			startActivity(intent);
		}
	}

	private void openSettings() {
		Intent intent = new Intent();
		intent.setClass(this, UI_UserSet.class);
		startActivity(intent);
	}

	private void startPushService() {
		Intent intent = new Intent(this, HK_PushMessageService.class);
		startService(intent);
	}
	
	// 软件更新，检测最新版本
	private void checkUpdate(){
		// The current versionName goes to LastVersionThread together with the update server's host
		// and port, and the shared handler receives its results.
		String version = UI_Home.initPrefs(this);	// 获得版本号
		Thread worker = new Thread(new LastVersionThread(
			configStore.getUpdateHost(), 
			configStore.getUpdatePort(),
			handler, version));	
		worker.start();		
	}
	
	/**
	 * 显示电话号码输入对话框
	 */
	private void showPhoneInputDialog(){
		// A new dialog is built only when none exists or the last one is no longer showing, so
		// repeated calls from onResume and openCaseList do not stack dialogs.
		if( phoneDialog == null || !phoneDialog.isShowing() ){
			CustomDialog.Builder builder = new CustomDialog.Builder( this, null );
			builder.setConfirmListener(new CustomDialog.Builder.ConfirmListener(){
				@Override
				public void onConfirm( DialogInterface dialog, int which, EditText text ){
					
					String phone = text.getText().toString().trim();
					
					// 输入"T"进入配置界面
					if ( "T".equalsIgnoreCase(phone) )
					{
						// This branch opens the config screen and leaves the dialog open, so a
						// valid number must still be entered afterwards.
						Intent intent = new Intent();
						intent.setClass(UI_Home.this, UI_Config.class);
						startActivity(intent);
					}else if( TextUtils.isEmpty( phone ) ){
						showMessage( getString(R.string.phone_empty) );
					}else if( !TextUtils.isDigitsOnly(phone) || phone.length()!=11 ){
						// A valid number is exactly 11 characters, all digits; a 10-digit entry or
						// one containing a space or '+' is rejected with phone_error.
						showMessage( getString(R.string.phone_error) );
					}else {
						// The number is stored before registration starts because
						// registerAndGetNumber reads it back from sessionStore.
						sessionStore.setPhone(phone);	// 更新电话号码
						showMessage( getString(R.string.set_success) );
						
						registerAndGetNumber();
						
						dialog.dismiss();
					}	
				}
			});
			// Cancel closes the dialog without storing anything, so onResume or openCaseList will
			// ask again later.
			builder.setNegativeListener( new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					resetToStart();
				}	
			});
			phoneDialog = builder.create();
			// Not cancelable and with BACK swallowed, the dialog closes only through Cancel or a
			// valid number.
			phoneDialog.setCancelable(false);
			phoneDialog.setOnKeyListener( new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
					if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
						return true;
					}
					return false;
				}
			} );
			phoneDialog.show();
		}
	}	
	
	private void registerDevice(){
			
		// Called from onCreate when a phone number is already stored; it fills reg_server_login
		// with the phone four times and the device id.
		String szDevId = SocketConnector.getInstance().getDeviceId(getApplicationContext());
		String phone   = sessionStore.getPhone();
		
		// 开始注册
		String szMessage = getString( R.string.reg_server_login,
				     		phone,
				     		phone,
				     		phone,
				     		phone,
				     		szDevId);
		
		// 向服务器发送注册信息
		String domain = getString(R.string.domain);
		String masterIp = configStore.getRegMasterIp();
		String slaveIp = configStore.getRegSlaveIp();
		int    port = configStore.getRegPort();
		// Master and slave registration servers share one port; request byte 1 is sent with the
		// text and domain, and the push-message service is started right after the thread.
		Thread worker = new Thread(new ServerDataThread(handler, 
				masterIp, port ,
				slaveIp,port,
				(byte)1,
				szMessage,domain));
		worker.start();
		
		startPushService();
		
	}
    
    /**
     * 注册号码，并获取案件数量
     */
	private void registerAndGetNumber(){
		// Sends two requests in turn: a query (byte 4) whose handler is null, so its outcome never
		// reaches this screen, then a registration (byte 2) reported through the shared handler.
		String szDevId = SocketConnector.getInstance().getDeviceId(getApplicationContext());
		String phone   = sessionStore.getPhone();
		
		// 开始注册
		String szMessage = getString( R.string.reg_server_get_num,
				     		phone,
				     		phone,
				     		phone,
				     		phone,
				     		szDevId);
		
		// 向服务器发送注册信息
		String masterIp = configStore.getRegMasterIp();
		String slaveIp = configStore.getRegSlaveIp();
		int    port = configStore.getRegPort();
		String domain = getString(R.string.domain);
		Thread worker = new Thread(new ServerQueryThread(null, 
				masterIp, port ,
				slaveIp,port,
				(byte)4,
				szMessage,domain));
		worker.start();
		
		// Pauses the calling thread for one second after starting the query, so the registration
		// thread starts at least a second later; an interrupt only ends the pause early.
		try {
			Thread.sleep( 1000 );
		} catch( InterruptedException e ){}
		
		// 开始注册
		szMessage = getString( R.string.reg_server_reg,
				     		phone,
				     		phone,
				     		phone,
				     		phone,
				     		szDevId,
				     		phone);
		
		// 向服务器发送注册信息
	    worker = new Thread(new UserRegThread(handler, 
			masterIp, port ,
			slaveIp, port,
			(byte)2,
			szMessage,domain));
	    worker.start();
	    
	    // The push-message service is started after both workers, as registerDevice also does.
	    startPushService();
	}

	
	private void loadTasks() {
		
		// The first call in the activity's lifetime only clears firstLaunch and returns; later
		// calls, from onResume and after a successful login, query the web server when a phone is
		// stored.
		if (firstLaunch){
			// 记录第一次，不做查询操作
			firstLaunch = false;
			return ;
		}
		
		String phone = sessionStore.getPhone();
		
		if ( !TextUtils.isEmpty(phone) )
		{
			// The url_handle_sequence template is filled with the web host, web port and phone
			// number.
			String url = getString(R.string.url_handle_sequence,	
					configStore.getWebHost(),
					configStore.getWebPort(),
					phone);
			
			// 添加读取未开始任务数的线程
			Thread worker = new Thread(new WebGetThread(url,333, new MessageHandler()));
			// The worker gets kind 333, which handleMessage routes to dispatchResult, and a new
			// MessageHandler instead of the field; all shown callers run on the UI thread, so
			// results still arrive there.
			worker.start();
		}
	}

	private void dismissProgress() {
		// Before dismissing, it walks two classes up from the dialog's class by reflection and
		// sets the private mShowing field to true, so dismiss treats the dialog as shown.
		if ( null != progressDialog ) {
			try {
				Field field = progressDialog.getClass()
	    				.getSuperclass().getSuperclass()
	    				.getDeclaredField("mShowing");
			    
				field.setAccessible(true);
	    		field.set(progressDialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			progressDialog.dismiss();
			// Nulling the field lets later calls, such as the dispatch dialog's buttons, skip a
			// second dismissal.
			progressDialog = null;
		}
	}

	public void initTopTip()
	{
		topTipImage = (ImageView)findViewById(R.id.img_top_tip);

		PrefStore pstore= new PrefStore(getApplicationContext());

		// A missing key counts as true, so the tip shows until the user first touches it.
		if ( pstore.getBoolean("UI_HOME_TIP_FLAG",true) )
			topTipImage.setVisibility(View.VISIBLE);
		else
			topTipImage.setVisibility(View.GONE);

		// Any touch event, not only a click, stores false and hides the tip for all later
		// sessions; returning true consumes the event.
		topTipImage.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				PrefStore pstore = new PrefStore(getApplicationContext());
				pstore.setBoolean("UI_HOME_TIP_FLAG",false);
				topTipImage.setVisibility(View.GONE);

				return true;
			}
		});

	}
	
	/**
	 * Kind 221: 2 closes the progress dialog, 3 and 4 report the outcome of the manual survey
	 * hand-off, and other codes, including 1, do nothing.
	 */
	public void handleCode(int messageFun) {
		
		switch ( messageFun ){

			case 2:
				dismissProgress();
				break;
			case 3:
				showToast("案件已转人工查勘");
				break;
			case 4:
				showToast("转人工查勘失败");
				break;
			default:
				break;
		}
	}
	
	/**
	 * Kind 101, registration: 3, 4 and 5 close the progress dialog and reset the stage, with a
	 * network toast only for 3 and 4; 10 handles the reply like a successful login, and unlisted
	 * codes such as 2 are ignored.
	 */
	public void handleUserRegResult(int messageFun, String szMsg)
	{
		AppLogger.getInstance().log("mWF_UserRegFun","fun : " + messageFun +", msg : " + szMsg);
		
		switch ( messageFun ) {
			case 1: {					// 1-连接中
				showProgress(loginText,serverConnectText);
				break;
			}
			case 3: {			// 3-连接失败
				showToast("登录失败，请检查网络是否正常");
				dismissProgress();

				resetToStart();
				break;
			}
			case 4: {	    // 4-连接异常
				showToast("登录失败，请检查网络是否正常");

				dismissProgress();

				resetToStart();
				break;
			}
			case 5: {	        // 5-接收超时
				dismissProgress();

				resetToStart();
				break;
			}
			case 10:                        // 10-接收成功
			{
				// The reply is parsed before the dialog closes and loadTasks sends the task query;
				// on the activity's first loadTasks call that query is skipped.
				parseUserList(szMsg);

				dismissProgress();

				loadTasks();

				break;
			}
		}
	}

	public void	initViews() 
	{
		// Must run after setContentView, since every findViewById here searches the ui_main
		// layout.
		userButton			= (Button)findViewById(R.id.button_user);
		reportButton			= (Button)findViewById(R.id.button_report);
		billButton	= (Button)findViewById(R.id.button_bill);
		messageButton		= (Button)findViewById(R.id.button_msg);
		selfButton		= (Button)findViewById(R.id.button_self);
		
		wdButton				= (Button)findViewById(R.id.btn_icon_wd);
		xlcButton				= (Button)findViewById(R.id.btn_icon_xlc);
		lpxzButton				= (Button)findViewById(R.id.btn_icon_lpxz);
		syznButton				= (Button)findViewById(R.id.btn_icon_syzn);
		
		settingsButton			= (Button)findViewById(R.id.btn_icon_sz);
		
		backgroundImage			= (ImageView)findViewById(R.id.imageView_bg);
		numberText				= (TextView)findViewById(R.id.textView_num);


		// 加载本地图片
		banner = (Banner)findViewById(R.id.banner);
		//设置 banner 内指示器 的位置
		banner.setIndicatorGravity(7);
		//设置 banner 停留的 时间
		banner.setDelayTime(5000);

		//设置 ViewPager 是否允许滑动
		banner.setViewPagerIsScroll(true);
		//开启自动轮播
		banner.isAutoPlay(true);
		//创建要添加到banner中的图片
		List<Integer> imageseList = new ArrayList<Integer>();
		// The list holds drawable resource ids; its order gives the positions 0, 1 and 2 used in
		// OnBannerClick.
		imageseList.add(R.drawable.main_home_top_guide_01);		//添加第一张要轮播的照片
		imageseList.add(R.drawable.main_home_top_guide_02);		//添加第二张要轮播的照片
		imageseList.add(R.drawable.main_home_top_guide_03);		//添加第三张要轮播的照片

		//添加要轮播的照片
		banner.setImages(imageseList).setImageLoader(new BannerImageLoader()).start();

		// Buttons that share this activity as listener are told apart by view id in onClick; an id
		// with no case there does nothing.
		reportButton	.setOnClickListener(this);
		billButton		.setOnClickListener(this);
		messageButton	.setOnClickListener(this);	
		
		selfButton		.setOnClickListener(this);	
		
		wdButton		.setOnClickListener(this);
		xlcButton		.setOnClickListener(this);
		lpxzButton		.setOnClickListener(this);
		syznButton		.setOnClickListener(this);
		
		settingsButton	.setOnClickListener(this);

		// onClick has no case for the banner's id, so banner taps act only through the
		// OnBannerListener below.
		banner.setOnClickListener(this);
		banner.setOnBannerListener(new OnBannerListener() {
			@Override
			public void OnBannerClick(int position) {
				// Only position 2, the third image, acts: it opens a fixed web page with
				// ACTION_VIEW, while 0 and 1 do nothing.
				switch (position){
					case 0:
						break;
					case 1:
						break;
					case 2:
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse("http://promo.example/template/policy/weChatWelfare/info.html?planDefineId=795002");
						intent.setData(content_url);
						startActivity(intent);
						break;
					default:
						break;
				}
			}
		});
		// userButton opens UI_BillService through this listener, while billButton goes through
		// onClick to the case list.
		BillClickListener billListener = new BillClickListener();
		
		userButton		.setOnClickListener(billListener);	

    }
	
	public class BillClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(UI_Home.this, UI_BillService.class);
			startActivity(intent);
			
		}
		
	}

	/**
	 * Kind 102, direct login: 1 and 2 open and close the progress dialog, 3 and 4 show a network
	 * toast and reset, and 10 parses the user list.
	 */
	public void handleLoginResult(int messageFun, String szMsg) 
	{
		switch( messageFun ) {
			case 1: {				// 1-连接中
				showProgress(loginText,serverConnectText);
				break;
			}
			case 2: {
				dismissProgress();
				break;
			}
			case 3: { 		// 3-连接失败
				showToast("登录失败，请检查网络是否正常");

				resetToStart();
				break;
			}
			case 4: {    // 4-连接异常
				showToast("登录失败，请检查网络是否正常");

				resetToStart();
				break;
			}
			case 10:                       // 10-接收成功
			{
				parseUserList(szMsg);

				dismissProgress();

				loadTasks();

				break;
			}
			// Code 11, a receive failure, falls back to registering the phone and asking for the
			// case count.
			case 11: {                    // 11-接收失败
		
				registerAndGetNumber();		               // 注册号码，并获取案件数量
				
				break;
			}
		}
	}
	
	/**
	 *  分析UserList文件
	 */
	public boolean parseUserList(String szMsg)
	{
		// Returns false for null or under 5 characters, or when a segment's second bracket or its
		// pair of angle-bracket numbers is malformed, and true once no '[' remains. Example:
		// "ABC[c1][i1]<3><1>" drops "ABC", stores company i1, case count 3 and dispatch count 1,
		// leaves "<3><1>", finds no '[' and returns true.
		boolean mParam = false;
	
		// 读取列表
		if( szMsg==null || szMsg.length()<5 ) return mParam;
		
		// 删除ID
		String szUserList = szMsg.substring(3, szMsg.length());
		
		// first becomes true after the first segment is stored, so later segments are only counted
		// and logged.
		boolean first = false;
		
		// 案件数
		int ComTemListNum = 0;
		
		// 每段格式: [名称][内容]<数量><数量>
		while( szUserList.length()>0 ){
			// D解析
			int lastIndex = 0;
			// When no '[' exists, the ']' search from -1 scans from the start; the check below
			// catches either index failing.
			int firstIndex = szUserList.indexOf("[");
			lastIndex = szUserList.indexOf("]",firstIndex);
			if ((firstIndex == -1) || (lastIndex <= firstIndex)){
			    AppLogger.getInstance().log("Info","return true");
				return true;
			}
			
			String szComTemp = szUserList.substring(firstIndex+1, lastIndex);
			AppLogger.getInstance().log("UserListThread","C:" + szComTemp);
			
			// I解析
			firstIndex = szUserList.indexOf("[",lastIndex);
			lastIndex = szUserList.indexOf("]",firstIndex);
			if ((firstIndex == -1) || (lastIndex <= firstIndex)){
				AppLogger.getInstance().log("Info","return false  outside");
				return mParam;
			}
			ComTemListNum ++;
			
			AppLogger.getInstance().log("Info","comNum : "+ComTemListNum);

			String szInfoTemp = szUserList.substring(firstIndex+1, lastIndex);
			AppLogger.getInstance().log("UserListThread","I:" + szInfoTemp);
            // 解析案件数

		    int numFirstIndex = szUserList.indexOf("<");
		    // Both '<' searches begin at the start of the remaining text, and the second number is
		    // the next '<' and '>' after the first pair.
		    int numLastIndex = szUserList.indexOf(">");

		    String szNumContent ="";
		    String szNumDispatch ="";

			int firstIndex1 = szUserList.indexOf("<",numFirstIndex+1);
			int lastIndex1 = szUserList.indexOf(">",numLastIndex+1);

			if (( numFirstIndex == -1) || (numLastIndex <= numFirstIndex) || ( firstIndex1 == -1) || (lastIndex1 <= firstIndex1) ){
				AppLogger.getInstance().log("Info","return false  inside");
				return mParam;
			}
			szNumContent= szUserList.substring(numFirstIndex+1, numLastIndex);
			szNumDispatch= szUserList.substring(firstIndex1+1, lastIndex1);
		  
			int caseNum = 0;
			int dispatchCaseNum = 0;
			
			try
			{
				// A non-numeric count zeroes both values: "<3><x>" stores 0 and 0, not 3 and 0.
				caseNum =Integer.valueOf(szNumContent);
				dispatchCaseNum =Integer.valueOf(szNumDispatch);
			}catch( NumberFormatException e ) {
				caseNum = 0;
				dispatchCaseNum = 0;
			}
				
			if( first == false ){
			
				first = true;
				
				// The second bracket's text, not the first, is what becomes the company and the
				// temporary company.
				configStore.setCompany(szInfoTemp);
				configStore.setCaseNum(caseNum);
				
				// 设置登陆公司，用于切换生效
				configStore.setCompanyTemp(szInfoTemp);
				// 同时更新案件数
				configStore.setDispatchCaseNum(dispatchCaseNum);
			}
			
			AppLogger.getInstance().log("Info","cNum : "+ComTemListNum);
			
			// 剩余字符串
			if(lastIndex+1<=szUserList.length())
			    szUserList = szUserList.substring(lastIndex+1,szUserList.length());
		}
		
		AppLogger.getInstance().log("Info","return true");
		
		return true;
	}

	
    /**
     * Splits the reply on '#' and needs at least twelve fields: 0 is the message server, 2 the
     * relay server, 4 the message port, 5 to 7 the upload ports, 10 the download image port, 11 an
     * extension field. Fields 1, 3, 8 and 9 are only logged. Null or empty input, or any exception
     * such as too few fields or a non-numeric port, returns -1; settings written before the
     * failure stay stored.
     */
    public int parseServerAddresses(String szServerAddresses)
    {
    	// 是否需要继续查询,0:查询,1:视频
        int open = 0;
        
        if(szServerAddresses==null||szServerAddresses.equals("")) 
        {
        	AppLogger.getInstance().log("mParaLoginMsg","data null");
        	open = -1;
        }else 
        {
            try
            {
	            String[] serverAddList = szServerAddresses.split("#");
	            
	            // 服务器外网IP
	            AppLogger.getInstance().log("mGetIpAndPort", "消息服务器外网IP:" + serverAddList[0]);
	            // 服务器内网IP
	            AppLogger.getInstance().log("mGetIpAndPort", "消息服务器内网IP:" + serverAddList[1]);
	            
	            configStore.setMessageServerIp(serverAddList[0]);
	            
	            // 转发服务器外网IP
	            AppLogger.getInstance().log("mGetIpAndPort", "#转发服务器外网IP:"+serverAddList[2]);
	            // 转发服务器内网IP
		        AppLogger.getInstance().log("mGetIpAndPort", "转发服务器内网IP:" + serverAddList[3]);
		        
		        configStore.setRelayServerIp(serverAddList[2]);
		        
	           // 消息端口
		        AppLogger.getInstance().log("mGetIpAndPort", "消息端口:" + serverAddList[4]);
		        
		        configStore.setMessagePort(Integer.parseInt(serverAddList[4]));
		        
		        // 转发上传视频端口
			    AppLogger.getInstance().log("mGetIpAndPort", "转发上传视频端口:"+serverAddList[5]);
			    // 转发上传音频端口
		        AppLogger.getInstance().log("mGetIpAndPort", "转发上传音频端口:"+serverAddList[6]);
		        // 转发上传图片端口
			    AppLogger.getInstance().log("mGetIpAndPort", "转发上传图片端口:"+serverAddList[7]);
		       
		        configStore.setUploadVideoPort(Integer.parseInt(serverAddList[5]));
		        configStore.setUploadAudioPort(Integer.parseInt(serverAddList[6]));
		        configStore.setUploadImagePort(Integer.parseInt(serverAddList[7]));
		        
		        // 转发下载视频端口
		        AppLogger.getInstance().log("mGetIpAndPort", "转发下载视频端口:"+serverAddList[8]);
		        // 转发下载音频端口
		        AppLogger.getInstance().log("mGetIpAndPort", "转发下载音频端口:"+serverAddList[9]);
		        // 转发下载图片端口
		        AppLogger.getInstance().log("mGetIpAndPort", "转发下载图片端口:"+serverAddList[10]);
		     	        
		        configStore.setDownloadImagePort(Integer.parseInt(serverAddList[10]));
		        
		        // 扩展字段
		        AppLogger.getInstance().log("mGetIpAndPort", "扩展字段:"+serverAddList[11]);	
			    String[] caseInfo = serverAddList[11].split("\\*");
			    String codeStr = sessionStore.getPhone();
				
				// Each '*' part of field 11 is a prefix with the stored phone appended, e.g. "a*b"
				// with phone P gives a cancel code of "bP"; the case code also gets the phone
				// info, and requestCase later sends it.
				AppConfig.caseNumberCode = caseInfo[0]+codeStr+"&phoneinfo="+SocketConnector.getInstance().getPhoneInfo(this); 
				AppConfig.caseCancelCode = caseInfo[1]+codeStr; 
				
				//需传案件数量
				AppLogger.getInstance().log("mGetIpAndPort", "案件数:"+caseInfo[0]);
				//需传需要取消的案件号
				AppLogger.getInstance().log("mGetIpAndPort", "案件取消:"+caseInfo[1]);
				
				// 判断是否为视频
				if (!szServerAddresses.endsWith("#1#")) {
					// The test is on the raw text: a reply ending "#1#" gives 1, while one ending
					// "#1" without the final '#' gives 0.
					open = 0;
				}else {
					open = 1;
				}
		        
            }catch (Exception e)
            {
            	AppLogger.getInstance().log("mGetIpAndPort", "data error :"+e.toString());
            	
            	open = -1;
            }
        }
        
        return open;
    }
	
	public void openVideo() {
		Intent intent = new Intent();
        intent.setClass(this, UI_Video.class);
        startActivity(intent);
	}
	
	/**
	 * Kind 200, case request: on 2 the reply is parsed and either case polling starts (0) or the
	 * video screen opens (1), while -1 does nothing more; 3 and 7 toast a server error and reset,
	 * 4 and 5 only toast, and 6 closes the dialog.
	 */
	public void handleCaseResult(int messageFun, String szMsg) 
	{
		switch (messageFun) {
			case 1: {
				showProgress(loginText,serverConnectText);
				break;
			}
			case 2: {
				// 0-查询，，1-开始录像，-1数据有误，不处理
				int open = parseServerAddresses(szMsg);
				if (open== 0) {
					requestCase();
				}else if (open== 1) {
					openVideo();
				}
				break;
			}
			case 3: {
				showToast(serverErrorText);		// 服务器错误

				resetToStart();
				
				break;
			}
			case 4: {
				showToast("服务器不存在    ");	// 域名不存在

				break;
			}
			case 5: { // 网络超时
				showToast("网络超时    ");

				break;
			}
			case 6: {

				dismissProgress();
				
				break;
			}
			case 7:{
				
				showToast(serverErrorText);
				
				resetToStart();
				
				break;
			}
		}
	}
	
	public void openOnlineReport() {
		Intent intent = new Intent();
		intent.setClass(this, OnlineReportStep1Activity.class);
		startActivity(intent);
	}
	
	/**
	 * Kind 220, dispatch, while CaseNumPollThread runs; code 1 builds a non-cancelable queue
	 * dialog but does not show it, and code 3 shows it.
	 */
	public void handleDispatchResult(int messageFun, String szMsg) {
		
		
		switch (messageFun) {
			case 1:
				dismissProgress();
				
				progressDialog = new ProgressDialog(UI_Home.this);
				progressDialog.setTitle(loginText);
				progressDialog.setMessage("案件调度中，请稍候...");
				progressDialog.setCancelable(false);
				// Cancel closes the dialog and clears the static running flag that requestCase
				// set, the way this screen stops the poll.
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissProgress();
							CaseNumPollThread.running = false;
						}
					});
				// This button also clears the flag, then opens the video screen with IS_PHOTO set
				// to "photo".
				progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "优先拍照", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissProgress();
							CaseNumPollThread.running = false;
							Intent intent = new Intent();
							intent.putExtra("IS_PHOTO","photo");
							intent.setClass(UI_Home.this, UI_Video.class);
							startActivity(intent);
						}
					});
	
				break;
			case 2:
				dismissProgress();
				break;
			case 3:
					// The reply is '*'-separated: 1 is the queue position and 2 the estimated
					// minutes, so at least three fields are read. An optional field 3 is a new
					// user code; "Q*3*5*U9" shows position 3 and 5 minutes and stores U9.
					String[] prompt = szMsg.trim().split("\\*");
					
					if ( progressDialog != null )
					{
						progressDialog.setTitle("排队信息");
						progressDialog.setMessage("您当前排在第"+prompt[1]+"位，预计等待时间为"+prompt[2]+"分钟，请稍候……");
						progressDialog.show();
					}
					
					if (prompt.length>=4)
					{
						sessionStore.setUserCode(prompt[3]);
						
					}
				break;
				
			case 4:
				// saveUserInfo returns true whenever it finishes, so the video screen opens once
				// the user data is stored.
				if (saveUserInfo(szMsg.trim())) {
					openVideo();
				}
				break;
			
			case 5:
				showToast("您当前还没有视频查勘案件，请联系查勘岗");
				break;
			
		}
	
	}
	
	public boolean saveUserInfo(String szMsg)
    {
	    // Splits on '*': field 1 is the user code and is read unconditionally, field 4 the device
	    // id when there are at least five fields, and field 5 the car insurance text stored under
	    // USER_CAR_INFO.
	    String[] userInfoList = szMsg.split("\\*");

	    sessionStore.setUserCode(userInfoList[1]);

	    // 获得最新的DEV_ID
	    if ( userInfoList.length >= 5 )
	    {
		    // 5为最新获得的DEV_ID
		    sessionStore.setDevId(userInfoList[4]);
		    AppLogger.getInstance().log("GetIpAndPort", "Dev ID:"+userInfoList[4]);
	    }else
	    	AppLogger.getInstance().log("GetIpAndPort", "para do not contain web dev");
	    
	    try
    	{
    		PrefStore pstore = new PrefStore(getApplicationContext());
    		
    		// 用户车险信息
    		pstore.setString("USER_CAR_INFO", userInfoList[5]);
    		AppLogger.getInstance().log("USER_CAR_INFO", userInfoList[5]);
    	}catch (IndexOutOfBoundsException e)
    	{
    		AppLogger.getInstance().log("GetIpAndPort", "e:"+e.toString());
    	}
		
		return true;
    }
	
	public void openPushMessages() {
		Intent intent = new Intent();
		intent.setClass(this, HK_PushMessageComUI.class);
		startActivity(intent);
	}
	
	/**
	 * Kind 15, update: 1 carries the version reply, 4 the path of the downloaded package, 10 and
	 * 11 open and close the download dialog, and the other listed codes report failures by toast.
	 */
	public void handleUpdateResult(int messageFun, String szMsg) {
		switch (messageFun) {
			case 1:					// 有新版本，显示更新对话框
				showUpdateDialog( szMsg );
				break;
				
			case 2:
				showToast( "更新失败，无SD卡" );
				break;
			
			case 3:
				showToast( "更新失败" );
				break;
				
			case 4:	
				// 安装APK
				installApk(szMsg);
				break;
			
			case 10:
				showProgress(hintText,downloadingText);
				break;
				
			case 11:
				dismissProgress();
				break;
				
			case 12:
				showToast("更新失败");	
				break;
			
			case 13:				// 无SD卡，无法更新
				showToast( "更新失败，无SD卡" );
				break;
				
			case 14:			// 因文件存储失败而提示信息
				showToast("文件存储失败，内存不足或异常");
				break;
				
			case 15:
				showToast("下载安装失败");					
				break;
		}
		
	}
	public void showUpdateDialog( String szInfo )
	{
		// Field 0 picks the layout, field 1 is both shown as the latest version and passed to
		// ApkDownloadThread as the download path, and field 2 is the change text.
		final Dialog dialog = new Dialog(this,R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(keyListener);
		dialog.setCanceledOnTouchOutside(false);
		// The dialog is shown before any content is set; the catch below dismisses it again when
		// the reply has fewer than three fields.
		dialog.show();
		
		final Window window = dialog.getWindow();
		
		String[] info       = szInfo.split("#");
		String   ver        = UI_Home.initPrefs(this);
		try
		{
			final String   updateUrl=info[1];
			// "2" selects layout 01 with only an update button, so with BACK swallowed and cancel
			// disabled the only way out is to update; any other value gets layout 02 with a cancel
			// button.
			if( "2".equals(info[0]) )
			{
				// Replaces each literal backslash-r-backslash-n sequence in the text with a real
				// line break.
				info[2] = info[2].replace("\\r\\n", "\n");
				
				String szMsg = "当前版本:" + ver +
						 	   "\n" + 
						 	   "最新版本:" + info[1] +
						 	   "\n" +
						 	   "更新内容:" +
						 	   "\n" +
						 	   info[2];
				
				// 直接使用对应XML格式文件
				window.setContentView( R.layout.ui_soft_update_dlg_01 );
				
				Button imageButtonUpdate = (Button)dialog.findViewById(R.id.imageButton_update);//更新按钮
		        TextView txt = (TextView) dialog.findViewById(R.id.textView_content);
		        txt.setText(szMsg);
		        imageButtonUpdate.setOnClickListener( new View.OnClickListener() {        	
		        	@Override
		        	public void onClick(View v) {
		        		// The dialog closes before the download starts; ApkDownloadThread gets the
		        		// shared handler along with the update host and port.
		        		if( dialog != null ) dialog.dismiss();
		        		
		        		// 开启下载
		        	 	Thread mWorkThread = new Thread(new ApkDownloadThread(configStore.getUpdateHost(), 
									                        				configStore.getUpdatePort(),
									                        				handler, updateUrl) );
		    			mWorkThread.start();
		    		}    	
		        });
			}else
			{
				info[2] = info[2].replace("\\r\\n", "\n");
				String szMsg = "当前版本:" + ver +
							   "\n" +
							   "最新版本:" + info[1] +
							   "\n" +
							   "更新内容:" +
							   "\n" +
							   info[2];
				
				// 直接使用对应XML格式文件
				window.setContentView( R.layout.ui_soft_update_dlg_02 );
			
				Button imageButtonUpdate = (Button)dialog.findViewById(R.id.imageButton_update);
				Button imageButtonCancel = (Button)dialog.findViewById(R.id.imageButton_cancel);
			        
		       TextView txt = (TextView) dialog.findViewById(R.id.textView_content);
		       txt.setText(szMsg);
		       imageButtonCancel.setOnClickListener( new View.OnClickListener() {        	
		    		@Override
		    		public void onClick(View v) {
		    			if( dialog != null ) dialog.dismiss();
		    		}    	
		        } );
		        imageButtonUpdate.setOnClickListener( new View.OnClickListener() {        	
		        	@Override
		        	public void onClick(View v) {
		        		if( dialog != null ) dialog.dismiss();
		        		
		        		// 开启下载
		        	 	Thread mWorkThread = new Thread(new ApkDownloadThread(configStore.getUpdateHost(), 
									                        				configStore.getUpdatePort(),
									                        				handler, updateUrl) );
		    			mWorkThread.start();
		    		}    	
		        });
			}
		}catch (IndexOutOfBoundsException e)
		{
			if( dialog != null ) dialog.dismiss();
		}
		
	}
	/**
	 * Only the user code is cleared and the phone is kept, so startLogin sends a login with an
	 * empty user code, or shows the phone dialog if no phone is stored.
	 */
	public void clearUserAndLogin() {
		sessionStore.setUserCode("");
				
		startLogin();
	}
	
	/**
	 * 显示提示
	 * 
	 * @param content
	 *            要显示的提示内容
	 */
	public void showToast(String content) {
		Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT)
				.show();;
	}

	public void openServiceNotes() {
		Intent intent = new Intent();
		intent.setClass(this, ServiceNoteListActivity.class);
		startActivity(intent);
	}
	
	public void openXiuli() {
		// Location updates start before XiuliChangActivity opens, as onCreate also does.
		LocationManager.getInstance(getApplicationContext()).startLocation();
		Intent intent = new Intent();
		intent.setClass(this, XiuliChangActivity.class);
		startActivity(intent);
	}
	
	public void openOptGuide() {
		Intent intent = new Intent();
		intent.setClass(this, OptGuideActivity.class);
		startActivity(intent);
	}
	
	public void openUserGuide() {
		Intent intent = new Intent();
		intent.setClass(this, UI_UserGuide.class);
		startActivity(intent);
	}
	
	/**
	 * running must be true before the poll thread starts; the dispatch dialog's buttons clear it,
	 * and the thread sends the AppConfig.caseNumberCode built by parseServerAddresses.
	 */
	public void requestCase() {
		// 向服务器请求开始录像
		CaseNumPollThread.running = true;
		
		Thread mWorkThread = new Thread( new CaseNumPollThread( AppConfig.caseNumberCode, handler ) );
	 	mWorkThread.start();
	}

	public void registerPushReceiver()
	{

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("COM_PELDERIO_PUSH_MESSAGE_TIP");
		pushReceiver= new PushTipReceiver();

		// Paired with unregisterPushReceiver in onPause; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so the two calls must stay in onResume and
		// onPause.
		registerReceiver(pushReceiver, intentFilter);

	}

	public void unregisterPushReceiver()
	{
		unregisterReceiver(pushReceiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.button_msg://推送消息
			openPushMessages();
			break;   
		case R.id.button_report: 
			openOnlineReport();
			break;  
		case R.id.button_self: // "重新登录"
			// Logs in again with the stored phone after clearing the user code.
			clearUserAndLogin();
			break; 
		case R.id.button_bill: // 打开案件列表	
			openCaseList();
			break;
			
		case R.id.btn_icon_wd: 
			  openServiceNotes();
			break;   
		case R.id.btn_icon_xlc: 
			openXiuli();
			break;    	
		case R.id.btn_icon_lpxz: 
			openOptGuide();
			break;     	
		case R.id.btn_icon_syzn: 
			openUserGuide();
			break;     	
		case R.id.btn_icon_sz: 
			  openSettings();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bugly reporting and the local CrashHandler are set up first, before the layout is built.
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);// bugly
		CrashHandler crashHandler = CrashHandler.getInstance();
		//注册 crashHandler
		crashHandler.init(getApplicationContext());
		
        // requestWindowFeature must come before setContentView; Android throws if a feature is
        // requested after content has been added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );// 设置无标题
		setContentView(R.layout.ui_main);// 设置主界面
        
        // Logging is switched on or off from the stored setting before the first network worker
        // starts.
        AppLogger.getInstance().setEnabled( sessionStore.getLogSetting() );
		// 如果已有电话号码，向服务器发送注册信息
        if( !TextUtils.isEmpty(sessionStore.getPhone()) )
        {
			// 发送网络连接				
			registerDevice();
        }
        
		// registerDevice only starts a thread, and handler messages are handled on the UI thread
		// after onCreate returns, so the strings and views below exist by then.
		initStrings();		// 获得字符串资源
		
		initViews();		// 初始化界面
		checkUpdate();
		initTopTip();
		
		LocationManager.getInstance(getApplicationContext()).startLocation();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 清空暂存库
		StorageManager.getInstance().clearTmp();
		
		// A dialog still showing is dismissed here; otherwise Android reports a leaked window when
		// the activity goes away.
		if ( null != phoneDialog && phoneDialog.isShowing() ) {
			phoneDialog.dismiss();
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Another screen can bring this activity back with RE_REG true to force a new registration
		// and case-count request; other intents do nothing here.
		if (intent.getBooleanExtra("RE_REG", false) ) {
			registerAndGetNumber();	// 注册号码，并获取案件数量
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterPushReceiver();
	}
	
	@Override
	protected void onResume() {
		
		// Before super.onResume, the receive-thread flag is cleared and the application session
		// and shared socket are set to null, so each return to this screen starts with that state
		// reset.
		MessageReceiveThread.running = false;
		((mSingleApp)getApplication()).setSession(null);
		SocketManager.setSocket((Socket) null);
		
		super.onResume();

		// On the activity's first resume this only clears firstLaunch.
		loadTasks();
		
		// 如果没有电话号码，显示登陆框
		if ( TextUtils.isEmpty(sessionStore.getPhone()) ){
			// needLogin is false here, so this dialog does not lead to a login after the next task
			// query.
			needLogin = false;
			showPhoneInputDialog();
		}
		
		// The badge is recounted here because the receiver is unregistered while paused and misses
		// broadcasts sent during that time.
		PushMessageDao dao = new PushMessageDao(getApplicationContext());
		int unReadMsgCnt = dao.countUnread();
		dao.close();
		
		if ( unReadMsgCnt != 0 )
		{
			numberText.setText(""+unReadMsgCnt);
			numberText.setVisibility(View.VISIBLE);
			backgroundImage.setVisibility(View.VISIBLE);
		}
		else
		{
			numberText.setVisibility(View.INVISIBLE);
			backgroundImage.setVisibility(View.INVISIBLE);
		}
		
		registerPushReceiver();
	}
	
}
