/*
 * Converts between geographic LatLng values and screen points, and reports the visible region.
 */
package com.amap.api.remote;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.VisibleRegion;

public interface IProjectionDelegate {
    VisibleRegion getVisibleRegion() throws RemoteException;

    Point toScreenLocation(LatLng latng) throws RemoteException;

    LatLng fromScreenLocation(Point point) throws RemoteException;

    /**
     * Same conversion to screen coordinates, but returning float coordinates.
     */
    PointF toScreenLocationF(LatLng latng)
            throws RemoteException;

}
