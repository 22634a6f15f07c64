/*
 * Adds circle geometry and styling to the shared overlay operations: center, radius in double
 * precision, stroke and fill.
 */
package com.amap.api.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

public interface ICircleDelegate extends IOverlayDelegate {
    void setRadius(double r) throws RemoteException;

    void setFillColor(int color) throws RemoteException;

    void setCenter(LatLng center) throws RemoteException;

    void setStrokeWidth(float width) throws RemoteException;

    void setStrokeColor(int color) throws RemoteException;

    /**
     * Hit test of a LatLng against this circle.
     */
    boolean containsPoint(LatLng point) throws RemoteException;

    LatLng getCenter() throws RemoteException;

    double getRadius() throws RemoteException;

    float getStrokeWidth() throws RemoteException;

    int getFillColor() throws RemoteException;

    int getStrokeColor() throws RemoteException;

}
