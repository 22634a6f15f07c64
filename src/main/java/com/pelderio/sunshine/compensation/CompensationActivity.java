/*
 * Loads a compensation case from the web server as XML, shows it as a one-party or two-party
 * agreement, collects signatures, then uploads a screenshot of the signed agreement. onCreate's
 * Retrofit call feeds showCompensation and fillCompensationView. Each signature returns through
 * onActivityResult, and once the required signatures are present, submitCompensation logs in on a
 * worker thread. Its results come back through MessageHandler to onLoginStatus, then
 * parseServerAddress, then uploadCompensationDoc, whose SendThread reports to onUploadStatus. The
 * session and serverConfig prefs, caseNo, isSingleResponse, the signature flags and
 * agreementBitmap are shared across these steps, and the prefs must be loaded in onCreate before
 * any login or upload runs.
 */
package com.pelderio.sunshine.compensation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.AppConfig;
import com.pelderio.smartvideophone.ansheng.activity.SignatureActivity;
import com.pelderio.smartvideophone.ansheng.dialog.ToastUtil;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.network.SendThread;
import com.pelderio.smartvideophone05.network.UserListThread;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;
import com.pelderio.sunshine.http.model.CompensationResponse;
import com.pelderio.sunshine.http.model.StandardCar;
import com.pelderio.sunshine.http.model.ThirdCar;
import com.pelderio.sunshine.http.service.SunshineService;
import com.pelderio.sunshine.xml.XmlRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CompensationActivity extends Activity {

	/**
	 * Log tag used by onCreate and its subscriber.
	 */
	private static final String tag = CompensationActivity.class.getSimpleName();
	// 切屏
	private boolean capturing;

	// 闪赔信息
	private String caseNo;

	/**
	 * Dispatches on arg1 rather than what, and carries the status code in arg2. Value 200 routes
	 * login progress, with the server reply in obj, and 125 routes upload progress. It is created
	 * with no looper argument on the main thread, so the callbacks run on the UI thread.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int messageWhat = msg.arg1;
			int messageArg = msg.arg2;
			switch (messageWhat) {
			case 200:
				onLoginStatus(messageArg,(String) msg.obj);
				break;
			case 125:
				onUploadStatus(messageArg);
				break;
			default:
				break;
			}
		}
	}

	private LinearLayout contentLayout;
	/**
	 * True for response type "001" and false for "002". It picks the layout and decides whether
	 * onActivityResult waits for one signature or two.
	 */
	private boolean isSingleResponse;

	/**
	 * Only types "001" and "002" are shown. A null response or any other type shows a toast and
	 * closes the activity.
	 */
	private void showCompensation(CompensationResponse response) {
		if (response != null
				&& ("001".equals(response.getResponseType())
						|| "002".equals(response.getResponseType()))) {
			isSingleResponse = "001".equals(response.getResponseType());

			fillCompensationView(response, contentLayout, isSingleResponse);
		} else {
			Toast.makeText(this, "闪赔信息查询失败", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Because inflate is called with attachToRoot true, it returns contentLayout itself, so every
	 * lookup searches the whole content area. Each text field is set only when its value is
	 * non-empty, so the layout's default text stays otherwise.
	 */
	private void fillCompensationView(CompensationResponse response,
			ViewGroup contentLayout, boolean isSingleResponse) {
		int layoutId = isSingleResponse ? R.layout.item_compensation_single
				: R.layout.item_compensation_both;
		View view = LayoutInflater.from(this).inflate(layoutId, contentLayout,
				true);
		String text;

		String responseCaseNo = response.getCaseNo();
		if (!TextUtils.isEmpty(responseCaseNo)) {
			((TextView) view.findViewById(R.id.content_case_no)).setText(responseCaseNo);
		}

		text = response.getTime();
		if (!TextUtils.isEmpty(text)) {
			((TextView) view.findViewById(R.id.content_time)).setText(text);
		}

		text = response.getLocation();
		if (!TextUtils.isEmpty(text)) {
			((TextView) view.findViewById(R.id.content_location)).setText(text);
		}

		text = response.getProcess();
		if (!TextUtils.isEmpty(text)) {
			((TextView) view.findViewById(R.id.content_process)).setText(text);
		}

		// The reason field is filled only in the two-party layout.
		if (!isSingleResponse) {
			text = response.getReason();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.content_reason))
						.setText(text);
			}
		}

		StandardCar standardCar = response.getStandardCar();
		if (standardCar != null) {
			text = standardCar.getName();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.standard_name))
						.setText(text);
			}

			text = standardCar.getLicenseNo();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.standard_credential_no))
						.setText(text);
			}

			text = standardCar.getPlateNo();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.standard_plate_no))
						.setText(text);
			}

			text = standardCar.getTelephone();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.standard_telephone))
						.setText(text);
			}

			text = standardCar.getResponsibility();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.standard_responsibility))
						.setText(text);
			}

			text = standardCar.getLossAmount();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.standard_loss_amount))
						.setText(text);
			}

			((TextView) view.findViewById(R.id.standard_signature))
					.setOnClickListener(new View.OnClickListener() {

						// Request code 200 marks the standard party, which onActivityResult
						// matches.
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(CompensationActivity.this,
									SignatureActivity.class);
							startActivityForResult(intent, 200);
						}
					});
			
			// Restores a signature saved earlier for party index 1, keyed by the case number from
			// the response.
			ImageView standardSignatureView = (ImageView) findViewById(R.id.imageView_standard_signature);
			Bitmap standardSignatureBitmap = StorageManager.getInstance()
					.loadSignature(responseCaseNo, 1);
			if (standardSignatureBitmap != null) {
				standardSignatureView.setImageBitmap(standardSignatureBitmap);
			}
		}

		List<ThirdCar> thirdCars = response.getThirdCars();

		// Only the first third car is shown, and any further entries are ignored. A null or empty
		// list leaves the third-party section untouched.
		if (!isSingleResponse && thirdCars != null && thirdCars.size() > 0) {
			ThirdCar thirdCar = thirdCars.get(0);
			text = thirdCar.getName();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.third_name)).setText(text);
			}

			text = thirdCar.getLicenseNo();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.third_credential_no))
						.setText(text);
			}

			text = thirdCar.getPlateNo();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.third_plate_no))
						.setText(text);
			}

			text = thirdCar.getTelephone();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.third_telephone))
						.setText(text);
			}

			text = thirdCar.getResponsibility();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.third_responsibility))
						.setText(text);
			}

			text = thirdCar.getLossAmount();
			if (!TextUtils.isEmpty(text)) {
				((TextView) view.findViewById(R.id.third_loss_amount))
						.setText(text);
			}

			((TextView) view.findViewById(R.id.third_signature))
					.setOnClickListener(new View.OnClickListener() {

						// Request code 201 marks the third party in onActivityResult.
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(CompensationActivity.this,
									SignatureActivity.class);
							startActivityForResult(intent, 201);
						}
					});
			
			ImageView thirdSignatureView = (ImageView) findViewById(R.id.imageView_third_signature);
			// Party index 2 matches the index used when onUploadStatus saves the third signature.
			Bitmap thirdSignatureBitmap = StorageManager.getInstance()
					.loadSignature(responseCaseNo, 2);
			if (thirdSignatureBitmap != null) {
				thirdSignatureView.setImageBitmap(thirdSignatureBitmap);
			}
		}
	}

	/**
	 * Sets the fixed title, and the left button simply closes the activity.
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.txt)).setText("闪赔赔偿协议书");
		((Button) findViewById(R.id.leftBtn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CompensationActivity.this.finish();
					}
				});
	}

	/**
	 * Kept in a field so the upload success branch of onUploadStatus can save the same image to
	 * the gallery.
	 */
	private Bitmap agreementBitmap;

	/**
	 * Runs from onLoginStatus after parseServerAddress has stored the forwarding address and photo
	 * port. The drawing cache bitmap is the screenshot source, so the cache is destroyed only
	 * after the composite has been compressed.
	 */
	private void uploadCompensationDoc() {
		String mPhoneNum = session.getPhoneNum();
		capturing = true;
		// 切屏
		View decorView = getWindow().getDecorView();
		View rootView = decorView.getRootView();
		rootView.setDrawingCacheEnabled(true);
		rootView.buildDrawingCache();

		Bitmap mLastCutBitmap = rootView.getDrawingCache();
		capturing = false;

		Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo);
		// The logo is scaled to 120 by 120 pixels before BitmapUtils stamps it and the phone
		// number onto the screenshot.
		logoBitmap = Bitmap.createScaledBitmap(logoBitmap, 120, 120, true);
		agreementBitmap = BitmapUtils.addSignature(mLastCutBitmap, logoBitmap, mPhoneNum);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG quality 100, and the resulting byte count goes into the text header.
		agreementBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] mpicbuffer = baos.toByteArray();
		rootView.destroyDrawingCache();

		// For phone P, case C and a 5000-byte image, this gives "P#P#0#5000#6*C*1*3*#".
		String mMsg = mPhoneNum + "#" + mPhoneNum + "#" + 0 + "#"
				+ mpicbuffer.length + "#" + "6*" + caseNo + "*1*" + 3 + "*"
				+ "#";
		AppLogger.getInstance().log("mPara_XP_Log", "msg : " + mMsg);


		String mBigImgIP = serverConfig.getForwardIp();
		int mBigImgPort = serverConfig.getForwardPhotoUpPort();

		PacketCodec pcc = PacketCodec.getInstance();
		// The byte arguments are passed to PacketCodec as they stand, and the result travels
		// alongside the image bytes.
		byte[] mPara = pcc.buildTextPacket((byte) 108,
				(byte) 7, (byte) 1, mMsg);
		// Each upload gets its own handler instance, and its messages reach onUploadStatus through
		// code 125.
		new Thread(new SendThread(mBigImgIP, mBigImgPort, mpicbuffer, mPara,
				new MessageHandler())).start();

	}

	private ProgressDialog loadingDialog;

	/**
	 * Creates the dialog only while the field is null.
	 */
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
		}
	}

	/**
	 * Does nothing if no dialog exists or it is already closed, so onCompleted, onError and
	 * onDestroy can each call it.
	 */
	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Sets the shared static loginInProgress flag before the thread starts. The login message is
	 * phone#phone#registration number#, and progress returns through message code 200.
	 */
	private void submitCompensation() {
		String loginIP = serverConfig.getLoginIp();
		int loginPort = serverConfig.getLoginPort();
		UserListThread.loginInProgress = true;
		String phoneNumber = session.getPhoneNum();
		String loginMsg = phoneNumber + "#" + phoneNumber + "#"
				+ session.getRegNum() + "#";

		Thread loginAction = new Thread(new UserListThread(loginIP, loginPort,
				new MessageHandler(), loginMsg));
		loginAction.start();
	}

	// 解析服务器地址：出错返回 -1，以 #1# 结尾返回 1，否则返回 0
	public int parseServerAddress(String data) {
		if (TextUtils.isEmpty(data)) {
			AppLogger.getInstance().log("mParaLoginMsg", "data null");
			return -1;
		}
		try {
			String[] mLoginMsg = data.split("#");

			// Fields 1, 3, 8 and 9 are only logged and never stored.
			AppLogger.getInstance().log("mGetIpAndPort",
					"消息服务器外网IP:" + mLoginMsg[0]);
			AppLogger.getInstance().log("mGetIpAndPort",
					"消息服务器内网IP:" + mLoginMsg[1]);
			AppLogger.getInstance().log("mGetIpAndPort",
					"转发服务器外网IP:" + mLoginMsg[2]);
			AppLogger.getInstance().log("mGetIpAndPort",
					"转发服务器内网IP:" + mLoginMsg[3]);

			serverConfig.setForwardIp(mLoginMsg[2]);

			AppLogger.getInstance()
					.log("mGetIpAndPort", "消息端口:" + mLoginMsg[4]);
			serverConfig.setMsgPort(Integer.parseInt(mLoginMsg[4]));
			AppLogger.getInstance().log("mGetIpAndPort",
					"转发上传视频端口:" + mLoginMsg[5]);
			AppLogger.getInstance().log("mGetIpAndPort",
					"转发上传音频端口:" + mLoginMsg[6]);
			AppLogger.getInstance().log("mGetIpAndPort",
					"转发上传图片端口:" + mLoginMsg[7]);
			serverConfig.setForwardVideoUpPort(Integer
					.parseInt(mLoginMsg[5]));
			serverConfig.setForwardVoiceUpPort(Integer
					.parseInt(mLoginMsg[6]));
			serverConfig.setForwardPhotoUpPort(Integer
					.parseInt(mLoginMsg[7]));
			AppLogger.getInstance().log("mGetIpAndPort",
					"转发下载视频端口:" + mLoginMsg[8]);
			AppLogger.getInstance().log("mGetIpAndPort",
					"转发下载音频端口:" + mLoginMsg[9]);
			AppLogger.getInstance().log("mGetIpAndPort",
					"转发下载图片端口:" + mLoginMsg[10]);
			serverConfig.setForwardPhotoDownPort(Integer
					.parseInt(mLoginMsg[10]));

			AppLogger.getInstance()
					.log("mGetIpAndPort", "扩展字段:" + mLoginMsg[11]);
			String[] mSP = mLoginMsg[11].split("\\*");

			String phoneNumber = session.getPhoneNum();
			AppConfig.caseNumberCode = mSP[0] + phoneNumber;
			AppConfig.caseCancelCode = mSP[1] + phoneNumber;

			AppLogger.getInstance().log("mGetIpAndPort",
					"案件数:" + mSP[0]);
			AppLogger.getInstance().log("mGetIpAndPort",
					"案件取消:" + mSP[1]);

			// mSP[2]没用过

		} catch (Exception e) {
			AppLogger.getInstance().log("mGetIpAndPort",
					"data error :" + e.toString());
			return -1;
		}
		if (data.endsWith("#1#")) {
			return 1;
		} else {

			return 0;
		}
	};

	private ProgressDialog loginDialog = null;
	private ProgressDialog uploadDialog = null;

	/**
	 * Set only in onActivityResult, and only after a non-null signature bitmap comes back.
	 */
	private boolean standardSignatureDone;
	private boolean thirdSignatureDone;

	/**
	 * Status 1 opens the progress dialog, 2 closes it, 3 and 4 share the failure toast through
	 * fall-through, and 5 is success.
	 */
	public void onUploadStatus(int mStatus) {
		switch (mStatus) {
		case 1:
			uploadDialog = ProgressDialog.show(CompensationActivity.this,
					"上传", "上传照片");
			break;
		case 3:

		case 4:

			ToastUtil.show(this, null, "闪赔赔偿协议书上传失败");
			break;
		case 2:
			if (uploadDialog != null)
				uploadDialog.dismiss();
			uploadDialog = null;
			break;
		case 5:
		{
			ToastUtil.show(this, null, "闪赔赔偿协议书上传成功");
			// The uploaded agreement image is also added to the device gallery.
			if (agreementBitmap != null) {
				MediaStore.Images.Media.insertImage(getContentResolver(), agreementBitmap,
						null, null);
			}
			// Re-captures each signature ImageView through its drawing cache and saves it under
			// caseNo, with index 1 or 2, which fillCompensationView reloads next time. The null
			// checks skip a party whose view is absent.
			ImageView standardSignature = (ImageView) findViewById(R.id.imageView_standard_signature);
			if (standardSignature != null) {
				standardSignature.setDrawingCacheEnabled(true);
				standardSignature.buildDrawingCache();
				Bitmap signatureBitmap = standardSignature.getDrawingCache();
				StorageManager.getInstance().saveSignature(signatureBitmap,
						caseNo, 1);
				standardSignature.destroyDrawingCache();
			}
			ImageView thirdSignature = (ImageView) findViewById(R.id.imageView_third_signature);
			if (thirdSignature != null) {
				thirdSignature.setDrawingCacheEnabled(true);
				thirdSignature.buildDrawingCache();
				Bitmap signatureBitmap = thirdSignature.getDrawingCache();
				StorageManager.getInstance().saveSignature(signatureBitmap,
						caseNo, 2);
				thirdSignature.destroyDrawingCache();
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Only status 2 moves the flow forward. Any parse result except -1 starts the upload, so both
	 * 0 and 1 proceed.
	 */
	public void onLoginStatus(int mStatus, String data) {
		switch (mStatus) {
		case 1:
			loginDialog = ProgressDialog.show(CompensationActivity.this, "登录",
					"连接服务器");
			break;
		case 2:
			int a = parseServerAddress(data);
			if (a != -1) {
				uploadCompensationDoc();
			}
			break;

		case 3:
			ToastUtil.show(this, null, "登录失败");
			break;

		case 4:

			ToastUtil.show(this, null, "服务器不存在");
			break;

		case 5:
			ToastUtil.show(this, null, "网络超时");
			break;
		case 7:
			ToastUtil.show(this, null, "登录失败，获取信息失败");
			break;
		// Status 6 closes the login dialog opened by status 1.
		case 6:
			if (loginDialog != null)
				loginDialog.dismiss();
			break;
		case 8:

			ToastUtil.show(this, null, "验证失败");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200) {
			if (resultCode == R.id.result_signature) {
				if (SignatureActivity.getSignatureBitmap() != null) {
					ImageView standardSignatureImageView = ((ImageView) findViewById(R.id.imageView_standard_signature));
					standardSignatureImageView
							.setImageBitmap(SignatureActivity
									.getSignatureBitmap());
					standardSignatureDone = true;
				}
			}
		} else if (requestCode == 201) {
			if (resultCode == R.id.result_signature) {
				if (SignatureActivity.getSignatureBitmap() != null) {
					ImageView thirdSignatureImageView = ((ImageView) findViewById(R.id.imageView_third_signature));
					thirdSignatureImageView.setImageBitmap(SignatureActivity
							.getSignatureBitmap());
					thirdSignatureDone = true;
				}
			}
		}

		// A one-party case needs only the standard signature, while a two-party case needs both.
		if ((isSingleResponse && standardSignatureDone)
				|| (!isSingleResponse && standardSignatureDone && thirdSignatureDone)) {
			submitCompensation();
		}
	}

	/**
	 * Both prefs objects are assigned in onCreate and read by the login, parse and upload steps.
	 */
	private AppPrefs session;
	private ServerPrefs serverConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compensation);
		initTitleBar();
		contentLayout = (LinearLayout) findViewById(R.id.layout_content);
		caseNo = getIntent().getStringExtra("Case_No");
		session = PrefsProvider.getAppPrefs(getApplicationContext());
		String requestXml = XmlRequestBuilder.buildRequestXml(session.getPhoneNum(),
				caseNo);
		if (TextUtils.isEmpty(requestXml)) {
			AppLogger.getInstance().log(tag,
					"compensation request xml is empty");
			finish();
		} else {
			AppLogger.getInstance().log(tag,
					"compensation request xml : " + requestXml);
		}
		serverConfig = PrefsProvider.getServerPrefs(getApplicationContext());
		showLoading();
		String url = getString(R.string.url_base, serverConfig.getWebIp(),
				Integer.valueOf(serverConfig.getWebPort()));
		new Retrofit.Builder()
				.baseUrl(url).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(SimpleXmlConverterFactory.create())
				.build().create(SunshineService.class)
				.queryCompensation(requestXml).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<CompensationResponse>() {

					@Override
					public void onNext(CompensationResponse t) {
						AppLogger.getInstance().log(tag,
								"net response : " + t.toString());
						showCompensation(t);
					}

					@Override
					public void onError(Throwable e) {
						AppLogger.getInstance().log(tag,
								"compensation query throws exception : "
										+ e.toString());
						hideLoading();
						Toast.makeText(CompensationActivity.this, "查询失败",
								Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onCompleted() {
						hideLoading();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoading();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (capturing) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
