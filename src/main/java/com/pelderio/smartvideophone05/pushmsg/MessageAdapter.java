/*
 * Adapts a list of PushMessage objects to swipeable rows. The swipe base class asks createItemView
 * for a new row, getSwipeItemViewId for the swipe layout inside it, and bindItemView to fill it.
 * Each row shows the date and tag text with a fixed icon and opens by dragging from the right
 * edge. Tapping the revealed action area deletes the message from the database and from the
 * in-memory list, refreshes the list and closes the row. setItems swaps in a new list and
 * refreshes.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.smartvideophone.astp.R;

import java.util.List;

import lib.pelderio.smartvideophone.pkg.zlistview.BaseSwipeAdapter;
import lib.pelderio.smartvideophone.pkg.zlistview.DragEdge;
import lib.pelderio.smartvideophone.pkg.zlistview.ShowMode;
import lib.pelderio.smartvideophone.pkg.zlistview.SwipeListener;
import lib.pelderio.smartvideophone.pkg.zlistview.ZSwipeItem;

public class MessageAdapter extends BaseSwipeAdapter {

    private Activity activity;
    /**
     * Held by reference and not copied, so removals in the delete handler also change the list the
     * caller passed in.
     */
    private List<PushMessage> items;

    /**
     * Leaves activity and items null; getCount reports 0 until setItems supplies a list.
     */
    public MessageAdapter() {
    }

    public MessageAdapter(Activity activity, List<PushMessage> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getSwipeItemViewId(int i) {
        return R.id.swipe_item;
    }

    @Override
    public View createItemView(int i, ViewGroup viewGroup) {
        return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pushdelete_listview, viewGroup, false);
    }

    @Override
    public void bindItemView(final int position, View view) {
        final ZSwipeItem zSwipeItem = ((ZSwipeItem) view.findViewById(R.id.swipe_item));
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll);

        // position is captured as final, so the listeners below log the row's position as it was
        // at bind time.
        final PushMessage pushmsg = items.get(position);

        final ImageView img = (ImageView) view.findViewById(R.id.icon);
        final TextView date = (TextView) view.findViewById(R.id.datetime);
        final TextView pushmsg_content = (TextView) view.findViewById(R.id.textView2);

        date.setText(pushmsg.getDate());
        date.setVisibility(View.VISIBLE);

        img.setBackgroundResource(R.drawable.push_msg_baoxian);

        pushmsg_content.setText(pushmsg.getMsgTag());

        zSwipeItem.setShowMode(ShowMode.LayDown);
        zSwipeItem.setDragEdge(DragEdge.Right);
        zSwipeItem.addSwipeListener(new SwipeListener() {
            @Override
            public void onOpen(ZSwipeItem layout) {
                Log.d("BaseSwipeAdapter", "打开:" + position);
            }

            @Override
            public void onClose(ZSwipeItem layout) {
                Log.d("BaseSwipeAdapter", "关闭:" + position);
            }

            @Override
            public void onHandRelease(ZSwipeItem layout, float xvel, float yvel) {
                Log.d("BaseSwipeAdapter", "手势释放");
            }

            @Override
            public void onStartOpen(ZSwipeItem layout) {
                Log.d("BaseSwipeAdapter", "准备打开:" + position);
            }

            @Override
            public void onStartClose(ZSwipeItem layout) {
                Log.d("BaseSwipeAdapter", "准备关闭:" + position);
            }

            @Override
            public void onUpdate(ZSwipeItem layout, int edgeFlags, int newState) {
                Log.d("BaseSwipeAdapter", "位置更新");
            }
        });


        // Removes the bound PushMessage object, not an index; PushMessage does not override
        // equals, so List.remove matches that exact instance.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToast("删除");

                // The database delete runs before the list removal and notifyDataSetChanged, which
                // redraws the rows without this message.
                PushMessageDao dao = new PushMessageDao(activity);
                dao.delete(pushmsg);

                items.remove(pushmsg);
                MessageAdapter.this.notifyDataSetChanged();

                zSwipeItem.close();
            }
        });
    }

    public void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }


    public void setItems(List<PushMessage> pushItems) {
        this.items = pushItems;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    /**
     * Ids are positions, so after a deletion the id of every later message drops by one.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
