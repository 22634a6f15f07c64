/*
 * Shows a map and a list of repair shops near a location, and lets the user search for shops
 * around a typed address. On create it queries shops for the address and coordinates held by
 * LocationManager. The search icon sends the typed text to a place-check service, and a successful
 * reply's place and coordinates feed a second shop query. Each request runs on a background thread
 * with a fresh ResultHandler, whose messages route replies by kind into handleResult or
 * handleSearchResult; these parse JSON into records that fill repairShops and the adapter's
 * shopItems. The activity is also the map's location source, starting a high-accuracy location
 * client when the map activates it and stopping it on destroy.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.pelderio.smartvideophone.ansheng.adapter.RepairShopAdapter;
import com.pelderio.smartvideophone.ansheng.model.ExtendedRecord;
import com.pelderio.smartvideophone.ansheng.model.EightFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.CompositeRecord;
import com.pelderio.smartvideophone.ansheng.model.FlaggedTriple;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 附近修理厂
 *
 */
public class XiuliChangActivity extends Activity implements AMapLocationListener, LocationSource{
	
	/**
	 * Its lifecycle is forwarded from onCreate, onResume, onPause, onSaveInstanceState and
	 * onDestroy, which the map view needs in order to work.
	 */
	private MapView mapView = null;

	/**
	 * Null until initViews takes it from mapView; the null check there sets the location style
	 * only once.
	 */
	private AMap map;
	
	private ListView resultList;
	
	private TextView tipText;
	
	private EditText searchInput;
	
	private ImageView searchIcon;
	
	/**
	 * Display rows built from repairShops in the same order, so a list position also indexes
	 * repairShops.
	 */
	private List<FlaggedTriple> shopItems = new ArrayList<FlaggedTriple>();
	
	/**
	 * Replaced by the parsed list on each successful shop reply; the row click reads it by list
	 * position, so it must stay aligned with shopItems.
	 */
	private List<ExtendedRecord> repairShops = new ArrayList<ExtendedRecord>();
	
	/**
	 * At most one dialog is kept: any open one is dismissed and cleared before a new one is shown.
	 */
	private ProgressDialog progressDialog = null;
	
	//修理厂列表
	private RepairShopAdapter adapter;
	
	//以下三个变量用于处理位置信息	
	private OnLocationChangedListener locationListener;
	/**
	 * Created in activate and set back to null in deactivate, so a later activate builds a new
	 * client.
	 */
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;
	
