/*
 * Column names for the device table, used by its CREATE TABLE statement and by every query and
 * write in DeviceDao.
 */
package com.minolio.icam.store;

public interface DeviceColumn {
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String PASSWD = "passwd";
	public static final String IP = "ip";
	public static final String PORT = "port";
	public static final String TYPE = "type";
    public static final String DID = "did";
    public static final String USERNAME = "username";
	public static final String MAC = "mac";

}
