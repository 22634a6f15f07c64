/*
 * Builds gallery cells for a list of file paths: files ending in .hkv get a fixed video icon,
 * other existing files are decoded at reduced size as thumbnails, and anything that cannot be
 * shown becomes a blank square plus a toast. Each cell is a new ImageView of 200 by 150 pixels;
 * convertView is not reused.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表适配器
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private List<String> paths = new ArrayList<String>();
	/**
	 * Records the last position passed to getItem, getItemId or getView.
	 */
	private int position = 0;

	public ImageAdapter(Context context, List<String> images, int w, int h,
			String testSample) {
		setSource(context, images);
	}

	private void setSource(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself as the item, not the path at that position.
		this.position = position;
		return position;
	}

	@Override
	public long getItemId(int position) {
		this.position = position;
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = null;
		this.position = position;
		// A missing file goes straight to the fallback cell at the end.
		File file = new File(paths.get(position));
		if (file.exists()) {
			// video preview
			if (paths.get(position).endsWith(".hkv")) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new Gallery.LayoutParams(200, 150));
				imageView.setImageResource(R.drawable.image_video);
				return imageView;
			}
			// picture preview
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Asks the decoder to subsample heavily so large photos fit in memory; a 4000 by 3000
			// photo ends up only a few hundred pixels per side.
			options.inSampleSize = 10;
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(paths.get(position),
						options);
				// decodeFile returns null for data it cannot read as an image, which also falls
				// through to the fallback.
				if (bitmap != null) {
					imageView = new ImageView(context);
					imageView.setLayoutParams(new Gallery.LayoutParams(200, 150));
					imageView.setBackgroundResource(R.drawable.bg_square);
					imageView.setImageBitmap(bitmap);
					return imageView;
				}
			} catch (OutOfMemoryError e) {
			}
		}
		// Reached for a missing file, an undecodable image or an out-of-memory error; the toast is
		// shown again each time such a cell is built, for example on every scroll past it.
		imageView = new ImageView(context);
		Toast.makeText(context, "图片加载异常", Toast.LENGTH_SHORT).show();
		imageView.setBackgroundResource(R.drawable.bg_square);
		return imageView;
	}
}
