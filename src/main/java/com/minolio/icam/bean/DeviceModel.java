/*
 * Plain holder for one device: its identifiers, name, network address, login and type code, with a
 * getter and setter per field and no checks. Being Serializable lets it travel whole, for example
 * as an Intent extra.
 */
package com.minolio.icam.bean;

import java.io.Serializable;

public class DeviceModel implements Serializable {
	/**
	 * Fixed, so adding a field keeps older serialized forms readable; change it only to make them
	 * incompatible.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String devID;
	private String devName;
	private String devIP;
	private String devMac;
	private int port;
	private String username;
	private String password;
	/**
	 * Read by SearchCameraAdapter to choose the row icon; a code it does not list shows as a
	 * camera.
	 */
	private int deviceType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDevID() {
		return devID;
	}

	public void setDevID(String devID) {
		this.devID = devID;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getDevIP() {
		return devIP;
	}

	public void setDevIP(String devIP) {
		this.devIP = devIP;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
}
