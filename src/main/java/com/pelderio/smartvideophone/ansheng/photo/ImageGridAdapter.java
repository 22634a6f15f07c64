/*
 * Shows one album's pictures in a grid and lets the user toggle each one. The selection lives in
 * selectedMap keyed by grid position, so getView redraws each recycled cell's mark from it. Each
 * click reports the new selection count to the optional listener.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelderio.smartvideophone.astp.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册图片适配器: 点击一张图片选中或取消选中
 */
public class ImageGridAdapter extends BaseAdapter {
	public interface OnItemSelectListener {
		void onItemSelect(int count);
	}

	/** The checked pictures: position in the album to picture path. */
	public Map<Integer, String> selectedMap = new LinkedHashMap<Integer, String>();

	private LayoutInflater inflater;
	private List<ImageItem> items;
	private BitmapCache cache = new BitmapCache();
	private OnItemSelectListener selectListener;

	/** Shows a loaded thumbnail unless its view was reused for another picture meanwhile. */
	static final BitmapCache.OnBitmapLoadedListener thumbnailListener = new BitmapCache.OnBitmapLoadedListener() {
		@Override
		public void onBitmapLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			// params[0] is compared with the tag that getView set just before the load, so a
			// bitmap arriving after the cell was rebound to another picture is ignored.
			if (bitmap != null && params[0].equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};

	public ImageGridAdapter(Context context, List<ImageItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		this.selectListener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_image_grid, parent, false);
		}
		final String path = items.get(position).imagePath;
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		final View selected = convertView.findViewById(R.id.isselected);
		// The tag has to be set before loadImage so a finished load can be checked against the
		// cell's current picture.
		image.setTag(path);
		cache.loadImage(image, null, path, thumbnailListener);
		// Without this, a recycled cell would keep the mark of the position it showed before.
		selected.setVisibility(selectedMap.containsKey(position) ? View.VISIBLE : View.INVISIBLE);
		// A new listener on every bind ties the click to this position and path, replacing the
		// listener left from the cell's previous position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// remove both tests and clears: it returns the stored path if the position was
				// selected, and null means the position is added now. Tapping position 3 twice
				// with nothing else selected reports counts 1, then 0.
				if (selectedMap.remove(position) == null) {
					selectedMap.put(position, path);
					selected.setVisibility(View.VISIBLE);
				} else {
					selected.setVisibility(View.INVISIBLE);
				}
				if (selectListener != null) {
					selectListener.onItemSelect(selectedMap.size());
				}
			}
		});
		return convertView;
	}
}
