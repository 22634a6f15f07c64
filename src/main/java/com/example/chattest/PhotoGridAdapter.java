/*
 * Feeds a grid with one thumbnail per file path. The adapter reads the caller's list on every
 * call, so a change to that list shows once the grid is notified. Each cell reads its file and
 * decodes a small bitmap from it.
 */
package com.example.chattest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.chattest.util.ChatInit;
import com.pelderio.smartvideophone05.util.BitmapUtils;

import java.util.List;

/** Thumbnails of the photos the chat can send; the list is the screen's and may change. */
public class PhotoGridAdapter extends BaseAdapter {
	private final Context context;
	private final List<String> paths;

	public PhotoGridAdapter(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A new cell is inflated only when there is no recycled one; a reused cell is rebound
			// below.
			view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_chat_photo, parent, false);
		}
		ImageView image = (ImageView) view.findViewById(AppResources.IdRes.item_iv_chat_photo);
		byte[] data = ChatInit.readFileBytes(paths.get(position));
		// Setting null when the file cannot be read clears the picture that a recycled cell may
		// still hold from another path.
		image.setImageBitmap(data == null ? null : BitmapUtils.decodeSampledBitmap(data, 120, 120));
		return view;
	}
}
