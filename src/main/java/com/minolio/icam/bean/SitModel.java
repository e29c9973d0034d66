/*
 * Plain holder of one sit's values: a code, an alias, a key, a link_channel, a ptz and its sit
 * number, each with a getter and setter and no checks. TerminalModel keeps these in a map keyed by
 * position.
 */
package com.minolio.icam.bean;

/**
 * 智能报警的一个传感器位置: one learned sit of a smart-alarm zone.
 */
public class SitModel {
	private int code;
	private String alias;
	private int key;
	private int link_channel;
	private int ptz;
	private int sit;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public int getLink_channel() {
		return link_channel;
	}

	public void setLink_channel(int link_channel) {
		this.link_channel = link_channel;
	}

	public int getPtz() {
		return ptz;
	}

	public void setPtz(int ptz) {
		this.ptz = ptz;
	}

	public int getSit() {
		return sit;
	}

	public void setSit(int sit) {
		this.sit = sit;
	}
}
