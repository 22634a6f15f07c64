/*
 * Loads bitmaps for ImageViews on background threads and caches them under their path or URL as
 * SoftReferences, which the garbage collector may clear when memory is short. loadImage serves a
 * cache hit at once on the calling thread; on a miss it blanks the view, decodes in a new thread
 * and reports through the listener on the handler's thread. The map is locked on itself because
 * callers and loader threads both use it.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 图片缓存 类
 */
public class BitmapCache extends Activity {


    /**
     * Keyed by the local path when one is given, otherwise by the URL.
     */
    private HashMap<String, SoftReference<Bitmap>> cache;

    /**
     * Bound to the Looper of the thread that builds this object, so listener callbacks run there;
     * building on a thread without a Looper throws.
     */
    public Handler mainHandler = new Handler();

    public final String tag = getClass().getSimpleName();

    public BitmapCache() {

        cache = new HashMap<String, SoftReference<Bitmap>>();
    }


    /**
     * 压缩并获取图片数据
     */
    public Bitmap decodeSampledBitmap(String result)
            throws IOException {
        // A first pass reads only the size; the loop then finds the smallest shift i that brings
        // both width and height to 256 or less, and inSampleSize becomes 2^i. Example: 1000x600
        // needs i=2 (250x150), so it decodes at sample size 4. If the size read fails, both values
        // are -1 and i stays 0.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(
                new File(result)));
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int i = 0;
        while (true) {
            if ((options.outWidth >> i <= 256)
                    && (options.outHeight >> i <= 256)) {
                break;
            }
            i++;
        }
        Bitmap bitmap;
        // Reopened because the size pass used up the first stream.
        BufferedInputStream stream = new BufferedInputStream(
                new FileInputStream(new File(result)));
        options.inSampleSize = (int) Math.pow(2.0D, i);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        return bitmap;
    }

    public void loadImage(final ImageView imageView, final String path, final String url,
                          final OnBitmapLoadedListener listener) {
        // Returns at once when both are empty; otherwise a non-empty path is preferred and becomes
        // the cache key.
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(url)) {
            return;
        }
        final boolean useLocal;
        final String key;
        if (!TextUtils.isEmpty(path)) {
            useLocal = true;
            key = path;
        } else if (!TextUtils.isEmpty(url)) {
            useLocal = false;
            key = url;
        } else {
            return;
        }
        SoftReference<Bitmap> ref;
        synchronized (cache) {
            ref = cache.get(key);
        }
        // A cleared SoftReference counts as a miss; a hit goes to the listener and onto the view.
        if (ref != null) {
            Bitmap b = ref.get();
            if (b != null) {
                if (listener != null) {
                    listener.onBitmapLoaded(imageView, b, url);
                }
                imageView.setImageBitmap(b);
                return;
            }
        }
        // Blanked while decoding; the loader thread never sets the result on the view, only the
        // listener receives it.
        imageView.setImageBitmap(null);
        new Thread() {
            Bitmap bitmap;

            @Override
            public void run() {
                try {
                    if (useLocal) {
                        // A local file is decoded at full size first; if that gives null, it falls
                        // back to a sampled decode of url, not of path.
                        bitmap = BitmapFactory.decodeFile(path);
                        if (bitmap == null) {
                            bitmap = decodeSampledBitmap(url);
                        }
                    } else {
                        bitmap = decodeSampledBitmap(url);
                    }
                } catch (Exception e) {

                }
                // Exceptions are swallowed, so bitmap may be null here; putCache ignores null, yet
                // the listener is still called with it.
                putCache(key, bitmap);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBitmapLoaded(imageView, bitmap, url);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Skips empty keys and null bitmaps and replaces any earlier entry for the same key.
     */
    public void putCache(String key, Bitmap b) {
        if (!TextUtils.isEmpty(key) && b != null) {
            synchronized (cache) {
                cache.put(key, new SoftReference<Bitmap>(b));
            }
        }
    }


    /**
     * params carries the url, for cache hits and fresh loads alike.
     */
    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(ImageView imageView, Bitmap bitmap, Object... params);
    }
}
