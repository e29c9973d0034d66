/*
 * Stand-in for the vendor's native camera SDK (DeviceSDK), written from its callers Device and
 * DeviceManager. No network and no real device: the devices are simulated, read from a JSON file
 * (system property "icam.devices", default "stubs/devices.json" relative to the working
 * directory; the file says what each entry holds). Every answer goes back through DeviceManager's
 * CallBack_* / callBackAudioData methods; params, snapshots and set results are answered on the
 * caller's thread, connection events, streams and LAN search come from their own threads.
 *
 * Session status (CallBack_Event): openDevice reports 0 (connecting), then
 *   100 online: the DID is a simulated device that is on, configured, and the login matches one
 *       of the user/pwd pairs of its users JSON (8195; the file's "user"/"password" seed user3/pwd3),
 *   10  offline: unknown DID, or a device that is off ("online": false) or not yet given Wi-Fi,
 *   101 wrong user name or password.
 * Params: a get (getDeviceParam) answers the device's stored JSON for the code (9985 = 8209);
 * a set stores the JSON merged into the JSON of its get code: 8194>8195, 8196>8197,
 * 8197>8211, 8198>8199, 8200>8201, 8210>8211, 8213>8214, 8215>8216, 8226>8225, 9986>8209 (= 9985),
 * 9994>9993, 9996>9995, 10005>10003, 10011>10012;
 * 8228 formats the card (8225 "used" 0, record files gone). A set answers 1, or 0 when the session
 * isn't online, the JSON doesn't parse, the code is unknown or listed in the device's "refuse".
 * Stored JSON keys (the screens read these):
 *   8193 network {ip, port, mask, gateway, dns1, dns2 (shown as the MAC), dhcp}
 *   8195 users {user1, pwd1, user2, pwd2, user3, pwd3}
 *   8197 ddns {service, host, user, pwd}          8199 ftp {server, port, user, pwd, dir, mode}
 *   8201 mail {sender, server, port, user, pwd, smtpupload, ssl, receiver1..receiver4}
 *   8209 alias / version {alias, sys_ver}
 *   8211 wifi now {enable, ssid, pwd, encrypt (0 none, 1 yes), authtype (0 open, 1 wep, 2 wpa, 3 wpa2), channel}
 *   8212 wifi scan {ap_number, ap_ssid[], ap_authtype[], ap_signal[] (0-100)}
 *   8214 date {now (device clock, epoch seconds; setting it moves the clock), tz (seconds east of UTC), ntp_enable, ntp_svr}
 *   8216 alarm {motion_armed, motion_sensitivity (1-10), input_armed, iolinkage, mail, snapshot, record}
 *   8225 sd card {status (0 none, 1 ready), total, used (MB), record_enable, record_cover, record_time (min)}
 *   8229 camera: camera params by number as a string key (setCameraParam): "6" frame rate, "13" bit rate, "14" LED (0 off, 1 on, 2 auto)
 *   9993 onvif {enable}                           9995 rtsp {enable, port}
 *   10003 smart alarm {zone_arming, zone[8] of {sit[4] of {code (2 learned, 0 empty), alias, key, link_channel, ptz}}}
 *         (zone 0 remote controls, alarm types 64-67; zone z>0 sit s raises type 64 + 4z + s)
 *   10012 language {language 0-4}                 10015 scene alarm codes {scene[] of {code (alarm type), alias}}
 * Firmware: setDeviceFirmware answers 10007 with 9 when "path" is a file whose length is
 * "file_size" and MD5 "md5", else 0; its version is the JSON's "version", else the file's first
 * line when it reads "version=X", else the file name without extension. systemUpgrade
 * {"confirm":1} then answers 10009 with 3 and the version becomes sys_ver (8209), else 0.
 * reboot counts and, as the app's restore-factory row expects, brings the login back to admin / "".
 * Record files: getRecordFile lists the files dated from the start of begin's day to the end of
 * end's day (the message list asks with begin = end = now, then a day earlier per pull).
 */
package com.minolio.icam.manager;

import android.graphics.Bitmap;

