/*
 * Creates and versions the publicmsg.db SQLite file that PushMessageDao queries; onCreate builds
 * the publicmsg table on first open.
 */
package com.pelderio.smartvideophone05.pushmsg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 信息数据库帮助类
 */
public class PushMessageDbHelper extends SQLiteOpenHelper {
	
	/**
	 * 首次创建数据库时会调用此方法，创建数据表等操作在这里实现
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// With AUTOINCREMENT, ids of deleted rows are never reused.
		db.execSQL("CREATE table IF NOT EXISTS publicmsg (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"seque INTEGER, date TEXT, msgtype TEXT, msgtag TEXT, " +
				"url TEXT, com TEXT, status TEXT)");
	}

	
	/**
	 * 版本更新时，会在这里给出反应
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		//增加字段 other
		db.execSQL("ALTER TABLE publicmsg ADD COLUMN other TEXT");
	}

	
	/**
	 * 构造方法
	 * @param context The write context. *必填
	 */
	public PushMessageDbHelper(Context context){
		// Version 1: onUpgrade, which adds an other column, runs only when this number is raised
		// on a device holding an older file.
		super(context, "publicmsg.db", null, 1);
	}
	

}
