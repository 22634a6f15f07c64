/*
 * Polygon overlay: an outline given as a LatLng list, a point hit test, and stroke and fill
 * styling, on top of the shared overlay operations.
 */
package com.amap.api.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

import java.util.List;

public interface IPolygonDelegate extends IOverlayDelegate {


    /**
     * Replaces the outline with the given list of points.
     */
    void setPoints(List<LatLng> points) throws RemoteException;

    boolean containsPoint(LatLng point) throws RemoteException;

    void setStrokeWidth(float width) throws RemoteException;

    void setStrokeColor(int color) throws RemoteException;

    void setFillColor(int color) throws RemoteException;

    List<LatLng> getPoints() throws RemoteException;

    float getStrokeWidth() throws RemoteException;

    int getStrokeColor() throws RemoteException;

    int getFillColor() throws RemoteException;

}
