/*
 * Registers a plate number for a bound new-car policy. On start it queries PolicyInfoQuery with
 * the stored USER_BDBD_INSURENO and USER_BDBD_USERID. A failed reply or a group policy shows a
 * toast and closes the screen. Otherwise the frame and engine numbers are filled in and the policy
 * fields are cached under hk_policy_info_*. Submit writes hk_policy_modify_*, which keeps the
 * cached values but uses the new plate, then opens UI_User_Xg_bc for the driving-licence photos.
 * The screens share state only through PrefStore keys.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.model.LargeRecord;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新车上牌：为绑定的新车保单录入车牌号，经资料补充（行驶证）到电子签名提交车牌变更（04）
 */
public class UI_User_Xcbd_bd extends Activity {
	private EditText carNoEdit;
	private EditText frameNoEdit;
	private EditText engineNoEdit;
	/**
	 * This is the policy number bound on the binding screen; it is empty if none was ever bound.
	 */
	private String insureNo;
	private ProgressDialog progressDialog = null;

	private void initTitleBar() {
		((TextView) findViewById(R.id.txt)).setText("新车上牌");
		Button leftButton = (Button) findViewById(R.id.leftBtn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initViews() {
		PrefStore store = new PrefStore(getApplicationContext());
		// Clearing PHOTO_OCR_XSZ_ZM_PATH matters because UI_User_Xg_bc restores its front photo
		// from that key. The photo step therefore opens with an empty front slot.
		insureNo = store.getString("USER_BDBD_INSURENO", "");
		// 行驶证正面照在资料补充中拍摄
		store.setString("PHOTO_OCR_XSZ_ZM_PATH", "");
		((EditText) findViewById(R.id.et_user_insure)).setText(insureNo);
		carNoEdit = (EditText) findViewById(R.id.et_user_carno);
		frameNoEdit = (EditText) findViewById(R.id.et_user_chejia);
		engineNoEdit = (EditText) findViewById(R.id.et_user_engineno);
		findViewById(R.id.button_submit).setOnClickListener(new SubmitClickListener());
	}

	public void queryPolicyInfo() {
		PrefStore store = new PrefStore(getApplicationContext());
		ServerPrefs server = PrefsProvider.getServerPrefs(getApplicationContext());
		// The URL is built like the one on the binding screen, but the certificate number is taken
		// from the stored USER_BDBD_USERID.
		String url = "http://IP:PORT/OnLineCorrectionServer/PolicyInfoQuery?policyNumber=xxx&certificateNo=xxx"
				.replace("IP:", server.getWebIp() + ":").replace(":PORT", ":" + server.getWebPort())
				.replace("policyNumber=xxx", "policyNumber=" + URLEncoder.encode(insureNo))
				.replace("certificateNo=xxx",
						"certificateNo=" + URLEncoder.encode(store.getString("USER_BDBD_USERID", "")));
		new Thread(new WebGetThread(url, 102, new ResultHandler())).start();
	}

	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keys are read in order, and the first missing key throws. That key and every later one keep
	 * LargeRecord's defaults; for example, a reply without engineNo still has its plate but no
	 * frame number.
	 */
	public LargeRecord parsePolicyJson(String result) {
		LargeRecord info = new LargeRecord();
		try {
			JSONObject json = new JSONObject(result);
			info.setIsSuccess(json.getString("issuccess"));
			info.setErrorMessage(json.getString("errorMessage"));
			info.setVehicleOwnerName(json.getString("vehicleOwnerName"));
			info.setVehicleOwnerMobile(json.getString("vehicleOwnerMobile"));
			info.setVehicleOwnerEmail(json.getString("vehicleOwneEmail"));
			info.setVehicleLicenceCode(json.getString("vehicleLicenceCode"));
			info.setEngineNo(json.getString("engineNo"));
			info.setVehicleFrameNo(json.getString("vehicleFrameNo"));
			info.setIsGroup(json.getString("isGroup"));
			info.setVehicleOwnerCertificateNo(json.getString("vehicleOwnerCertificateNo"));
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return info;
	}

	public void handleQueryResult(int state, String result) {
		switch (state) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			// An empty reply becomes "{}" and fails at issuccess, so isSuccess is never set to "1"
			// and the screen shows the error toast and closes.
			LargeRecord info = parsePolicyJson(TextUtils.isEmpty(result) ? "{}" : result);
			if (!"1".equals(info.getIsSuccess())) {
				showToast(TextUtils.isEmpty(info.getErrorMessage()) ? "加载失败" : info.getErrorMessage());
				finish();
			} else if ("1".equals(info.getIsGroup())) {
				showToast("尊敬的客户，您的保单是团体保单，不支持在线批改，请您前往当地网点柜台办理批改业务");
				finish();
			} else {
				frameNoEdit.setText(info.getVehicleFrameNo());
				engineNoEdit.setText(info.getEngineNo());
				PrefStore store = new PrefStore(getApplicationContext());
				// These cached values are what the submit step copies into the modify keys.
				store.setString("hk_policy_info_vehicleLicenceCode", info.getVehicleLicenceCode());
				store.setString("hk_policy_info_engineNo", info.getEngineNo());
				store.setString("hk_policy_info_vehicleFrameNo", info.getVehicleFrameNo());
				store.setString("hk_policy_info_vehicleOwnerName", info.getVehicleOwnerName());
				store.setString("hk_policy_info_vehicleOwnerMobile", info.getVehicleOwnerMobile());
				store.setString("hk_policy_info_vehicleOwneEmail", info.getVehicleOwnerEmail());
				store.setString("hk_policy_info_vehicleOwnerCertificateNo", info.getVehicleOwnerCertificateNo());
			}
			break;
		default:
			break;
		}
	}

	public class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			PrefStore store = new PrefStore(getApplicationContext());
			String carNo = carNoEdit.getText().toString().trim();
			// The new plate must be non-empty and differ from the policy's current plate. If the
			// policy plate is P and P is typed again, the same prompt appears.
			if (TextUtils.isEmpty(carNo) || carNo.equals(store.getString("hk_policy_info_vehicleLicenceCode", ""))) {
				showToast("请输入新车牌号");
				return;
			}
			// 只变更车牌，其余按保单原值
			store.setString("hk_policy_modify_vehicleLicenceCode", carNo);
			store.setString("hk_policy_modify_engineNo", store.getString("hk_policy_info_engineNo", ""));
			store.setString("hk_policy_modify_vehicleFrameNo", store.getString("hk_policy_info_vehicleFrameNo", ""));
			store.setString("hk_policy_modify_vehicleOwnerName", store.getString("hk_policy_info_vehicleOwnerName", ""));
			store.setString("hk_policy_modify_vehicleOwnerMobile", store.getString("hk_policy_info_vehicleOwnerMobile", ""));
			store.setString("hk_policy_modify_vehicleOwneEmail", store.getString("hk_policy_info_vehicleOwneEmail", ""));
			Intent intent = new Intent();
			intent.setClass(UI_User_Xcbd_bd.this, UI_User_Xg_bc.class);
			intent.putExtra("USER_INSURE_NO", insureNo);
			// Value 1 makes UI_User_Xg_bc ask for driving-licence photos. BDRY_QM_FLAG is not
			// passed, so that screen continues to UI_User_Xcbd_qm.
			intent.putExtra("PHOTO_TYPE_DEFAULT", 1);
			startActivity(intent);
		}
	}

	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 102) {
				handleQueryResult(msg.arg2, (String) msg.obj);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_user_xcbd_bd);
		initViews();
		initTitleBar();
		// The query runs after initViews because its result writes into frameNoEdit and
		// engineNoEdit.
		queryPolicyInfo();
	}
}
