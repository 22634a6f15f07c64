/*
 * Fetches the policy list for the ID number and policy number saved in preferences, flattens the
 * nested JSON reply into group header rows and policy rows for a list, and forwards the chosen
 * row's policy number to the next screen. onCreate binds the views and adapter, then starts the
 * request on a worker thread. Replies come back through ResponseHandler as a request ID in arg1
 * and a state in arg2, and updateState turns them into dialog changes or list rows. The
 * policyItems list is shared by the adapter and the submit listener, so row positions and list
 * indexes stay aligned.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.adapter.PolicyAdapter;
import com.pelderio.smartvideophone.ansheng.model.NestedGroup;
import com.pelderio.smartvideophone.ansheng.model.OptionListHolder;
import com.pelderio.smartvideophone.ansheng.model.PolicyItem;
import com.pelderio.smartvideophone.ansheng.model.TripleRecord;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UI_User_Bdry_Bdlb extends Activity {

	private ListView listView;

	private PolicyAdapter adapter;

	/**
	 * Filled as each group's header row (flag true) followed by its policy rows (flag false).
	 * SubmitClickListener indexes it with the adapter's selected position, so its order must match
	 * what the list shows.
	 */
	private List<PolicyItem> policyItems = new ArrayList<PolicyItem>();

	private Button submitButton;

	// 加载框
	private ProgressDialog progressDialog = null;

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.txt);
		title.setText("选择保单");

		Button mBackBn = (Button) findViewById(R.id.leftBtn);
		mBackBn.setVisibility(View.VISIBLE);
		mBackBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.sortlist);

		submitButton = (Button) findViewById(R.id.button_submit);
		submitButton.setOnClickListener(new SubmitClickListener());
	}

	private void initAdapter() {
		adapter = new PolicyAdapter(this, policyItems);
		listView.setAdapter(adapter);
	}

	/**
	 * 网络请求查询保单列表
	 */
	public void requestPolicyList() {
		// 从保存的SharePreference中获取身份证号和保单号
		PrefStore prfStor = new PrefStore(this.getApplicationContext());
		String userId = prfStor.getString("USER_BDBD_USERID", "");
		String insureNo = prfStor.getString("USER_BDBD_INSURENO", "");

		ServerPrefs sp = PrefsProvider.getServerPrefs(getApplicationContext());

		String tmpIp = sp.getWebIp();
		int tmpPort = sp.getWebPort();

		String policyListUrl = "http://IP:PORT/OnLineCorrectionServer/PolicyListQuery?policyNumber=xxx&certificateNo=xxx";

		policyListUrl = policyListUrl.replace("IP:", tmpIp + ":");
		policyListUrl = policyListUrl.replace(":PORT", ":" + tmpPort);
		// The one-argument URLEncoder.encode uses the platform default charset, so characters such
		// as & or spaces in the stored values cannot split the query.
		policyListUrl = policyListUrl.replace("policyNumber=xxx", "policyNumber=" + URLEncoder.encode(insureNo));
		policyListUrl = policyListUrl.replace("certificateNo=xxx", "certificateNo=" + URLEncoder.encode(userId));

		// 102: 保单列表查询请求标识
		Thread thread = new Thread(new WebGetThread(policyListUrl, 102,
				new ResponseHandler()));
		// The network call runs off the main thread. The Handler is created here on the main
		// thread, so handleMessage and updateState run on the UI thread.
		thread.start();
	}

	/**
	 * 更新网络请求响应状态提示
	 * 
	 * @param thisID
	 *            响应状态（1 开始加载，2 加载结束，3 返回数据）
	 * @param updataStr
	 *            返回的数据
	 */
	public void updateState(int thisID, String updataStr) {
		// States: 1 opens the loading dialog, 2 closes it, and 3 carries the reply body. Any other
		// value is ignored.
		switch (thisID) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// An existing dialog is dismissed first so the field never loses track of a dialog
			// that is still showing.
			progressDialog = ProgressDialog.show(UI_User_Bdry_Bdlb.this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		// 成功返回
		case 3:
			if (!TextUtils.isEmpty(updataStr)) {
				// The list is cleared before parsing, so a repeated reply does not append
				// duplicate rows. It is cleared even when the result turns out to be a failure.
				policyItems.clear();
				NestedGroup policyResult = parsePolicyList(updataStr);
				// The result stays null if "issuccess" was missing or unparsable, and "1".equals
				// treats that as failure instead of throwing.
				if ("1".equals(policyResult.getValue2())) {
                    List<OptionListHolder> policyList = policyResult.getValue3();
                    for (int i = 0; i<policyList.size(); i++) {
                        // Header row: it carries only the group's policyState. For example, one
                        // group with two policies gives rows 0 (header), 1 and 2.
                        PolicyItem thisOne = new PolicyItem(policyList.get(i).getValue1(), "", "", "", true);
                        policyItems.add(thisOne);
                        List<TripleRecord> policyInfos = policyList.get(i).getValue2();
                        for (int j = 0; j<policyInfos.size(); j++) {
                            // Each child repeats its group state, followed by the validity period,
                            // policy number and policy type, in that order.
                            PolicyItem thisChild = new PolicyItem(policyList.get(i).getValue1(), policyInfos.get(j).getValue1(), policyInfos.get(j).getValue2(), policyInfos.get(j).getValue3(), false);
                            policyItems.add(thisChild);
                        }
                    }
                    // The adapter is rebuilt rather than refreshed. SubmitClickListener reads the
                    // field, so it sees this new adapter.
                    adapter = new PolicyAdapter(this, policyItems);
                    listView.setAdapter(adapter);
                } else {
                    // When the server's errorMessage is empty, a generic failure toast is shown
                    // instead.
                    if(TextUtils.isEmpty(policyResult.getValue1())){
                        showToast("加载失败");
					}else{
                        showToast(policyResult.getValue1());

                    }
					finish();
                }
			} else {
				showToast("加载失败");
				finish();
			}
			break;
		default:
			break;
		}
	}

	public void showToast(String str) {
		 Toast.makeText(getApplicationContext(),
		 str,
		 Toast.LENGTH_SHORT).show();
	}


	/**
	 * Both "policyListAll" and each group's "policyList" are read with getString and re-parsed.
	 * getString returns an inline array's text, so string-encoded and inline arrays both work. A
	 * bad policy or group entry is logged and skipped. An outer failure returns the group with
	 * only the fields set before it.
	 */
	public NestedGroup parsePolicyList(String policyList) {
		NestedGroup policyInfos = new NestedGroup();
		try {
			JSONObject outer = new JSONObject(policyList);
			policyInfos.setValue2(outer.getString("issuccess"));
			policyInfos.setValue1(outer.getString("errorMessage"));
			String policyJsonString = outer.getString("policyListAll");
			JSONArray policys = new JSONArray(policyJsonString);
			List<OptionListHolder> myPolicys = new ArrayList<>();
			for (int i = 0; i < policys.length(); i++) {
				try {
					String insureJosn = policys.getJSONObject(i).getString("policyList");
					String insureState = policys.getJSONObject(i).getString("policyState");
					OptionListHolder thisPolicy3 = new OptionListHolder();
					thisPolicy3.setValue1(insureState);
					JSONArray insureInfos = new JSONArray(insureJosn);
					List<TripleRecord> insureList = new ArrayList<>();
					for (int j = 0; j<insureInfos.length(); j++) {
						try {
							String policyValidity = insureInfos.getJSONObject(j).getString("validityPeriod");
							String insureNo = insureInfos.getJSONObject(j).getString("policyNumber");
							String insureName = insureInfos.getJSONObject(j).getString("policyType");
							TripleRecord thisPolicy2 = new TripleRecord();
							// In a TripleRecord, value1 holds the validity period, value2 the
							// policy number and value3 the type, which is the order updateState
							// passes them on.
							thisPolicy2.setValue2(insureNo);
							thisPolicy2.setValue1(policyValidity);
							thisPolicy2.setValue3(insureName);
							insureList.add(thisPolicy2);
						} catch (JSONException e) {
							AppLogger.getInstance().log("mGetPlaceJsonInfo",e.toString());
						}
					}
					thisPolicy3.setValue2(insureList);
					myPolicys.add(thisPolicy3);
				} catch (JSONException e) {
					AppLogger.getInstance().log("mGetPlaceJsonInfo",e.toString());
				}
			}
			policyInfos.setValue3(myPolicys);
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo",e.toString());
		}
		return policyInfos;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_user_clxx_bdlb);
		initViews();
		initAdapter();
		initTitleBar();
		requestPolicyList();
	}

	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int thisID = msg.arg1;
			int thisState = msg.arg2;

			// Only request ID 102, the one used by requestPolicyList, is handled.
			switch (thisID) {
			case 102:
				updateState(thisState, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 提交所选保单
	 * 
	 */
	public class SubmitClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A value of -1 means no row is selected. Any other value is used directly as an index
			// into policyItems.
			if (adapter.getSelectedIndex()==-1) {
				showToast("请选择需要修改的保单");
			}else {
				Intent intent = new Intent();
				intent.setClass(UI_User_Bdry_Bdlb.this, UI_User_Bdry_Xxgz.class);
				intent.putExtra("USER_INSURE_NO", policyItems.get(adapter.getSelectedIndex()).getValue3());
				UI_User_Bdry_Bdlb.this.startActivity(intent);
			}
		}

	}

}
