/*
 * Shows the non-insured payee form, which takes an ID number, another car's plate and two
 * signatures drawn in SignatureActivity, and submits it as one image. On submit, the scroll view
 * is captured to a file and sent by SendThread to the forward server's photo port, together with a
 * text header. If no forward IP or photo port is stored, it first logs in through UserListThread,
 * and the login reply supplies those values. Both threads report back through MessageHandler: arg1
 * selects login (200) or upload (125), and arg2 gives the stage.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone.ansheng.AppConfig;
import com.pelderio.smartvideophone.ansheng.dialog.ToastUtil;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.smartvideophone05.network.SendThread;
import com.pelderio.smartvideophone05.network.UserListThread;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 非被保险人收款
public class AttorneyActivity extends Activity {
	private ScrollView scrollView = null;
	private TextView carNumView;
	private TextView caseNumView;
	private TextView dateView;
	private EditText idNumEdit;
	private EditText otherCarNumEdit;
	private ImageView selfSignImage;
	private ImageView otherSignImage;
	private Button otherSignButton;
	private Button selfSignButton;

	private Bitmap otherSignBitmap;
	private Bitmap selfSignBitmap;
	private ServerPrefs configStore = null;
	private AppPrefs sessionStore = null;
	private String caseNumber;

	private ProgressDialog uploadDialog = null;
	private ProgressDialog loginDialog = null;

	/**
	 * Set to 0 by the self-sign button and 1 by the other-sign button before SignatureActivity
	 * opens; onActivityResult reads it to pick which image receives the bitmap, and leaves both
	 * untouched while it is still -1.
	 */
	private int signTarget = -1;

	private void initTitleBar() {
		TextView txt = (TextView) findViewById(R.id.txt);
		txt.setText("非被保险人收款");
		Button btnBack = (Button) findViewById(R.id.leftBtn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnSubmit = (Button) findViewById(R.id.rightBtn);
		btnSubmit.setBackgroundColor(Color.TRANSPARENT);
		btnSubmit.setTextColor(Color.WHITE);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setText("提交");
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * The request code must match the check in onActivityResult; the bitmap is not passed back in
	 * the Intent but fetched there from SignatureActivity's static getter.
	 */
	private void startSignature() {
		Intent intent = new Intent();
		intent.setClass(AttorneyActivity.this, SignatureActivity.class);
		AttorneyActivity.this.startActivityForResult(intent, R.id.request_signature);
	}

	/**
	 * 提交数据，保存成图片并上传
	 */
	private void submit() {
		// Only the ID number and the self signature are required; the other car number and the
		// other signature may be left empty.
		if (TextUtils.isEmpty(idNumEdit.getText().toString())) {
			showToast("请输入证件号");
			return;
		}

		if (selfSignBitmap == null) {
			showToast("请先点击签名按钮进行签名");
			return;
		}
		// 没有转发服务器信息则先登录，再保存并上传
		// 有信息直接保存并上传

		if (TextUtils.isEmpty(configStore.getForwardIp()) || configStore.getForwardPhotoUpPort() == 0) {
			String mUrl = configStore.getLoginIp();
			int mLoginPort = configStore.getLoginPort();
			// 登录消息！
			UserListThread.loginInProgress = true;
			String number = sessionStore.getPhoneNum();

			// With phone P and registration R the payload is "P#P#R#".
			String loginUserInfo = number + "#" + number + "#" + sessionStore.getRegNum() + "#";
			// The handler is created here on the UI thread, where the click runs, so the login
			// results arrive on the UI thread and may touch views.
			new Thread(new UserListThread(mUrl, mLoginPort, new MessageHandler(), loginUserInfo)).start();
		} else {
			saveAndUpload();
		}

	}

	private void saveAndUpload() {
		String number = sessionStore.getPhoneNum();
		// Cursors are hidden so the blinking caret does not appear in the captured image; they are
		// restored right after the save.
		otherCarNumEdit.setCursorVisible(false);
		idNumEdit.setCursorVisible(false);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
		// The name is the case number, an underscore and a 17-digit timestamp down to
		// milliseconds, so repeated submits for one case get distinct files.
		String fileNames = caseNumber + "_" + sdf.format(new Date()) + ".jpg";
		String fullFileName = StorageManager.getInstance().getSignaturePath(fileNames);
		BitmapUtils.saveAsPng(BitmapUtils.captureScrollView(scrollView), fullFileName);

		otherCarNumEdit.setCursorVisible(true);
		idNumEdit.setCursorVisible(true);
		// The file is read back from disk; null means the save did not produce readable data, so
		// nothing is sent.
		byte[] lBytes = StorageManager.getInstance().readFileBytes(fullFileName);
		if (lBytes == null) {
			showToast("保存失败，请重新提交数据");
		} else {
			showToast("保存成功，正在提交数据");
			// For phone P, a 2048-byte image and case C1, this yields
			// "P#P#0#2048#6*C1*power_of_attorney*#".
			String msg = number + "#" + number + "#0#" + lBytes.length + "#6*" + caseNumber + "*power_of_attorney*#";
			AppLogger.getInstance().log("mPara_XP_Log", "msg : " + msg);

			String mUrl = configStore.getForwardIp();
			int mLoginPort = configStore.getForwardPhotoUpPort();

			// PacketCodec wraps the header text with three fixed code bytes; SendThread then sends
			// the header and the image bytes to the forward photo port.
			byte[] msgBytes = PacketCodec.getInstance().buildTextPacket((byte) 0x6C, (byte) 0x07, (byte) 0x01, msg);
			new Thread(new SendThread(mUrl, mLoginPort, lBytes, msgBytes, new MessageHandler())).start();
		}

	}

	/**
	 * 初始化界面
	 */
	public void initViews() {
		scrollView = (ScrollView) findViewById(R.id.arrorney_scrollview);
		carNumView = (TextView) findViewById(R.id.tv_money_carnum);
		caseNumView = (TextView) findViewById(R.id.tv_money_casenum);
		dateView = (TextView) findViewById(R.id.tv_money_date);
		idNumEdit = (EditText) findViewById(R.id.et_money_idnum);
		otherCarNumEdit = (EditText) findViewById(R.id.et_money_othercarnum);
		selfSignImage = (ImageView) findViewById(R.id.img_money_selfsign);
		otherSignImage = (ImageView) findViewById(R.id.img_money_othersign);
		otherSignButton = (Button) findViewById(R.id.button_money_othersign);
		selfSignButton = (Button) findViewById(R.id.button_money_selfsign);

		// caseNumber is already set because onCreate reads it from the Intent before calling
		// initViews.
		caseNumView.setText("案件号：" + caseNumber);
		carNumView.setText("标的车牌号：" + getIntent().getStringExtra("CAR_NUM"));
		otherSignButton.setOnClickListener(new OtherSignClickListener());
		selfSignButton.setOnClickListener(new SelfSignClickListener());

		// The date shown is the day the screen opened, not the day of submission.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		dateView.setText(simpleDateFormat.format(new Date()));
	}

	// ==========================签名按钮监听器===========================

	public class OtherSignClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			signTarget = 1;
			startSignature();
		}
	}

	public class SelfSignClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			signTarget = 0;
			startSignature();
		}
	}

	/**
	 * The arg2 stages are 1 shows the progress dialog, 2 dismisses it and clears the reference, 3
	 * and 4 show a failure toast, and 5 shows a success toast; other values do nothing.
	 */
	public void showUploadState(int arg2) {
		switch (arg2) {
		case 1:
			uploadDialog = ProgressDialog.show(this, "提交", "正在提交签名文件");
			break;
		case 2:
			if (uploadDialog != null)
				uploadDialog.dismiss();
			uploadDialog = null;
			break;
		case 3:
			ToastUtil.show(AttorneyActivity.this, null, "签名文件上传失败");
			break;
		case 4:
			ToastUtil.show(AttorneyActivity.this, null, "签名文件上传失败");
			break;
		case 5:
			ToastUtil.show(AttorneyActivity.this, null, "签名文件上传成功");
			break;
		}
	}

	/**
	 * Stage 2 carries the server reply in str and continues to the upload; stage 6 closes the
	 * login dialog; the other stages only show toasts.
	 */
	public void showLoginState(int arg2, String str) {
		switch (arg2) {
		case 1:
			loginDialog = ProgressDialog.show(this, "登录", "连接服务器");
			break;
		case 2:
			int resultT = parseServerInfo(str);
			// A result of 0 or 1 both go on to upload; only -1, meaning an empty or malformed
			// reply, stops here.
			if (resultT != -1) {
				saveAndUpload();
			}

			break;
		case 3:
			ToastUtil.show(AttorneyActivity.this, null, "登录失败");
			break;
		case 4:
			ToastUtil.show(AttorneyActivity.this, null, "服务器不存在");
			break;
		case 5:
			ToastUtil.show(AttorneyActivity.this, null, "网络超时");
			break;
		case 6:
			if (loginDialog != null)
				loginDialog.dismiss();
			break;

		case 7:
			ToastUtil.show(AttorneyActivity.this, null, "登录失败，获取信息失败");
			break;
		case 8:
			ToastUtil.show(AttorneyActivity.this, null, "验证失败");
			break;
		}
	}

	/**
	 * arg1 picks the flow (125 upload, 200 login) and arg2 the stage; msg.obj is read only for
	 * login, as the reply string.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int arg1 = msg.arg1;
			int arg2 = msg.arg2;
			switch (arg1) {

			case 125:// 上传图片
				showUploadState(arg2);
				break;
			case 200: // 登录
				showLoginState(arg2, (String) msg.obj);
				break;
			}
		}
	}

	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 解析服务器返回的数据
	 */
	public int parseServerInfo(String s) {
		if (TextUtils.isEmpty(s)) {
			AppLogger.getInstance().log("mParaLoginMsg", "data null");
			return -1;
		} else {
			try {

				String[] mStr = s.split("#");
				AppLogger.getInstance().log("mGetIpAndPort", "消息服务器外网IP:" + mStr[0]);
				AppLogger.getInstance().log("mGetIpAndPort", "消息服务器内网IP:" + mStr[1]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发服务器外网IP:" + mStr[2]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发服务器内网IP:" + mStr[3]);
				// Settings saved before a failing field stay saved, because the catch block does
				// not roll them back.
				configStore.setForwardIp(mStr[2]);
				AppLogger.getInstance().log("mGetIpAndPort", "消息端口:" + mStr[4]);
				configStore.setMsgPort(Integer.parseInt(mStr[4]));
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传视频端口:" + mStr[5]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传音频端口:" + mStr[6]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发上传图片端口:" + mStr[7]);
				configStore.setForwardVideoUpPort(Integer.parseInt(mStr[5]));
				configStore.setForwardVoiceUpPort(Integer.parseInt(mStr[6]));
				configStore.setForwardPhotoUpPort(Integer.parseInt(mStr[7]));
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载视频端口:" + mStr[8]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载音频端口:" + mStr[9]);
				AppLogger.getInstance().log("mGetIpAndPort", "转发下载图片端口:" + mStr[10]);
				configStore.setForwardPhotoDownPort(Integer.parseInt(mStr[10]));

				// 保存信息
				AppLogger.getInstance().log("mGetIpAndPort", "扩展字段:" + mStr[11]);
				// The backslashes are needed because split takes a regex and '*' alone is a
				// quantifier.
				String[] laStr = mStr[11].split("\\*");

				String number = sessionStore.getPhoneNum();
				// Each code is the extension prefix followed by the phone number, stored in static
				// AppConfig fields for use elsewhere.
				AppConfig.caseNumberCode = laStr[0] + number;
				AppConfig.caseCancelCode = laStr[1] + number;
				AppLogger.getInstance().log("mGetIpAndPort", "案件数:" + laStr[0]);
				AppLogger.getInstance().log("mGetIpAndPort", "案件取消:" + laStr[1]);

			} catch (Exception e) {
				AppLogger.getInstance().log("mGetIpAndPort", "data error :" + e.toString());
				return -1;
			}

			// 判断 是否需要验证

			if (s.endsWith("#1#"))// 需要验证
				return 1;
		}
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both the request code and the custom result code must match; a cancelled or different
		// result is ignored.
		if (requestCode == R.id.request_signature && resultCode == R.id.result_signature) {
			Bitmap signBitmap = SignatureActivity.getSignatureBitmap();
			// A null bitmap keeps any earlier signature in place.
			if (signBitmap != null) {
				if (signTarget == 0) {
					selfSignBitmap = signBitmap;
					selfSignImage.setImageBitmap(selfSignBitmap);
				} else if (signTarget == 1) {
					otherSignBitmap = signBitmap;
					otherSignImage.setImageBitmap(otherSignBitmap);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_attorney);

		configStore = PrefsProvider.getServerPrefs(getApplicationContext());
		sessionStore = PrefsProvider.getAppPrefs(getApplicationContext());
		caseNumber = getIntent().getStringExtra("CASE_NUM");

		initTitleBar();
		initViews();

	}

}
