/*
 * Groups the device's MediaStore images into albums and caches the result in a process-wide
 * singleton. init has to supply a Context before the first getBuckets call, because the query runs
 * through that context's content resolver.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册管理: 把 MediaStore 中的图片按相册分组
 */
public class BucketManager {
	private static BucketManager instance;
	private Context context;
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	private boolean loaded = false;

	public static synchronized BucketManager getInstance() {
		if (instance == null) {
			instance = new BucketManager();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * The albums, in the order of their newest picture. Without refresh the list of the last query
	 * is returned, so an index taken from it stays valid.
	 */
	public List<ImageBucket> getBuckets(boolean refresh) {
		if (refresh || !loaded) {
			buckets = queryBuckets();
			loaded = true;
		}
		return buckets;
	}

	private List<ImageBucket> queryBuckets() {
		// LinkedHashMap keeps albums in the order of their first row. Because rows come newest
		// first, each album lands where its newest picture sorts. Example: rows (A,p1), (B,p2),
		// (A,p3) give [A: p1, p3; B: p2].
		Map<String, ImageBucket> byId = new LinkedHashMap<String, ImageBucket>();
		// The indexes 0, 1 and 2 read below follow the order of this array, so reordering it
		// breaks them.
		String[] columns = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor yields an empty album list.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				ImageBucket bucket = byId.get(id);
				if (bucket == null) {
					bucket = new ImageBucket(cursor.getString(1));
					byId.put(id, bucket);
				}
				bucket.imageList.add(new ImageItem(cursor.getString(2)));
			}
			cursor.close();
		}
		return new ArrayList<ImageBucket>(byId.values());
	}
}
