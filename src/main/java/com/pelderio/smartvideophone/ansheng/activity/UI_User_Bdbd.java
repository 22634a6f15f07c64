/*
 * Binds a policy to the user after the server confirms it. The screen prefills the ID number,
 * policy number and new-car box from the stored USER_BDBD_* values. Submit checks that both
 * numbers are filled, then runs a PolicyInfoQuery request on a new thread. ResultHandler passes
 * each reply tagged 102 to handleQueryResult: state 1 shows a progress dialog, state 2 closes it,
 * and state 3 parses the JSON reply. Only when issuccess is "1" are the three values stored and
 * the screen closed; any other reply shows the server's error or a default message.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
 * 保单绑定：证件号、保单号和是否新车，经保单查询核对后保存（USER_BDBD_*）
 */
public class UI_User_Bdbd extends Activity {
	private EditText cardIdEdit;
	private EditText insureNoEdit;
	private CheckBox newCarCheck;
	/**
	 * These hold the trimmed input taken at submit time, and handleQueryResult saves them rather
	 * than the current text. Edits made while the query runs are therefore not saved.
	 */
	private String userId;
	private String insureNo;
	/**
	 * The field is null whenever no dialog is showing.
	 */
	private ProgressDialog progressDialog = null;

	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.txt);
		title.setText("保单绑定");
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
		cardIdEdit = (EditText) findViewById(R.id.et_user_cardid);
		insureNoEdit = (EditText) findViewById(R.id.et_user_insure);
		newCarCheck = (CheckBox) findViewById(R.id.cb_newcar);
		PrefStore store = new PrefStore(getApplicationContext());
		cardIdEdit.setText(store.getString("USER_BDBD_USERID", ""));
		insureNoEdit.setText(store.getString("USER_BDBD_INSURENO", ""));
		// The box is checked only for the stored value "1"; an empty value or "0" leaves it clear.
		newCarCheck.setChecked("1".equals(store.getString("USER_BDBD_IS_NEWCAR", "")));
		findViewById(R.id.button_submit).setOnClickListener(new SubmitClickListener());
	}

	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			userId = cardIdEdit.getText().toString().trim();
			insureNo = insureNoEdit.getText().toString().trim();
			if (TextUtils.isEmpty(userId)) {
				showToast("请输入证件号码");
			} else if (TextUtils.isEmpty(insureNo)) {
				showToast("请输入保单号");
			} else {
				// 用保单查询核对证件号与保单号
				ServerPrefs server = PrefsProvider.getServerPrefs(getApplicationContext());
				String url = "http://IP:PORT/OnLineCorrectionServer/PolicyInfoQuery?policyNumber=xxx&certificateNo=xxx"
						.replace("IP:", server.getWebIp() + ":").replace(":PORT", ":" + server.getWebPort())
						.replace("policyNumber=xxx", "policyNumber=" + URLEncoder.encode(insureNo))
						.replace("certificateNo=xxx", "certificateNo=" + URLEncoder.encode(userId));
				// The Handler is created here on the UI thread, so its messages run on the main
				// looper, where dialogs and toasts are allowed.
				new Thread(new WebGetThread(url, 102, new ResultHandler())).start();
			}
		}
	}

	public void handleQueryResult(int state, String result) {
		switch (state) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Any earlier dialog is closed first so that two dialogs never stack.
			progressDialog = ProgressDialog.show(this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			String success = "";
			String error = "";
			try {
				// An empty reply is parsed as "{}". getString then throws on the missing key and
				// success stays "", which leads to the failure toast. Because issuccess is read
				// before errorMessage, a reply that has issuccess but no errorMessage still
				// counts.
				JSONObject json = new JSONObject(TextUtils.isEmpty(result) ? "{}" : result);
				success = json.getString("issuccess");
				error = json.getString("errorMessage");
			} catch (JSONException e) {
				AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
			}
			if ("1".equals(success)) {
				PrefStore store = new PrefStore(getApplicationContext());
				store.setString("USER_BDBD_USERID", userId);
				store.setString("USER_BDBD_INSURENO", insureNo);
				// The check box is stored as "1" or "0", the same form initViews compares against.
				store.setString("USER_BDBD_IS_NEWCAR", newCarCheck.isChecked() ? "1" : "0");
				showToast("绑定成功");
				finish();
			} else {
				showToast(TextUtils.isEmpty(error) ? "绑定失败" : error);
			}
			break;
		default:
			break;
		}
	}

	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 102 is the tag given to WebGetThread, and arg2 carries the state that
			// handleQueryResult switches on.
			if (msg.arg1 == 102) {
				handleQueryResult(msg.arg2, (String) msg.obj);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_user_bdbd);
		initViews();
		initTitleBar();
	}
}
