/*
 * Stores and reads rows of the message table, keyed by device did, through the shared
 * DatabaseHelper. msg_type 1 rows are counted as pictures and type 2 as videos. Reading a device's
 * messages also decodes an image from the stored path for every row that is not type 2. Row ids
 * from saveMessage address single rows in deleteMessage and setPicturePath.
 */
package com.minolio.icam.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.store.DatabaseHelper.TABLE;
import com.minolio.icam.util.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {

	private DatabaseHelper helper;
	@SuppressWarnings("unused")
	private Context context;
	// 单例模式
	private static MessageDao instance;

	public MessageDao(Context context) {
		helper = DatabaseHelper.getInstance(context);
		this.context = context;
	}

	public static MessageDao getInstance(Context context) {
		if (instance == null) {
			instance = new MessageDao(context);
		}
		return instance;
	}

	/**
	 * 保存消息
	 * 
	 * @param model
	 */
	public int saveMessage(MessageModel model) {
		// Returns the new _id, or -1 if the insert failed.
		ContentValues values = new ContentValues();
		values.put(MessageColumn.DID, model.getDid());
		values.put(MessageColumn.MESSAGE, model.getMessage());
		values.put(MessageColumn.MSG_TYPE, model.getMsgType());
		values.put(MessageColumn.PATH, model.getPath());
		values.put(MessageColumn.TIME, model.getTime());
		values.put(MessageColumn.ALARM_TYPE, model.getAlarmType());
		values.put(MessageColumn.DEVICE_NAME, model.getDeviceName());
		SQLiteDatabase database = helper.getWritableDatabase();
		int row_id = (int) database.insert(TABLE.MESSAGE_TABLE, null, values);
		return row_id;
	}

	/**
	 * _id is the primary key, so at most one row is removed. The method returns true only if one
	 * was.
	 */
	public boolean deleteMessage(int _id) {
		SQLiteDatabase database = helper.getWritableDatabase();
		long count = database.delete(TABLE.MESSAGE_TABLE, MessageColumn.ID
				+ " = ?", new String[] { String.valueOf(_id) });
		if (count > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes every message of the device, of any type.
	 */
	public void deleteDeviceMessage(String did){
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(TABLE.MESSAGE_TABLE, MessageColumn.DID
				+ " = ?", new String[] { did });
			
	}

	/**
	 * 从本地读取消息数据
	 */
	public List<MessageModel> queryMessage(String did) {
		// Builds a new list of this device's messages, in the order SQLite yields them. A did with
		// no rows gives an empty list.
		List<MessageModel> list = new ArrayList<MessageModel>();
		MessageModel model = null;
		String sql = "select * from " + TABLE.MESSAGE_TABLE + " where "
				+ MessageColumn.DID + " = ?";
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { did });
		while (cursor.moveToNext()) {
			model = new MessageModel();
			model.setId(getInt(cursor, MessageColumn.ID));
			model.setAlarmType(getInt(cursor,MessageColumn.ALARM_TYPE));
			model.setDeviceName(getString(cursor, MessageColumn.DEVICE_NAME));
			model.setDid(getString(cursor, MessageColumn.DID));
			// time is a TEXT column read back as a long.
			model.setTime(getLong(cursor, MessageColumn.TIME));
			model.setMsgType(getInt(cursor, MessageColumn.MSG_TYPE));
			model.setMessage(getString(cursor, MessageColumn.MESSAGE));
			String path = getString(cursor, MessageColumn.PATH);
			model.setPath(path);
			// Types other than 2 have their bitmap decoded here, so each image is loaded into
			// memory as part of the list.
			if (model.getMsgType() != 2) {
				Bitmap bitmap = FileHelper.decodeImage(path);
				model.setBitmap(bitmap);
			}
			list.add(model);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Counts this device's rows whose msg_type is 1.
	 */
	public int getPictureCount(String did){
		String sql = "select * from " + TABLE.MESSAGE_TABLE + " where "
				+ MessageColumn.DID + " = ?" + " and " + MessageColumn.MSG_TYPE + " = 1";
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { did });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}


	/**
	 * Replaces the path of the row with this _id. The bitmap is not reloaded until the next
	 * queryMessage.
	 */
	public void setPicturePath(int id, String path) {
		ContentValues values = new ContentValues();
		values.put(MessageColumn.PATH, path);
		SQLiteDatabase database = helper.getWritableDatabase();
		database.update(TABLE.MESSAGE_TABLE, values, MessageColumn.ID
		        + " = ?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Counts this device's rows whose msg_type is 2, the rows queryMessage skips when decoding
	 * images.
	 */
	public int getVideoCount(String did){
		String sql = "select * from " + TABLE.MESSAGE_TABLE + " where "
				+ MessageColumn.DID + " = ?" + " and " + MessageColumn.MSG_TYPE + " = 2";
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { did });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	

	public String getString(Cursor cursor, String param) {
		return cursor.getString(cursor.getColumnIndex(param));
	}

	public int getInt(Cursor cursor, String param) {
		return cursor.getInt(cursor.getColumnIndex(param));
	}

	public long getLong(Cursor cursor, String param) {
		return cursor.getLong(cursor.getColumnIndex(param));
	}
}
