/*
 * Operations every overlay delegate shares: removal, visibility, z-index, identity and teardown.
 */
package com.amap.api.remote;

import android.os.RemoteException;

public interface IOverlayDelegate {
    void remove() throws RemoteException;

    void setOverlayVisible(boolean visible) throws RemoteException;

    void setZIndex(float zIndex) throws RemoteException;

    boolean isOverlayVisible() throws RemoteException;

    String getOverlayId() throws RemoteException;

    float getOverlayZIndex() throws RemoteException;

    /**
     * Equality and hash code are exposed as a pair of methods, with hashCodeOverlay alongside
     * equalsOverlay.
     */
    boolean equalsOverlay(IOverlayDelegate overlay) throws RemoteException;

    int hashCodeOverlay() throws RemoteException;

    void destroy();

}
