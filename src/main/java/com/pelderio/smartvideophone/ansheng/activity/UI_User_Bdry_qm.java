/*
 * Shows which insured and applicant details differ between the stored original values and the
 * modified values, collects a signature, and then submits the change in three chained network
 * steps. First the signature image is uploaded, then the endorsement JSON is sent, and then the
 * stored image file ids are linked to the endorsement number. Each step posts through
 * ParamPostThread on a new thread and reports back through a ResultHandler, which routes by
 * request code 102, 103 or 104. Each step starts only after the one before it reports "1" for
 * issuccess (the last step also accepts a missing flag). The steps pass the signature file id and
 * the endorsement number to each other through PrefStore, and a final success opens UI_User_Fwpj.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.FourFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.LargeRecord;
import com.pelderio.smartvideophone.ansheng.net.ParamPostThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.BitmapUtils;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车险-保单批改-签名确认UI
 */
public class UI_User_Bdry_qm extends Activity {
	/**
	 * cardIdEdit is prefilled from the stored USER_BDBD_USERID, and insureNoEdit is prefilled from
	 * policyNo; neither is read back when submitting.
	 */
	private EditText cardIdEdit, insureNoEdit;
	private Button submitButton;

	/**
	 * Read from the "USER_INSURE_NO" intent extra in onCreate, so it is null when the extra is
	 * absent; it is sent as the policy number in all three requests.
	 */
	private String policyNo;
	/**
	 * Set only in onActivityResult. Submit refuses to run while it is null, but the uploaded image
	 * is captured from signLayout, not taken from this bitmap.
	 */
	private Bitmap signatureBitmap;

	private LinearLayout insuredLayout;
	private LinearLayout applicantLayout;
	private TextView signTextView;
	private ImageView signatureImageView;
	private LinearLayout signLayout;

	private TextView insuredNameView, insuredPhoneView, insuredMailView,
			applicantNameView, applicantPhoneView, applicantMailView;
	private TextView insuredAddrView;
	private TextView insuredNameModifyView, insuredPhoneModifyView,
			insuredMailModifyView, applicantNameModifyView,
			applicantPhoneModifyView, applicantMailModifyView;
	private TextView insuredAddrModifyView;

	/**
	 * One dialog reference is shared by all three request steps. Each state-1 branch dismisses any
	 * existing dialog before showing a new one, so an earlier dialog is never orphaned.
	 */
	private ProgressDialog progressDialog = null;

