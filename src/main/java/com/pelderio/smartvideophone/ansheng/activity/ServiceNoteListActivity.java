/*
 * Lists service branches fetched from the web server, opens one by name, or searches again by
 * city. onCreate builds the list and queries with the province, city and address from
 * LocationManager; onResume queries for any city name stored under SELECT_CITY_NAME and then
 * clears that key. Each query runs a WebGetThread on its own thread, and QueryResultHandler hands
 * messages tagged 101 to handleQueryState, which shows or hides the loading dialog or swaps in the
 * parsed rows.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.ansheng.adapter.ServiceNoteAdapter;
import com.pelderio.smartvideophone.ansheng.model.SevenFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.UnitCollection;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.smartvideophone05.pushmsg.HK_PushMessageView;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Step1.城市列表 Step2.网点查询列表
 * 
 */
public class ServiceNoteListActivity extends Activity implements HK_PushMessageView.HK_PushMessageListListener {
	
	private HK_PushMessageView messageView;
	private ServiceNoteAdapter adapter;
	
	/**
	 * Rows on screen. A successful query replaces this reference and gives the new list to the
	 * adapter, so the adapter and the item click handler keep reading the same list.
	 */
	private List<SevenFieldRecord> notes = new ArrayList<SevenFieldRecord>();
	private Button cityButton;
	
	
	
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.txt);
		title.setText("服务网点");
		Button rbutton = (Button) findViewById(R.id.leftBtn);
		rbutton.setVisibility(Button.VISIBLE);
		rbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	public void initViews() {
		// Location is started here, before onCreate reads province, city and address from the same
		// LocationManager instance.
		LocationManager.getInstance(getApplicationContext()).startLocation();
		cityButton = (Button) findViewById(R.id.city_select);
		messageView = (HK_PushMessageView)findViewById(R.id.msg_listView);
		messageView.stopRefresh();
		messageView.stopLoadMore();
		
		adapter = new ServiceNoteAdapter(ServiceNoteListActivity.this,notes);
		messageView.setAdapter(adapter);
		messageView.setPullLoadEnable(false);
		messageView.setPushMessageListViewListener(ServiceNoteListActivity.this);
		
		messageView.setSelection(0);		
		
		cityButton.setOnClickListener(new SelectCityClickListener());
		messageView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				// The click position is one higher than the row index, so position 1 reads
				// notes[0]. Only the branch name (value1) is passed to the detail screen.
				String brachName= notes.get(position-1).getValue1(); // brachName
				i.setClass(ServiceNoteListActivity.this, ServiceNoteInfoActivity.class);
				i.putExtra("SERVICE_NOTE_NAME", brachName);
				startActivity(i);
			}			
		});
	}
	
	/**
	 * State codes: 1 opens the loading dialog, 2 closes it and 3 carries the response text; any
	 * other code is ignored. The handler is created in queryBranches on the main thread, so this
	 * runs there and may touch views.
	 */
	public void handleQueryState(int stateCode, String response) {

		switch (stateCode) {
		// 正在查询
		case 1:
			// Any dialog still open is closed first, so overlapping queries never leave a dialog
			// showing that no field refers to.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(
					ServiceNoteListActivity.this, "加载",
					"正在加载数据……");
			break;

		// 查询完成
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		// 查询结果
		case 3:
			// A null or empty response skips parsing and shows the generic failure toast.
			if (!TextUtils.isEmpty(response)) {
				UnitCollection result = parseBranchResponse(response);
				// A success flag of "1" with a parsed list replaces the whole list; anything else
				// keeps the rows already shown and reports the server message, or a generic failure
				// if that message is empty.
				if ("1".equals(result.getValue1()) && result.getValue4() != null) {
					notes = result.getValue4();
					adapter.setNotes(notes);
					
				} else {
					
					if (TextUtils.isEmpty(result.getValue2())) {
						showToast("查询失败");
					} else {
						showToast(result.getValue2());
					}
				}
			} else {
				showToast("查询失败");
			}
			break;
		default:
			break;
		}
	}
	
	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Fills the URL template by token replacement: with host h and port 8080, IP:PORT becomes
	 * h:8080. Each query value is URL-encoded, and an empty value gives an empty parameter. Both
	 * callers pass county as an empty string.
	 */
	public void queryBranches(String region, String city, String county, String addres){
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = serverPrefs.getWebIp();
		int port = serverPrefs.getWebPort();
		String url = "http://IP:PORT/AxatpServer/branchQuery?State=xxx&Couty=xxx&Address=xxx&City=xxx"
				.replace("IP:", ip + ":").replace(":PORT", ":" + port)
				.replace("State=xxx", "State=" + URLEncoder.encode(region))
				.replace("City=xxx", "City=" + URLEncoder.encode(city))
				.replace("Couty=xxx", "Couty=" + URLEncoder.encode(county))
				.replace("Address=xxx", "Address=" + URLEncoder.encode(addres));
		WebGetThread webGetThread = new WebGetThread(url, 101,
				new QueryResultHandler());
		// The request runs off the main thread, and its results return only through the handler.
		Thread thread = new Thread(webGetThread);
		thread.start();
	}
	
	//获得JSONObject
	public UnitCollection parseBranchResponse(String result){
		
		// A JSONException at any step is logged, and the partly filled unit is returned. The row
		// list is set only after every row parses, so one bad row drops the whole list.
		UnitCollection unit = new UnitCollection();
		try {
			JSONObject jsonObject = new JSONObject(result);	
			unit.setValue1(jsonObject.getString("issuccess"));
			unit.setValue2(jsonObject.getString("errorMessage"));
			// The list is read with getString and parsed again. This accepts either a JSON array
			// field or a string that holds array text.
			String jsonResult = jsonObject.getString("brachlist");
			JSONArray jsonArray = new JSONArray(jsonResult); 
			List<SevenFieldRecord> notes = new ArrayList<SevenFieldRecord>();
			for(int i=0;i < jsonArray.length(); i++) {
				SevenFieldRecord sfRecord = new SevenFieldRecord();
				// Value1 holds the name, value2 the address and value3 the service content. Value1
				// is what the item click passes on.
				sfRecord.setValue2(jsonArray.getJSONObject(i).getString("Branch_address"));//Branch_address
				sfRecord.setValue1(jsonArray.getJSONObject(i).getString("Branche_name"));//Branche_name
				sfRecord.setValue3(jsonArray.getJSONObject(i).getString("Servicecontent"));//Servicecontent
				notes.add(sfRecord);
			}
			unit.setValue4(notes);
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return unit;
	}
	class QueryResultHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			int realMsgId = msg.arg1;
			int stateCode = msg.arg2;
			String response = (String) msg.obj;
			switch (realMsgId) {
			case 101:
				handleQueryState(stateCode, response);
				break;
			default:
				break;
			}
		}
	}
	
	
	
	@Override
	public void onRefresh() {
		// Refresh does not query again; it scrolls to the top and ends the refresh indicator.
		messageView.setSelection(0);
		messageView.stopRefresh();
		AppLogger.getInstance().log("HK_PushMessageListUI", "onRefresh");
	}
	@Override
	public void onLoadMore() {
		AppLogger.getInstance().log("HK_PushMessageListUI", "onLoadMore");
	}
    
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.ui_service_place);
		//初始标题
		initTitleBar();
		
		//初始UI
		initViews();
		
		queryBranches(LocationManager.getInstance(getApplicationContext()).getProvince(),
				LocationManager.getInstance(getApplicationContext()).getCity(), "",
				LocationManager.getInstance(getApplicationContext()).getAddress());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//更新数据
		PrefStore prefStore = new PrefStore(getApplicationContext());
		// onResume also runs right after onCreate, so a name stored here on first start causes a
		// second query alongside the location one. Clearing the key afterwards means each stored
		// name causes only one query.
		String selectCityName = prefStore.getString("SELECT_CITY_NAME", "");
		if(!TextUtils.isEmpty(selectCityName)){
			
			//查询区域网点
			queryBranches("", selectCityName, "","");
			
			//清除缓存
			prefStore.setString("SELECT_CITY_NAME", "");
		}	
	}
	
	/**
	 * Opens the city list. On return, onResume queries for any city name then stored under
	 * SELECT_CITY_NAME.
	 */
	public class SelectCityClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			//查看城市
			Intent intent = new Intent();
			intent.setClass(ServiceNoteListActivity.this, ServiceCityListActivity.class);
			startActivity(intent);
		}
	}
}
