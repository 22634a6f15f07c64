/*
 * Shows contacts grouped under catalog headers: each row has a name, and a catalog label above it
 * that is shown only when the item asks for it. Rows are reused through a view holder kept in each
 * row's tag.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.model.ContactItem;
import com.pelderio.smartvideophone.astp.R;

import java.util.List;

/**
 * 通讯录适配器
 */
public class ContactAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The wildcard type lets callers pass a list of any ContactItem subtype; the adapter only
	 * reads from it.
	 */
	private List<? extends ContactItem> contacts = null;

	public ContactAdapter(Context context, List<? extends ContactItem> list) {
		this.context = context;
		this.contacts = list;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactItem item = contacts.get(position);
		final ContactViewHolder viewHolder;
		// New rows are inflated once and their two text views cached in the holder; recycled rows
		// reuse the holder from the tag.
		if (null == convertView) {
			viewHolder = new ContactViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.phone_constacts_item, null);
			viewHolder.titleText = (TextView) convertView
					.findViewById(R.id.title);
			viewHolder.catalogText = (TextView) convertView
					.findViewById(R.id.catalog);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ContactViewHolder) convertView.getTag();
		}
		// Visibility is set in both branches because a recycled row may still show the header of
		// the contact it held before; for example, a row reused from an "A" header item would keep
		// showing "A" if the else branch were removed.
		if (item.isCatalogVisible()) {
			viewHolder.catalogText.setVisibility(View.VISIBLE);
			viewHolder.catalogText.setText(item.getCatalog());
		} else {
			viewHolder.catalogText.setVisibility(View.GONE);
		}
		// This reads the same item as item above, just by looking it up again.
		viewHolder.titleText.setText(contacts.get(position).getName());
		return convertView;
	}

	final static class ContactViewHolder {
		TextView titleText;
		TextView catalogText;
	}
}