	// 标题和返回按钮
	private void initTitleBar() {
		TextView titleText = (TextView) findViewById(R.id.txt);
		titleText.setText("签名确认");

		Button leftButton = (Button) findViewById(R.id.leftBtn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Loads the original ("info") and modified ("modify") person values from PrefStore. The
	 * insured group and the applicant group are each hidden when all their fields match. Otherwise
	 * the group shows the original values, and only the differing fields get their new value in
	 * the matching modify view. Example: the applicant's name is unchanged but the mobile number
	 * changed, so applicantLayout is visible, applicantPhoneModifyView shows the new number, and
	 * applicantNameModifyView keeps its layout text.
	 */
	public void initViews() {
		cardIdEdit = (EditText) findViewById(R.id.et_user_cardid);
		// Every read in this method passes an empty string as the default, so a key that was never
		// stored compares as empty on both sides.
		PrefStore sp = new PrefStore(this.getApplicationContext());
		String USER_BDBD_USERID = sp.getString("USER_BDBD_USERID", "");
		cardIdEdit.setText(USER_BDBD_USERID);

		insureNoEdit = (EditText) findViewById(R.id.et_user_insure);
		insureNoEdit.setText(policyNo);

		insuredLayout = (LinearLayout) findViewById(R.id.ll_beibao);
		applicantLayout = (LinearLayout) findViewById(R.id.ll_toubao);

		signTextView = (TextView) findViewById(R.id.txt_sign);
		signatureImageView = (ImageView) findViewById(R.id.img_user_sign);
		signLayout = (LinearLayout) findViewById(R.id.ll_sign);

		submitButton = (Button) findViewById(R.id.button_submit);

		applicantNameView = (TextView) findViewById(R.id.edt_toubao_name);
		applicantPhoneView = (TextView) findViewById(R.id.edt_toubao_phone);
		applicantMailView = (TextView) findViewById(R.id.edt_toubao_mail);

		insuredNameView = (TextView) findViewById(R.id.edt_beibao_name);
		insuredPhoneView = (TextView) findViewById(R.id.edt_beibao_phone);
		insuredMailView = (TextView) findViewById(R.id.edt_beibao_mail);
		insuredAddrView = (TextView) findViewById(R.id.edt_beibao_addr);

		applicantNameModifyView = (TextView) findViewById(R.id.edt_toubao_name_modify);
		applicantPhoneModifyView = (TextView) findViewById(R.id.edt_toubao_phone_modify);
		applicantMailModifyView = (TextView) findViewById(R.id.edt_toubao_mail_modify);

		insuredNameModifyView = (TextView) findViewById(R.id.edt_beibao_name_modify);
		insuredPhoneModifyView = (TextView) findViewById(R.id.edt_beibao_phone_modify);
		insuredMailModifyView = (TextView) findViewById(R.id.edt_beibao_mail_modify);
		insuredAddrModifyView = (TextView) findViewById(R.id.edt_beibao_addr_modify);

		submitButton.setOnClickListener(new SubmitClickListener());
		signTextView.setOnClickListener(new SignClickListener());

		String hk_policy_info_insurerName = sp.getString(
				"hk_policy_info_insurerName", "");
		String hk_policy_info_insuranerMobile = sp.getString(
				"hk_policy_info_insuranerMobile", "");
		String hk_policy_info_insuranerEmail = sp.getString(
				"hk_policy_info_insuranerEmail", "");
		String hk_policy_info_insuraneraddress = sp.getString(
				"hk_policy_info_insuraneraddress", "");

		String hk_policy_info_applicantName = sp.getString(
				"hk_policy_info_applicantName", "");

		String hk_policy_info_applicantMobile = sp.getString(
				"hk_policy_info_applicantMobile", "");
		String hk_policy_info_applicantEmail = sp.getString(
				"hk_policy_info_applicantEmail", "");

		// 修改的信息
		String hk_policy_modify_insurerName = sp.getString(
				"hk_policy_modify_insurerName", "");
		String hk_policy_modify_insuranerMobile = sp.getString(
				"hk_policy_modify_insuranerMobile", "");
		String hk_policy_modify_insuranerEmail = sp.getString(
				"hk_policy_modify_insuranerEmail", "");
		String hk_policy_modify_insuraneraddress = sp.getString(
				"hk_policy_modify_insuraneraddress", "");

		String hk_policy_modify_applicantName = sp.getString(
				"hk_policy_modify_applicantName", "");
		String hk_policy_modify_applicantMobile = sp.getString(
				"hk_policy_modify_applicantMobile", "");
		String hk_policy_modify_applicantEmail = sp.getString(
				"hk_policy_modify_applicantEmail", "");

		// The insured group compares four fields including the address, while the applicant group
		// below compares only name, mobile and email.
		if (hk_policy_info_insurerName.equals(hk_policy_modify_insurerName)
				&& hk_policy_info_insuranerMobile
						.equals(hk_policy_modify_insuranerMobile)
				&& hk_policy_info_insuranerEmail
						.equals(hk_policy_modify_insuranerEmail)
				&& hk_policy_info_insuraneraddress
						.equals(hk_policy_modify_insuraneraddress)) {
			insuredLayout.setVisibility(View.GONE);
		} else {
			insuredLayout.setVisibility(View.VISIBLE);

			insuredNameView.setText(hk_policy_info_insurerName);
			insuredPhoneView.setText(hk_policy_info_insuranerMobile);
			insuredMailView.setText(hk_policy_info_insuranerEmail);
			insuredAddrView.setText(hk_policy_info_insuraneraddress);

			if (!hk_policy_info_insurerName
					.equals(hk_policy_modify_insurerName)) {
				insuredNameModifyView.setText(hk_policy_modify_insurerName);
			}
			if (!hk_policy_info_insuranerMobile
					.equals(hk_policy_modify_insuranerMobile)) {
				insuredPhoneModifyView
						.setText(hk_policy_modify_insuranerMobile);
			}
			if (!hk_policy_info_insuranerEmail
					.equals(hk_policy_modify_insuranerEmail)) {
				insuredMailModifyView.setText(hk_policy_modify_insuranerEmail);
			}
			if (!hk_policy_info_insuraneraddress
					.equals(hk_policy_modify_insuraneraddress)) {
				insuredAddrModifyView
						.setText(hk_policy_modify_insuraneraddress);
			}
		}

		if (hk_policy_info_applicantName
				.equals(hk_policy_modify_applicantName)
				&& hk_policy_info_applicantMobile
						.equals(hk_policy_modify_applicantMobile)
				&& hk_policy_info_applicantEmail
						.equals(hk_policy_modify_applicantEmail)) {
			applicantLayout.setVisibility(View.GONE);
		} else {
			applicantLayout.setVisibility(View.VISIBLE);

			applicantNameView.setText(hk_policy_info_applicantName);
			applicantPhoneView.setText(hk_policy_info_applicantMobile);
			applicantMailView.setText(hk_policy_info_applicantEmail);

			if (!hk_policy_info_applicantName
					.equals(hk_policy_modify_applicantName)) {
				applicantNameModifyView
						.setText(hk_policy_modify_applicantName);
			}
			if (!hk_policy_info_applicantMobile
					.equals(hk_policy_modify_applicantMobile)) {
				applicantPhoneModifyView
						.setText(hk_policy_modify_applicantMobile);
			}
			if (!hk_policy_info_applicantEmail
					.equals(hk_policy_modify_applicantEmail)) {
				applicantMailModifyView
						.setText(hk_policy_modify_applicantEmail);
			}
		}

		String hk_policy_modify_applicantEmail22 = sp.getString(
				"hk_policy_modify_applicantEmail", "");

		// This only warns and does not block submit. The same no-change condition is checked again
		// in submitEndorse, which runs after the signature upload has already succeeded.
		if (hk_policy_modify_applicantName
				.equals(hk_policy_info_applicantName)
				&& hk_policy_modify_applicantMobile
						.equals(hk_policy_info_applicantMobile)
				&& hk_policy_modify_applicantEmail
						.equals(hk_policy_info_applicantEmail)
				&& hk_policy_modify_insurerName
						.equals(hk_policy_info_insurerName)
				&& hk_policy_modify_insuranerMobile
						.equals(hk_policy_info_insuranerMobile)
				&& hk_policy_modify_insuranerEmail
						.equals(hk_policy_info_insuranerEmail)
				&& hk_policy_modify_insuraneraddress
						.equals(hk_policy_info_insuraneraddress))
			showToast("请先修改人员信息");
	}

	/**
	 * Opens SignatureActivity for a result. The drawn signature comes back through
	 * onActivityResult, not through this listener.
	 */
	public class SignClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(UI_User_Bdry_qm.this, SignatureActivity.class);

			// A resource id is used as the request code, and onActivityResult must compare against
			// the same id.
			startActivityForResult(intent, R.id.request_signature);
		}
	}

