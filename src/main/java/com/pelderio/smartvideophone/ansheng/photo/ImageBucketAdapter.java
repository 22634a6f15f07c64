/*
 * Feeds a list of albums, one recycled row each showing the cover, name and picture count. The
 * cover loads through a BitmapCache with the thumbnail listener shared with ImageGridAdapter.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

import java.util.List;

/**
 * 相册列表适配器: 封面, 名称, 图片数
 */
public class ImageBucketAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ImageBucket> buckets;
	private BitmapCache cache = new BitmapCache();

	public ImageBucketAdapter(Context context, List<ImageBucket> buckets) {
		this.inflater = LayoutInflater.from(context);
		this.buckets = buckets;
	}

	@Override
	public int getCount() {
		return buckets.size();
	}

	@Override
	public Object getItem(int position) {
		return buckets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_image_bucket, parent, false);
		}
		ImageBucket bucket = buckets.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName);
		((TextView) convertView.findViewById(R.id.count)).setText(String.valueOf(bucket.imageList.size()));
		// The cover is the album's newest picture.
		ImageView cover = (ImageView) convertView.findViewById(R.id.image);
		// Index 0 exists for albums built by BucketManager, which only creates an album while
		// adding its first picture.
		String path = bucket.imageList.get(0).imagePath;
		// The tag records which picture this recycled row now shows, so the shared listener can
		// drop a late load meant for an earlier row.
		cover.setTag(path);
		cache.loadImage(cover, null, path, ImageGridAdapter.thumbnailListener);
		return convertView;
	}
}
