/*
 * Fills a list with one image row per GUIDE drawable. Each row is an ImageView as wide as the list
 * and 48 dp tall, with its picture scaled to fit; a view handed back by the list is reused.
 */
package com.pelderio.smartvideophone.ansheng.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelderio.smartvideophone.astp.R;

/** The 14 steps of the survey shooting guide; row i shows the guide picture icon_l(i+1). */
public class MenuAdapter extends BaseAdapter {
	private static final int[] GUIDE = { R.drawable.icon_l1, R.drawable.icon_l2, R.drawable.icon_l3, R.drawable.icon_l4,
			R.drawable.icon_l5, R.drawable.icon_l6, R.drawable.icon_l7, R.drawable.icon_l8, R.drawable.icon_l9,
			R.drawable.icon_l10, R.drawable.icon_l11, R.drawable.icon_l12, R.drawable.icon_l13, R.drawable.icon_l14 };
	private final Context context;

	public MenuAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return GUIDE.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the drawable resource id, boxed as an Integer.
		return GUIDE[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because every recycled view was created below as an ImageView.
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(context);
			// The height scales 48 dp by the screen density and truncates, so a density of 1.5
			// gives 72 px and 2.0 gives 96 px.
			int height = (int) (context.getResources().getDisplayMetrics().density * 48);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// The image is set on every call because a reused view still shows its previous row's
		// picture.
		view.setImageResource(GUIDE[position]);
		return view;
	}
}
