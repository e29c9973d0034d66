/*
 * Opens the app's SQLite database, netcam.db, and creates its device and message tables from the
 * DeviceColumn and MessageColumn names. getInstance is synchronized and keeps one helper, which
 * both DAOs share. The schema is version 1, and onUpgrade does nothing.
 */
package com.minolio.icam.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
	
	public interface TABLE {
		public static final String DEVICE_TABLE = "device";
		public static final String MESSAGE_TABLE = "message";
	}

	private static final String DB_NAME = "netcam.db";

	private static final int DB_VERSION = 1;

	private static DatabaseHelper mInstance;


	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public synchronized static DatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			// Only the first caller's context is used; later contexts are ignored.
			mInstance = new DatabaseHelper(context);
		}
		return mInstance;
	}
	/**
	 * _id is INTEGER PRIMARY KEY, so it is the row id that insert returns. Every other column is
	 * TEXT, including type and port, which the DAO reads back as integers.
	 */
	private static final String CREATE_DEVICE_TABLE_SQL = "CREATE TABLE "
			+ TABLE.DEVICE_TABLE + "(" + DeviceColumn.ID
			+ " INTEGER PRIMARY KEY," + DeviceColumn.DID +" TEXT,"
			+ DeviceColumn.NAME + " TEXT," + DeviceColumn.PASSWD + " TEXT,"
			+ DeviceColumn.USERNAME + " TEXT," + DeviceColumn.IP + " TEXT,"
			+ DeviceColumn.PORT + " TEXT," + DeviceColumn.TYPE + " TEXT,"
			+ DeviceColumn.MAC + " TEXT )";

	private static final String CREATE_MESSAGE_TABLE_SQL = "CREATE TABLE "
			+ TABLE.MESSAGE_TABLE + "(" + MessageColumn.ID
			+ " INTEGER PRIMARY KEY," + MessageColumn.DID + " TEXT,"
			+ MessageColumn.MESSAGE + " TEXT," + MessageColumn.MSG_TYPE + " TEXT," 
			+ MessageColumn.PATH + " TEXT," + MessageColumn.DEVICE_NAME + " TEXT," 
			+ MessageColumn.ALARM_TYPE + " TEXT,"+  MessageColumn.TIME + " TEXT )";
	
	/**
	 * Called only when the database file does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DEVICE_TABLE_SQL);
		db.execSQL(CREATE_MESSAGE_TABLE_SQL);

	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}


}
