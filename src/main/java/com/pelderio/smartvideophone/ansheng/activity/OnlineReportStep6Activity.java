/*
 * Shows a map and a list of repair shops, lets the user search an address to find shops near it,
 * and saves the chosen shop before opening the next report step. On creation it requests a shop
 * list built from policy and place values kept in PrefStore. A typed search first resolves the
 * text to a place, and that place's coordinates then drive a second nearby-shop query. Each
 * request runs on its own thread and reports back through ResponseHandler as a command code plus a
 * sub-code: 1 for start loading, 2 for end loading, 3 for data. The result callbacks share one
 * progress dialog and rebuild both repairShops and the parallel places list shown by the adapter,
 * so a list position also indexes repairShops.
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
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.pelderio.smartvideophone.ansheng.adapter.LocationAdapter;
import com.pelderio.smartvideophone.ansheng.model.ExtendedRecord;
import com.pelderio.smartvideophone.ansheng.model.EightFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.GroupWithItems;
import com.pelderio.smartvideophone.ansheng.model.CompositeRecord;
import com.pelderio.smartvideophone.ansheng.model.NineFieldRecord;
import com.pelderio.smartvideophone.ansheng.model.FlaggedTriple;
import com.pelderio.smartvideophone.ansheng.net.WebGetThread;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.messaging.MessageSender;
import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.smartvideophone05.util.PrefStore;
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
 * Also acts as the map's location source: AMap calls activate and deactivate, and fixes from the
 * location client arrive in onLocationChanged.
 */