import com.minolio.icam.component.MyRender;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSDK {
	private static final int CONNECTING = 0, ONLINE = 100, OFFLINE = 10, WRONG_LOGIN = 101;
	private static final int W = 320, H = 240;
	private static final int[] SET_TO_GET = { 8194, 8195, 8196, 8197, 8197, 8211, 8198, 8199, 8200, 8201,
			8210, 8211, 8213, 8214, 8215, 8216, 8226, 8225, 9986, 8209, 9994, 9993, 9996, 9995, 10005, 10003,
			10011, 10012 };

	private static volatile DeviceManager cb;
	private static Object searchCb;
	private static int searchInit;
	private static long nextUserid = 1;
	private static Map<String, Sim> devices;
	private static final Map<Long, Session> sessions = new HashMap<Long, Session>();

	/** One simulated device. */
	static class Sim {
		String did, name, ip, mac;
		int port, type, smartConnect, busy, reboots;
		boolean on, unconfigured, lockOpen;
		long talkBytes, clockOffset;
		String firmware;
		Map<Integer, JSONObject> params = new HashMap<Integer, JSONObject>();
		List<Record> records = new ArrayList<Record>();
		Set<Integer> refuse = new HashSet<Integer>();

		Sim(JSONObject o) throws Exception {
			did = o.getString("did");
			name = o.optString("name", did);
			ip = o.optString("ip");
			mac = o.optString("mac");
			port = o.optInt("port", 80);
			type = o.optInt("type");
			on = o.optBoolean("online", true);
			unconfigured = o.optBoolean("unconfigured");
			JSONObject p = o.optJSONObject("params");
			for (Iterator<String> it = p == null ? new ArrayList<String>().iterator() : p.keys(); it.hasNext();) {
				String k = it.next();
				params.put(Integer.valueOf(k), new JSONObject(p.getJSONObject(k).toString()));
			}
			if (!params.containsKey(8195)) {
				setLogin(o.optString("user", "admin"), o.optString("password"));
			}
			JSONArray r = o.optJSONArray("records");
			for (int i = 0; r != null && i < r.length(); i++) {
				records.add(new Record(r.getJSONObject(i)));
			}
			JSONArray f = o.optJSONArray("refuse");
			for (int i = 0; f != null && i < f.length(); i++) {
				refuse.add(f.getInt(i));
			}
		}

		void setLogin(String user, String pwd) throws JSONException {
			params.put(8195, new JSONObject().put("user1", "").put("pwd1", "").put("user2", "").put("pwd2", "")
					.put("user3", user).put("pwd3", pwd));
		}

		boolean reachable() {
			return on && !unconfigured;
		}

		boolean accepts(String user, String pwd) {
			JSONObject u = params.get(8195);
			for (int i = 1; u != null && i <= 3; i++) {
				String name = u.optString("user" + i);
				if (name.length() > 0 && name.equals(user) && u.optString("pwd" + i).equals(pwd == null ? "" : pwd)) {
					return true;
				}
			}
			return false;
		}

		JSONObject param(int code) throws JSONException {
			JSONObject o = params.get(code);
			if (o == null) {
				params.put(code, o = new JSONObject());
			}
			return o;
		}

		boolean set(int code, JSONObject in) throws JSONException {
			if (code == 8228) {
				param(8225).put("used", 0);
				records.clear();
				return true;
			}
			int get = 0;
			for (int i = 0; i < SET_TO_GET.length; i += 2) {
				if (SET_TO_GET[i] == code) {
					get = SET_TO_GET[i + 1];
				}
			}
			if (get == 0) {
				return false;
			}
			if (code == 8213 && in.has("now")) {
				clockOffset = in.getLong("now") - System.currentTimeMillis() / 1000;
			}
			JSONObject o = param(get);
			for (Iterator<String> it = in.keys(); it.hasNext();) {
				String k = it.next();
				o.put(k, in.get(k));
			}
			return true;
		}

		String searchInfo() throws JSONException {
			return new JSONObject().put("Mac", mac).put("DeviceName", name).put("DeviceID", did).put("IP", ip)
					.put("Port", port).put("DeviceType", type).put("SmartConnect", smartConnect).toString();
		}
	}

	/** A record file on a simulated device's card; "time" may be "today HH:mm:ss" or "-Nd HH:mm:ss". */
	static class Record {
		String file;
		long time;
		int size;

		Record(JSONObject o) throws Exception {
			String t = o.getString("time");
			if (t.startsWith("today ") || t.startsWith("-")) {
				Calendar c = Calendar.getInstance();
				if (t.startsWith("-")) {
					c.add(Calendar.DATE, -Integer.parseInt(t.substring(1, t.indexOf('d'))));
				}
				t = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + t.substring(t.indexOf(' '));
			}
			time = format().parse(t).getTime();
			size = o.optInt("size");
			file = o.optString("file", new SimpleDateFormat("yyyyMMdd_HHmmss").format(time) + ".h264");
		}
	}

	/** One session a caller created with createDevice. */
	static class Session {
		String did, user, pwd;
		int status = -1;
		MyRender render;
		volatile boolean talking;
		volatile Thread video, audio;
	}

	private static SimpleDateFormat format() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	private static synchronized Map<String, Sim> devices() {
		if (devices == null) {
			devices = new LinkedHashMap<String, Sim>();
			String path = System.getProperty("icam.devices", "stubs/devices.json");
			try {
				StringBuilder sb = new StringBuilder();
				BufferedReader in = new BufferedReader(new FileReader(path));
				for (String line; (line = in.readLine()) != null;) {
					sb.append(line).append('\n');
				}
				in.close();
				JSONArray arr = new JSONObject(sb.toString()).getJSONArray("devices");
				for (int i = 0; i < arr.length(); i++) {
					Sim s = new Sim(arr.getJSONObject(i));
					devices.put(s.did, s);
				}
			} catch (Exception e) {
				System.out.println("DeviceSDK: cannot read devices from " + new File(path).getAbsolutePath() + ": " + e);
			}
		}
		return devices;
	}

	private static synchronized Sim sim(String did) {
		return did == null ? null : devices().get(did);
	}

	/** The device of a session that is online, else null. */
	private static synchronized Sim online(long userid) {
		Session s = sessions.get(userid);
		return s == null || s.status != ONLINE ? null : sim(s.did);
	}

	public static int initialize(String param) {
		devices();
		return 1;
	}

	public static void setCallback(DeviceManager callback) {
		cb = callback;
	}

	public static void networkDetect() {
	}

	public static void unInitialize() {
		stopAll();
		cb = null;
	}

	public static synchronized void initSearchDevice() {
		searchInit++;
	}

	public static synchronized void setSearchCallback(Object callback) {
		searchCb = callback;
	}

	public static synchronized void unInitSearchDevice() {
		searchInit = Math.max(0, searchInit - 1);
	}

	/** Each simulated device that is on answers once, 300 ms later, on a thread of its own. */
	public static synchronized void searchDevice() {
		if (searchInit == 0 || searchCb == null) {
			return;
		}
		final Object target = searchCb;
		new Thread("sim-search") {
			public void run() {
				try {
					Thread.sleep(300);
					List<String> infos = new ArrayList<String>();
					synchronized (DeviceSDK.class) {
						for (Sim d : devices().values()) {
							if (d.on) {
								infos.add(d.searchInfo());
							}
						}
					}
					Method m = target.getClass().getMethod("CallBack_SearchDevice", String.class);
					m.setAccessible(true);
					for (String info : infos) {
						m.invoke(target, info);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** Wi-Fi setup stand-ins call this: every unconfigured device joins the network. */
	public static synchronized void receiveWifiCredentials(String ssid, String pwd) {
		for (Sim d : devices().values()) {
			if (d.unconfigured) {
				d.unconfigured = false;
				d.smartConnect = 1;
				try {
					d.param(8211).put("enable", 1).put("ssid", ssid).put("pwd", pwd);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static synchronized long createDevice(String did, String user, String pwd) {
		Session s = new Session();
		s.did = did;
		s.user = user;
		s.pwd = pwd;
		sessions.put(nextUserid, s);
		return nextUserid++;
	}

	public static int openDevice(final long userid) {
		int status;
		synchronized (DeviceSDK.class) {
			Session s = sessions.get(userid);
			if (s == null) {
				return 0;
			}
			Sim d = sim(s.did);
			status = d == null || !d.reachable() ? OFFLINE : d.accepts(s.user, s.pwd) ? ONLINE : WRONG_LOGIN;
			s.status = status;
		}
		final DeviceManager m = cb;
		final int result = status;
		if (m != null) {
			// Like the native SDK, the connection is reported from the SDK's own thread after the call returns.
			new Thread() {
				public void run() {
					m.CallBack_Event(userid, CONNECTING);
					m.CallBack_Event(userid, result);
				}
			}.start();
		}
		return 1;
	}

	public static int closeDevice(long userid) {
		stopPlayStream(userid);
		stopPlayAudio(userid);
		synchronized (DeviceSDK.class) {
			Session s = sessions.get(userid);
			if (s == null) {
				return 0;
			}
			s.status = -1;
			s.talking = false;
			return 1;
		}
	}

	public static int destoryDevice(long userid) {
		int r = closeDevice(userid);
		synchronized (DeviceSDK.class) {
			sessions.remove(userid);
		}
		return r;
	}

	public static int getDeviceParam(long userid, int code) {
		String json;
		synchronized (DeviceSDK.class) {
			Sim d = online(userid);
			JSONObject o = d == null ? null : d.params.get(code == 9985 ? 8209 : code);
			if (o == null) {
				return 0;
			}
			try {
				if (code == 8214) {
					o.put("now", System.currentTimeMillis() / 1000 + d.clockOffset);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json = o.toString();
		}
		DeviceManager m = cb;
		if (m != null) {
			m.CallBack_GetParam(userid, code, json);
		}
		return 1;
	}

	public static int setDeviceParam(long userid, int code, String json) {
		int result = 0;
		synchronized (DeviceSDK.class) {
			Sim d = online(userid);
			if (d != null && !d.refuse.contains(code)) {
				try {
					result = d.set(code, new JSONObject(json)) ? 1 : 0;
				} catch (Exception e) {
					result = 0;
				}
			}
		}
		answerSet(userid, code, result);
		return result;
	}

	private static void answerSet(long userid, int code, int result) {
		DeviceManager m = cb;
		if (m != null) {
			m.CallBack_SetParam(userid, code, result);
		}
	}

	public static synchronized void setCameraParam(long userid, int param, int value) {
		Sim d = online(userid);
		try {
			if (d != null) {
				d.param(8229).put(String.valueOf(param), value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {"cmd":1} opens the lock, {"cmd":0} closes it. */
	public static synchronized void setDoorBellOnOff(long userid, String json) {
		Sim d = online(userid);
		try {
			if (d != null) {
				d.lockOpen = new JSONObject(json).getInt("cmd") == 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void setDoorBellBusy(long userid) {
		Sim d = online(userid);
		if (d != null) {
			d.busy++;
		}
	}

	public static synchronized void reboot(long userid) {
		Sim d = online(userid);
		try {
			if (d != null) {
				d.reboots++;
				d.setLogin("admin", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void setDeviceFirmware(long userid, String json) {
		int result = 0;
		synchronized (DeviceSDK.class) {
			Sim d = online(userid);
			try {
				JSONObject o = new JSONObject(json);
				File f = new File(o.getString("path"));
				if (d != null && f.isFile() && o.getLong("file_size") == f.length() && md5(f).equalsIgnoreCase(o.getString("md5"))) {
					String version = o.optString("version");
					if (version.length() == 0) {
						BufferedReader in = new BufferedReader(new FileReader(f));
						String line = in.readLine();
						in.close();
						String name = f.getName();
						version = line != null && line.startsWith("version=") ? line.substring(8).trim()
								: name.indexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
					}
					d.firmware = version;
					result = 9;
				}
			} catch (Exception e) {
				result = 0;
			}
		}
		answerSet(userid, 10007, result);
	}

	public static void systemUpgrade(long userid, String json) {
		int result = 0;
		synchronized (DeviceSDK.class) {
			Sim d = online(userid);
			try {
				if (d != null && d.firmware != null && new JSONObject(json).getInt("confirm") == 1) {
					d.param(8209).put("sys_ver", d.firmware);
					d.firmware = null;
					result = 3;
				}
			} catch (JSONException e) {
				result = 0;
			}
		}
		answerSet(userid, 10009, result);
	}

	private static String md5(File f) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(f);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			digest.update(buf, 0, n);
		}
		in.close();
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** The device's current picture: moving bars and a moving box, tinted by device type. */
	static byte[] frame(Sim d, long tick) {
		byte[] f = new byte[W * H * 3 / 2];
		int shift = (int) (tick * 4 % W), bx = (int) (tick * 6 % (W - 60)), by = (int) (tick * 3 % (H - 60));
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean box = x >= bx && x < bx + 60 && y >= by && y < by + 60;
				f[y * W + x] = (byte) (box ? 235 : 50 + ((x + shift) / 20 % 2) * 60 + y / 4);
			}
		}
		for (int i = 0; i < W * H / 4; i++) {
			f[W * H + i] = (byte) (90 + 37 * d.type);
			f[W * H * 5 / 4 + i] = (byte) (170 - 29 * d.type);
		}
		return f;
	}

	public static void getsnapShot(long userid) {
		Sim d = online(userid);
		if (d == null) {
			return;
		}
		byte[] f = frame(d, System.currentTimeMillis() / 100);
		int[] px = new int[W * H];
		for (int j = 0; j < H; j++) {
			for (int i = 0; i < W; i++) {
				int c = (j / 2) * (W / 2) + i / 2;
				int y = f[j * W + i] & 0xff, u = (f[W * H + c] & 0xff) - 128, v = (f[W * H * 5 / 4 + c] & 0xff) - 128;
				px[j * W + i] = 0xff000000 | clamp(y + 1.402 * v) << 16 | clamp(y - 0.344 * u - 0.714 * v) << 8 | clamp(y + 1.772 * u);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
		byte[] jpeg = out.toByteArray();
		DeviceManager m = cb;
		if (m != null) {
			m.CallBack_SnapShot(userid, jpeg, jpeg.length);
		}
	}

	private static int clamp(double value) {
		return value < 0 ? 0 : value > 255 ? 255 : (int) value;
	}

	public static synchronized void setRender(long userid, MyRender render) {
		Session s = sessions.get(userid);
		if (s != null) {
			s.render = render;
		}
	}

	/** Draws a 320x240 I420 frame every 100 ms for the session's MyRender and CallBack_VideoData. */
	public static synchronized void startPlayStream(final long userid, int streamType) {
		final Session s = sessions.get(userid);
		final Sim d = online(userid);
		if (d == null || s.video != null) {
			return;
		}
		s.video = new Thread("sim-video-" + userid) {
			public void run() {
				while (s.video == this) {
					byte[] f = frame(d, System.currentTimeMillis() / 100);
					MyRender render = s.render;
					if (render != null) {
						render.writeSample(f, W, H);
					}
					DeviceManager m = cb;
					if (m != null) {
						m.CallBack_VideoData(userid, f, f.length, 0);
					}
					pause(100);
				}
			}
		};
		s.video.start();
	}

	public static void stopPlayStream(long userid) {
		Session s = session(userid);
		if (s != null) {
			Thread t = s.video;
			s.video = null;
			join(t);
		}
	}

	/** Sends a 440 Hz tone as 8 kHz 16-bit mono PCM, 640 bytes every 40 ms. */
	public static synchronized void startPlayAudio(final long userid) {
		final Session s = sessions.get(userid);
		if (online(userid) == null || s.audio != null) {
			return;
		}
		s.audio = new Thread("sim-audio-" + userid) {
			public void run() {
				long n = 0;
				while (s.audio == this) {
					byte[] pcm = new byte[640];
					for (int i = 0; i < pcm.length; i += 2, n++) {
						int v = (int) (6000 * Math.sin(2 * Math.PI * 440 * n / 8000));
						pcm[i] = (byte) v;
						pcm[i + 1] = (byte) (v >> 8);
					}
					DeviceManager m = cb;
					if (m != null) {
						m.callBackAudioData(userid, pcm, pcm.length);
					}
					pause(40);
				}
			}
		};
		s.audio.start();
	}

	public static void stopPlayAudio(long userid) {
		Session s = session(userid);
		if (s != null) {
			Thread t = s.audio;
			s.audio = null;
			join(t);
		}
	}

	private static synchronized Session session(long userid) {
		return sessions.get(userid);
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void join(Thread t) {
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static synchronized void startTalk(long userid) {
		Session s = sessions.get(userid);
		if (s != null && online(userid) != null) {
			s.talking = true;
		}
	}

	public static synchronized void stopTalk(long userid) {
		Session s = sessions.get(userid);
		if (s != null) {
			s.talking = false;
		}
	}

	/** Talk data reaches the device while talk is on; the device keeps its byte count. */
	public static synchronized void sendTalkData(long userid, byte[] data, int len) {
		Session s = sessions.get(userid);
		Sim d = online(userid);
		if (s != null && s.talking && d != null && data != null) {
			d.talkBytes += Math.max(0, Math.min(len, data.length));
		}
	}

	/** Lists the record files dated from the start of begin's day to the end of end's day. */
	public static void getRecordFile(long userid, String begin, String end) {
		List<Record> hits = new ArrayList<Record>();
		synchronized (DeviceSDK.class) {
			Sim d = online(userid);
			if (d == null) {
				return;
			}
			try {
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
				long from = day.parse(begin).getTime();
				Calendar to = Calendar.getInstance();
				to.setTime(day.parse(end));
				to.add(Calendar.DATE, 1);
				for (Record r : d.records) {
					if (r.time >= from && r.time < to.getTimeInMillis()) {
						hits.add(r);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		Collections.sort(hits, new Comparator<Record>() {
			public int compare(Record a, Record b) {
				return a.time < b.time ? -1 : a.time > b.time ? 1 : 0;
			}
		});
		DeviceManager m = cb;
		for (Record r : hits) {
			if (m != null) {
				m.CallBack_RecordFileList(userid, hits.size(), r.file, format().format(r.time), r.size);
			}
		}
	}

	public static synchronized void deleteRecordFile(long userid, String fileName) {
		Sim d = online(userid);
		for (Iterator<Record> it = d == null ? null : d.records.iterator(); it != null && it.hasNext();) {
			if (it.next().file.equals(fileName)) {
				it.remove();
			}
		}
	}

	/** The simulated device raises an alarm: CallBack_AlarmMessage for each of its online sessions. */
	public static void raiseAlarm(String did, int type) {
		List<Long> ids = new ArrayList<Long>();
		synchronized (DeviceSDK.class) {
			for (Map.Entry<Long, Session> e : sessions.entrySet()) {
				if (did != null && did.equals(e.getValue().did) && e.getValue().status == ONLINE) {
					ids.add(e.getKey());
				}
			}
		}
		DeviceManager m = cb;
		for (long id : ids) {
			if (m != null) {
				m.CallBack_AlarmMessage(id, type);
			}
		}
	}

	private static void stopAll() {
		List<Long> ids;
		synchronized (DeviceSDK.class) {
			ids = new ArrayList<Long>(sessions.keySet());
		}
		for (long id : ids) {
			stopPlayStream(id);
			stopPlayAudio(id);
		}
	}

	// Test readers: the simulated devices' state.

	/** Stops the streams, drops the sessions and search, and reloads the devices file. */
	public static void reset() {
		stopAll();
		synchronized (DeviceSDK.class) {
			sessions.clear();
			searchCb = null;
			searchInit = 0;
			devices = null;
			devices();
		}
	}

	public static synchronized long talkBytes(String did) {
		Sim d = sim(did);
		return d == null ? 0 : d.talkBytes;
	}

	public static synchronized boolean isLockOpen(String did) {
		Sim d = sim(did);
		return d != null && d.lockOpen;
	}

	public static synchronized int busyCount(String did) {
		Sim d = sim(did);
		return d == null ? 0 : d.busy;
	}

	public static synchronized int rebootCount(String did) {
		Sim d = sim(did);
		return d == null ? 0 : d.reboots;
	}

	/** The device's stored JSON for a get code (9985 = 8209), null if none. */
	public static synchronized String storedParam(String did, int code) {
		Sim d = sim(did);
		JSONObject o = d == null ? null : d.params.get(code == 9985 ? 8209 : code);
		return o == null ? null : o.toString();
	}
}
