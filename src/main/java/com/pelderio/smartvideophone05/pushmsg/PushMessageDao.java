/*
 * Reads and writes rows of the publicmsg table, copying each row's columns onto PushMessage
 * fields. Each method fetches a database from the helper on every call, and most close it before
 * returning. close() releases the helper and nulls it, so the DAO cannot be used afterwards. save
 * chooses between insert and update by first looking the message up with getById. Status '0' marks
 * a message as unread, which both count methods depend on.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

/**
 * 信息数据库操作类
 */
public class PushMessageDao {
	
	//数据库连接
	private PushMessageDbHelper dbHelper = null;
	
	
	/**
	 * 构造方法
	 * @param context The write context. *必填
	 */
	public PushMessageDao(Context context){
		dbHelper = new PushMessageDbHelper(context);
	}
	
	
	/**
	 * 根据id获取对应信息
	 * @param id 信息的数据库id
	 * @return 消息对象
	 */
	public PushMessage getById(int id){
		
		// Returns null when no row has this _id; save reads null as "not stored yet".
		PushMessage message = new PushMessage();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		

		// The int id is bound as a string, since rawQuery accepts only string selection arguments.
		Cursor cursor = db.rawQuery("select * from publicmsg where _id=?", new String[]{id+""});
		if(cursor.moveToFirst()){
			message.setId(id);
			message.setDate(cursor.getString(cursor.getColumnIndex("date")));
			message.setMsgTag(cursor.getString(cursor.getColumnIndex("msgtag")));
			message.setMsgType(cursor.getString(cursor.getColumnIndex("msgtype")));
			message.setSeque(cursor.getInt(cursor.getColumnIndex("seque")));
			message.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			message.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			message.setCom(cursor.getString(cursor.getColumnIndex("com")));
			cursor.close();
			db.close();
		}else{
			cursor.close();
			message = null;
		}
		
		return message;
	}
	
	
	/**
	 * 根据机构名获取信息（用于分类显示）
	 * @param com 机构名
	 * @return 返回相同机构信息的List
	 */
	public List<PushMessage> getByCom(String com){
		
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			List<PushMessage> messages = new LinkedList<PushMessage>();
		
			// Exact match on com; newest rows come first because AUTOINCREMENT makes _id grow with
			// each insert.
			Cursor cursor = db.rawQuery("select * from publicmsg where com = ?  ORDER BY _id DESC", new String[]{com});
			while(cursor.moveToNext()){
				PushMessage message = new PushMessage();
				message.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				message.setDate(cursor.getString(cursor.getColumnIndex("date")));
				message.setMsgTag(cursor.getString(cursor.getColumnIndex("msgtag")));
				message.setMsgType(cursor.getString(cursor.getColumnIndex("msgtype")));
				message.setSeque(cursor.getInt(cursor.getColumnIndex("seque")));
				message.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				message.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				message.setCom(cursor.getString(cursor.getColumnIndex("com")));
				messages.add(message);
			}
			cursor.close();
			db.close();
			return messages;
			
	}
	
	
	/**
	 * 关闭数据库的方法，在调用完DAO的所有操作后调用此方法
	 */
	public void close(){
		// Nulling the helper makes a second close a no-op, but any other method called afterwards
		// dereferences null.
		if(dbHelper != null){
			//关闭数据库
			dbHelper.close();	
			dbHelper = null;
		}
		
	}
	
	
	/**
	 * 保存消息到数据库(分为保存与更新)
	 * @param message 消息
	 */
	public void save(PushMessage message){
		// If a row with this id exists, update overwrites it. Otherwise the insert omits _id, so
		// SQLite assigns a new one and the object's own id is not stored.
		if(getById(message.getId()) != null){
			update(message);
		}else{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			//保存信息到数据库
			db.execSQL("insert into publicmsg (seque, date, msgtype, msgtag, url,"
					+ "status, com ) values(?,?,?,?,?,?,?)", 
					new Object[] { message.getSeque(), message.getDate(), message.getMsgType(),
					message.getMsgTag(), message.getUrl(),
					message.getStatus(), message.getCom()});
			db.close();
		}
		
	}
	
	
	/**
	 * 数据库中指定机构的未读信息数目
	 * @param com 机构名
	 * @return 未读的数量 
	 */
	public int countUnreadByCom(String com){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The count is the cursor's row count, so every matching row is fetched; status is
		// compared as the text '0'.
		Cursor cursor = db.rawQuery("select * from publicmsg where status = '0' and com = ?", new String[]{com});
		
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	
	/**
	 * 查询所有信息内容
	 * @return 返回结果List
	 */
	public List<PushMessage> getAll(){
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<PushMessage> messages = new LinkedList<PushMessage>();
	
		// Descending _id puts the most recently inserted message first.
		Cursor cursor = db.rawQuery("select * from publicmsg ORDER BY _id DESC", null);
		while(cursor.moveToNext()){
			PushMessage message = new PushMessage();
			message.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			message.setDate(cursor.getString(cursor.getColumnIndex("date")));
			message.setMsgTag(cursor.getString(cursor.getColumnIndex("msgtag")));
			message.setMsgType(cursor.getString(cursor.getColumnIndex("msgtype")));
			message.setSeque(cursor.getInt(cursor.getColumnIndex("seque")));
			message.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			message.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			message.setCom(cursor.getString(cursor.getColumnIndex("com")));
			messages.add(message);
		}
		cursor.close();
		db.close();
		return messages;
		
	}
	
	
	/**
	 * 更新信息
	 * @param message 消息对象
	 */
	public void update(PushMessage message){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Every column except _id is rewritten from the message, including null fields; if no row
		// has the id, nothing changes.
		db.execSQL("update publicmsg set seque =  ?, date = ?, msgtype =?, msgtag = ?,"
				+ " url =?,status =?,"+
				" com =? where _id = ?",
				new Object[]{message.getSeque(),message.getDate(),message.getMsgType(),message.getMsgTag(),
				message.getUrl(),message.getStatus(),message.getCom(), message.getId()});
		db.close();
	}
	
	
	/**
	 * 获取最后一条（最新一条）信息 
	 * @return 最后一条信息，若表中无内容则返回的实例中也无内容
	 */
	public PushMessage getLast(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Takes the final row of an unordered select; an empty table yields a new PushMessage with
		// no fields set, unlike getById, which returns null.
		Cursor cursor = db.rawQuery("select * from publicmsg", null);
		PushMessage message = new PushMessage();
		if(cursor.moveToLast()){
			message.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			message.setDate(cursor.getString(cursor.getColumnIndex("date")));
			message.setMsgTag(cursor.getString(cursor.getColumnIndex("msgtag")));
			message.setMsgType(cursor.getString(cursor.getColumnIndex("msgtype")));
			message.setSeque(cursor.getInt(cursor.getColumnIndex("seque")));
			message.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			message.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			message.setCom(cursor.getString(cursor.getColumnIndex("com")));
		}
		cursor.close();
		db.close();
		return message;
	}
	
	
	/**
	 * 删除信息
	 * @param message 消息对象
	 */
	public void delete(PushMessage message){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only the id is used; an id with no row deletes nothing.
		db.execSQL("delete from publicmsg where _id =?", new Object[]{message.getId()});
		db.close();
	}
	
	
	/**
	 * 数据库中的未读信息数目
	 * @return 数据库中未读信息总数
	 */
	public int countUnread(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Same count as countUnreadByCom without the com filter.
		Cursor cursor = db.rawQuery("select * from publicmsg where status = '0' ", null);
		
		int count = cursor.getCount();
		cursor.close();
		return count;
}
}
