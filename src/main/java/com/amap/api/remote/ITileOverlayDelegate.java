/*
 * Handle for a tile overlay: z-index, visibility, refresh, cache clearing and identity.
 */
package com.amap.api.remote;

public interface ITileOverlayDelegate {
    void setTileZIndex(float tileZIndex);

    boolean isTileVisible();

    float getTransparency();

    void setTileVisible(boolean visible);

    void refresh();
    
    String getTileId();

    void clearTileCache();

    int getTileHashCode();

    boolean equalsTile(ITileOverlayDelegate tile);
    
}
