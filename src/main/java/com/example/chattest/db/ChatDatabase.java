/*
 * Keeps chat groups, their member names and their messages in one SQLite file behind a single
 * shared helper. Every data method is synchronized, so calls from different threads run one at a
 * time. A message links to its group through group_id, which holds the group's num, and
 * deleteGroup relies on that link to remove a group together with its members and messages.
 * Inserting a message writes its new row id back into the object.
 */
package com.example.chattest.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.chattest.bean.ChatMessage;
import com.example.chattest.bean.GroupInfo;
import com.example.chattest.bean.GroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat's local store: the case groups (name = case number), their members and the messages
 * of each group, own and received.
 */
public class ChatDatabase extends SQLiteOpenHelper {
	private static ChatDatabase instance = null;

	public static synchronized ChatDatabase getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the shared helper from holding on to whichever
			// activity asked first.
			instance = new ChatDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private ChatDatabase(Context context) {
		super(context, "chat.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// num is the server's group number and is not generated here, so saving the same number
		// again replaces the row.
		db.execSQL("CREATE TABLE chat_group (num INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE member (group_num INTEGER, name TEXT)");
		db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, type TEXT,"
				+ " channel TEXT, target_id TEXT, content TEXT, title TEXT, path TEXT, side INTEGER,"
				+ " duration REAL, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void insertMessage(ChatMessage m) {
		ContentValues v = new ContentValues();
		v.put("group_id", m.getGroupId());
		v.put("type", m.getType());
		v.put("channel", m.getChannel());
		v.put("target_id", m.getTargetId());
		v.put("content", m.getContent());
		v.put("title", m.getTitle());
		v.put("path", m.getPath());
		v.put("side", m.getSide());
		v.put("duration", m.getDuration());
		// insert returns the new row id, or -1 when the insert fails, and that value becomes the
		// message's id.
		m.setId((int) getWritableDatabase().insert("message", null, v));
	}

	public synchronized List<ChatMessage> getMessages(String groupId) {
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		Cursor c = getReadableDatabase().rawQuery("SELECT id, type, channel, group_id, target_id, content, title, path,"
				+ " side, duration FROM message WHERE group_id = ? ORDER BY id", new String[] { groupId });
		while (c.moveToNext()) {
			ChatMessage m = new ChatMessage();
			m.setId(c.getInt(0));
			m.setType(c.getString(1));
			m.setChannel(c.getString(2));
			m.setGroupId(c.getInt(3));
			m.setTargetId(c.getString(4));
			m.setContent(c.getString(5));
			m.setTitle(c.getString(6));
			m.setPath(c.getString(7));
			m.setSide(c.getInt(8));
			m.setDuration(c.getFloat(9));
			list.add(m);
		}
		c.close();
		return list;
	}

	/** Records where a received message's media file was downloaded to. */
	public synchronized void updateMediaFile(String id, String path, float duration) {
		ContentValues v = new ContentValues();
		v.put("path", path);
		v.put("duration", duration);
		// id is the message row id given as text; only path and duration change.
		getWritableDatabase().update("message", v, "id = ?", new String[] { id });
	}

	public synchronized void setStatus(String status) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		// With no where clause this sets the status of every stored message.
		getWritableDatabase().update("message", v, null, null);
	}

	/** The group of a case, -1 when there is none. */
	public synchronized int findGroupId(String caseNumber) {
		Cursor c = getReadableDatabase().rawQuery("SELECT num FROM chat_group WHERE name = ?", new String[] { caseNumber });
		// If several groups share a name, only the first matching row is read.
		int num = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return num;
	}

	public synchronized void saveGroup(GroupInfo info) {
		ContentValues v = new ContentValues();
		v.put("num", info.getGroupNum());
		v.put("name", info.getGroupName());
		// replace works as insert-or-replace on the num key, so a re-created group keeps one row
		// with the newest name.
		getWritableDatabase().replace("chat_group", null, v);
	}

	public synchronized void saveMembers(GroupInfo info) {
		SQLiteDatabase db = getWritableDatabase();
		String[] num = { String.valueOf(info.getGroupNum()) };
		// Old members are deleted first so the stored list matches info exactly; a repeated name
		// is stored as two rows.
		db.delete("member", "group_num = ?", num);
		for (GroupMember member : info.getMembers()) {
			ContentValues v = new ContentValues();
			v.put("group_num", info.getGroupNum());
			v.put("name", member.getName());
			db.insert("member", null, v);
		}
	}

	public synchronized void deleteGroup(int groupNum) {
		String[] num = { String.valueOf(groupNum) };
		SQLiteDatabase db = getWritableDatabase();
		db.delete("chat_group", "num = ?", num);
		db.delete("member", "group_num = ?", num);
		db.delete("message", "group_id = ?", num);
	}
}
