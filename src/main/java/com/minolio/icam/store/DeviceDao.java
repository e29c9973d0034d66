/*
 * Maps DeviceModel objects to and from rows of the device table through the shared DatabaseHelper.
 * Inserting sets the model's id to the new row id, and a full update matches on that _id. Name
 * changes, credential changes and deletes match on the did column instead, and affect every row
 * with that did. Reads create new models each time.
 */
package com.minolio.icam.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.store.DatabaseHelper.TABLE;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao {

	private DatabaseHelper helper;

	@SuppressWarnings("unused")
	private Context context;

	private static DeviceDao instance;

	public DeviceDao(Context context) {
		helper = DatabaseHelper.getInstance(context);
		this.context = context;
	}

	/**
	 * The first context passed is kept for the singleton.
	 */
	public static DeviceDao getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceDao(context);
		}
		return instance;
	}

	/**
	 * No duplicate check is made; callers can use isExistDevice first. insert returns -1 on
	 * failure, so the model's id becomes -1.
	 */
	public void saveDevice(DeviceModel device) {
		ContentValues values = new ContentValues();
		values.put(DeviceColumn.DID, device.getDevID());
		values.put(DeviceColumn.NAME, device.getDevName());   
		values.put(DeviceColumn.MAC, device.getDevMac());
		values.put(DeviceColumn.PASSWD, device.getPassword());
		values.put(DeviceColumn.USERNAME, device.getUsername());
		values.put(DeviceColumn.IP, device.getDevIP());
		values.put(DeviceColumn.TYPE, device.getDeviceType());
		values.put(DeviceColumn.PORT, device.getPort());
		SQLiteDatabase database = helper.getWritableDatabase();
		int row_id = (int) database.insert(TABLE.DEVICE_TABLE, null, values);
		device.setId(row_id);
	}

	/**
	 * Rewrites all columns of the row whose _id equals device.getId(). An id that matches no row
	 * changes nothing.
	 */
	public void updateDevice(DeviceModel device) {
		ContentValues values = new ContentValues();
        values.put(DeviceColumn.DID, device.getDevID());
		values.put(DeviceColumn.NAME, device.getDevName());
		values.put(DeviceColumn.MAC, device.getDevMac());
		values.put(DeviceColumn.PASSWD, device.getPassword());
		values.put(DeviceColumn.USERNAME, device.getUsername());
		values.put(DeviceColumn.IP, device.getDevIP());
		values.put(DeviceColumn.TYPE, device.getDeviceType());
		values.put(DeviceColumn.PORT, device.getPort());
		SQLiteDatabase database = helper.getWritableDatabase();
		long rowCount = database.update(TABLE.DEVICE_TABLE, values, DeviceColumn.ID
		        + " = ?", new String[] { String.valueOf(device.getId()) });
	}

	/**
	 * Renames every row with this did.
	 */
	public void updateDeviceName(String did , String name){
		ContentValues values = new ContentValues();
		values.put(DeviceColumn.NAME, name);
		SQLiteDatabase database = helper.getWritableDatabase();
		database.update(TABLE.DEVICE_TABLE, values, DeviceColumn.DID
				+ " = ?", new String[] { did });
	}
	
	
	public void updateDevicePasswd(String did ,String username, String newPasswd){
		ContentValues values = new ContentValues();
		values.put(DeviceColumn.USERNAME, username);
		values.put(DeviceColumn.PASSWD, newPasswd);
		SQLiteDatabase database = helper.getWritableDatabase();
		database.update(TABLE.DEVICE_TABLE, values, DeviceColumn.DID
				+ " = ?", new String[] { did });
	}

	/**
	 * Returns every device row in the order SQLite yields them, or an empty list. type and port
	 * are TEXT but read with getInt, so "8080" becomes 8080.
	 */
	public List<DeviceModel> queryDevices() {
		List<DeviceModel> list = new ArrayList<DeviceModel>();
		DeviceModel device = null;
		String sql = "select * from " + TABLE.DEVICE_TABLE;
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			device = new DeviceModel();
			device.setId(getInt(cursor, DeviceColumn.ID));
			device.setDeviceType(getInt(cursor, DeviceColumn.TYPE));
			device.setDevID(getString(cursor, DeviceColumn.DID));
			device.setDevName(getString(cursor, DeviceColumn.NAME));
			device.setDevIP(getString(cursor, DeviceColumn.IP));
			device.setDevMac(getString(cursor, DeviceColumn.MAC));
			device.setPort(getInt(cursor, DeviceColumn.PORT));
			device.setUsername(getString(cursor, DeviceColumn.USERNAME));
			device.setPassword(getString(cursor, DeviceColumn.PASSWD));
			list.add(device);
		}
		cursor.close();
		return list;
	}
	
	public void deleteDevice(String did) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.delete(TABLE.DEVICE_TABLE, DeviceColumn.DID + " = ?",
		        new String[] {did});
	}
	

	/**
	 * True when at least one row has this did.
	 */
	public boolean isExistDevice(String did) {
		boolean isExist = false;
		String sql = "select * from " + TABLE.DEVICE_TABLE + " where "
				+ DeviceColumn.DID + " = ?";
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, new String[] { did });
		if (cursor.getCount() > 0) {
			isExist = true;
		}
		cursor.close();
		return isExist;
	}
	
	/**
	 * getColumnIndex gives -1 for an unknown name, and reading index -1 throws.
	 */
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
