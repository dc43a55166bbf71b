/*
 * Creates and versions the local SQLite database chess.db with two tables: tabledata, which has
 * one text column, and tablefen, which holds saved positions with title, other, level and flag
 * columns. The Android open helper calls onCreate on first open and onUpgrade when DB_VERSION
 * rises.
 */
package com.valberio.chineseChess.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "chess.db";// 数据库名
	public static final String TABLE_FEN_NAME = "tablefen";// 棋局表名称
	public static final String TABLE_NAME = "tabledata";// 数据表名称

	/**
	 * Raising this number makes existing installs run onUpgrade.
	 */
	public static final int DB_VERSION = 1;// 数据库版本
	public static final String _ID = "_id";
	public static final String _FEN = "fen";
	public static final String _TITLE = "title";
	public static final String _OTHER = "other";
	public static final String _LEVEL = "level";
	public static final String _FLAG = "flag";
	public static final String _DATA = "data";

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME + "(" + _DATA + " TEXT NOT NULL);";// 创建表

		db.execSQL(sql);
		// Only flag may be null; the text columns reject missing values.
		sql = "CREATE TABLE " + TABLE_FEN_NAME + "( " + _ID + " INTEGER primary key autoincrement, " + _FEN
				+ " TEXT NOT NULL, " + _TITLE + " TEXT NOT NULL, " + _OTHER + " TEXT NOT NULL, " + _LEVEL
				+ " TEXT NOT NULL, " + _FLAG + " INTEGER" + ");";// 创建表
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops and rebuilds both tables, so no stored rows survive a version change.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);// 删除旧表
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEN_NAME);

		onCreate(db);// 创建新表

	}

}
