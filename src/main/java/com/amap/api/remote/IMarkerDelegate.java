/*
 * Handle for one marker: position, icons, anchor, rotation, info window, title and snippet,
 * dragging, alpha and an attached object. It is separate from IOverlayDelegate and has its own id,
 * equality test and destroy.
 */
package com.amap.api.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;

public  interface IMarkerDelegate {
    int getZIndex() throws RemoteException;

    float getRotateAngle();

    /**
     * Two position getters exist, one for rendering and one for the stored value.
     */
    LatLng getRenderPosition();

    LatLng getPositionValue();

    void showInfoWindow();

    void setPosition(LatLng position);

    void setVisible(boolean visible);

    boolean isInfoWindowEnabled() throws RemoteException;

    int getIconCount();

    void setIcon(BitmapDescriptor icon);

    void setAnchor(float anchorU, float anchorV);

    Object getObject();

    /**
     * Holds an arbitrary caller object that the marker does not interpret.
     */
    void setObject(Object obj);

    void destroy();

    void setRotateAngle(float rotateangle)
            throws RemoteException;

    /**
     * Icons can be supplied as a list, alongside a period and an animation duration with delay.
     */
    ArrayList<BitmapDescriptor> getIcons()
            throws RemoteException;

    void setIcons(ArrayList<BitmapDescriptor> bitmapDescriptors)
            throws RemoteException;

    void setPeriod(int period)
            throws RemoteException;

    int getPeriod();

    void setAnimationDuration(int duration, int delay)
            throws RemoteException;

    void hideInfoWindow();

    /**
     * Three separate queries cover the info window: whether it is enabled, whether it is visible
     * and whether it is shown.
     */
    boolean isInfoWindowVisible();

    String getSnippet();

    void setSnippet(String snippet);

    boolean isDraggable() throws RemoteException;

    void setDraggable(boolean drag);

    String getTitle();

    void setTitle(String title);

    boolean isInfoWindowShown();

    String getId();

    void setAlpha(float alpha);

    /**
     * Marker equality goes through this method rather than equals.
     */
    boolean equalsMarker(IMarkerDelegate markerDelegate);

    boolean isFlat();
    
}
