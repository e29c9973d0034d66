/*
 * getData hands out the live map itself, so callers add and read sits on it directly; it starts
 * empty and is never null.
 */
package com.minolio.icam.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 智能报警的一个区域: the sits of one smart-alarm zone, keyed by their position in the zone.
 */
public class TerminalModel {
	private Map<Integer, SitModel> data = new HashMap<Integer, SitModel>();

	public Map<Integer, SitModel> getData() {
		return data;
	}
}
