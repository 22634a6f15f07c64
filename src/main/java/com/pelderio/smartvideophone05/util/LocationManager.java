/*
 * Wraps the AMap location client as a process-wide singleton that caches the latest successful fix
 * and its reverse-geocoded address parts. startLocation builds, configures and starts the client
 * once, with the inner listener registered. Each callback with error code 0 replaces the cached
 * fix and address fields; any other code is only logged. The getters read those cached fields, and
 * the coordinate getters return "0" or "0,0" until a fix arrives. stopLocation releases the
 * client, so a later startLocation creates a new one.
 */
package com.pelderio.smartvideophone05.util;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationManager {
    private int locationType = 0;
    private Context context;
    public static LocationManager instance = null;
    public AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption;
    private AMapLocation lastLocation;
    /**
     * Set only together with lastLocation in the listener, so both always refer to the same fix.
     */
    private AMapLocation lastValidLocation = null;

    // 高德地图逆编码地址
    String address = "";
    String province = "";
    String city = "";
    String district = "";
    String street = "";

    private String tag = getClass().getSimpleName();
    /**
     * Runs on the client's callback and writes the fields above, which the getters then read.
     */
    public LocationChangeListener locationListener = new LocationChangeListener();

    public LocationManager(Context context) {
        this.context = context;
    }

    /**
     * Only the context passed on the first call is kept; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized LocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManager(context);
        }
        return instance;
    }


    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    /**
     * Joins longitude then latitude with a comma; for example, longitude 116.4 and latitude 39.9
     * give "116.4,39.9".
     */
    public String getLongitudeLatitude() {
        String value = "0,0";
        if (lastLocation == null) {
            return value;
        }
        value = lastLocation.getLongitude() + "," + lastLocation.getLatitude();
        return value;
    }

    public String getLongitude() {
        String value = "0";
        if (lastLocation == null) {
            return value;
        }
        value = Double.toString(lastLocation.getLongitude());
        return value;
    }

    public String getLatitude() {
        String value = "0";
        if (lastLocation == null) {
            return value;
        }
        value = Double.toString(lastLocation.getLatitude());
        return value;
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        // While a client exists, further calls do nothing, so the listener is registered and the
        // client started only once.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(context);
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(locationListener);
            // 设置为高精度定位模式
            locationOption.setLocationMode(
                    AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            // 启动定位
            locationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    public void stopLocation() {
        // 停止定位
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Clearing the field is what allows the next startLocation to build and start a fresh
        // client.
        locationClient = null;
    }

    public class LocationChangeListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            try {
                // A null location is caught here, and the else branch below skips it.
                locationType = aMapLocation.getLocationType();
                // Every callback is logged with its location type and error code, including
                // successful ones.
                AppLogger.getInstance().log("AmapErr",
                        "type:" + locationType + "-" + aMapLocation.getErrorCode());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Only error code 0 counts as a valid fix; all address fields are overwritten together
            // from that same fix.
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                lastLocation = aMapLocation;
                lastValidLocation = aMapLocation;

                //获取详细地址信息
                address = aMapLocation.getAddress();
                //获取省份
                province = aMapLocation.getProvince();
                //获取城市
                city = aMapLocation.getCity();
                //获取区县
                district = aMapLocation.getDistrict();
                //获取街道
                street = aMapLocation.getStreet();
            } else if (aMapLocation != null) {
                // A failed fix leaves the cached location and address unchanged, so the getters
                // keep returning the last good values.
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation
                        .getErrorInfo();
                AppLogger.getInstance().log("AmapErr", errText);
            }
        }
    }

}
