package lib.pelderio.smartvideophone.pkg.zlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of swipe rows: the subclass creates a row and binds an item to it. A reused row is
 * closed before it shows another item, so its open bottom view never acts on the wrong item.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

	/** The id of the row's ZSwipeItem. */
	public abstract int getSwipeItemViewId(int position);

	/**
	 * The row must hold a ZSwipeItem with the id from getSwipeItemViewId, or closing a reused row
	 * throws.
	 */
	public abstract View createItemView(int position, ViewGroup parent);

	public abstract void bindItemView(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// A new row starts closed, so only a reused one needs closing.
			v = createItemView(position, parent);
		} else {
			((ZSwipeItem) v.findViewById(getSwipeItemViewId(position))).close();
		}
		bindItemView(position, v);
		return v;
	}
}
