/*
 * Lists service records, filling province, location and service text from three of each record's
 * values and always leaving the city field empty. setNotes replaces the list and redraws at once;
 * rows are reused through a view holder.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.model.SevenFieldRecord;
import com.pelderio.smartvideophone.astp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务网点列表适配器
 */
public class ServiceNoteAdapter extends BaseAdapter {

	public interface NoteListener {
	}

	private Context context;

	private int selectedIndex = -1;

	private LayoutInflater inflater;

	private List<SevenFieldRecord> notes = new ArrayList<SevenFieldRecord>();

	private NoteListener listener = null;

	public ServiceNoteAdapter(Context context, List<SevenFieldRecord> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.notes = list;
	}

	/**
	 * Calls notifyDataSetChanged itself, so callers only pass in the new list.
	 */
	public void setNotes(List<SevenFieldRecord> notes) {
		this.notes = notes;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ServiceNoteViewHolder holder;
		if (convertView == null) {
			// Inflating against the parent without attaching keeps the row's XML layout
			// parameters.
			convertView = inflater.inflate(R.layout.item_service_note_info,
					parent, false);
			holder = new ServiceNoteViewHolder();
			holder.provinceText = (TextView) convertView
					.findViewById(R.id.tv_province_name);
			holder.cityText = (TextView) convertView
					.findViewById(R.id.tv_city_name);
			holder.locationText = (TextView) convertView
					.findViewById(R.id.tv_location_info);
			holder.serviceText = (TextView) convertView
					.findViewById(R.id.tv_service_info);
			convertView.setTag(holder);
		} else {
			holder = (ServiceNoteViewHolder) convertView.getTag();
		}
		SevenFieldRecord entity = notes.get(position);
		// Concatenating with an empty string turns any value into text, so a null value appears as
		// the word null rather than failing.
		holder.provinceText.setText("" + entity.getValue1());
		// Cleared on every bind so a recycled row never shows leftover city text.
		holder.cityText.setText("");
		holder.serviceText.setText("" + entity.getValue3());
		// value2 fills the location field and value3 the service field; the order of the calls
		// does not matter.
		holder.locationText.setText("" + entity.getValue2());
		return convertView;
	}

	class ServiceNoteViewHolder {
		private TextView provinceText;
		private TextView cityText;
		private TextView locationText;
		private TextView serviceText;
	}
}