	public class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A signature is required before anything is uploaded; without one the method returns
			// with only a toast.
			if (signatureBitmap == null) {
				showToast("请先点击电子签名按钮签名确认");
				return;
			}

			// The pattern gives a 17-digit timestamp from year down to milliseconds, so files from
			// separate taps get separate names unless two taps fall in the same millisecond.
			String signName = "signature_"
					+ new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())
							.format(new Date()) + ".jpg";
			String signPath = StorageManager.getInstance().getSignaturePath(signName);

			// 截取签名区域
			Bitmap bitmap = BitmapUtils.captureLayout(signLayout);
			BitmapUtils.saveAsPng(bitmap, signPath);

			// 获得地址
			ServerPrefs sp0 = PrefsProvider
					.getServerPrefs(getApplicationContext());
			String IP = sp0.getWebIp();
			int PORT = sp0.getWebPort();

			// The saved file is read back and Base64-encoded with the DEFAULT flag, which wraps
			// the output with line breaks; the logged length includes those breaks.
			byte[] data = StorageManager.getInstance().readFileBytes(signPath);
			String imgStr = Base64.encodeToString(data, Base64.DEFAULT);

			AppLogger.getInstance().log("IMG_LEN", imgStr.length() + "-len");

			String URL = "http://IP:PORT/OnLineCorrectionServer/SignatureUpload";
			URL = URL.replace("IP:", IP + ":");
			URL = URL.replace(":PORT", ":" + PORT);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("policyNumber", policyNo));
			params.add(new BasicNameValuePair("imgAutograph", imgStr));

			// Code 102 makes ResultHandler route this request's callbacks to handleSignState.
			ParamPostThread thread = new ParamPostThread(URL,
					102, new ResultHandler(), params);
			// The post runs off the UI thread. The handler is created here on the UI thread, so
			// its callbacks, including dialog and toast calls, run back on that thread.
			new Thread(thread).start();
		}
	}

	/**
	 * This is step one's result. State 1 shows the progress dialog, state 2 dismisses it, and
	 * state 3 parses the response. A response of "1" continues to submitEndorse; any other value
	 * shows the server's errorMessage, or a generic failure toast when that is empty.
	 */
	public void handleSignState(int type, String result) {
		switch (type) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// 显示加载进度框
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			// An empty or null response stops the chain with a failure toast.
			if (TextUtils.isEmpty(result)) {
				showToast("提交失败");
				return;
			}

			LargeRecord jsonBean = parseSignResponse(result);

			// The constant-first comparison does not throw when the parsed flag is null.
			if ("1".equals(jsonBean.getValue22())) {
				submitEndorse();
			} else {
				if (TextUtils.isEmpty(jsonBean.getValue23())) {
					showToast("提交失败");
				} else {
					showToast(jsonBean.getValue23());
				}
			}
			break;
		}
	}

	public void showToast(String message) {
		Toast toast = Toast.makeText(this.getApplicationContext(), message,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * arg1 selects the request (102 signature, 103 endorsement, 104 relation), arg2 carries the
	 * state, and obj carries the response text. Any other code is ignored. A new instance is made
	 * for each request, but all instances call back into this activity.
	 */
	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int code = msg.arg1;
			int type = msg.arg2;

			switch (code) {
			case 102:
				handleSignState(type, (String) msg.obj);
				break;
			case 103:
				handleEndorseState(type, (String) msg.obj);
				break;
			case 104:
				handleRelationState(type, (String) msg.obj);
				break;
			}
		}
	}

	/**
	 * Reads issuccess, errorMessage and fileid in that order with getString, which throws on a
	 * missing key. As a result, a response without errorMessage keeps only issuccess, and fileid
	 * is never stored. The fileid is saved under HK_PHOTO_SIGN_ID whether or not issuccess is "1",
	 * and uploadRelatedImages later reads it from there. On any JSON error the partly filled
	 * record is still returned.
	 */
	public LargeRecord parseSignResponse(String strResult) {
		LargeRecord jsonBean = new LargeRecord();
		try {
			JSONObject jsonOj = new JSONObject(strResult);

			jsonBean.setValue22(jsonOj.getString("issuccess"));
			jsonBean.setValue23(jsonOj.getString("errorMessage"));

			String fileid = jsonOj.getString("fileid");
			PrefStore sp = new PrefStore(this.getApplicationContext());
			sp.setString("HK_PHOTO_SIGN_ID", fileid);
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return jsonBean;
	}

	/**
	 * Only a matching request code together with the R.id.result_signature result code is
	 * accepted. The bitmap is fetched from SignatureActivity's static getter rather than from the
	 * result intent, and a null bitmap keeps any earlier signature.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == R.id.request_signature
				&& resultCode == R.id.result_signature) {
			Bitmap bitmap = SignatureActivity.getSignatureBitmap();
			if (bitmap != null) {
				this.signatureBitmap = bitmap;
				signatureImageView.setImageBitmap(signatureBitmap);
			}
		}
	}

	/**
	 * This is step two. It builds the endorsement JSON from stored values and posts it as the
	 * single "endorseJson" form field with code 103. Vehicle fields and all certificate numbers
	 * come from the original values, while the insured and applicant names, phones, emails and the
	 * insured address come from the modified values.
	 */
	public void submitEndorse() {
		PrefStore sp1 = new PrefStore(this.getApplicationContext());

		// ---------旧值---------------
		String hk_policy_info_vehicleLicenceCode = sp1.getString(
				"hk_policy_info_vehicleLicenceCode", "");
		String hk_policy_info_vehicleFrameNo = sp1.getString(
				"hk_policy_info_vehicleFrameNo", "");
		String hk_policy_info_engineNo = sp1.getString(
				"hk_policy_info_engineNo", "");
		String hk_policy_info_vehicleOwnerName = sp1.getString(
				"hk_policy_info_vehicleOwnerName", "");
		String hk_policy_info_vehicleOwnerMobile = sp1.getString(
				"hk_policy_info_vehicleOwnerMobile", "");
		String hk_policy_info_vehicleOwneEmail = sp1.getString(
				"hk_policy_info_vehicleOwneEmail", "");

		String hk_policy_info_insurerName = sp1.getString(
				"hk_policy_info_insurerName", "");
		String hk_policy_info_insuranerMobile = sp1.getString(
				"hk_policy_info_insuranerMobile", "");
		String hk_policy_info_insuranerEmail = sp1.getString(
				"hk_policy_info_insuranerEmail", "");
		String hk_policy_info_insuraneraddress = sp1.getString(
				"hk_policy_info_insuraneraddress", "");

		String hk_policy_info_applicantName = sp1.getString(
				"hk_policy_info_applicantName", "");
		String hk_policy_info_applicantMobile = sp1.getString(
				"hk_policy_info_applicantMobile", "");
		String hk_policy_info_applicantEmail = sp1.getString(
				"hk_policy_info_applicantEmail", "");

		// ---------------新值--------------------
		String hk_policy_modify_insurerName = sp1.getString(
				"hk_policy_modify_insurerName", "");
		String hk_policy_modify_insuranerMobile = sp1.getString(
				"hk_policy_modify_insuranerMobile", "");
		String hk_policy_modify_insuranerEmail = sp1.getString(
				"hk_policy_modify_insuranerEmail", "");
		String hk_policy_modify_insuraneraddress = sp1.getString(
				"hk_policy_modify_insuraneraddress", "");

		String hk_policy_modify_applicantName = sp1.getString(
				"hk_policy_modify_applicantName", "");
		String hk_policy_modify_applicantMobile = sp1.getString(
				"hk_policy_modify_applicantMobile", "");
		String hk_policy_modify_applicantEmail = sp1.getString(
				"hk_policy_modify_applicantEmail", "");

		String hk_policy_info_vehicleOwnerCertificateNo = sp1.getString(
				"hk_policy_info_vehicleOwnerCertificateNo", "");
		String hk_policy_info_insuranerCertificateNo = sp1.getString(
				"hk_policy_info_insuranerCertificateNo", "");
		String hk_policy_info_applicantCertificateNo = sp1.getString(
				"hk_policy_info_applicantCertificateNo", "");

		// The only reason produced is "01", set when any of the seven compared person fields
		// differs. When none differs the method stops here, after the signature has already been
		// uploaded.
		String endorseReason = "";
		// 01:更换人员信息
		if (!hk_policy_modify_applicantName.equals(hk_policy_info_applicantName)
				|| !hk_policy_modify_applicantMobile
						.equals(hk_policy_info_applicantMobile)
				|| !hk_policy_modify_applicantEmail
						.equals(hk_policy_info_applicantEmail)
				|| !hk_policy_modify_insurerName
						.equals(hk_policy_info_insurerName)
				|| !hk_policy_modify_insuranerMobile
						.equals(hk_policy_info_insuranerMobile)
				|| !hk_policy_modify_insuranerEmail
						.equals(hk_policy_info_insuranerEmail)
				|| !hk_policy_modify_insuraneraddress
						.equals(hk_policy_info_insuraneraddress))
			endorseReason = "01";

		if (TextUtils.isEmpty(endorseReason)) {
			showToast("请先修改人员信息");
			return;
		}

		// 获得地址
		ServerPrefs sp0 = PrefsProvider.getServerPrefs(getApplicationContext());
		String IP = sp0.getWebIp();
		int PORT = sp0.getWebPort();

		// pushSign is taken from the app prefs, not from PrefStore, and is sent with the policy
		// number and the bound USER_BDBD_USERID.
		String USER_BDBD_PUSHSIGN = PrefsProvider.getAppPrefs(
				getApplicationContext()).getPushSign();

		String URL = "http://IP:PORT/OnLineCorrectionServer/EndorseUpdate";
		URL = URL.replace("IP:", IP + ":");
		URL = URL.replace(":PORT", ":" + PORT);

		String USER_BDBD_USERID = sp1.getString("USER_BDBD_USERID", "");

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("pushSign", USER_BDBD_PUSHSIGN);
			jsonObj.put("policyNo", policyNo);
			jsonObj.put("bandingCertificateNo", USER_BDBD_USERID);
			jsonObj.put("endorseReason", endorseReason);

			jsonObj.put("engineNo", hk_policy_info_engineNo);
			jsonObj.put("vehicleLicenceCode", hk_policy_info_vehicleLicenceCode);
			jsonObj.put("vehicleFrameNo", hk_policy_info_vehicleFrameNo);

			// personnelList always has three entries: personneType "1" for the vehicle owner with
			// original values, "2" for the insured and "3" for the applicant, both with modified
			// values. Only the insured entry carries an address.
			JSONArray jsonArray = new JSONArray();
			JSONObject jo = new JSONObject();
			jo.put("personnelName", hk_policy_info_vehicleOwnerName);// 车主
			jo.put("mobileTelephone", hk_policy_info_vehicleOwnerMobile);
			jo.put("email", hk_policy_info_vehicleOwneEmail);
			jo.put("certificateNo", hk_policy_info_vehicleOwnerCertificateNo);
			jo.put("personneType", "1");
			jsonArray.put(jo);
			jo = new JSONObject();
			jo.put("personnelName", hk_policy_modify_insurerName);// 被保人 姓名
			jo.put("mobileTelephone", hk_policy_modify_insuranerMobile);
			jo.put("email", hk_policy_modify_insuranerEmail);
			jo.put("address", hk_policy_modify_insuraneraddress);
			jo.put("certificateNo", hk_policy_info_insuranerCertificateNo);
			jo.put("personneType", "2");
			jsonArray.put(jo);
			jo = new JSONObject();
			jo.put("personnelName", hk_policy_modify_applicantName);// 投保人
			jo.put("mobileTelephone", hk_policy_modify_applicantMobile);
			jo.put("email", hk_policy_modify_applicantEmail);
			jo.put("certificateNo", hk_policy_info_applicantCertificateNo);
			jo.put("personneType", "3");
			jsonArray.put(jo);

			jsonObj.put("personnelList", jsonArray);

			String jsonStr = jsonObj.toString();
			AppLogger.getInstance().log("Json", jsonStr);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("endorseJson", jsonStr));

			// Code 103 routes this request's callbacks to handleEndorseState.
			ParamPostThread thread = new ParamPostThread(URL,
					103, new ResultHandler(), params);
			new Thread(thread).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is step two's result, using the same dialog states as handleSignState. On "1" it stores
	 * the returned endorsement number and starts the relation upload; otherwise it shows the
	 * server's message or a generic failure.
	 */
	public void handleEndorseState(int type, String result) {
		switch (type) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// 显示加载进度框
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			if (TextUtils.isEmpty(result)) {
				showToast("提交失败");
				return;
			}

			FourFieldRecord jsonBean = parseEndorseResponse(result);

			if ("1".equals(jsonBean.getValue1())) {
				PrefStore sp = new PrefStore(this.getApplicationContext());
				// This must be stored before uploadRelatedImages is called, because that method
				// reads the number from PrefStore rather than taking it as an argument.
				sp.setString("USER_ENDORSENO", jsonBean.getValue3());
				uploadRelatedImages();
			} else {
				if (TextUtils.isEmpty(jsonBean.getValue2())) {
					showToast("提交失败");
				} else {
					showToast(jsonBean.getValue2());
				}
			}
			break;
		}
	}

	/**
	 * Reads issuccess, errorMessage and endorseNo with getString. A response that lacks
	 * errorMessage or endorseNo still has issuccess set, so the success branch can run with
	 * whatever the record holds for the number.
	 */
	public FourFieldRecord parseEndorseResponse(String strResult) {
		FourFieldRecord jsonBean = new FourFieldRecord();
		try {
			JSONObject jsonOj = new JSONObject(strResult);

			jsonBean.setValue1(jsonOj.getString("issuccess"));
			jsonBean.setValue2(jsonOj.getString("errorMessage"));
			jsonBean.setValue3(jsonOj.getString("endorseNo"));
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return jsonBean;
	}

	// 关联图片和批单
	// --------------------------------------
	public void uploadRelatedImages() {
		// This is step three. It posts the endorsement number and policy number with five stored
		// file ids, using code 104. The signature id saved by parseSignResponse is sent as
		// fileid5, and the four ids in fileid1 to fileid4 are read from keys that this activity
		// never writes. Keys that were never stored are sent as empty values.
		PrefStore sp = new PrefStore(this.getApplicationContext());
		String USER_ENDORSENO = sp.getString("USER_ENDORSENO", "");

		String HK_PHOTO_SIGN_ID = sp.getString("HK_PHOTO_SIGN_ID", "");
		String HK_PHOTO_SFZ_ZM_ID = sp.getString("HK_PHOTO_SFZ_ZM_ID", "");
		String HK_PHOTO_SFZ_FM_ID = sp.getString("HK_PHOTO_SFZ_FM_ID", "");
		String HK_PHOTO_XSZ_ZM_ID = sp.getString("HK_PHOTO_XSZ_ZM_ID", "");
		String HK_PHOTO_XSZ_FM_ID = sp.getString("HK_PHOTO_XSZ_FM_ID", "");

		// 获得地址
		ServerPrefs sp0 = PrefsProvider.getServerPrefs(getApplicationContext());
		String IP = sp0.getWebIp();
		int PORT = sp0.getWebPort();

		String URL = "http://IP:PORT/OnLineCorrectionServer/RelationImagesAndEndorse";
		URL = URL.replace("IP:", IP + ":");
		URL = URL.replace(":PORT", ":" + PORT);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fileid1", HK_PHOTO_SFZ_ZM_ID));
		params.add(new BasicNameValuePair("fileid2", HK_PHOTO_SFZ_FM_ID));
		params.add(new BasicNameValuePair("fileid3", HK_PHOTO_XSZ_ZM_ID));
		params.add(new BasicNameValuePair("fileid4", HK_PHOTO_XSZ_FM_ID));
		params.add(new BasicNameValuePair("fileid5", HK_PHOTO_SIGN_ID));
		params.add(new BasicNameValuePair("endorseNo", USER_ENDORSENO));
		params.add(new BasicNameValuePair("policyNo", policyNo));
		ParamPostThread thread = new ParamPostThread(URL,
				104, new ResultHandler(), params);
		new Thread(thread).start();
	}

	// 处理关联数据
	// ----------------------------------------------------
	public void handleRelationState(int type, String result) {
		switch (type) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// 显示加载进度框
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			if (TextUtils.isEmpty(result)) {
				showToast("提交失败");
				return;
			}
			try {
				JSONObject jsonOj = new JSONObject(result);
				// Unlike the other two parsers, optString defaults issuccess to "1", so a response
				// without that key counts as success. Malformed JSON is only logged and also falls
				// through to the success path below.
				if (!"1".equals(jsonOj.optString("issuccess", "1"))) {
					String errorMessage = jsonOj.optString("errorMessage", "");
					showToast(TextUtils.isEmpty(errorMessage) ? "提交失败"
							: errorMessage);
					return;
				}
			} catch (JSONException e) {
				AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
			}

			// The endorsement number is read back from PrefStore and passed as the
			// "USER_endorseNo" extra. This activity is not finished, so it stays on the back
			// stack.
			PrefStore sp = new PrefStore(this.getApplicationContext());
			String USER_ENDORSENO = sp.getString("USER_ENDORSENO", "");

			Intent intentUserSign = new Intent();
			intentUserSign.setClass(UI_User_Bdry_qm.this, UI_User_Fwpj.class);
			intentUserSign.putExtra("USER_endorseNo", USER_ENDORSENO);
			startActivity(intentUserSign);
			showToast("批改已提交审核");
			break;
		}
	}

	/**
	 * requestWindowFeature must come before setContentView, as Android requires. policyNo must be
	 * read before initViews, which writes it into insureNoEdit. initTitleBar runs after the layout
	 * exists because it looks views up by id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_user_bdry_qm);

		policyNo = getIntent().getStringExtra("USER_INSURE_NO");
		initViews();
		// 添加标题和返回按钮
		initTitleBar();
	}
}
