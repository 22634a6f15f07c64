/*
 * Feeds a list of sender names, one row per string, choosing an icon by substrings of the name.
 * Each row opens its own PushMessageDao, counts unread messages whose com equals the row text,
 * closes it, and shows the count as a badge.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;

import java.util.List;

/**
 * 消息列表适配器
 */
public class PushMessageAdapter extends BaseAdapter {
	
	private List<String> messages = null;
	private Context context = null;
	
	/**
	 * 构造方法
	 * @param messages 信息
	 * @param context 上下文
	 */
	public PushMessageAdapter(List<String> messages, Context context){
		this.messages = messages;
		this.context = context;
	}
	

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int item) {
		return messages.get(item);
	}

	@Override
	public long getItemId(int id) {
		// The position doubles as the row id, so ids shift when the list changes.
		return id;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		
		if(convertview == null){
			convertview = (RelativeLayout) LayoutInflater.from(context)
					.inflate(R.layout.hk_pushmessage_com_list_item, null);
		}
		
		ImageView iv = (ImageView) convertview.findViewById(R.id.ItemImage);
		TextView tv = (TextView) convertview.findViewById(R.id.ItemText);
		

		ImageView bg = (ImageView) convertview.findViewById(R.id.Item_bg);
		TextView num = (TextView) convertview.findViewById(R.id.Item_num);
		
		// Hidden first because a recycled row may still show the previous row's badge; it
		// reappears only when unread is non-zero.
		bg.setVisibility(RelativeLayout.GONE);
		num.setVisibility(RelativeLayout.GONE);
		
		String text = messages.get(position).toString();
		
		tv.setText(text);
		
		
		// Tested in order, so the first matching group wins; a name matching none gets the default
		// icon.
		if(text.contains("系统") || text.contains("汉德")){
			iv.setImageResource(R.drawable.push_msg_pelderio);
			
		}else if(text.contains("交警")){
			iv.setImageResource(R.drawable.push_msg_jiaojing);
			
		}else{
			iv.setImageResource(R.drawable.push_msg_baoxian);
		}
		
		PushMessageDao dao = new PushMessageDao(context);
		int unread = dao.countUnreadByCom(text);
		dao.close();
		if(unread != 0){
			bg.setVisibility(RelativeLayout.VISIBLE);
			num.setVisibility(RelativeLayout.VISIBLE);
			
			num.setText(unread+"");
		}
		
		return convertview;
	}
	
}
