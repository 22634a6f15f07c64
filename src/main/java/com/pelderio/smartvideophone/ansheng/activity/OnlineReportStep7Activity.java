/*
 * Runs the signing step of an online vehicle-accident report and submits the report. The screen
 * shows the case summary held in ReportStore and gets a signature from SignatureActivity. On Next
 * it saves a capture of the signature layout to a file and uploads the scene photos and that file
 * through PostPhotosThread. Only when every upload reports success does it post the report form
 * through PostThread. Both background jobs report back through UiHandler, which routes each
 * message by arg1 to handleUploadState or handleSubmitState. A persisted failure counter, reset in
 * onCreate, opens a phone-help dialog once submissions have failed three times.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.FiveFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.FlaggedRecord;
import com.pelderio.smartvideophone.ansheng.net.PostPhotosThread;
import com.pelderio.smartvideophone.ansheng.net.PostThread;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.ReportStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//车险报案，插入签名阶段
public class OnlineReportStep7Activity extends Activity {

	/**
	 * A resource id serves as the request code; onActivityResult accepts a result only when this
	 * code arrives together with the result code R.id.result_signature.
	 */
	private static final int REQUEST_TAKE_PHOTO = R.id.request_signature;

	private Button signButton;

	private LinearLayout signatureLayout;

	private ImageView signatureImage;

	private Button nextButton;

	// signature image
	private Bitmap signatureBitmap;
	/**
	 * Set by NextClickListener just before uploadPhotos runs, so the signature upload item always
	 * points at the file written on the latest press of Next.
	 */
	private String signaturePath;

	private TextView vehicleNumText;

	private TextView timeText;
	private TextView caseTimeText;

	private TextView positionText;

	private PostPhotosThread uploader = null; // 上传线程
	/**
	 * Cleared and refilled on each uploadPhotos run, and this same list instance is handed to the
	 * PostPhotosThread.
	 */
	private List<FlaggedRecord> uploadItems = new ArrayList<FlaggedRecord>(); // 上传列表
	/**
	 * Derived in uploadPhotos from whether listOnlineReports returned any path, and read later by
	 * submitReport to send PhotoTaken as 是 or 否.
	 */
	private boolean photoTaken = false; // 有无现场照片

	/**
	 * Null means no upload dialog is showing: showUploadProgress creates it, dismissUploadProgress
	 * nulls it, and setUploadProgress drops any progress that arrives while it is null.
	 */
	private ProgressDialog uploadProgress = null;
	/**
	 * Null whenever no submit dialog is showing; handleSubmitState dismisses any old dialog before
	 * replacing it, so at most one is held.
	 */
	private ProgressDialog submitProgress = null;

	private void initTitleBar() {
		final TextView titleText = (TextView) findViewById(R.id.txt);
		titleText.setText("签字确认");

		// 返回按钮
		Button leftBtn = (Button) findViewById(R.id.leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 取消按钮
		Button rightBtn = (Button) findViewById(R.id.rightBtn);
		// Color 0 is fully transparent, so the cancel button shows only its text.
		rightBtn.setBackgroundColor(0);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("取消");
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showAbortDialog(); // 取消后是否确定返回首页
			}
		});

	}

	/**
	 * 初始化布局与组件
	 * */
	public void initViews() {
		caseTimeText = (TextView) findViewById(R.id.tv_case_time);

		positionText = (TextView) findViewById(R.id.tv_pos);

		signatureLayout = (LinearLayout) findViewById(R.id.ll_signature);

		vehicleNumText = (TextView) findViewById(R.id.tv_carnum);
		timeText = (TextView) findViewById(R.id.tv_time);

		signButton = (Button) findViewById(R.id.btn_sign);
		nextButton = (Button) findViewById(R.id.btn_next);
		signatureImage = (ImageView) findViewById(R.id.img_selfsign);

		signButton.setOnClickListener(new SignClickListener());
		// Shows the device time when the screen is built, which is separate from the stored
		// accident time shown in caseTimeText.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String curTime = sdf.format(new Date());
		timeText.setText(curTime);

		ReportStore reportStore = new ReportStore(getApplicationContext());

		vehicleNumText.setText(reportStore.getCarNum());
		nextButton.setOnClickListener(new NextClickListener());
		caseTimeText.setText(reportStore.getTime());
		positionText.setText(reportStore.getPos());
	}

	/**
	 * Progress is only applied while an upload dialog exists; failures are logged and swallowed so
	 * a bad update never reaches the handler.
	 */
	public void setUploadProgress(int value) {
		if (uploadProgress != null) {
			try {
				uploadProgress.setProgress(value);
			} catch (NumberFormatException e) {
				AppLogger.getInstance().log("dialog", e.toString());
			} catch (NullPointerException e) {
				AppLogger.getInstance().log("dialog", e.toString());
			}
		}
	}

	/**
	 * Reason 1 replaces any open progress dialog with a new one, 2 closes it, 3 carries progress
	 * as a decimal string and 4 carries the per-item results; any other reason is ignored.
	 */
	public void handleUploadState(int reason, Object object) {
		switch (reason) {
		case 1:

			// 关闭上一个窗口
			dismissUploadProgress();

			// 显示上传进度对话框
			showUploadProgress();
			break;

		case 2:
			dismissUploadProgress();
			break;

		case 3:
			try {
				String progress_str = (String) object;
				// For example, "45" becomes 45 and, with the dialog max of 100, fills the bar to
				// 45%. A null or non-numeric value is logged and the bar keeps its last value.
				int current_progess = Integer.valueOf(progress_str).intValue(); // 得到当前上传进度
																				// String
																				// ->int
				setUploadProgress(current_progess);
			} catch (NumberFormatException e) {
				AppLogger.getInstance().log("mParaUploadPhotos", e.toString());
			} catch (NullPointerException e) {
				AppLogger.getInstance().log("mParaUploadPhotos", e.toString());
			}
			break;

		case 4:

			List<FlaggedRecord> records = (List<FlaggedRecord>) object;

			// A null result list does nothing: no toast, no submit, and the dialog state is left
			// as it was.
			if (records != null) {
				int successItems = 0;
				for (int i = 0; i < records.size(); i++) {

					if (records.get(i).getValue4()) {
						successItems++;
					}
				}
				// Submission is all-or-nothing. With three photos plus the signature there are 4
				// records; if only 3 succeed, 3 != 4, so the user sees a toast and the report is
				// not posted. An empty list also passes this check.
				if (successItems == records.size()) {

					// 上传完毕再提交报案
					submitReport();

				} else {
					showToast("数据提交失败");
				}
			}

			break;
		}
	}

	public void handleSubmitState(int reason, String response) {
		switch (reason) {
		// Each submission shows a modal progress dialog; any dialog still held from an earlier
		// attempt is closed first so it is not left orphaned.
		case 1:
			if (submitProgress != null) {
				submitProgress.dismiss();
				// 成功了也移除栈中的上个进度
				submitProgress = null;
			}

			submitProgress = ProgressDialog.show(OnlineReportStep7Activity.this, "提交", "正在提交数据……");
			break;

		case 2:
			if (submitProgress != null) {
				submitProgress.dismiss();
				// 成功了也移除栈中的上个进度
				submitProgress = null;
			}
			break;

		case 3:

			// A null or empty body counts as a failure and advances the same persisted counter as
			// an explicit server failure.
			if (TextUtils.isEmpty(response)) {
				PrefStore preStore = new PrefStore(getApplicationContext());
				// The counter lives in PrefStore, so each failure on this screen adds one. The
				// third failure gives 3 >= 3 and opens the dial dialog, and every later failure
				// opens it again.
				int reportNum = preStore.getInt("REPORT_SUBMIT_NUM", 0);
				reportNum++;
				preStore.setInt("REPORT_SUBMIT_NUM", reportNum);

				showToast("报案失败"); // 没有消息体 判断为失败

				if (reportNum >= 3) {

					showDialDialog();

				}
			} else {

				// 解析服务器返回的字符串
				FiveFieldRecord record = parseResponse(response);

				// 根据结果跳转界面
				if ("2".equals(record.getValue1())) {
					// 两定

					ReportStore reportStore = new ReportStore(getApplicationContext());
					reportStore.clearAll();

					// 清空所有照片
					List<String> list = StorageManager.getInstance().listOnlineReports();
					// Deletes every path listOnlineReports returns; the result of each delete is
					// ignored.
					for (int i = 0; i < list.size(); i++) {
						File file = new File(list.get(i));
						file.delete();
					}

					showThanksDialog();
				} else if ("1".equals(record.getValue1())) {
					// 报案成功，显示案件号，调度员等信息，调度员进行调度

					ReportStore reportStore = new ReportStore(getApplicationContext());
					reportStore.clearAll();

					// 清空所有照片
					List<String> list = StorageManager.getInstance().listOnlineReports();
					for (int i = 0; i < list.size(); i++) {
						File file = new File(list.get(i));
						file.delete();
					}

					// The argument order follows parseResponse's mapping: value3 is the surveyor
					// name, value4 the surveyor phone and value2 the case number.
					showReportSuccessDialog(record.getValue3(), record.getValue4(), record.getValue2());

				} else {
					// 报案失败
					if(!TextUtils.isEmpty(record.getValue5())){
						showToast(record.getValue5());
					}else{
						showToast("报案失败");
					}


					PrefStore preStore = new PrefStore(getApplicationContext());
					int reportNum = preStore.getInt("REPORT_SUBMIT_NUM", 0);
					reportNum++;
					preStore.setInt("REPORT_SUBMIT_NUM", reportNum);

					if (reportNum >= 3) {

						showDialDialog();

					}
				}

			}

			break;
		}
	}

	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The dialog cannot be dismissed by Back or an outside touch. Its only button returns to
	 * UI_Home and finishes this screen.
	 */
	public void showReportSuccessDialog(String name, String phone, String caseNumber) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(OnlineReportStep7Activity.this, R.style.Dialog);// 定义一个style
		View view = inflater.inflate(R.layout.ui_alert_report_ok_dialog, null);

		Button button = (Button) view.findViewById(R.id.positiveButton);
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setText("您的案件号：" + caseNumber + "\n查勘员：" + name + "\n查勘员电话：" + phone + "\n感谢您使用星河自助报案！");
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				dialog.dismiss();

				Intent intent = new Intent();

				intent.setClass(OnlineReportStep7Activity.this, UI_Home.class);

				startActivity(intent);

				finish();

			}
		});

		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Keys are read in the order issuccess, errorMessage, casenumber, surveysPeopleName,
	 * cellPhone, and getString throws on a missing key. Fields before the first missing key are
	 * filled and later ones keep FiveFieldRecord's defaults. For example, a body without
	 * errorMessage fills only value1. Invalid JSON fills nothing, and either failure is only
	 * logged.
	 */
	public FiveFieldRecord parseResponse(String response) {

		FiveFieldRecord record = new FiveFieldRecord();
		try {
			JSONObject jsonObject = new JSONObject(response);
			record.setValue1(jsonObject.getString("issuccess"));
			record.setValue5(jsonObject.getString("errorMessage"));
			record.setValue2(jsonObject.getString("casenumber"));
			record.setValue3(jsonObject.getString("surveysPeopleName"));
			record.setValue4(jsonObject.getString("cellPhone"));

		} catch (JSONException e) {
			AppLogger.getInstance().log("Step7", e.toString());
		}

		return record;
	}

	/**
	 * 告知用户报案次数以及保费信息
	 */
	public void showClaimCountDialog() {
		// Shown once from onCreate. The claim count is read as a string with "0" as the fallback,
		// and the button only dismisses the dialog; this dialog stays cancelable.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(OnlineReportStep7Activity.this, R.style.Dialog);// 定义一个style
		View view = inflater.inflate(R.layout.ui_alert_baofei_dialog, null);

		Button button = (Button) view.findViewById(R.id.negativeButton);
		TextView text = (TextView) view.findViewById(R.id.txt_title_09);
		PrefStore pre = new PrefStore(getApplicationContext());
		text.setText("您当前的商业险理赔次数为" + pre.getString("PolicyInfo_localPeccancyZize", "0") + "次\n您的理赔次数越多可能会提高来年保费的价格哦");
		button.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();

			}
		});

		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * 显示是否立即放弃报案对话框
	 */
	public void showAbortDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(OnlineReportStep7Activity.this, R.style.Dialog);// 定义一个style
		View view = inflater.inflate(R.layout.ui_alert_report_abort_dialog, null);
		// Only the positive button abandons the report; the negative button just closes the
		// dialog.
		Button btnNegative = (Button) view.findViewById(R.id.negativeButton);
		Button btnPositive = (Button) view.findViewById(R.id.positiveButton);

		btnPositive.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				Intent btnIntent01 = new Intent();
				btnIntent01.setClass(OnlineReportStep7Activity.this, UI_Home.class);
				startActivity(btnIntent01);
				// cancelReport starts its own thread, so finish below does not wait for the cancel
				// request.
				cancelReport(); // 如果点击确定删除资料

				finish();
			}
		});

		btnNegative.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	// 显示上传进度对话框
	public void showUploadProgress() {
		// An existing dialog is reused; handleUploadState dismisses the old one first on reason 1,
		// so each upload run gets a fresh dialog with a new stop button.
		if (uploadProgress == null) {
			uploadProgress = new ProgressDialog(this);
			uploadProgress.setMax(100);// 滚动条的最大位置
			uploadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置样式为水平滚动条
			uploadProgress.setTitle("文件上传进度");// 标题
			uploadProgress.setCancelable(false);

			uploadProgress.setButton(DialogInterface.BUTTON_POSITIVE, "停止上传", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Stop asks the PostPhotosThread held in uploader to cancel; the dialog itself
					// stays non-cancelable, so this button is the user's only way to interrupt it.
					uploader.cancel();

				}
			});
		}
		uploadProgress.show();
	}

	// 关闭上传进度对话框
	public void dismissUploadProgress() {
		// Nulling the field makes the next showUploadProgress build a new dialog and makes
		// setUploadProgress ignore late progress.
		if (uploadProgress != null) {
			uploadProgress.dismiss();
			uploadProgress = null;
		}
	}

	/**
	 * Requires a signature from SignatureActivity first. The saved file is a capture of the whole
	 * signature layout rather than the raw bitmap, and its millisecond timestamp gives each press
	 * a distinct file name.
	 */
	public class NextClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (signatureBitmap == null) {
				showToast("请先点击电子签名按钮签名确认");
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
				String fileName = "signature_" + sdf.format(new Date()) + ".jpg";

				signaturePath = StorageManager.getInstance().getSignaturePath(fileName);

				BitmapUtils.saveAsPng(BitmapUtils.captureLayout(signatureLayout), signaturePath);
				uploadPhotos();
			}

		}
	}

	/**
	 * Opens SignatureActivity for a result; the drawn signature is collected in onActivityResult.
	 */
	public class SignClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(OnlineReportStep7Activity.this, SignatureActivity.class);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);

		}
	}

	// 提交报案信息
	public void submitReport() {

		// 投保编号与保险单号
		PrefStore sp = new PrefStore(getApplicationContext());
		// Any preference that is absent falls back to "", so the matching form field is posted as
		// an empty value rather than left out.
		String VoluntaryPolicyNumber = sp.getString("PolicyInfo_voluntaryPolicyNumber", "");
		String CTPLPolicyNumber = sp.getString("PolicyInfo_ctplPolicyNumber", "");

		String State = sp.getString("CheckPlace_State", "");
		String City = sp.getString("CheckPlace_City", "");
		String County = sp.getString("CheckPlace_County", "");
		String Place = sp.getString("CheckPlace_Place", "");
		String Longitude = sp.getString("CheckPlace_Longitude", "");
		String Latitude = sp.getString("CheckPlace_Latitude", "");
		String RepairShopID = sp.getString("RepairShopID", "");
		String RepairShopName = sp.getString("RepairShopName", "");

		String InsuredName = sp.getString("PolicyInfo_insuredName", ""); // 被保人姓名

		// Step2 车辆号码,姓名,电话
		ReportStore reportStore = new ReportStore(getApplicationContext());
		String LicensePlate = reportStore.getCarNum();
		String Reporter = reportStore.getName();
		String PrimaryPhone = reportStore.getPhone();
		String LossDate = reportStore.getTime();

		// Step3 另一方车辆号码,姓名,电话
		String OtherLicensePlate = reportStore.getOtherCarNum();
		String OtherReporter = reportStore.getOtherName();
		String OtherPhone = reportStore.getOtherPhone();
		String LossLocationReason = reportStore.getReasonIndex(); // 车损原因索引号码

		// Step4 车是否能移动
		boolean canMove = reportStore.canMove();
		String RepairShopAddress = sp.getString("RepairShopAddress", ""); // 维修厂家地址

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// 投保编号，保险单号，是否拍照，车辆是否能够移动 步骤一
		params.add(new BasicNameValuePair("VoluntaryPolicyNumber", VoluntaryPolicyNumber));
		params.add(new BasicNameValuePair("CTPLPolicyNumber", CTPLPolicyNumber));
		// Reflects the photo list as it was at the start of the last uploadPhotos run, since
		// submitReport is reached only after that upload completes.
		if (photoTaken) {
			params.add(new BasicNameValuePair("PhotoTaken", "是"));
		} else {
			params.add(new BasicNameValuePair("PhotoTaken", "否"));
		}

		if (canMove) {
			// yes
			params.add(new BasicNameValuePair("VehicleOperable", "1")); // 1
																		// 能动,0
																		// 不能动
		} else {
			params.add(new BasicNameValuePair("VehicleOperable", "0"));
		}

		// 拍照查勘省份，城市，县，详细地址，经度，纬度 步骤二
		params.add(new BasicNameValuePair("State", State));
		params.add(new BasicNameValuePair("City", City));
		params.add(new BasicNameValuePair("County", County));
		params.add(new BasicNameValuePair("AddressLine1", Place));
		params.add(new BasicNameValuePair("Longitude", Longitude));
		params.add(new BasicNameValuePair("Latitude", Latitude));

		// 选择维修厂
		params.add(new BasicNameValuePair("RepairShopID", RepairShopID)); // 维修厂编号
		params.add(new BasicNameValuePair("RepairShopName", RepairShopName)); // 维修厂名

		// 本方车辆的车牌号码,驾驶员姓名,联系方式,报案时间
		params.add(new BasicNameValuePair("LicensePlate", LicensePlate));
		params.add(new BasicNameValuePair("Reporter", Reporter));
		params.add(new BasicNameValuePair("PrimaryPhone", PrimaryPhone));
		params.add(new BasicNameValuePair("LossDate", LossDate));

		// 三者车辆车牌号码,三者姓名,三者联系方式
		params.add(new BasicNameValuePair("OtherLicensePlate", OtherLicensePlate));
		params.add(new BasicNameValuePair("OtherReporter", OtherReporter));
		params.add(new BasicNameValuePair("OtherPhone", OtherPhone));

		// 车损的原因 索引号
		params.add(new BasicNameValuePair("LossLocationReason", LossLocationReason));
		// 被保人姓名
		params.add(new BasicNameValuePair("InsuredName", InsuredName));

		params.add(new BasicNameValuePair("RepairShopAddress", RepairShopAddress));

		// 服务器的 ip与 port
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = serverPrefs.getWebIp();
		int port = serverPrefs.getWebPort();

		String uri = "http://IP:PORT/AxatpServer/CaseReport";
		uri = uri.replace("IP:", ip + ":").replace(":PORT", ":" + port);

		// 116 is the domain UiHandler routes to handleSubmitState. The handler is created here on
		// the main thread, where handleUploadState runs, so results come back on the UI thread.
		PostThread postThread = new PostThread(uri, 116, new UiHandler(), params);

		Thread t = new Thread(postThread);
		
		t.start();

	}

	public void uploadPhotos() {

		// Blocks a second upload while one is running, such as a repeated tap on Next.
		if (uploader != null && uploader.isActive()) {
			showToast("正在提交数据");
		} else {

			List<String> photos = StorageManager.getInstance().listOnlineReports();

			// 是否有现场照片
			if (photos.size() > 0) {
				photoTaken = true;
			} else {
				photoTaken = false;
			}

			uploadItems.clear();

			// 投保编号与保险单号
			PrefStore sp = new PrefStore(getApplicationContext());
			String VoluntaryPolicyNumber = sp.getString("PolicyInfo_voluntaryPolicyNumber", "");
			String CTPLPolicyNumber = sp.getString("PolicyInfo_ctplPolicyNumber", "");

			String CaseNo = "";

			// The voluntary policy number is used unless it is empty or "0". For example,
			// voluntary "0" with CTPL "ABC" gives CaseNo "ABC". Every item in this run carries the
			// same CaseNo.
			if (VoluntaryPolicyNumber.isEmpty() || "0".equals(VoluntaryPolicyNumber)) {
				CaseNo = CTPLPolicyNumber;
			} else {
				CaseNo = VoluntaryPolicyNumber;
			}

			// 添加现场拍照的照片
			for (int i = 0; i < photos.size(); i++) {

				FlaggedRecord item = new FlaggedRecord();
				item.setValue4(false);
				item.setValue1(photos.get(i));
				item.setValue3("1"); // 1 现场照片
				item.setValue2(CaseNo);
				uploadItems.add(item);

			}

			// 添加签名图片
			FlaggedRecord item = new FlaggedRecord();
			item.setValue4(false);
			item.setValue1(signaturePath);
			// Type "0" marks the signature, as opposed to "1" for scene photos; the signature is
			// always appended last, after every photo.
			item.setValue3("0");
			item.setValue2(CaseNo);
			uploadItems.add(item);

			// 获取图片上传的服务器地址
			ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
			String ip = serverPrefs.getWebIp();
			int port = serverPrefs.getWebPort();

			String uri = "http://IP:PORT/AxatpServer/ImageUpload";
			uri = uri.replace("IP:", ip + ":").replace(":PORT", ":" + port);

			uploader = new PostPhotosThread(uri, new UiHandler(), uploadItems);

			// activate is called before start, and the guard at the top of this method relies on
			// isActive to reject a second run.
			uploader.activate();
			uploader.start();
		}
	}

	/**
	 * Each message carries a domain in arg1, a reason in arg2 and a payload in obj. Domains other
	 * than 123 and 116 are dropped.
	 */
	public class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int domain = msg.arg1;
			int reason = msg.arg2;

			switch (domain) {
			case 123:
				handleUploadState(reason, msg.obj);
				break;
			case 116:
				String response = (String) msg.obj;
				handleSubmitState(reason, response);
				break;
			}
		}
	}

	/**
	 * 显示报案已受理对话框
	 */
	public void showThanksDialog() {
		// Uses the same layout and non-cancelable setup as the success dialog, but with fixed
		// text; it is used when issuccess is "2".
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(OnlineReportStep7Activity.this, R.style.Dialog);// 定义一个style
		View view = inflater.inflate(R.layout.ui_alert_report_ok_dialog, null);

		Button button = (Button) view.findViewById(R.id.positiveButton);
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setText("感谢您使用星河联合自助报案！稍候我们将通知您案件的处理人员，如有疑问请致电95000，谢谢！");
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				dialog.dismiss();

				Intent intent = new Intent();

				intent.setClass(OnlineReportStep7Activity.this, UI_Home.class);

				startActivity(intent);

				finish();

			}
		});

		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
		dialog.setContentView(view);
		dialog.show();
	}

	// 若点击报案的取消按钮，应将之前已经生成的保单资料在后台中删除掉
	public void cancelReport() {
		// Fire-and-forget GET: the handler is null, so no result returns to this screen. It is
		// called from the abort and dial-dialog close paths just before finish.
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = serverPrefs.getWebIp();
		int port = serverPrefs.getWebPort();

		String uri = "http://IP:PORT/AxatpServer/CancelReport?voluntaryPolicyNumber=xx&ctplPolicyNumber=xx";
		uri = uri.replace("IP:", ip + ":").replace(":PORT", ":" + port);

		// 投保编号与保险单号
		PrefStore sp = new PrefStore(getApplicationContext());
		String VoluntaryPolicyNumber = sp.getString("PolicyInfo_voluntaryPolicyNumber", "");
		String CTPLPolicyNumber = sp.getString("PolicyInfo_ctplPolicyNumber", "");

		// Both numbers are inserted verbatim; an absent preference becomes "", giving for example
		// voluntaryPolicyNumber= with nothing after it.
		uri = uri.replace("voluntaryPolicyNumber=xx", "voluntaryPolicyNumber=" + VoluntaryPolicyNumber);
		uri = uri.replace("ctplPolicyNumber=xx", "ctplPolicyNumber=" + CTPLPolicyNumber);

		WebGetThread cancelThread = new WebGetThread(uri, 615, null);
		new Thread(cancelThread).start();
	}

	/**
	 * 服务器调用失败，需要拨打电话进行两定
	 */
	public void showDialDialog() {

		// Opened when REPORT_SUBMIT_NUM reaches 3. This dialog keeps default cancel behaviour, so
		// Back closes it without abandoning the report.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(OnlineReportStep7Activity.this, R.style.Dialog);// 定义一个style
		View view = inflater.inflate(R.layout.ui_alert_dial_dialog, null);

		Button dial95550 = (Button) view.findViewById(R.id.dial95550);
		Button dial110 = (Button) view.findViewById(R.id.negativeButton);
		Button dial120 = (Button) view.findViewById(R.id.positiveButton);
		Button close = (Button) view.findViewById(R.id.button_close);
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setText("目前报案系统正在维护，无法进行在线报案，请您拨打星河联合电话解决");

		dial95550.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// ACTION_CALL places the call directly instead of opening the dialer, which on
				// Android needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:95000"));

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);

			}
		});

		dial110.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:110"));

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);

			}
		});

		dial120.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:120"));

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);

			}
		});

		close.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dialog.dismiss();

				Intent btnIntent01 = new Intent();
				btnIntent01.setClass(OnlineReportStep7Activity.this, UI_Home.class);
				startActivity(btnIntent01);

				// Closing this dialog abandons the report just as the abort dialog does: it opens
				// the home screen, sends the cancel request and finishes.
				cancelReport(); // 如果点击确定删除资料
				finish();

			}
		});

		dialog.setContentView(view);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The bitmap comes from a static getter on SignatureActivity rather than from the result
		// intent. A null bitmap keeps any earlier signature, and any other result code is ignored.
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == R.id.result_signature) {
			Bitmap signature = SignatureActivity.getSignatureBitmap();

			if (signature != null) {
				signatureBitmap = signature;
				signatureImage.setImageBitmap(signatureBitmap);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and both init methods need the
		// inflated layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_report_step07);

		initTitleBar();

		initViews();

		showClaimCountDialog();

		PrefStore preStore = new PrefStore(getApplicationContext());
		// The failure counter restarts at 0 each time this screen is created, so the three-failure
		// threshold counts only attempts made from this instance.
		preStore.setInt("REPORT_SUBMIT_NUM", 0);
	}

}
