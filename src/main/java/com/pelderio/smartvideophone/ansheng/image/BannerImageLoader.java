/*
 * Shows banner images from drawable resource IDs instead of paths or URLs.
 */
package com.pelderio.smartvideophone.ansheng.image;

import android.content.Context;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

public class BannerImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // path must be an Integer resource ID; any other type fails the cast with
        // ClassCastException.
        imageView.setBackgroundResource((Integer) path);
    }
}