public class OnlineReportStep6Activity extends Activity
		implements AMapLocationListener, LocationSource	{

	private MapView mapView = null;
	private AMap aMap;
	private ListView listView;
	private Button nextButton;
	private TextView tipText;
	private EditText searchEdit;
	private ImageView searchImage;
	private LocationAdapter adapter;
	/**
	 * Rows shown by the adapter. The list is cleared and refilled in place, never reassigned, so
	 * the adapter built in initViews keeps pointing at the live list.
	 */
	private List<FlaggedTriple> places = new ArrayList<FlaggedTriple>();
	/**
	 * Replaced wholesale by each successful shop result. Entry i describes the same shop as places
	 * row i, which lets adapter positions be used directly as indexes here.
	 */
	private List<NineFieldRecord> repairShops = new ArrayList<NineFieldRecord>();
	/**
	 * Set by the first good fix and never reset, so only that first fix is passed on to the map
	 * for the lifetime of the activity.
	 */
	private boolean hasLocated = false;
	/**
	 * Given by AMap in activate and cleared in deactivate; while it is null, onLocationChanged
	 * ignores every fix.
	 */
	private OnLocationChangedListener locationChangedListener;
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;

    /**
     * Shared by all three result callbacks; at most one dialog is referenced at a time.
     */
    private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_xiulichang);
		
		//create map
		mapView = (MapView) findViewById(R.id.map);
		// The MapView needs each Activity lifecycle call forwarded to it; the overrides below pass
		// on resume, pause, state saving and destroy.
		mapView.onCreate(savedInstanceState);
		
		//initialize title bar
		initTitleBar();
		
		//initialize views
		initViews();

        //request repair list
        requestRepairList();
	}

	//---android.app.Activity----------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops and frees the location client before the map itself is destroyed.
		deactivate();
		mapView.onDestroy();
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
	public void onLocationChanged(AMapLocation location) {
		// Fixes that arrive after deactivate has cleared the listener are dropped.
		if (locationChangedListener != null && location != null) {
			if (location != null && location.getErrorCode() == 0) {
				// Only the first fix with error code 0 moves the blue dot. Later fixes are
				// received but not forwarded.
				if(!hasLocated)	{
					hasLocated	= true;
					locationChangedListener.onLocationChanged(location);// 显示系统小蓝点
				}
			} else {
				// Failures are only logged; the user sees nothing.
				Log.e("AmapErr","定位失败," + location.getErrorCode()+ ": " + location.getErrorInfo());
			}
		}
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		locationChangedListener = listener;
		// The client is built only once. deactivate sets it back to null, so a later activate
		// builds and starts a fresh one.
		if (locationClient == null) {
			locationClient = new AMapLocationClient(this);
			locationOption = new AMapLocationClientOption();
			//设置定位监听
			locationClient.setLocationListener(this);
			//设置为高精度定位模式
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置定位参数
			locationClient.setLocationOption(locationOption);
			locationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		locationChangedListener = null;
		if(locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}
	
	//---OnlineReportStep6Activity----------------------------------------------------
	private void initMap()	{
		// Zoom is set before the location layer is enabled, so the first fix shows at level 16.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));//设置定位蓝点的icon图标
		myLocationStyle.strokeColor(Color.BLACK);
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));//设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);//设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		// The location source must be set before setMyLocationEnabled(true), because enabling the
		// layer is what makes AMap call activate on this activity.
		aMap.setLocationSource(this);//设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);//设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位
	}
	
	private void initTitleBar()	{
		TextView txt = (TextView) findViewById(R.id.txt);
		txt.setText("附近修理厂");
		
		Button backBtn = (Button) findViewById(R.id.leftBtn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The right button aborts the whole report through a confirm dialog, unlike the back
		// button, which only leaves this step.
		Button rightBtn = (Button) findViewById(R.id.rightBtn);
		rightBtn.setBackgroundColor(Color.TRANSPARENT);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("取消");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAbortDialog();
			}
		});
	}
	
	public void initViews()	{
		listView = (ListView) findViewById(R.id.pos_list);
		nextButton = (Button) findViewById(R.id.btn_next);
		tipText	  = (TextView) findViewById(R.id.textview_tip);
		searchEdit  = (EditText) findViewById(R.id.edittext_search);
		searchImage = (ImageView) findViewById(R.id.img_search);
		
		// Each selected row calls PlaceItemListener, which reads repairShops at the same position.
		adapter	 = new LocationAdapter(this, places);
		listView.setAdapter(adapter);
		adapter.setListener(new PlaceItemListener());
		nextButton.setOnClickListener(new OnlineReportStep6Activity.NextClickListener());
		searchImage.setOnClickListener(new OnlineReportStep6Activity.SearchClickListener());
		

		//init map
		if (aMap == null) {
			// The null check keeps the map style and location source from being set up more than
			// once.
			aMap = mapView.getMap();
			initMap();
		}
	}
	
	public void onSearchClick()	{
		//check empty
		if(TextUtils.isEmpty(searchEdit.getText().toString()))	{
			showToast("请输入要查询的地址");
			return;
		}
		requestPlaceCheck();
	}
	
	public void openStep7()	{
		//save Index
		int selectedIndex = adapter.getSelectedIndex();
		PrefStore prefStore = new PrefStore(getApplicationContext());
		if(selectedIndex>=0)	{
			prefStore.setString("RepairShopID", repairShops.get(selectedIndex).getId());
			prefStore.setString("RepairShopName", repairShops.get(selectedIndex).getName());
			prefStore.setString("RepairShopAddress", repairShops.get(selectedIndex).getAddress());
		}
		else	{
			prefStore.setString("RepairShopID", "");
			prefStore.setString("RepairShopName", "");
			prefStore.setString("RepairShopAddress", "");
		}
		Intent intent = new Intent();
		intent.setClass(OnlineReportStep6Activity.this, OnlineReportStep7Activity.class);
		startActivity(intent);
	}
	
	public void showToast(String string)	{
		Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Latitude and longitude arrive as strings and must parse as decimals; otherwise
	 * Double.valueOf throws. Each call adds a new marker and removes none, so earlier markers stay
	 * on the map.
	 */
	public void addMarker(String name, String address, String latitude, String longitude)	{
		//移动到设置地址
		//--1.取得经纬度
		LatLng ll_des = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
		//--2.录入marker点信息
		MarkerOptions option = new MarkerOptions();
		option.position(ll_des);
		option.title(name).snippet(address);
		option.draggable(false);
		option.icon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.service_detail_destination)));
		option.visible(true);
		aMap.addMarker(option).showInfoWindow();
		// Re-centers on the marker at zoom 16, replacing any camera position set just before this
		// call.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll_des,16));//移动到指定位置
	}
	
	//---callback functions---------------------------------
	public void onPlaceResult(int msg, String result)
	{
        // Sub-code 1 opens the loading dialog, 2 closes it, and 3 carries the server's JSON text;
        // any other value does nothing.
        switch(msg)
        {
            case 1:
                //start loading
                if(progressDialog!=null)	{
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Any earlier dialog is dismissed first, so a second start does not leave an
                // unreachable dialog on screen.
                progressDialog = ProgressDialog.show(this, "加载","正在加载数据……");
            break;
            
            case 2:
                //end loading
                if(progressDialog!=null)	{
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            break;
            
            case 3:
                //parse data
	            if(!TextUtils.isEmpty(result))	{
	            	// Only issuccess equal to "1" starts the nearby-shop query. In that case the
	            	// place name and coordinates returned by the server become the query's
	            	// parameters.
	            	EightFieldRecord postinfo = parsePlaceInfo(result);
	    			if("1".equals(postinfo.getSuccess()))
	    			{
	    				queryRepairShops(postinfo);
	    			}
	    			else	{
	    				// The server's own message is preferred; the generic text is shown only
	    				// when errorMessage is empty or was never parsed.
	    				if(!TextUtils.isEmpty(postinfo.getErrorMessage()))
		    				showToast(postinfo.getErrorMessage());
	    				else
	    					showToast("查询失败");
	    			}
	            }
	            else
	            	showToast("查询失败");
            break;
        }
    }

	public void onRepairShopsResult(int msg, String result)
	{
        switch(msg)
        {
            case 1:
                //start loading
                if(progressDialog!=null)	{
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = ProgressDialog.show(this, "加载","正在加载数据……");
            break;
            
            case 2:
                //end loading
                if(progressDialog!=null)	{
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            break;
            
            case 3:
                //parse data
	            if(!TextUtils.isEmpty(result))	{
	            	// On a failed or empty result, nothing changes and no message is shown; the
	            	// old list stays.
	            	CompositeRecord comRepairPostInfo = parseRepairShops(result);
	    			if("1".equals(comRepairPostInfo.getSuccess()))
	    			{
	    				places.clear();
	    				// Adopts the parsed list object itself, so repairShops and places are
	    				// rebuilt together and stay the same length.
	    				repairShops = comRepairPostInfo.getRecords();
	    				//a) set tip
	    		    	tipText.setText("    共找到"+repairShops.size()+"条结果");
	    		    	//b) set list
	    		    	for(int i=0;i<repairShops.size();i++) {
	    		    		// Only name, address and distance are copied into each row; id and
	    		    		// coordinates are looked up in repairShops when a row is chosen.
	    		    		FlaggedTriple pos = new FlaggedTriple();
	    		    		pos.setName(repairShops.get(i).getName());
	    		    		pos.setAddress(repairShops.get(i).getAddress());
	    		    		pos.setDistance(repairShops.get(i).getDistance());
	    		    		places.add(pos);
	    		    		adapter.setLocations(places);
	    		    		adapter.notifyDataSetChanged();
	    		    		AppLogger.getInstance().log("mParaPlaceInfos", repairShops.get(i).getName()+"");
	    		    	}
	    		    	//c) hide input method soft input
	    				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    				// Hides the keyboard opened for the search box once results are shown.
	    				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	    			}
		    		
	            }
        }
    }
	
	public void onRepairListResult(int msg, String result)
	{
        switch(msg)
        {
            case 1:
                //start loading
                if(progressDialog!=null)	{
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = ProgressDialog.show(this, "加载","正在加载数据……");
            break;
            
            case 2:
                //end loading
                if(progressDialog!=null)	{
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            break;
            
            case 3:
                //parse data
                if(!TextUtils.isEmpty(result))	{
	    			// Handles the list requested at start-up from stored policy and place values.
	    			// Unlike the search result, it leaves the keyboard alone.
	    			GroupWithItems comRepairListInfo = parseRepairList(result);
	    			if("1".equals(comRepairListInfo.getSuccess()))
	    			{
	    				places.clear();
	    				repairShops = comRepairListInfo.getRecords();
	    				//a) set tip
	    		    	tipText.setText("    共找到"+repairShops.size()+"条结果");
	    		    	//b) set list
	    		    	for(int i=0;i<repairShops.size();i++) {
	    		    		FlaggedTriple pos = new FlaggedTriple();
	    		    		pos.setName(repairShops.get(i).getName());
	    		    		pos.setAddress(repairShops.get(i).getAddress());
	    		    		pos.setDistance(repairShops.get(i).getDistance());
	    		    		places.add(pos);
	    		    		adapter.setLocations(places);
	    		    		adapter.notifyDataSetChanged();
	    		    		AppLogger.getInstance().log("mParaPlaceInfos", repairShops.get(i).getName()+"");
	    		    	}
	    			}
		    		
                }
            break;
        }
    }
	
	//---网络请求-----------------------------------------------
	public void cancelReport()	{
		//取消报案
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		// Host and port come from the server settings on each call, so a changed server setting
		// takes effect on the next request.
		String ip = serverPrefs.getIp();
		int port = serverPrefs.getPort();
    
        PrefStore prefStore = new PrefStore(getApplicationContext());
        String voluntaryPolicyNumber = prefStore.getString("PolicyInfo_voluntaryPolicyNumber", "");
        String ctplPolicyNumber = prefStore.getString("PolicyInfo_ctplPolicyNumber", "");
        
        String predetermined_url = "http://IP:PORT/AxatpServer/CancelReport?voluntaryPolicyNumber=xx&ctplPolicyNumber=xx";
        predetermined_url = predetermined_url.replace("IP:", ip+":");
        predetermined_url = predetermined_url.replace(":PORT",":"+port);
        predetermined_url = predetermined_url.replace("voluntaryPolicyNumber=xx",  "voluntaryPolicyNumber="+voluntaryPolicyNumber);
        predetermined_url = predetermined_url.replace("ctplPolicyNumber=xx", "ctplPolicyNumber="+ctplPolicyNumber);
        
        // Passed a null handler, so no result comes back to this activity. The request is
        // fire-and-forget while the screen closes.
        new Thread(new WebGetThread(predetermined_url, 615, null)).start();
	}
	
	public void queryRepairShops(EightFieldRecord postinfo)	{
		//附近修理厂查询
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = serverPrefs.getIp();
		int port = serverPrefs.getPort();
    
        // Queries shops near the place returned by CheckPlace, and also sends the loss location
        // saved by ReportStore.
        String predetermined_url = "http://IP:PORT/AxatpServer/repairshopQuery?" +
        		"AddressInfo=x&" +
        		"Longitude=x&" +
        		"Latitude=x&" +
        		"LossPlace=x";
        predetermined_url = predetermined_url.replace("IP:", ip+":");
        predetermined_url = predetermined_url.replace(":PORT",":"+port);
        
        //get report info
        String loss_place = new ReportStore(getApplicationContext()).getPos();
        
        // Text fields go through the one-argument URLEncoder.encode, which uses the platform
        // default charset. Coordinates are inserted as given.
        predetermined_url = predetermined_url.replace("AddressInfo=x",  "AddressInfo="+URLEncoder.encode(postinfo.getPlace()));
        predetermined_url = predetermined_url.replace("Longitude=x",  "Longitude="+postinfo.getLongitude());
        predetermined_url = predetermined_url.replace("Latitude=x",  "Latitude="+postinfo.getLatitude());
        predetermined_url = predetermined_url.replace("LossPlace=x",  "LossPlace="+URLEncoder.encode(loss_place));
        
        // Command 103 routes the reply to onRepairShopsResult.
        new Thread(new WebGetThread(predetermined_url, 103, new ResponseHandler())).start();
	}
	
	public void requestPlaceCheck()	{
		//具体地点查询
		EditText editText = searchEdit;
		// The raw search text is sent as LossPlace.
		String LossPlace = editText.getText().toString();
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = serverPrefs.getIp();
		int port = serverPrefs.getPort();
    
        String predetermined_url = "http://IP:PORT/AxatpServer/CheckPlace?LossPlace=xxx";
        predetermined_url = predetermined_url.replace("IP:", ip+":");
        predetermined_url = predetermined_url.replace(":PORT",":"+port);
        
        predetermined_url = predetermined_url.replace("LossPlace=xxx",  "LossPlace="+URLEncoder.encode(LossPlace));
        // Command 102 routes the reply to onPlaceResult, which chains into queryRepairShops on
        // success.
        new Thread(new WebGetThread(predetermined_url, 102, new ResponseHandler())).start();
	}
	
	public void requestRepairList() {
		//修理厂查询
		ServerPrefs serverPrefs = PrefsProvider.getServerPrefs(getApplicationContext());
		String ip = serverPrefs.getIp();
		int port = serverPrefs.getPort();
    
        PrefStore prefStore = new PrefStore(getApplicationContext());
        
        // Each missing key yields an empty string, so the request is still sent with empty
        // parameters.
        String insurantedName = prefStore.getString("PolicyInfo_insuredName", "");
        String modelCode      = prefStore.getString("PolicyInfo_insuredBrandModel", "");
        String agentCode      = prefStore.getString("PolicyInfo_agentCode", "");
        String state     = prefStore.getString("CheckPlace_State", "");
        String city      = prefStore.getString("CheckPlace_City", "");
        String county    = prefStore.getString("CheckPlace_County", "");
        String places     = prefStore.getString("CheckPlace_Place", "");
        
        String longitude = prefStore.getString("CheckPlace_Longitude", "");
        String latitude      = prefStore.getString("CheckPlace_Latitude", "");
        
        // Placeholder names are matched case-sensitively, so the lowercase longitude=x and
        // latitude=x do not clash with other keys.
        String predetermined_url = "http://IP:PORT/AxatpServer/Groomrepair?InsurantedName=x&ModelCode=x&AgentCode=x&State=x&City=x&County=x&LossPlace=x&longitude=x&latitude=x";
        predetermined_url = predetermined_url.replace("IP:", ip+":");
        predetermined_url = predetermined_url.replace(":PORT",":"+port);
        
        predetermined_url = predetermined_url.replace(  "InsurantedName=x", "InsurantedName="+URLEncoder.encode(insurantedName));
        predetermined_url = predetermined_url.replace(  "ModelCode=x", "ModelCode="+URLEncoder.encode(modelCode));
        predetermined_url = predetermined_url.replace(  "AgentCode=x",  "AgentCode="+URLEncoder.encode(agentCode));
        predetermined_url = predetermined_url.replace(  "State=x",  "State="+URLEncoder.encode(state));
        predetermined_url = predetermined_url.replace(  "City=x",  "City="+URLEncoder.encode(city));
        predetermined_url = predetermined_url.replace(  "County=x",  "County="+URLEncoder.encode(county));
        predetermined_url = predetermined_url.replace(  "LossPlace=x",  "LossPlace="+URLEncoder.encode(places));
        // Coordinates are stored as strings and inserted without encoding.
        predetermined_url = predetermined_url.replace(  "longitude=x",  "longitude="+longitude);
        predetermined_url = predetermined_url.replace(  "latitude=x",  "latitude="+latitude);
        
        //request
        new Thread(new WebGetThread(predetermined_url, 101, new ResponseHandler())).start();
	}
	
	//--分析--------------------------------------------------
	public EightFieldRecord parsePlaceInfo(String PostJsonInfo) {
		// A JSONException stops parsing at the first missing key. Fields set before it keep their
		// values, and later ones stay unset. A record without issuccess fails the "1" test in the
		// caller.
		EightFieldRecord postinfo=new EightFieldRecord();
		try {
			JSONObject jsonobjectTotal = new JSONObject(PostJsonInfo);
			postinfo.setSuccess(jsonobjectTotal.getString("issuccess"));
			postinfo.setErrorMessage(jsonobjectTotal.getString("errorMessage"));
			postinfo.setCounty(jsonobjectTotal.getString("County"));
			postinfo.setState(jsonobjectTotal.getString("State"));
			postinfo.setLongitude(jsonobjectTotal.getString("Longitude"));
			postinfo.setLatitude(jsonobjectTotal.getString("Latitude"));
			postinfo.setCity(jsonobjectTotal.getString("City"));
			postinfo.setPlace(jsonobjectTotal.getString("Place"));
			
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return postinfo;
	}
	
	public CompositeRecord parseRepairShops(String PostJsonInfo) {
		CompositeRecord iAccInfo = new CompositeRecord();
		try {
			JSONObject jsonobjectTotal = new JSONObject(PostJsonInfo);
			iAccInfo.setSuccess(jsonobjectTotal.getString("issuccess"));
			iAccInfo.setErrorMessage(jsonobjectTotal.getString("errorMessage"));
			
			// getString coerces a nested array to its JSON text, so this works whether the server
			// sends the array directly or as a string.
			String mRepair = jsonobjectTotal.getString("repairshop");
			List<ExtendedRecord> list_para = new ArrayList<ExtendedRecord>();
			List<NineFieldRecord> list_nine = new ArrayList<NineFieldRecord>();
			JSONArray arrayRepair = new JSONArray(mRepair);
			// Builds two lists that run in step, one entry per array element. The activity itself
			// reads only the nine-field records; the extended ones also carry the contact phone.
			for (int h = 0; h < arrayRepair.length(); h++) {
				NineFieldRecord postinfo = new NineFieldRecord();
				ExtendedRecord postpara = new ExtendedRecord();
				
				//contacts phone
				String ContactPhone = arrayRepair.getJSONObject(h).getString("ContactPhone");
                postpara.setContactPhone(ContactPhone);
                
                //repair name
				String RepairerName = arrayRepair.getJSONObject(h).getString("RepairerName");
                postpara.setName(RepairerName);
                postinfo.setName(RepairerName);
                
                //latitude
				String Latitude = arrayRepair.getJSONObject(h).getString("Latitude");
                postpara.setLatitude(Latitude);
                postinfo.setLatitude(Latitude);
                
				//longitude
				String Longitude = arrayRepair.getJSONObject(h).getString("Longitude");
                postpara.setLongitude(Longitude);
                postinfo.setLongitude(Longitude);
                
                //address
				String Address = arrayRepair.getJSONObject(h).getString("Address");
                postpara.setAddress(Address);
                postinfo.setAddress(Address);
                
                //id
				String RepairerId = arrayRepair.getJSONObject(h).getString("RepairerId");
                postpara.setId(RepairerId);
                postinfo.setId(RepairerId);
                
                //county
				String County = arrayRepair.getJSONObject(h).getString("County");
                postpara.setCounty(County);
                postinfo.setCounty(County);
                
                //city
				String City = arrayRepair.getJSONObject(h).getString("City");
                postpara.setCity(City);
                postinfo.setCity(City);
                
                //state
				String State = arrayRepair.getJSONObject(h).getString("State");
                postpara.setState(State);
                postinfo.setState(State);
                
                //distance
				String distance = arrayRepair.getJSONObject(h).getString("distance");
                postpara.setDistance(distance);
                postinfo.setDistance(distance);
                
				// A failure partway through the array drops the whole list, because the setters
				// below are never reached.
				list_para.add(postpara);
				list_nine.add(postinfo);
				
			}
			iAccInfo.setExtendedRecords(list_para);
			iAccInfo.setRecords(list_nine);
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}

		return iAccInfo;
	}
	
	public GroupWithItems parseRepairList(String PostJsonInfo) {
		GroupWithItems iAccInfo = new GroupWithItems();
		try {
			JSONObject jsonobjectTotal = new JSONObject(PostJsonInfo);
			iAccInfo.setSuccess(jsonobjectTotal.getString("issuccess"));
			iAccInfo.setErrorMessage(jsonobjectTotal.getString("errorMessage"));
			
			// Uses RepairShop-prefixed key names, unlike the nearby-shop reply, but yields the
			// same record type so both results fill repairShops the same way.
			String mRepairList = jsonobjectTotal.getString("RepairList");
			List<NineFieldRecord> mComRegLists = new ArrayList<NineFieldRecord>();
			JSONArray arrayCarInfoQueres = new JSONArray(mRepairList);
			for (int h = 0; h < arrayCarInfoQueres.length(); h++) {
				NineFieldRecord postinfo = new NineFieldRecord();
				postinfo.setAddress((arrayCarInfoQueres.getJSONObject(h).getString("RepairShopAddress")));
				postinfo.setCounty((arrayCarInfoQueres.getJSONObject(h).getString("County")));
				postinfo.setCity((arrayCarInfoQueres.getJSONObject(h).getString("City")));
				postinfo.setCounty((arrayCarInfoQueres.getJSONObject(h).getString("County")));
				postinfo.setName((arrayCarInfoQueres.getJSONObject(h).getString("RepairShopName")));
				postinfo.setLongitude((arrayCarInfoQueres.getJSONObject(h).getString("RepairShopLongitude")));
				postinfo.setLatitude((arrayCarInfoQueres.getJSONObject(h).getString("RepairShopLatitude")));
				postinfo.setId((arrayCarInfoQueres.getJSONObject(h).getString("RepairShopID")));
				postinfo.setDistance((arrayCarInfoQueres.getJSONObject(h).getString("distance")));	
				mComRegLists.add(postinfo);
			}
			iAccInfo.setRecords(mComRegLists);
		} catch (JSONException e) {
			AppLogger.getInstance().log("mGetPlaceJsonInfo", e.toString());
		}
		return iAccInfo;
	}

    /**
     * Runs on the thread where it was created. Every instance in this activity is created on the
     * main thread, so the callbacks can update views directly.
     */
    class ResponseHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // arg1 selects the request (101 list, 102 place check, 103 nearby shops, 150 scroll),
            // and arg2 is the loading sub-code handed to the callback.
            int command = msg.arg1;
            int sub = msg.arg2;

            switch(command){
                case 101:
                    onRepairListResult(sub, (String) msg.obj);
                    break;

                case 102:
                    onPlaceResult(sub, (String) msg.obj);
                    break;

                case 103:
                    onRepairShopsResult(sub, (String)msg.obj);
                    break;

                // Posted after a row is chosen, so the scroll runs after the adapter has redrawn.
                case 150:
                    //update list
                    listView.setSelection(adapter.getSelectedIndex());
                    break;
            }
        }
    }
	
	//---聚焦------------------------------------------------
	public class PlaceItemListener implements LocationAdapter.PositionListener	{

		@Override
		public void onPositionSelected(int position) {
			// The position comes from the adapter over places, which lines up with repairShops
			// because both are filled in the same loop.
			NineFieldRecord thePos = repairShops.get(position);
			// Targets zoom 18, tilt 30, bearing 0. addMarker below then re-centers at zoom 16, so
			// the view settles at 16.
			CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(Double.valueOf(thePos.getLatitude()),Double.valueOf(thePos.getLongitude() )),18,30,0));
			aMap.moveCamera(mCameraUpdate);
			addMarker(thePos.getName(), thePos.getAddress(), thePos.getLatitude(), thePos.getLongitude());
			
			adapter.notifyDataSetChanged();
			// Sends command 150 through a fresh ResponseHandler, which scrolls the list to the
			// adapter's selected index.
			MessageSender msg = new MessageSender(new OnlineReportStep6Activity.ResponseHandler());
	    	msg.sendArgs(150,0);
		}
		
	}
	
	public class NextClickListener implements View.OnClickListener	{

		@Override
		public void onClick(View v) {
			openStep7();
		}
	}
	
	public class SearchClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onSearchClick();
		}
		
	}
	
	//---对话框----------------------------------------------
	public void showAbortDialog()	{
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Uses the app's Dialog style and a custom layout. The negative button only closes the
		// dialog.
		final Dialog dialog = new Dialog(OnlineReportStep6Activity.this, R.style.Dialog);
		View layout = factory.inflate(R.layout.ui_alert_report_abort_dialog,null);
		final Button btn_cancel = (Button)layout.findViewById(R.id.negativeButton);
		Button btn_confirm  = (Button)layout.findViewById(R.id.positiveButton);

		btn_confirm.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view)
			{
				dialog.dismiss();
	    		   Intent intent2 = new Intent();
	    		// Opens the home screen before sending the cancel request. The request runs on its
	    		// own thread and is not waited for, and finish then closes this step.
	    		intent2.setClass(OnlineReportStep6Activity.this,UI_Home.class);
	    		startActivity(intent2);
	    		   
	    		   cancelReport();
	    		   finish();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		dialog.setContentView(layout);
		dialog.show();
	}
	
}
