/*
 * Shows a plain list of car type strings, one text row per entry, using the usual view-holder
 * reuse so each recycled row only gets new text.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 车型列表适配器
 */
public class CarTypeAdapter extends BaseAdapter {

	private Context context;
	private List<String> items = new ArrayList<String>();
	private LayoutInflater inflater; // 布局装载器

	/**
	 * The given list is kept by reference, so changes the caller makes to it appear once the list
	 * view redraws; a null list makes getCount fail.
	 */
	public CarTypeAdapter(Context context, List<String> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = list;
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
		// The id is just the position, so it no longer matches an item after the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarTypeViewHolder holder;
		// A recycled row already carries its holder in its tag, so inflation and findViewById run
		// only for newly created rows.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_car_type, parent, false);
			holder = new CarTypeViewHolder();
			holder.textView = (TextView) convertView
					.findViewById(R.id.text_info);
			convertView.setTag(holder);
		} else {
			holder = (CarTypeViewHolder) convertView.getTag();
		}
		holder.textView.setText(items.get(position));
		return convertView;
	}

	class CarTypeViewHolder {
		private TextView textView;
	}
}
