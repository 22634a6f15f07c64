/*
 * Lists repair shops with name, address and distance, reusing rows through a view holder. setShops
 * replaces the backing list; no selection state is kept.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.model.FlaggedTriple;
import com.pelderio.smartvideophone.astp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 维修厂列表适配器
 */
public class RepairShopAdapter extends BaseAdapter {

	private Context context;
	private List<FlaggedTriple> shops = new ArrayList<FlaggedTriple>();
	private LayoutInflater inflater;

	public RepairShopAdapter(Context context, List<FlaggedTriple> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// The list is stored by reference; a null list makes getCount fail.
		this.shops = list;
	}

	/**
	 * Unlike setNotes in the service note adapter, this does not notify the list view, so the
	 * caller must call notifyDataSetChanged afterwards.
	 */
	public void setShops(List<FlaggedTriple> shops) {
		this.shops = shops;
	}

	@Override
	public int getCount() {
		return shops.size();
	}

	@Override
	public Object getItem(int position) {
		return shops.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RepairShopViewHolder holder;
		// Rows are inflated with the parent and false, so XML layout parameters apply while
		// attaching is left to the list view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_repairshop_info,
					parent, false);
			holder = new RepairShopViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_com_name);
			holder.locationText = (TextView) convertView
					.findViewById(R.id.tv_location_info);
			holder.distanceText = (TextView) convertView
					.findViewById(R.id.tv_location_distance);
			// The row container is cached with the other views, but no click handling is attached
			// to it in getView.
			holder.layout = (RelativeLayout) convertView
					.findViewById(R.id.rl_item);
			convertView.setTag(holder);
		} else {
			holder = (RepairShopViewHolder) convertView.getTag();
		}
		// value1, value2 and value3 fill the name, address and distance fields in that order.
		final FlaggedTriple shop = shops.get(position);
		holder.nameText.setText(shop.getValue1());
		holder.locationText.setText(shop.getValue2());
		holder.distanceText.setText(shop.getValue3());
		return convertView;
	}

	class RepairShopViewHolder {
		private TextView nameText;
		private TextView locationText;
		private TextView distanceText;
		private RelativeLayout layout;
	}
}
