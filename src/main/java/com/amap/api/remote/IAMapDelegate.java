/*
 * Contract a map implementation offers for overlays, camera moves, event listeners, display
 * toggles, state queries and lifecycle. MapFragmentDelegateImp creates the implementation and
 * reaches the map only through this interface. createView returns getMapView as the fragment's
 * view. applyOptions uses moveCamera, getUiSettings, setMapType and setZOrderOnTop.
 * onSaveInstanceState reads getCameraPosition. The fragment's resume, pause and destroy steps call
 * onResume, onPause, destroy and recycle.
 */
package com.amap.api.remote;

import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.GroundOverlay;
import com.amap.api.maps2d.model.GroundOverlayOptions;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.maps2d.model.Text;
import com.amap.api.maps2d.model.TextOptions;
import com.amap.api.maps2d.model.TileOverlay;
import com.amap.api.maps2d.model.TileOverlayOptions;

import java.util.List;

public interface IAMapDelegate {



    void clear();

    void refreshMap() throws RemoteException;

    /**
     * Each add method takes an options object and returns the handle for the new overlay.
     */
    Circle addCircle(CircleOptions circleOptions) throws RemoteException;

    GroundOverlay addGroundOverlay(
            GroundOverlayOptions groundOverlayOptions) throws RemoteException;

    Polygon addPolygon(PolygonOptions polygonOptions) throws RemoteException;

    Polyline addPolyline(PolylineOptions polylineOptions) throws RemoteException;

    Text addText(TextOptions TextOptions) throws RemoteException;

    TileOverlay addTileOverlay(TileOverlayOptions tileOverlayOptions) throws RemoteException;

    /**
     * applyOptions passes the map type stored in AMapOptions.
     */
    void setMapType(int mapType) throws RemoteException;

    void setLocation(Location location);

    void setInfoWindowAdapter(AMap.InfoWindowAdapter adapter) throws RemoteException;

    /**
     * Each setter registers a single callback of the matching AMap listener type.
     */
    void setOnCacheRemoveListener(AMap.OnCacheRemoveListener listener) throws RemoteException;

    void setOnCameraChangeListener(AMap.OnCameraChangeListener listener) throws RemoteException;

    void setOnInfoWindowClickListener(AMap.OnInfoWindowClickListener listener) throws RemoteException;

    void setOnMapClickListener(AMap.OnMapClickListener listener) throws RemoteException;

    void setOnMapLoadedListener(AMap.OnMapLoadedListener listener) throws RemoteException;

    void setOnMapLongClickListener(AMap.OnMapLongClickListener listener) throws RemoteException;

    void setOnMapScreenShotListener(AMap.OnMapScreenShotListener listener);

    void setOnMapTouchListener(AMap.OnMapTouchListener listener) throws RemoteException;

    void setOnMarkerClickListener(AMap.OnMarkerClickListener listener) throws RemoteException;

    void setOnMarkerDragListener(AMap.OnMarkerDragListener listener) throws RemoteException;

    void setOnMyLocationChangeListener(AMap.OnMyLocationChangeListener listener) throws RemoteException;

    /**
     * applyOptions passes an update built from the saved target, zoom, bearing and tilt.
     */
    void moveCamera(CameraUpdate update) throws RemoteException;

    /**
     * Animated move over durationMillis milliseconds; the callback is the cancelable AMap
     * callback.
     */
    void animateCameraWithDuration(CameraUpdate update,long durationMillis, AMap.CancelableCallback
            callback) throws RemoteException;

    /**
     * Same animated move as above, but with no explicit duration argument.
     */
    void animateCameraWithCallback(CameraUpdate update, AMap.CancelableCallback callback) throws RemoteException;

    void setLocationSource(LocationSource locationSource) throws RemoteException;

    void setMyLocationStyle(MyLocationStyle myLocationStyle) throws RemoteException;

    /**
     * Set from AMapOptions.getZOrderOnTop during applyOptions.
     */
    void setZOrderOnTop(boolean zOrderOnTop) throws RemoteException;

    boolean removeCache(String key) throws RemoteException;

    Marker addMarker(MarkerOptions markerOptions) throws RemoteException;

    void setMinZoomLevel(float minZoomLevel) throws RemoteException;

    void setRenderMode(int renderfps);

    void setCameraUpdate(CameraUpdate update) throws RemoteException;

    void setTrafficEnabled(boolean enable) throws RemoteException;

    boolean hasCacheKey(String cacheKey);

    void setCustomStylePath(String path) throws RemoteException;

    void setBuildingsEnabled(boolean enable) throws RemoteException;

    void setMapTextZIndex(int textZIndex);

    Handler  getHandler();

    void setIndoorEnabled(boolean enable);

    int getMapType();

    void setSatelliteEnabled(boolean enable);

    int getMapMode();

    void setNightModeEnabled(boolean enable);

    /**
     * Its return value is the view that createView hands back to the fragment.
     */
    View getMapView() throws RemoteException;

    void setLoadTilesEnabled(boolean enable);

    float getMinZoomLevel();

    /**
     * Read in onSaveInstanceState and stored into AMapOptions so the camera can be restored later.
     */
    CameraPosition getCameraPosition() throws RemoteException;

    float getMaxZoomLevel();

    /**
     * applyOptions dereferences the result with no null check to set gesture, control, compass,
     * scale and logo options.
     */
    UiSettings getUiSettings() throws RemoteException;

    float getZoom();

    Projection getProjection() throws RemoteException;

    void removeAllOverlays() throws RemoteException;

    /**
     * onDestroy calls destroy and then recycle on the same delegate.
     */
    void destroy() throws RemoteException;

    int getOverlayCount() throws RemoteException;

    boolean isMyLocationEnabled() throws RemoteException;

    boolean isTrafficEnabled() throws RemoteException;

    Location getMyLocation() throws RemoteException;

    List<Marker> getMarkers() throws RemoteException;

    void recycle();

    /**
     * Forwarded from the fragment's onResume and onPause only when a delegate already exists.
     */
    void onResume();

    void onPause();

    float getMapRotate();

    LatLngBounds getMapBounds();

}