	/**
	 * Built on the UI thread, so handleMessage runs there and may touch views. arg1 picks the
	 * reply kind, arg2 the state (1 start, 2 finished, 3 result), and obj carries the JSON text;
	 * other kinds are ignored.
	 */
	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.arg1;
			int state = msg.arg2;
			switch(type) {
			// Both requestNearbyShops and requestRepairShops use kind 101.
			case 101:
				//根据地址搜索附近的修理厂
				handleResult(state,(String)msg.obj);
				break;
			case 102:
				//根据地址搜索
				handleSearchResult(state,(String)msg.obj);
				break;
			default:
				break;
			}
			
		}
	}
	
	public class SearchClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onSearchClick();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the framework rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_xiulichang);
		//获取地图控件引用
		mapView = (MapView) findViewById(R.id.map);
		//在activity执行onCreate时执行mMapView.onCreate(savedInstanceState),实现地图生命周期管理
		mapView.onCreate(savedInstanceState);
		
		// Views, adapter and map must exist before the first request, because its reply updates
		// tipText and the adapter.
		initTitleBar();		
		initViews();
		requestNearbyShops();
	}
	
	/**
	 * 初始化titlebar
	 */
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.txt);
		title.setText("附近修理厂");
		Button back = (Button) this.findViewById(R.id.leftBtn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Hidden here with GONE, but still wired to the abort-report dialog.
		Button cancel = (Button) findViewById(R.id.rightBtn);
		cancel.setBackgroundColor(Color.TRANSPARENT);
		cancel.setVisibility(View.GONE);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCancelDialog();
			}
		});
		
	}
	
	/**
	 * 初始化地图和用于显示结果的ListView以及标签
	 */
	public void initViews() {
		//结果列表
		resultList = (ListView) findViewById(R.id.pos_list);
		
		tipText = (TextView) findViewById(R.id.textview_tip);
		
		searchInput = (EditText) findViewById(R.id.edittext_search);
		
		searchIcon = (ImageView) findViewById(R.id.img_search);
		
		// The adapter is given the shopItems list itself; handleResult refills that list and
		// notifies the adapter.
		adapter = new RepairShopAdapter(XiuliChangActivity.this, shopItems);
		
		resultList.setAdapter(adapter);
		
		//设置搜索结果列表单击事件
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Fields follow parseRepairShops: value2 name, value5 address, value3 latitude,
				// value4 longitude.
				ExtendedRecord r = repairShops.get(position);
				addShopMarker(r.getValue2(),r.getValue5(),r.getValue3(),r.getValue4());
			}
		});
		
		searchIcon.setOnClickListener(new SearchClickListener());
		
		
		//初始化地图
		if (map == null) {
			map = mapView.getMap();
			initLocationStyle();
		}
	}
	
	/**
	 * 初始化地图样式
	 */
	private void initLocationStyle() {
		// Zoom 16 matches the zoom used when a shop marker is shown.
		map.moveCamera(CameraUpdateFactory.zoomTo(16));
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		map.setMyLocationStyle(myLocationStyle);
		// Registering this activity makes the map call activate and deactivate to start and stop
		// location updates.
		map.setLocationSource(this);// 设置定位监听
		map.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		map.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		
	}
	
	/**
	 * 处理事故地点或出险地点的结果
	 */
	public void handleSearchResult(int validResult,String json) {
		// On success this chains into requestRepairShops, so the shop list arrives later through
		// handleResult as kind 101. Otherwise the server's errorMessage is shown, or a generic
		// failure toast when it is empty.
		switch (validResult) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(XiuliChangActivity.this, "加载", "正在加载数据……");
			break; 
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			if (!TextUtils.isEmpty(json)) {
				
				EightFieldRecord r = parsePlaceInfo(json);
				// A parse failure leaves value1 null, so it falls to the error branch.
				if ("1".equals(r.getValue1())) {
					requestRepairShops(r);
				} else {
					if (TextUtils.isEmpty(r.getValue2())) {
						showToast("查询失败");
					} else {
						showToast(r.getValue2());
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
	
	
	/**
	 * 处理结果
	 */
	public void handleResult(int validResult,String json) {
		switch (validResult) {
		case 1:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(XiuliChangActivity.this, "加载", "正在加载数据……");
			break;
		case 2:
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case 3:
			if (!TextUtils.isEmpty(json)) {
				CompositeRecord r = parseRepairShops(json);
				// Requires issuccess "1" and a shop list; the list is set only when every shop
				// entry parsed.
				if ("1".equals(r.getValue2()) && r.getValue3() != null) {
					// The adapter holds this same list, so it is cleared and refilled rather than
					// replaced.
					shopItems.clear();
					
					repairShops = r.getValue3();
					
					tipText.setText("    共找到"+repairShops.size()+"条结果");
					
					// Row value1 is the shop name, value2 the address, value3 the contact phone.
					for (int i = 0; i < repairShops.size(); i++) {
						FlaggedTriple item = new FlaggedTriple();
						item.setValue1(repairShops.get(i).getValue2());
						item.setValue2(repairShops.get(i).getValue5());
						item.setValue3(repairShops.get(i).getValue1());
						shopItems.add(item);
					}
					adapter.setShops(shopItems);
					adapter.notifyDataSetChanged();
					
					// The keyboard is hidden after a successful result, such as one that follows a
					// typed search.
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
					
				} else {
					// On failure only the tip and a toast change; shopItems and repairShops keep
					// their previous contents.
					tipText.setText("    共找到0条结果");
					if (TextUtils.isEmpty(r.getValue1())) {
						showToast("查询失败");
					} else {
						showToast(r.getValue1());
					}
				}
			} else {
				tipText.setText("    共找到0条结果");
				showToast("查询失败");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 调用web服务，根据当前位置查询附近的修理厂
	 */
	public void requestNearbyShops() {
		// The web host and port come from the server preferences on every request.
		ServerPrefs prefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = prefs.getWebIp();
		int port = prefs.getWebPort();
		// Each placeholder token is replaced in turn; for example port 8080 turns ":PORT" into
		// ":8080". The address is URL-encoded with the platform default charset; the coordinates
		// are appended as their string forms.
		String url = "http://IP:PORT/AxatpServer/repairshopQuery?AddressInfo=x&Longitude=x&Latitude=x".replace("IP:", ip + ":")
				.replace(":PORT", ":" + port)
				.replace("AddressInfo=x", "AddressInfo="+URLEncoder.encode(LocationManager.getInstance(getApplicationContext()).getAddress()))
				.replace("Longitude=x", "Longitude="+LocationManager.getInstance(getApplicationContext()).getLongitude())
				.replace("Latitude=x", "Latitude="+LocationManager.getInstance(getApplicationContext()).getLatitude());
		new Thread(new WebGetThread(url,101,new ResultHandler())).start();
	}
	
	/**
	 * 调用web服务，根据查询到的地址查询附近的修理厂
	 */
	public void requestRepairShops(EightFieldRecord record) {
		ServerPrefs prefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = prefs.getWebIp();
		int port = prefs.getWebPort();
		// In the place record, value3 is Place, value6 Longitude and value7 Latitude, as filled by
		// parsePlaceInfo.
		String url = "http://IP:PORT/AxatpServer/repairshopQuery?AddressInfo=x&Longitude=x&Latitude=x".replace("IP:", ip + ":")
				.replace(":PORT", ":" + port)
				.replace("AddressInfo=x", "AddressInfo="+URLEncoder.encode(record.getValue3()))
				.replace("Longitude=x", "Longitude="+record.getValue6())
				.replace("Latitude=x", "Latitude="+record.getValue7());
		new Thread(new WebGetThread(url,101,new ResultHandler())).start();
	}
	
	/**
	 * 显示toast
	 */
	public void showToast(String val){
		Toast.makeText(this.getApplicationContext(), val, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping location before mapView.onDestroy releases the location client while the map
		// still exists.
		deactivate();
		mapView.onDestroy();
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// The client is created only when none exists, so a repeated activate just swaps the
		// listener.
		locationListener = listener;
		if (locationClient == null) {
			locationClient = new AMapLocationClient(this);
			locationOption = new AMapLocationClientOption();
			// 设置定位监听
			locationClient.setLocationListener(this);
			// 设置为高精度定位模式
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			locationClient.setLocationOption(locationOption);
			// 启动定位
			locationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Clearing the listener first makes onLocationChanged ignore any fix that still arrives.
		locationListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Fixes are forwarded to the map's location layer only while a listener is set; a nonzero
		// error code is logged instead.
		if (locationListener != null && amapLocation != null) {
			if (amapLocation != null) {
				if (amapLocation.getErrorCode() == 0) {
					//定位成功，通知定位层
					locationListener.onLocationChanged(amapLocation);
				} else {
					//输出错误码和错误信息
					Log.e("AmapErr", "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
				}
			}
		}
	}
	
	/**
	 * 在地图上添加地点
	 */
	public void addShopMarker(String shopName, String address, String latitude, String longitude) {
		
		// Coordinate text that is not a number makes the method return without adding a marker. No
		// earlier markers are removed, so each row tap adds another.
		LatLng latLng;
		try {
			latLng = new LatLng(Double.valueOf(latitude),Double.valueOf(longitude));
		} catch (NumberFormatException e) {
			return;
		}
		MarkerOptions ooA = new MarkerOptions();
		ooA.position(latLng);
		ooA.title(shopName).snippet(address);
		ooA.draggable(false);
		ooA.icon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.service_detail_destination)));
		ooA.visible(true);
		// showInfoWindow opens the marker's title and snippet, the shop name and address.
		Marker marker = map.addMarker(ooA);
		//显示marker信息
		marker.showInfoWindow();
		//地图移动到marker位置
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,16));
	}
	
	/**
	 * 取消报案的弹窗
	 */
	public void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(XiuliChangActivity.this, R.style.Dialog);
		View v = inflater.inflate(R.layout.ui_alert_report_abort_dialog, null);
		
		Button noButton = (Button) v.findViewById(R.id.negativeButton);
		Button yesButton = (Button) v.findViewById(R.id.positiveButton);
		
		yesButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				// Yes dismisses the dialog, opens UI_Home, sends the cancel request, then closes
				// this screen.
				dialog.dismiss();
				
				Intent intent = new Intent();
				intent.setClass(XiuliChangActivity.this, UI_Home.class);
				startActivity(intent);
				
				//取消报案向ws发送取消报案请求
				cancelReport();
				
				finish();
			}
		});
		noButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(v);
		dialog.show();
	}
	
	/**
	 * 根据事故地点查询地址信息
	 * */
	public void searchPlaceByAddress() {
		// The raw input is sent as LossPlace, and the reply comes back as kind 102.
		String place = searchInput.getText().toString();
		ServerPrefs prefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = prefs.getWebIp();
		int port = prefs.getWebPort();
		String url = "http://IP:PORT/AxatpServer/CheckPlace?LossPlace=xxx".replace("IP:", ip + ":")
				.replace(":PORT", ":" + port)
				.replace("LossPlace=xxx", "LossPlace=" + URLEncoder.encode(place));
		new Thread(new WebGetThread(url,102,new ResultHandler())).start();
	}
	
	
	/**
	 * 取消出险步骤
	 */
	public void cancelReport() {
		ServerPrefs prefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = prefs.getWebIp();
		int port = prefs.getWebPort();
		
		// Both policy numbers default to empty strings when they are not stored.
		PrefStore prefStore = new PrefStore(getApplicationContext());
		String voluntaryPolicyNumber = prefStore.getString("PolicyInfo_voluntaryPolicyNumber", "");
		String ctplPolicyNumber = prefStore.getString("PolicyInfo_ctplPolicyNumber", "");
		
		String url = "http://IP:PORT/AxatpServer/CancelReport?voluntaryPolicyNumber=xx&ctplPolicyNumber=xx".replace("IP:", ip+":")
				.replace(":PORT", ":"+port)
				.replace("voluntaryPolicyNumber=xx", "voluntaryPolicyNumber="+voluntaryPolicyNumber)
				.replace("ctplPolicyNumber=xx", "ctplPolicyNumber="+ctplPolicyNumber);
	
		// No handler is passed, so nothing here receives the reply to this request.
		new Thread(new WebGetThread(url,615,null)).start();
	}
	
	
	
	
	
	/**
	 * 解析经纬度等信息
	 * */
	public EightFieldRecord parsePlaceInfo(String json) {
		// On a JSONException the partly filled record is returned with no success flag; getString
		// throws on the first missing key, so later fields stay unset, and Place is read last.
		EightFieldRecord record = new EightFieldRecord();
		try {
			JSONObject jsonObject = new JSONObject(json);
			record.setValue1(jsonObject.getString("issuccess"));	
			record.setValue2(jsonObject.getString("errorMessage"));
			record.setValue4(jsonObject.getString("County"));
			record.setValue5(jsonObject.getString("State"));
			record.setValue6(jsonObject.getString("Longitude"));
			record.setValue7(jsonObject.getString("Latitude"));
			record.setValue8(jsonObject.getString("City"));
			record.setValue3(jsonObject.getString("Place"));
		} catch (JSONException e) {
			record.setValue1(null);
			AppLogger.getInstance()
					.log("mGetPlaceJsonInfo", e.toString()); 
		}
		return record;
	}
	
	/**
	 * 判断事故地点并查询地址信息
	 * */
	public void onSearchClick() {
		if (TextUtils.isEmpty(searchInput.getText().toString())) {
			showToast("请输入要查询的地址");
		} else {
			searchPlaceByAddress();
		}
	}
	
	/**
	 * 解析附近的修理站列表
	 * */
	public CompositeRecord parseRepairShops(String json) {
		// Fields read before a JSONException stay set. value3 is set only after every shop entry
		// parses, so one bad entry leaves it unset.
		CompositeRecord record = new CompositeRecord();
		try {
			JSONObject jsonObject = new JSONObject(json);
			record.setValue2(jsonObject.getString("issuccess"));	
			record.setValue1(jsonObject.getString("errorMessage"));
			// The repairshop value is read as text and then parsed into a JSONArray.
			String data = jsonObject.getString("repairshop");
			
			List<ExtendedRecord> vehicleList = new ArrayList<ExtendedRecord>();
			JSONArray jsonArray = new JSONArray(data);     
	        for(int i=0;i<jsonArray.length();i++){
	        	ExtendedRecord vehicleInfo = new ExtendedRecord();
	        	vehicleInfo.setValue1(jsonArray.getJSONObject(i).getString("ContactPhone"));
	        	vehicleInfo.setValue2(jsonArray.getJSONObject(i).getString("RepairerName")); 
	        	vehicleInfo.setValue3(jsonArray.getJSONObject(i).getString("Latitude")); 
	        	vehicleInfo.setValue4(jsonArray.getJSONObject(i).getString("Longitude"));
	        	vehicleInfo.setValue5(jsonArray.getJSONObject(i).getString("Address"));
	        	vehicleList.add(vehicleInfo);
	        }  
			record.setValue3(vehicleList);
		} catch (JSONException e) {
			AppLogger.getInstance()
					.log("mGetPlaceJsonInfo", e.toString()); 
		}
		return record;
	}
	
}
