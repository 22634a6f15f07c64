/*
 * Lets the user choose an incident location and saves the chosen address text to ReportStore
 * before closing. The map asks this activity, as its LocationSource, to start the location client;
 * the first successful fix places a marker. Tapping the map reverse-geocodes the point, saves the
 * result and finishes. A typed search runs as an HTTP GET on a background thread, and
 * ResponseHandler sends its reply to handleStatus on the main thread, which fills the result list.
 * Tapping a row also saves its address and finishes, and every lifecycle call is passed on to the
 * MapView.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.pelderio.smartvideophone.ansheng.adapter.PlaceAdapter;
import com.pelderio.smartvideophone.ansheng.model.SixFieldDraft;
import com.pelderio.smartvideophone.ansheng.model.SectionWithEntries;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.ReportStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址选择界面
 */
public class UI_LocationSelect extends Activity implements
		 AMapLocationListener,AMap.OnMapClickListener,LocationSource {
	/**
	 * The MapView needs every lifecycle callback passed on to it, so onCreate, onResume, onPause,
	 * onSaveInstanceState and onDestroy each call the matching MapView method.
	 */
	private MapView mapView = null;
	private AMap aMap = null;
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged ignores fixes while it is null.
	 */
	private LocationSource.OnLocationChangedListener locationListener;
	private AMapLocationClientOption locationOption;
	/**
	 * Created in activate and stopped after the first successful fix; deactivate destroys it and
	 * sets it to null, so the next activate builds a new one.
	 */
	private AMapLocationClient locationClient;
	private EditText searchEditText;
	private ImageView searchImage;
	private ListView positionList;
	/**
	 * Backs the list adapter. A successful search replaces this reference with the parsed list and
	 * passes the new list to the adapter through setPlaces.
	 */
	private List<SixFieldDraft> addressList = new ArrayList<SixFieldDraft>();
	private PlaceAdapter addressAdapter;
	private TextView tipTextView;
	private ProgressDialog progressDialog = null;
	/**
	 * Holds the coordinates of the latest location fix or map tap, whichever came last.
	 */
	double latitude;
	double longitude;
	private GeocodeSearch geocodeSearch;
	private String address;
	String city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to run before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除程序自带的标题
		// 设置当前使用的xml文件
		setContentView(R.layout.ui_location_select);
		mapView = (MapView) findViewById(R.id.map);
		// 每个Activity里都需要加上完整的MapView生命周期的管理
		mapView.onCreate(savedInstanceState);
		// 初始化控件
		initViews();
		// 初始化标题栏
		initTitleBar();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.txt);
		title.setText("出险地点");
		Button leftBtn = (Button) findViewById(R.id.leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	private void initViews() {
		// The null guard means the map is set up and the click listener registered only once.
		if (aMap == null) {
			aMap = mapView.getMap();
			initMap();
			aMap.setOnMapClickListener(this);
		}
		tipTextView = (TextView) findViewById(R.id.textview_tip);
		searchEditText = (EditText) findViewById(R.id.edittext_search);
		searchImage = (ImageView) findViewById(R.id.img_search);
		positionList = (ListView) findViewById(R.id.pos_list);
		// 地址查询监听器
		searchImage.setOnClickListener(new SearchClickListener());
		// 地址信息列表
		addressAdapter = new PlaceAdapter(this, addressList);
		positionList.setAdapter(addressAdapter);
		positionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ReportStore reportStore = new ReportStore(
						getApplicationContext());
				// value1 holds the "Address" field set in parseAddressJson; a row with an empty
				// address keeps the activity open.
				String address = addressList.get(position).getValue1();
				if (!TextUtils.isEmpty(address)) {
					reportStore.setPos(address);
					finish();
				}
			}
		});
	}

	/***
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (locationListener != null && amapLocation != null) {
			// An error code of 0 means success. stopLocation is called only here, so after failed
			// fixes the client keeps running until one succeeds.
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {

				Log.e("DWlatlog", amapLocation.getLatitude() + "");
				latitude = amapLocation.getLatitude();
				longitude = amapLocation.getLongitude();
				city = null;
				address = null;
				city = amapLocation.getCity();
				address = amapLocation.getAddress();
				locationClient.stopLocation();
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.location__pressed));
				LatLng loca = new LatLng(amapLocation.getLatitude(),
						amapLocation.getLongitude());
				markerOption.position(loca);
				markerOption.snippet(address);
				// Markers build up on the map until onMapClick clears them.
				aMap.addMarker(markerOption);
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(loca));
			}
		}
	}

	/**
	 * 初始化地图
	 */
	private void initMap() {
		aMap.getUiSettings().setCompassEnabled(false);
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		// Registering this activity as the location source and then enabling my-location makes the
		// map call activate, which starts locating.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.setMyLocationEnabled(true);
	}

	/**
	 * 地址查询监听器
	 */
	public class SearchClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			searchAddress();
		}
	}

	public void searchAddress() {
		// An empty query shows a toast and sends no request.
		if (TextUtils.isEmpty(searchEditText.getText().toString())) {
			showToast("请输入要查询的地址");
			return;
		} else
			requestAddressList();

	}

	/**
	 * w is the status from msg.arg2: 1 dismisses any open dialog before showing a new one, so at
	 * most one is open; 2 dismisses it; 3 handles the response body s. Any other value does
	 * nothing.
	 */
	public void handleStatus(int w, String s) {
		switch (w) {
		case 1:// 加载
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog
					.show(UI_LocationSelect.this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:// 解析地址json
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			// A null or empty body counts as a failed query.
			if (TextUtils.isEmpty(s)) {
				showToast("查询失败");
			} else {
				SectionWithEntries his = parseAddressJson(s);
				// Success needs issuccess to be exactly "1" and a parsed list. value3 is set only
				// after the whole array has parsed, so a partial parse falls through to the error
				// message.
				if ("1".equals(his.getValue1()) && his.getValue3() != null) {// 成功回调
					addressList.clear();
					addressList = his.getValue3();
					addressAdapter.setPlaces(addressList);
					addressAdapter.notifyDataSetChanged();
					// For example, three parsed entries show "    共找到3条结果".
					tipTextView.setText("    共找到" + addressList.size() + "条结果");
				} else {
					if (TextUtils.isEmpty(his.getValue2())) {
						showToast("查询失败");
					} else

						showToast(his.getValue2());
				}
			}
			break;
		}
	}

	/*
	 * 需要弹出框的时候
	 */
	public void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * 定位激活  
	 * 
	 * @see com.amap.api.maps2d.LocationSource#activate(com.amap.api.maps2d.LocationSource.OnLocationChangedListener)
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// If a client already exists, only the listener is replaced and no new location request
		// starts.
		locationListener = listener;
		if (locationClient == null) {
			locationClient = new AMapLocationClient(this);
			locationOption = new AMapLocationClientOption();
			// 地址监听器
			locationClient.setLocationListener(this);
			locationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// Needed so that getAddress on the fix returns a street address for the marker
			// snippet.
			locationOption.setNeedAddress(true);
			locationClient.setLocationOption(locationOption);
			locationClient.startLocation();
		}
	}

	/**
	 * 解析地址json
	 * 
	 * @param json
	 */
	public SectionWithEntries parseAddressJson(String json) {
		// Fields are mapped as value1 Address, value2 County, value3 State, value4 Longitude,
		// value5 Latitude, value6 City. A missing "issuccess" or any missing entry key throws
		// JSONException, which is logged. The entry is still returned with only the fields set
		// before the error, so it is never null. "errorMessage" is optional and becomes "" when
		// absent.
		SectionWithEntries addressJsonEntry = new SectionWithEntries();
		List<SixFieldDraft> addresslist = new ArrayList<SixFieldDraft>();
		JSONObject obj;
		try {
			obj = new JSONObject(json);
			addressJsonEntry.setValue1(obj.getString("issuccess"));
			addressJsonEntry.setValue2(obj.optString("errorMessage"));
			JSONArray addrlist = obj.getJSONArray("addrlist");
			for (int i = 0; i < addrlist.length(); i++) {
				SixFieldDraft addressEntry = new SixFieldDraft();
				addressEntry.setValue2(addrlist.getJSONObject(i).getString("County"));
				addressEntry.setValue3(addrlist.getJSONObject(i).getString("State"));
				addressEntry.setValue4(addrlist.getJSONObject(i).getString("Longitude"));
				addressEntry.setValue5(addrlist.getJSONObject(i).getString("Latitude"));
				addressEntry.setValue6(addrlist.getJSONObject(i).getString("City"));
				addressEntry.setValue1(addrlist.getJSONObject(i).getString("Address"));
				addresslist.add(addressEntry);
			}
			addressJsonEntry.setValue3(addresslist);
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return addressJsonEntry;
	}

	/**
	 * 请求地址列表
	 */
	public void requestAddressList() {
		 String addressName = searchEditText.getText().toString();
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(this
				.getApplicationContext());
		String address = serverPrefs.getWebIp();
		int port = serverPrefs.getWebPort();
		String webAddress = "http://IP:PORT/AxatpServer/QueryAddressList?addrname=xxx";
		String destUrl = webAddress.replace("IP:", address + ":")
				.replace(":PORT", ":" + port)
				.replace("addrname=xxx", "addrname=" + URLEncoder.encode(addressName));
		// Request code 102 comes back in msg.arg1 and is how ResponseHandler routes the reply. The
		// handler is created here on the main thread, so handleStatus runs on the UI thread even
		// though the GET runs on t1.
		WebGetThread vGThread = new WebGetThread(destUrl,
				102, new ResponseHandler());
		Thread t1 = new Thread(vGThread);
		t1.start();
	}

	// handle返回信息
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the request code, arg2 the status passed to handleStatus as w, and obj
			// the response body string.
			int reqosa = msg.arg1;
			int reqosa_param = msg.arg2;

			switch (reqosa) {
			case 102:
				handleStatus(reqosa_param, (String) msg.obj);
				break;
			}
		}
	}

	@Override
	public void deactivate() {
		// Clearing the listener first makes any late fix a no-op in onLocationChanged.
		locationListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	 @Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Releases the client if deactivate has not already done so and set it to null.
		if(null != locationClient){
			locationClient.onDestroy();
		}
	}

	 @Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	 @Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	 @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onMapClick(final LatLng latLng) {
		// Clearing removes earlier markers, including the one from the location fix, so only the
		// tapped point is shown.
		aMap.clear();
		latitude = latLng.latitude;
		longitude = latLng.longitude;
		// Each tap creates a new GeocodeSearch with its own listener, and the listener captures
		// the tapped latLng.
		geocodeSearch = new GeocodeSearch(
				getApplicationContext());

		geocodeSearch
				.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

					@Override
					public void onRegeocodeSearched(RegeocodeResult result,
							int rCode) {
						
						// 1000 is the only result code treated as success. Any other code leaves
						// the activity open with a toast.
						if (rCode != 1000) {
							// 定位失败
							showToast("未能获取到地址");
							return;
						}
						// 拿到定位信息后绘制一个定位点
						address = result.getRegeocodeAddress().getFormatAddress();
						MarkerOptions markerOption = new MarkerOptions();
						markerOption.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.location__pressed));
						markerOption.position(latLng);
						markerOption.snippet(address);
						aMap.addMarker(markerOption);
						aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
						ReportStore reportStore = new ReportStore(
								getApplicationContext());
						// A non-empty address is saved and the activity closes right away, so a
						// single successful tap completes the selection.
						if (!TextUtils.isEmpty(address)) {
							reportStore.setPos(address);
							finish();
						}
					}

					@Override
					public void onGeocodeSearched(GeocodeResult arg0,
							int arg1) {

					}
				});

		LatLonPoint point = new LatLonPoint(latitude,
				longitude);
		// Reverse-geocodes within a radius of 200 around the tapped point, using
		// GeocodeSearch.AMAP as the coordinate type. The result arrives asynchronously in
		// onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(
				point, 200, GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);

	}
}
