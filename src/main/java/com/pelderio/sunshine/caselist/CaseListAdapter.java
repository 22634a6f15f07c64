/*
 * Binds SixFieldRecord entries to item_case_list rows, reusing inflated views through a ViewHolder
 * stored as each view's tag. Each row shows case number, time and location. For status "9" the
 * protocol button and badge are hidden; otherwise the badge shows when PrefStore holds 1 under the
 * case number plus "_TIP". The two row buttons start LossMoneyActivity and PingjiaActivity with
 * the record's fields as extras.
 */
package com.pelderio.sunshine.caselist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.activity.LossMoneyActivity;
import com.pelderio.smartvideophone.ansheng.activity.PingjiaActivity;
import com.pelderio.smartvideophone.ansheng.model.SixFieldRecord;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.PrefStore;

import java.util.ArrayList;
import java.util.List;

public class CaseListAdapter extends BaseAdapter {

	/**
	 * Replaced in the constructor by the caller's own list, so the caller's changes to that list
	 * show here.
	 */
	private List<SixFieldRecord> items = new ArrayList<SixFieldRecord>();
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Caches the row's child views so recycled rows skip repeated findViewById calls.
	 */
	class ViewHolder {
		private TextView tvCaseNum;
		private TextView tvTimeContent;
		private TextView tvLocationContent;
		private Button buttonLossMoney;
		private Button buttonProtocol;
		private ImageView imageViewNum;

	}
	public CaseListAdapter(Context context, List<SixFieldRecord> cases) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		items = cases;
	}

	public void setItems(List<SixFieldRecord> items) {
		this.items = items;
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
		ViewHolder holder = null;
		// Inflates and builds a holder only when no recycled view is offered; otherwise the tag
		// set here is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_case_list, parent, false);
			holder = new ViewHolder();
			holder.tvCaseNum = (TextView) convertView.findViewById(R.id.tv_case_num);
			holder.tvTimeContent = (TextView) convertView.findViewById(R.id.tv_time_content);
			holder.tvLocationContent = (TextView) convertView.findViewById(R.id.tv_location_content);
			holder.buttonLossMoney = (Button) convertView.findViewById(R.id.button_loss_money);
			holder.buttonProtocol = (Button) convertView.findViewById(R.id.button_protocol);
			holder.imageViewNum = (ImageView)convertView.findViewById(R.id.textView_num);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the click listeners below can capture it; they are set again on every bind, so
		// a recycled row's buttons act on its current record.
		final SixFieldRecord record = items.get(position);
		holder.tvCaseNum.setText(context.getString(R.string.accident_num, record.getValue1()));
		holder.tvTimeContent.setText(record.getValue3());
		// value3 holds the third reply field and value2 the fourth, as parseCaseList assigns them.
		holder.tvLocationContent.setText(record.getValue2());
		// Status "9" hides the protocol button and badge, and neither is shown again until the row
		// is rebound with another status.
		if ("9".equals(record.getValue4())) {
			holder.buttonProtocol.setVisibility(View.GONE);
			holder.imageViewNum.setVisibility(View.GONE);

		} else {
			// Visibility must be reset here because a recycled view may have been hidden by an
			// earlier status "9" row.
			holder.buttonProtocol.setVisibility(View.VISIBLE);
			PrefStore pref = new PrefStore(context);

			// For case "C1" the key is "C1_TIP"; an absent key reads as 0 and hides the badge.
			int tip = pref.getInt(record.getValue1()+"_TIP", 0);
			if(tip == 1)
				holder.imageViewNum.setVisibility(View.VISIBLE);
			else
				holder.imageViewNum.setVisibility(View.GONE);
		}
		holder.buttonLossMoney.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, LossMoneyActivity.class);
				intent.putExtra("ANJIAN", record.getValue1());
				intent.putExtra("TIME", record.getValue3());
				intent.putExtra("LOCATION", record.getValue2());
				intent.putExtra("CAR_NUM", record.getValue5());
				// value6 is null for cases whose status field was "0", so the extra may be null.
				intent.putExtra("TYPE",record.getValue6());
				context.startActivity(intent);
			}
		});
		holder.buttonProtocol.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, PingjiaActivity.class);
				intent.putExtra("Case_No", record.getValue1());
				intent.putExtra("TIME", record.getValue3());
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
