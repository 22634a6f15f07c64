/*
 * Applies a camera update message to the map view, choosing the action from the message type: a
 * pixel scroll, zoom steps, a zoom to or by an amount with an optional focus point, a new center
 * with or without a zoom, or fitting to bounds. Types it does not recognise are marked unhandled
 * on the message, and exceptions are logged instead of propagated.
 */
package com.amap.api.fragment;

import android.graphics.Point;
import android.os.RemoteException;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.remote.CameraUpdateMessage;

class CameraUpdateHandler {

	private MapDelegateImp mapView;
	private int lastZoom;

	public CameraUpdateHandler(MapDelegateImp mv) {
		this.mapView = mv;
	}

	protected void runCameraUpdate(CameraUpdateMessage cumsg)
			throws RemoteException {
		try {
			// Without a view or controller the message is dropped silently, and it is not marked
			// unhandled.
			if (mapView == null || mapView.getController() == null) {
				return;
			}
			// Zoom level before the update, used as the base for zoomBy.
			float f = mapView.getZoomLevel();
			if (cumsg.type == CameraUpdateMessage.CameraUpdateType.scrollBy) {
				if (mapView.mapScroller != null) {
					mapView.mapScroller.scrollBy((int) cumsg.xPixel, (int) cumsg.yPixel);
				}
				mapView.postInvalidate();
			} else if (cumsg.type == CameraUpdateMessage.CameraUpdateType.zoomIn) {

				mapView.getController().zoomStep(true);
			} else if (cumsg.type == CameraUpdateMessage.CameraUpdateType.zoomOut) {
				mapView.getController().zoomStep(false);
			} else if (cumsg.type == CameraUpdateMessage.CameraUpdateType.zoomTo) {
				float d = cumsg.zoom;
				mapView.getController().setZoom(d);
			} else if (cumsg.type == CameraUpdateMessage.CameraUpdateType.zoomBy) {
				float changezoom = cumsg.zoomAmount;
				float endzoom = f + changezoom;
				// The clamped target sets the real delta, so zooming around a point stays in
				// range: from 17 with an amount of 3, if clampZoom returned 18 the delta becomes
				// 1.
				endzoom = mapView.clampZoom(endzoom);
				Point point = cumsg.focus;
				changezoom = endzoom - f;
				if (point != null) {
					mapView.zoomAroundPoint(changezoom,point,false,0);
				} else {
					mapView.getController().setZoom(endzoom);
				}
			}else if(cumsg.type == CameraUpdateMessage.CameraUpdateType.newCameraPosition){
				CameraPosition cp = cumsg.cameraPosition;
				if (cumsg.cameraPosition != null) {
					// degrees to microdegrees
					int latE6 = (int) (cp.target.latitude * 1E06);
					int lonE6 = (int) (cp.target.longitude * 1E06);
					float zoom = cp.zoom;
					GeoPoint geop = new GeoPoint(latE6, lonE6);
					mapView.getController().setCenterAndZoom(geop,zoom);
					}
			}else if (cumsg.type == CameraUpdateMessage.CameraUpdateType.changeCenter) {
				CameraPosition cp = cumsg.cameraPosition;
				// Degrees become truncated microdegrees, so 39.9042123 becomes 39904212.
				int latE6 = (int) (cp.target.latitude * 1E06);
				int lonE6 = (int) (cp.target.longitude * 1E06);
				mapView.getController().setCenter(new GeoPoint(latE6, lonE6));
				// Shared map state is refreshed only on this branch after recentering.
				MapStateManager.getInstance().refresh();
			}else if (cumsg.type == CameraUpdateMessage.CameraUpdateType.newLatLngBounds
				|| cumsg.type == CameraUpdateMessage.CameraUpdateType.newLatLngBoundsWithSize) {
				mapView.moveToBounds(cumsg,false,-1);
			}
			else {
				cumsg.unhandled = true;
			}
			if (f != this.lastZoom && mapView.getZoomState().isEnabled()) {
				mapView.notifyZoomChanged();
			}

			
		} catch (Exception e) {
			// Every failure ends here, so callers never see the exception.
			ErrorLogger.log(e, "AMapCallback","runCameraUpdate");	
		}

	}

}
