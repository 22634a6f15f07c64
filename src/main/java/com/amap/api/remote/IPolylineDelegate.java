/*
 * Polyline overlay: a list of LatLng points plus color and width, with geodesic and dotted-line
 * flags.
 */
package com.amap.api.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

import java.util.List;

public interface IPolylineDelegate extends IOverlayDelegate{

    /**
     * Replaces the line's vertices with the given list.
     */
    void setPolylinePoints(List<LatLng> polylinePoints) throws RemoteException;

    void setColor(int color) throws RemoteException;

    void setGeodesic(boolean geodesic) throws RemoteException;

    void setDottedLine(boolean dottedLine);

    void setWidth(float width) throws RemoteException;

    List<LatLng> getPolylinePoints() throws RemoteException;

    float getWidth() throws RemoteException;

    int getColor() throws RemoteException;

    boolean isGeodesic();

    boolean isDottedLine();

}
