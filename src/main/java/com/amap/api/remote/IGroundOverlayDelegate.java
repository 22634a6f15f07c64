/*
 * Controls a ground image overlay: image, anchor, position or bounds, bearing, transparency and
 * size. It does not extend IOverlayDelegate, so removal and visibility are not part of this
 * contract.
 */
package com.amap.api.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;

public interface IGroundOverlayDelegate {

    /**
     * Anchor given as two floats, u and v, passed as a pair.
     */
    void setAnchor(float u, float v) throws RemoteException;

    void setImage(BitmapDescriptor image) throws RemoteException;

    void setPosition(LatLng position) throws RemoteException;

    /**
     * The image can be placed either by setPosition with a height or by setBounds.
     */
    void setBounds(LatLngBounds bounds) throws RemoteException;

    void setBearing(float bearing) throws RemoteException;

    void setTransparency(float transparency) throws RemoteException;

    void setHeight(float height) throws RemoteException;

    LatLng getPosition() throws RemoteException;

    float getWidth() throws RemoteException;

    float getHeight() throws RemoteException;

    LatLngBounds getBounds() throws RemoteException;

    float getBearing() throws RemoteException;

    float getTransparency() throws RemoteException;

}
