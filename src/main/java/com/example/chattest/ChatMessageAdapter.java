/*
 * Feeds chat messages to an Android list by turning each message's type string and side into one
 * of seven row view types and building a row for that type. getView asks getItemViewType for the
 * type and hands the work to one builder per type. The text and audio builders inflate a layout
 * only when no recycled view is given, keep its child views in a holder stored as the row's tag,
 * and rebind the message's data on every call. Audio rows show a length estimated from the file
 * size, and picture rows decode a scaled bitmap from the file's bytes.
 */
package com.example.chattest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.chattest.bean.ChatMessage;
import com.example.chattest.util.ChatInit;
import com.pelderio.smartvideophone05.util.BitmapUtils;

import java.io.File;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
	/**
	 * The caller's list, stored without copying; getCount, getItem and getView read it directly,
	 * so a change shows only after notifyDataSetChanged.
	 */
	private List<ChatMessage> messages;
	private Context context;
	private LayoutInflater inflater;

	public ChatMessageAdapter(Context context, List<ChatMessage> messages) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so an item's ID changes when messages are inserted ahead
		// of it.
		return position;
	}
	
	/**
	 * Estimates a length by dividing the file size in bytes by 16000 with integer division, so
	 * Math.round receives a value that is already truncated: a 40000-byte file gives 2, shown as 2
	 * followed by a double quote. A missing file has length 0 and shows 0; a null path makes the
	 * File constructor throw NullPointerException.
	 */
	private String formatDuration(String audioPath) {
		File outFile = new File(audioPath);
		long len = outFile.length();
		long secs = Math.round(len / (16 * 1000));
		String info = secs + "\"";
		return info;
	}

	/**
	 * Direction 0 is left, 1 is right.
	 * View types: text 1 left / 4 right, audio 2 left / 5 right,
	 * image 3 left / 6 right, anything else 0.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage msg = messages.get(position);
		int dir = msg.getSide();
		String type = msg.getType();
		// A null type, or a side other than 0 or 1, falls through to 0, which getView draws as an
		// empty View; a pic message with side 1, for example, gives 6. Every result lies in 0 to
		// 6, and ListView requires each type to be below getViewTypeCount.
		int viewType = 0;
		if ("text".equals(type)) {
			if (0 == dir) {
				viewType = 1;
			} else if (1 == dir) {
				viewType = 4;
			}
		} else if ("audio".equals(type)) {
			if (0 == dir) {
				viewType = 2;
			} else if (1 == dir) {
				viewType = 5;
			}
		} else if ("pic".equals(type)) {
			if (0 == dir) {
				viewType = 3;
			} else if (1 == dir) {
				viewType = 6;
			}
		}

		return viewType;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		final ChatMessage msg = messages.get(position);
		int type = getItemViewType(position);
		// ListView hands a recycled row back only to a position of the same view type, so each
		// builder can cast the tag of convertView to its own holder class.
		switch (type) {
		case 1:
			itemView = createLeftTextView(itemView, parent, msg);
			break;
		case 2:
			itemView = createLeftAudioView(itemView, parent, msg);
			break;
		case 3:
			itemView = createImageView(itemView, parent, msg, true);
			break;
		case 4:
			itemView = createRightTextView(itemView, parent, msg);
			break;
		case 5:
			itemView = createRightAudioView(itemView, parent, msg);
			break;
		case 6:
			itemView = createImageView(itemView, parent, msg, false);
			break;

		default:
			if (itemView == null) {
				itemView = new View(context);
			}
			break;
		}

		return itemView;
	}
	private View createRightTextView(View convertView, ViewGroup parent,
			ChatMessage msg) {
		View convertVew = convertView;
		RightTextHolder holder = null;
		// Inflating with attachToRoot false lets the parent supply layout params while ListView
		// adds the row itself; findViewById then runs once per new row instead of on every bind.
		if (convertVew == null) {
			convertVew = inflater.inflate(
					AppResources.LayoutRes.item_right_text, parent, false);
			holder = new RightTextHolder();
			holder.text = (TextView) convertVew
					.findViewById(AppResources.IdRes.right_text);
			
			convertVew.setTag(holder);
		} else {
			holder = (RightTextHolder) convertVew.getTag();
		}

		// Set on every call, because a recycled row still shows the text of the message it
		// displayed before.
		holder.text.setText(msg.getContent());
		return convertVew;
	}
	private View createLeftTextView(View convertView, ViewGroup parent,
			ChatMessage msg) {
		View convertVew = convertView;
		LeftTextHolder holder = null;
		if (convertVew == null) {
			convertVew = inflater.inflate(AppResources.LayoutRes.item_left_text,
					parent, false);
			holder = new LeftTextHolder();
			holder.text = (TextView) convertVew
					.findViewById(AppResources.IdRes.left_text);
			convertVew.setTag(holder);
		} else {
			holder = (LeftTextHolder) convertVew.getTag();
		}

		holder.text.setText(msg.getContent());

		return convertVew;
	}

	private View createRightAudioView(View convertView, ViewGroup parent,
			final ChatMessage msg) {
		View convertVew = convertView;
		RightAudioHolder holder = null;
		if (convertVew == null) {
			convertVew = inflater.inflate(
					AppResources.LayoutRes.item_right_audio, parent, false);
			holder = new RightAudioHolder();
			holder.anim = convertVew.findViewById(AppResources.IdRes.id_recorder_anim);
			holder.time = (TextView) convertVew
					.findViewById(AppResources.IdRes.right_time);
			holder.container = (ViewGroup) convertVew.findViewById(AppResources.IdRes.right_relative);
			convertVew.setTag(holder);
		} else {
			holder = (RightAudioHolder)convertVew.getTag();
		}


		holder.time.setText(formatDuration(msg.getPath()));
		return convertVew;
	}
	private View createLeftAudioView(View convertView, ViewGroup parent,
			final ChatMessage msg) {
		View convertVew = convertView;
		LeftAudioHolder holder = null;
		if (convertVew == null) {
			convertVew = inflater.inflate(
					AppResources.LayoutRes.item_left_audio, parent, false);
			holder = new LeftAudioHolder();
			holder.anim = convertVew.findViewById(AppResources.IdRes.id_recorder_anim_left);
			holder.time = (TextView) convertVew
					.findViewById(AppResources.IdRes.left_time);
			
			holder.container = (ViewGroup) convertVew.findViewById(AppResources.IdRes.left_relative);
			convertVew.setTag(holder);
		} else {
			holder = (LeftAudioHolder) convertVew.getTag();
		}
		

		holder.time.setText(formatDuration(msg.getPath()));
		return convertVew;
	}
	/**
	 * One layout holds both sides of a picture row; the other side is hidden. A picture not yet
	 * downloaded shows an empty frame.
	 */
	private View createImageView(View convertView, ViewGroup parent, ChatMessage msg, boolean left) {
		View convertVew = convertView;
		if (convertVew == null) {
			convertVew = inflater.inflate(AppResources.LayoutRes.image_msg_item, parent, false);
		}
		// Both visibilities are set on every bind, so a reused row never shows the other side's
		// frame.
		convertVew.findViewById(AppResources.IdRes.image_left_layout).setVisibility(left ? View.VISIBLE : View.GONE);
		convertVew.findViewById(AppResources.IdRes.image_right_layout).setVisibility(left ? View.GONE : View.VISIBLE);
		ImageView image = (ImageView) convertVew.findViewById(left ? AppResources.IdRes.left_img : AppResources.IdRes.right_img);
		// A null or empty path gives null data, and null data clears the image so a recycled row
		// does not keep an earlier picture; the file is read and decoded again on every bind, at a
		// requested size of 160 by 160.
		byte[] data = msg.getPath() == null || msg.getPath().isEmpty() ? null : ChatInit.readFileBytes(msg.getPath());
		image.setImageBitmap(data == null ? null : BitmapUtils.decodeSampledBitmap(data, 160, 160));
		return convertVew;
	}

	@Override
	public int getViewTypeCount() {
		// Seven covers the view types 0 through 6 that getItemViewType returns.
		return 7;
	}

	/**
	 * Each holder keeps the child views found once after inflation; it is stored with setTag so
	 * recycled rows skip findViewById.
	 */
	private static class LeftTextHolder {
		private TextView text;
	}
	private static class RightTextHolder {
		private TextView text;
	}
	private static class LeftAudioHolder {
		private TextView time;
		private View anim;
		private ViewGroup container;
	}
	private static class RightAudioHolder {
		private TextView time;
		private View anim;
		private ViewGroup container;
	}
}
