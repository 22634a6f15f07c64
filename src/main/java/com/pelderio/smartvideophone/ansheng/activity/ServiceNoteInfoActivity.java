/*
 * Shows the details of one service branch, named by the SERVICE_NOTE_NAME intent extra, with its
 * location on a map and a button that dials its phone number. onCreate creates the map view,
 * applies the location style, shows the name in the city field and sends a branch query (request
 * 101) on a WebGetThread. The reply comes back through ResultHandler to handleLoadResult, which
 * drives a progress dialog. On a successful reply it fills the address, service, phone and hours
 * fields and places a marker. Each lifecycle step is passed on to the MapView, as the map library
 * requires.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.pelderio.smartvideophone.ansheng.model.SevenFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.UnitCollection;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNoteInfoActivity extends Activity {

	private MapView mapView = null;

	/**
	 * Taken from mapView in initViews, and null until then.
	 */
	private AMap map;

	private ProgressDialog progressDialog = null;

	private TextView addressView, infoView, phoneView, timeView, cityView;

	private Button dialButton;

	private String serviceNoteName;

	private void setupMap() {
		// Zoom level 16 is set before any branch position is known. showMarker later recentres at
		// the same level.
		map.moveCamera(CameraUpdateFactory.zoomTo(16));
		/** 自定义定位蓝点图标 **/
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));
		// 自定义精度范围的圆形边框颜色
		myLocationStyle.strokeColor(Color.BLACK);
		// 自定义精度范围的圆形填充颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.strokeWidth(1f);
		map.setMyLocationStyle(myLocationStyle);
	}

	private void initTitleBar() {
		// 标题
		TextView titleText = (TextView) findViewById(R.id.txt);
		titleText.setText("服务网点详情");
		// 后退
		Button btn_back = (Button) findViewById(R.id.leftBtn);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ServiceNoteInfoActivity.this.finish();
			}
		});
	}

	public void initViews() {

		// The null check keeps the map from being fetched and styled twice if initViews runs
		// again.
		if (map == null) {
			map = mapView.getMap();
			setupMap();
		}

		dialButton = (Button) findViewById(R.id.button_dial);
		cityView = (TextView) findViewById(R.id.tv_city);
		addressView = (TextView) findViewById(R.id.tv_address);
		timeView = (TextView) findViewById(R.id.tv_time);
		infoView = (TextView) findViewById(R.id.tv_info);
		phoneView = (TextView) findViewById(R.id.tv_phone);

		cityView.setText(serviceNoteName);

		dialButton.setOnClickListener(new CallClickListener());
	}

	public class CallClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the call action, which dials at once and needs the phone-call permission. The
			// number is whatever phoneView shows, which is the branch phone only after a
			// successful load.
			Intent phoneIntent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:"
							+ phoneView.getText().toString()));
			startActivity(phoneIntent);
		}
	}

	public void handleLoadResult(int arg, String rev) {
		switch (arg) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(ServiceNoteInfoActivity.this,
					"加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			// An empty reply and an issuccess other than "1" both end in a toast. The server's
			// errorMessage is used when it is not empty.
			if (!TextUtils.isEmpty(rev)) {
				// 处理信息
				UnitCollection unit = parseBranchInfo(rev);
				if ("1".equals(unit.getValue1())) {
					SevenFieldRecord record = unit.getValue3();
					if (record != null) {
						// 显示信息
						addressView.setText("" + record.getValue2());
						infoView.setText("" + record.getValue3());
						phoneView.setText("" + record.getValue5());
						timeView.setText(record.getValue4());
						// 显示网点
						showMarker(serviceNoteName, record.getValue2(),
								record.getValue7(), record.getValue6());
					}
				} else {
					if (TextUtils.isEmpty(unit.getValue2())) {
						showToast("查询失败");
					} else {
						showToast(unit.getValue2());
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

	public void showToast(String text) {
		Toast toast = Toast.makeText(getApplicationContext(), text,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * lan and lon are parsed with Double.valueOf, so both must be numeric text. The marker's info
	 * window opens at once and the camera jumps to it at zoom 16.
	 */
	public void showMarker(String title, String snippet, String lan, String lon) {
		LatLng markLTL = new LatLng(Double.valueOf(lan), Double.valueOf(lon));
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(markLTL);
		markerOptions.title(title).snippet(snippet);
		markerOptions.draggable(false);
		// 设置Marker不可拖动
		markerOptions.icon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.service_detail_destination)));// 设置更换图标
		markerOptions.visible(true);
		map.addMarker(markerOptions).showInfoWindow();// 在地图上添加marker

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(markLTL, 16));
	}

	/** 根据网点名称查询网点信息 */
	public void queryBranchInfo(String name) {
		ServerPrefs serverPrefs = PrefsProvider
				.getServerPrefs(getApplicationContext());
		String ip = serverPrefs.getWebIp();
		int port = serverPrefs.getWebPort();
		// IP: and :PORT are replaced with the stored host and port. The branch name is URL-encoded
		// with the platform default charset by the one-argument encode.
		String strUrl = "http://IP:PORT/AxatpServer/branchInfo?Branche_name=xxx";
		strUrl = strUrl.replace("IP:", ip + ":").replace(":PORT", ":" + port)
				.replace("Branche_name=xxx",
						"Branche_name=" + URLEncoder.encode(name));

		Thread mGetThread = new Thread(new WebGetThread(strUrl, 101,
				new ResultHandler()));
		mGetThread.start();
	}

	/**
	 * <p>
	 * 解析网点信息反馈结果
	 * </p>
	 * 
	 * @param JsonStr
	 */
	public UnitCollection parseBranchInfo(String JsonStr) {
		// Every key is read with getString, which throws on a missing key, so parsing stops at the
		// first absent one. Fields set before that keep their values, and the detail record is
		// attached only when all six branch keys are present.
		UnitCollection result = new UnitCollection();
		JSONObject jsonobj = null;
		try {
			jsonobj = new JSONObject(JsonStr);
			result.setValue1(jsonobj.getString("issuccess"));
			result.setValue2(jsonobj.getString("errorMessage"));

			SevenFieldRecord record = new SevenFieldRecord();

			record.setValue2(jsonobj.getString("Branch_address"));
			record.setValue4(jsonobj.getString("Worktime"));
			record.setValue3(jsonobj.getString("Servicecontent"));
			record.setValue5(jsonobj.getString("Telphone"));
			record.setValue6(jsonobj.getString("Longitude"));
			record.setValue7(jsonobj.getString("Latitude"));

			result.setValue3(record);

		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return result;
	}

	/**
	 * Built on the UI thread in queryBranchInfo, so its messages are handled there. Only request
	 * id 101 is handled.
	 */
	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.arg1;

			int arg = msg.arg2;

			switch (id) {

			case 101:
				handleLoadResult(arg, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_serviceplace_info);
		serviceNoteName = getIntent().getStringExtra("SERVICE_NOTE_NAME");
		mapView = (MapView) findViewById(R.id.map);
		// Must run before initViews, which reads the map from this view.
		mapView.onCreate(savedInstanceState);
		
		initTitleBar();
		initViews();
		queryBranchInfo(serviceNoteName);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
