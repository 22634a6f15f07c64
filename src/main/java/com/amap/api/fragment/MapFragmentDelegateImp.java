/*
 * Connects a map fragment's lifecycle to one map delegate that is created on first use. The
 * delegate needs the static MapsInitializer.context, which can come from initFromActivity,
 * setAppContext or the inflater in createView. Before the delegate is built, initDisplayMetrics
 * reads the screen density and sets the static tile size, scale and zoom level. Map options come
 * from setMapOptions or initFromActivity, or are restored from the "MapOptions" byte array in a
 * bundle, and applyOptions copies them onto the camera and UI settings. onSaveInstanceState writes
 * the current camera back under the same key, so the next createView can restore it.
 */
package com.amap.api.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.remote.IAMapDelegate;
import com.amap.api.remote.IMapFragmentDelegate;

public class MapFragmentDelegateImp implements IMapFragmentDelegate {

    private AMapOptions mapOptions;
    private IAMapDelegate mapDelegate;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle bundle) throws RemoteException {
        if (this.mapDelegate == null) {
        	// The inflater's context is used only when no context was set earlier, so a context
        	// set through setAppContext or initFromActivity takes precedence.
        	if(MapsInitializer.context==null  && inflater!=null){
        		MapsInitializer.context=inflater.getContext().getApplicationContext();
        	}
        	
            // With no context the map cannot be built, so this throws a NullPointerException whose
            // message asks the caller to initialize MapsInitializer first.
            if (MapsInitializer.context==null) {
                throw new NullPointerException(
                    "Context 为 null 请在地图调用之前 使用 MapsInitializer.initialize(Context paramContext) 来设置Context");
            }
            // Density settings are written to MapsInitializer before the delegate is constructed.
            initDisplayMetrics();
            this.mapDelegate = new MapDelegateImp(MapsInitializer.context);
        }
        try {
            // Options saved in the bundle are read only when none were supplied earlier, so
            // setMapOptions or initFromActivity wins over saved state.
            if (mapOptions == null && bundle != null) {
                byte[] info = bundle.getByteArray("MapOptions");
                if (info != null) {
                    Parcel obtain = Parcel.obtain();
                    obtain.unmarshall(info, 0, info.length);
                    // unmarshall leaves the read position at the end of the data, so it is reset
                    // to 0 before AMapOptions is read from the parcel.
                    obtain.setDataPosition(0);
                    mapOptions = AMapOptions.CREATOR.createFromParcel(obtain);
                }
            }
            // applyOptions returns at once when the options are still null.
            applyOptions(mapOptions);
            LogUtil.log("MapFragmentDelegateImp","onCreateView",113);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this.mapDelegate.getMapView();
    }


    @Override
    public IAMapDelegate getMapDelegate() throws RemoteException {
        // Creates the delegate the same way createView does, but with no inflater to fall back on,
        // so a context must already be set.
        if (this.mapDelegate == null) {
            if (MapsInitializer.context==null) {
                throw new NullPointerException(
                    "Context 为 null 请在地图调用之前 使用 MapsInitializer.initialize(Context paramContext) 来设置Context");
            }
            initDisplayMetrics();
            this.mapDelegate = new MapDelegateImp(MapsInitializer.context);
        }
        return this.mapDelegate;
    }

    @Override
    public void initFromActivity(Activity activity, AMapOptions options, Bundle savedInstanceState) throws RemoteException {
        // Replaces any earlier static context with this activity's application context.
        MapsInitializer.context = activity.getApplicationContext();
        mapOptions = options;
    }

    @Override
    public void setAppContext(Context context) {
        // A null context is ignored and the earlier one is kept.
        if(context!=null){
            MapsInitializer.context=context.getApplicationContext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) throws RemoteException {
        LogUtil.log("MapFragmentDelegateImp","onCreate",113);
    }

    @Override
    public void setMapOptions(AMapOptions options) {
        this.mapOptions = options;

    }

    // 按屏幕密度设置瓦片尺寸与缩放比例
    void initDisplayMetrics() {
        // Tile size follows the density: up to 320 dpi gives 256, 321 to 480 gives 384, above 480
        // gives 512; for example 440 dpi gives 384 with scale 1.5.
        DisplayMetrics dm = MapsInitializer.context.getResources()
            .getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        MapsInitializer.densityDpi = densityDpi;
        if (densityDpi > 320) {
            if (densityDpi <= 480) {
                MapsInitializer.tileSize = 384;
            } else {
                MapsInitializer.tileSize = 512;
            }
        } else {
            MapsInitializer.tileSize = 256;
        }


        // Scale steps are 0.5, 0.6, 0.87, 1, 1.5 and 1.8 across the density bands; 160 dpi gives
        // 0.6 and zoom level 18.
        if (densityDpi <= 120) {
            MapsInitializer.scale = 0.5f;
        } else if (densityDpi <= 160) {
            MapsInitializer.scale = 0.6f;
            MapsInitializer
                    .setZoomLevel(18);
        } else if (densityDpi <= 240) {
            MapsInitializer.scale = 0.87f;
        } else if (densityDpi <= 320) {
            MapsInitializer.scale = 1f;
        } else if (densityDpi <= 480) {
            MapsInitializer.scale = 1.5f;
        } else {
            MapsInitializer.scale = 1.8f;
        }
        // Every scale of 0.6 or less sets zoom level 18, so 120 dpi (scale 0.5) also gets it, not
        // only the 160 dpi band.
        if (MapsInitializer.scale <= 0.6f) {
            MapsInitializer.setZoomLevel(18);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) throws RemoteException {
        // Nothing is saved if the map delegate was never created.
        if (this.mapDelegate != null) {
            if (mapOptions == null) {
                mapOptions = new AMapOptions();
            }
            // The live camera position is stored in the options, so a later createView moves the
            // camera back to it.
            mapOptions = mapOptions.camera(getMapDelegate().getCameraPosition());
            if (outState != null) {
                Parcel parcel = Parcel.obtain();
                mapOptions.writeToParcel(parcel, 0);
                // The key matches the one createView reads; the parcel is marshalled to bytes,
                // then recycled.
                outState.putByteArray("MapOptions", parcel.marshall());
                parcel.recycle();
            }
        }

    }

    void applyOptions(AMapOptions options) throws RemoteException {
        // Does nothing until both the options and the delegate exist.
        if (options == null || mapDelegate == null) {
            return;
        }
        CameraPosition cp = options.getCamera();
        if (cp != null) {
            // Turns the saved CameraPosition back into a camera update from its target, zoom,
            // bearing and tilt.
            mapDelegate
                    .moveCamera(new CameraUpdate(CameraUpdateFactoryDelegate.newCameraPosition(cp.target,
                                                                                          cp.zoom, cp.bearing,
                                                                                          cp.tilt)));
        }
        UiSettings uiSettings = mapDelegate
            .getUiSettings();
        // Each gesture and control flag is copied from the options to the map's UiSettings.
        uiSettings.setScrollGesturesEnabled(options.getScrollGesturesEnabled());
        uiSettings.setZoomControlsEnabled(options.getZoomControlsEnabled());
        uiSettings.setZoomGesturesEnabled(options.getZoomGesturesEnabled());
        uiSettings.setCompassEnabled(options.getCompassEnabled());
        uiSettings.setScaleControlsEnabled(options.getScaleControlsEnabled());
        uiSettings.setLogoPosition(options.getLogoPosition());
        mapDelegate.setMapType(options.getMapType());
        mapDelegate.setZOrderOnTop(options.getZOrderOnTop());
    }


    @Override
    public void onResume() throws RemoteException {
        // Lifecycle calls are forwarded only when a delegate exists; they do not create one.
        if (mapDelegate != null) {
            mapDelegate.onResume();
        }

    }

    @Override
    public void onPause() throws RemoteException {
        if (mapDelegate != null) {
            mapDelegate.onPause();
        }

    }

    @Override
    public void onStop() throws RemoteException {


    }

    @Override
    public void onDestroy() throws RemoteException {
            // getMapDelegate creates a delegate if none exists, and throws if no context is set;
            // destroy runs before recycle on the same instance.
            if (getMapDelegate() != null) {
                getMapDelegate().destroy();
                getMapDelegate().recycle();
            }

    }

    @Override
    public void onLowMemory() throws RemoteException {
            Log.d("onLowMemory", "onLowMemory run");

    }
}
