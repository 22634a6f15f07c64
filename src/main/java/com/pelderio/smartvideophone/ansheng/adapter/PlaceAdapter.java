/*
 * Lists places by name, showing only the first value of each entry, with view-holder reuse of
 * rows. setPlaces swaps the backing list and resets selectedIndex to -1.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.model.SixFieldDraft;
import com.pelderio.smartvideophone.astp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 地点列表适配器
 */
public class PlaceAdapter extends BaseAdapter {

	public interface SelectionListener {
	}

	private Context context;

	private int selectedIndex = -1;

	private LayoutInflater inflater;

	private List<SixFieldDraft> places = new ArrayList<SixFieldDraft>();

	private SelectionListener listener = null;

	public PlaceAdapter(Context context, List<SixFieldDraft> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.places = list;
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must do that after swapping, or the list view
	 * keeps the old row count and may index past the new list.
	 */
	public void setPlaces(List<SixFieldDraft> places) {
		this.places = places;
		this.selectedIndex = -1;
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PlaceViewHolder holder;
		if (convertView == null) {
			// Passing the parent with false lets the row use its layout parameters from XML
			// without being added to the parent here.
			convertView = inflater
					.inflate(R.layout.item_place_info, parent, false);
			holder = new PlaceViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_com_name);
			convertView.setTag(holder);
		} else {
			holder = (PlaceViewHolder) convertView.getTag();
		}
		// Only value1 is displayed; the other fields of the entry are not read.
		SixFieldDraft entity = places.get(position);
		holder.nameText.setText(entity.getValue1());
		return convertView;
	}

	class PlaceViewHolder {
		private TextView nameText;
	}
}
