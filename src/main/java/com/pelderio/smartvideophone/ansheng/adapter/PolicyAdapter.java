/*
 * Lists insurance policies, where an item either is a prompt row asking the user to pick a policy
 * of a given type or is a detail row with title, number, date and a check image. Tapping a check
 * image stores that position in selectedIndex and redraws the list, so exactly one detail row
 * shows as selected; getSelectedIndex exposes the choice to the host.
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

import com.pelderio.smartvideophone.ansheng.model.PolicyItem;
import com.pelderio.smartvideophone.astp.R;

import java.util.List;

/**
 * 保单列表适配器
 */
public class PolicyAdapter extends BaseAdapter {

	private Context context;
	private List<PolicyItem> policies = null;
	/**
	 * -1 until the user taps a check image; after that, the position of the chosen policy.
	 */
	private int selectedIndex = -1;

	public PolicyAdapter(Context context, List<PolicyItem> list) {
		this.context = context;
		policies = list;
	}

	/**
	 * Returns -1 when nothing has been chosen yet.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public int getCount() {
		return policies.size();
	}

	@Override
	public Object getItem(int position) {
		return policies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PolicyViewHolder viewHolder;
		final PolicyItem item = policies.get(position);
		if (null == convertView) {
			viewHolder = new PolicyViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_baodan_title, null);
			viewHolder.titleText = (TextView) convertView
					.findViewById(R.id.tv_bd_title);
			viewHolder.typeText = (TextView) convertView
					.findViewById(R.id.tv_bd_type);
			viewHolder.numberText = (TextView) convertView
					.findViewById(R.id.tv_bd_no);
			viewHolder.dateText = (TextView) convertView
					.findViewById(R.id.tv_bd_date);
			viewHolder.checkImage = (ImageView) convertView
					.findViewById(R.id.img_check);
			viewHolder.infoLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_info);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PolicyViewHolder) convertView.getTag();
		}
		// A prompt row hides the detail block and shows the instruction text with the item's type
		// appended inside full-width brackets.
		if (item.isSelectionRequired()) {
			viewHolder.infoLayout.setVisibility(View.GONE);
			viewHolder.typeText.setVisibility(View.VISIBLE);
			viewHolder.typeText.setText("请选择需要修改的交强险或商业险保单（" + item.getType()
					+ "）");
		} else {
			// Both visibilities are set in each branch because recycled rows may have been a
			// prompt row before.
			viewHolder.infoLayout.setVisibility(View.VISIBLE);
			viewHolder.typeText.setVisibility(View.GONE);
			// Selection is compared by position, so the mark follows the position and not the
			// policy if the list changes.
			if (selectedIndex == position) {
				viewHolder.checkImage
						.setBackgroundResource(R.drawable.user_baodan_select);
			} else {
				viewHolder.checkImage
						.setBackgroundResource(R.drawable.user_baodan_unselect);
			}
			viewHolder.dateText.setText(item.getDate());
			viewHolder.numberText.setText(item.getNumber());
			viewHolder.titleText.setText(item.getTitle());
			// The listener captures this bind's position, so it is attached again on every bind.
			viewHolder.checkImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedIndex = position;
					// Redrawing every row is what clears the old mark: with row 2 selected,
					// tapping row 4 sets the index to 4 and the rebind paints row 2 unselected and
					// row 4 selected.
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	final static class PolicyViewHolder {
		TextView titleText;
		TextView typeText;
		TextView numberText;
		TextView dateText;
		ImageView checkImage;
		RelativeLayout infoLayout;
	}
}
