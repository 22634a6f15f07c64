/*
 * Shows location entries (name, address, distance) with a check image marking one selected row.
 * Tapping a row stores its position as selectedIndex and reports it to an optional
 * PositionListener; the check images change only when the rows are next bound. setLocations swaps
 * the data and clears the selection.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.model.FlaggedTriple;
import com.pelderio.smartvideophone.astp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置列表适配器
 */
public class LocationAdapter extends BaseAdapter {

	/**
	 * Callback for a row tap; it receives the tapped position in the current list.
	 */
	public interface PositionListener {
		public void onPositionSelected(int position);
	}

	private Context context;
	/**
	 * -1 means no row is selected; any other value is a position in locations.
	 */
	private int selectedIndex = -1;
	private LayoutInflater inflater;
	private List<FlaggedTriple> locations = new ArrayList<FlaggedTriple>();

	private PositionListener listener = null;

	public LocationAdapter(Context context, List<FlaggedTriple> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.locations = list;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setListener(PositionListener listener) {
		this.listener = listener;
	}

	/**
	 * Clears the selection because an old index would point at an unrelated entry in the new list;
	 * the caller still has to call notifyDataSetChanged to redraw.
	 */
	public void setLocations(List<FlaggedTriple> locations) {
		this.locations = locations;
		this.selectedIndex = -1;
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LocationViewHolder holder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_pos_info, parent, false);
			holder = new LocationViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_com_name);
			holder.locationText = (TextView) convertView
					.findViewById(R.id.tv_location_info);
			holder.distanceText = (TextView) convertView
					.findViewById(R.id.tv_location_distance);
			holder.checkImage = (ImageView) convertView
					.findViewById(R.id.img_check);
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.rl_item);
			convertView.setTag(holder);
		} else {
			holder = (LocationViewHolder) convertView.getTag();
		}
		// The three values of each entry map in order to name, address and distance.
		FlaggedTriple entity = locations.get(position);
		holder.nameText.setText(entity.getValue1());
		holder.locationText.setText(entity.getValue2());
		holder.distanceText.setText(entity.getValue3());
		// Both branches set the background so a recycled row never keeps the check state of its
		// previous position.
		if (position == selectedIndex) {
			holder.checkImage
					.setBackgroundResource(R.drawable.xiulichang_select);
		} else {
			holder.checkImage
					.setBackgroundResource(R.drawable.xiulichang_unselect);
		}
		// A fresh listener is attached on every bind because it captures this call's position;
		// reusing the old one would report the position the row held before.
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the index is stored here; the check images redraw when getView runs again,
				// for example after the caller calls notifyDataSetChanged from the listener.
				selectedIndex = position;
				if (null != listener) {
					listener.onPositionSelected(position);
				}
			}
		});
		return convertView;
	}

	class LocationViewHolder {
		private TextView nameText;
		private TextView locationText;
		private TextView distanceText;
		private ImageView checkImage;
		private RelativeLayout layout;
	}
}
