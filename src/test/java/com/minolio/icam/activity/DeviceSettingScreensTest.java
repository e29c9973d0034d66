/*
 * Drives the device settings screens under Robolectric against a simulated device layer whose
 * devices come from stubs/devices.json. Each test first calls connect, which stores two devices
 * and rewrites the device file for the simulated SDK, then opens screens by their "did" extra. It
 * presses save and checks both the toast and whether the screen closes, then reads back what
 * reached the device through DeviceSDK.storedParam. setUp clears the stores, the DeviceManager
 * singleton and the SDK state so nothing connected in another test carries over. tearDown drops
 * the icam.devices property so it doesn't leak past this class.
 */
package com.minolio.icam.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.DeviceDao;
import com.minolio.icam.util.FileHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Job 23: the device settings screens against the simulated devices of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingScreensTest {
	/**
	 * The tests assume both dids are among the first two entries of stubs/devices.json, since
	 * connect stores only those.
	 */
	private static final String CAM = "ICAM-000201-BBBBB";
	private static final String BELL = "DBEL-000101-AAAAA";
	private Application app;

	@Before
	public void setUp() {
		TestSupport.resetStores();
		// Clearing the static instance makes getDeviceManager build a new manager over the
		// just-reset stores instead of reusing one from another test.
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		System.clearProperty("icam.devices");
	}

	/** Stores the first two simulated devices and connects them; the device file refuses the given set codes. */
	private void connect(int... refuse) throws Exception {
		// The whole file is parsed, and the copy written below keeps every entry, but only entries
		// 0 and 1 are saved to DeviceDao and given a refuse list.
		JSONObject all = new JSONObject(new String(Files.readAllBytes(new File("stubs/devices.json").toPath()), "UTF-8"));
		JSONArray list = all.getJSONArray("devices");
		for (int i = 0; i < 2; i++) {
			JSONObject d = list.getJSONObject(i);
			DeviceModel m = new DeviceModel();
			m.setDevID(d.getString("did"));
			m.setDevName(d.getString("name"));
			m.setUsername(d.getString("user"));
			m.setPassword(d.getString("password"));
			m.setDeviceType(d.getInt("type"));
			DeviceDao.getInstance(app).saveDevice(m);
			// With no arguments, refuse is an empty array, so the simulated devices accept every
			// save; the codes land in the in-memory JSON that is written out below.
			d.put("refuse", new JSONArray(refuse));
		}
		// A temp file keeps stubs/devices.json untouched; deleteOnExit removes it when the JVM
		// ends.
		File f = File.createTempFile("devices", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), all.toString().getBytes("UTF-8"));
		System.setProperty("icam.devices", f.getPath());
		// The SDK is reset after the property points at the rewritten file and before the manager
		// initializes, so the connections are made with the refuse lists in place.
		DeviceSDK.reset();
		DeviceManager.getDeviceManager(app).initialize();
	}

	private <T extends Activity> T open(Class<T> cls, String did) {
		// setup runs the screen through create, start and resume; idling then lets the values
		// loaded on open reach the views before the test reads them.
		T a = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("did", did)).setup().get();
		TestSupport.idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The save item is fun_item; idling lets the result toast and any finish happen before the
	 * checks. Closes is true for an accepted save and false for a refused one.
	 */
	private static void save(Activity a, int toast, boolean closes) {
		a.findViewById(R.id.fun_item).performClick();
		TestSupport.idle();
		assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
		assertEquals(closes, a.isFinishing());
	}

	private void pick(Activity a, int button, int row) {
		a.findViewById(button).performClick();
		// The drop-down opens as a popup window, so the row is looked up in the latest popup's
		// content rather than in the activity.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(row).performClick();
	}

	private String storedName(String did) {
		for (DeviceModel m : DeviceDao.getInstance(app).queryDevices()) {
			if (m.getDevID().equals(did)) return m.getDevName();
		}
		// Null means no stored device has this did.
		return null;
	}

	private static JSONObject stored(String did, int code) throws Exception {
		// Reads the JSON the simulated SDK kept for this device and parameter code, which is what
		// a save actually sent.
		return new JSONObject(DeviceSDK.storedParam(did, code));
	}

	@Test
	public void savedChangesReachTheDeviceAndCloseTheScreens() throws Exception {
		connect();
		Activity a = open(SettingAliasActivity.class, CAM);
		// "Garden" is the alias read from the device when the screen opens.
		assertEquals("Garden", text(a, R.id.camera_alias_edt));
		((TextView) a.findViewById(R.id.camera_alias_edt)).setText("Backyard");
		save(a, R.string.alias_setting_success, true);
		// One save must update three places: the device's parameter 8209, the stored DeviceModel
		// and the manager's in-memory model.
		assertEquals("Backyard", stored(CAM, 8209).getString("alias"));
		assertEquals("Backyard", storedName(CAM));
		assertEquals("Backyard", DeviceManager.getDeviceManager(app).getDevice(CAM).getDeviceModel().getDevName());

		a = open(SettingMailActivity.class, CAM);
		assertEquals("smtp.example.com", text(a, R.id.mail_edit_smtp_server));
		assertEquals("NONE", text(a, R.id.mail_edit_ssl));
		assertEquals("mailpass", text(a, R.id.mail_edit_smtp_pwd));
		pick(a, R.id.mail_img_smtp_down, R.id.mail_gmail);
		pick(a, R.id.mail_img_ssl_down, R.id.mail_ssl_tsl);
		// Picking the gmail server fills the port with 465 without the port field being touched;
		// the stored ssl value for the SSL/TLS row is 2, and the password read on open is sent
		// back unchanged.
		assertEquals("465", text(a, R.id.mail_edit_smtp_port));
		save(a, R.string.mail_setting_success, true);
		JSONObject mail = stored(CAM, 8201);
		assertEquals("smtp.gmail.com 465 2 mailpass",
				mail.getString("server") + " " + mail.getInt("port") + " " + mail.getInt("ssl") + " " + mail.getString("pwd"));

		a = open(SettingOnvifActivity.class, CAM);
		assertTrue(((CheckBox) a.findViewById(R.id.cbx_onvif_open)).isChecked());
		assertEquals("554", text(a, R.id.nas_rtsp_port_edt));
		((CheckBox) a.findViewById(R.id.cbx_rtsp_allow)).setChecked(false);
		// ONVIF and RTSP are two settings, but one save must show exactly one toast: the count
		// rises by one, from toasts to toasts + 1.
		int toasts = ShadowToast.shownToastCount();
		save(a, R.string.alias_setting_success, true);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// Only RTSP was unchecked: its enable becomes 0 while its port stays 554, and ONVIF under
		// 9993 stays enabled at 1.
		assertEquals(0, stored(CAM, 9995).getInt("enable"));
		assertEquals(554, stored(CAM, 9995).getInt("port"));
		assertEquals(1, stored(CAM, 9993).getInt("enable"));

		a = open(NetworkInfoActivity.class, CAM);
		assertEquals("192.168.1.102:81", text(a, R.id.network_ip));
		assertEquals("00:1A:2B:00:02:01", text(a, R.id.network_mac));

		a = open(DoorbellLanguageSettingActivity.class, BELL);
		// On open, en_item carries an image, marking the language the device reports; stored
		// language 1 is what the refused test later expects to stay.
		assertNotNull(((ImageView) a.findViewById(R.id.en_item)).getDrawable());
		a.findViewById(R.id.fr_view).performClick();
		save(a, R.string.alias_setting_success, true);
		assertEquals(4, stored(BELL, 10012).getInt("language"));
	}

	@Test
	public void refusedSavesShowTheFailureToastAndKeepTheScreen() throws Exception {
		// The refused codes differ from the codes read back through stored, so the stored
		// parameters keep their device-file values when a set is refused.
		connect(9986, 8200, 9994, 10011);
		Activity a = open(SettingAliasActivity.class, CAM);
		((TextView) a.findViewById(R.id.camera_alias_edt)).setText("Backyard");
		save(a, R.string.alias_setting_failes, false);
		// A refused alias save leaves the stored name as it was.
		assertEquals("Garden", storedName(CAM));
		save(open(SettingMailActivity.class, CAM), R.string.mail_setting_failed, false);
		save(open(SettingOnvifActivity.class, CAM), R.string.alias_setting_failes, false);
		save(open(DoorbellLanguageSettingActivity.class, BELL), R.string.alias_setting_failes, false);
		assertEquals(1, stored(BELL, 10012).getInt("language"));
	}

	/** Needs -Djdk.net.hosts.file=stubs/firmware/hosts: firmware.example is served from stubs/firmware on port 80. */
	@Test
	public void firmwareUpdateDownloadsTransfersAndConfirms() throws Exception {
		// Binds loopback port 80 and serves any path straight from stubs/firmware, so the host
		// name must resolve to loopback via the hosts file named above.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", ex -> {
			byte[] body = Files.readAllBytes(new File("stubs/firmware", ex.getRequestURI().getPath()).toPath());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			// Mounted storage and the firmware file's parent directory must both exist before the
			// screen downloads into SYSTEM_FIRMWARE_PATH.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			new File(FileHelper.SYSTEM_FIRMWARE_PATH).getParentFile().mkdirs();
			connect();
			Activity a = open(UpdateActivity.class, BELL);
			assertEquals("2.0.1.3", text(a, R.id.device_firmwave));
			// The newest version is fetched in the background, so the test polls until the field
			// is filled before comparing it.
			TestSupport.await(() -> text(a, R.id.new_firmwave).length() > 0);
			assertEquals("2.0.1.8", text(a, R.id.new_firmwave).trim());
			a.findViewById(R.id.update_firmware).performClick();
			TestSupport.await(() -> a.isFinishing());
			assertEquals(a.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
			assertArrayEquals(Files.readAllBytes(new File("stubs/firmware/app/dbell.bin").toPath()),
					Files.readAllBytes(new File(FileHelper.SYSTEM_FIRMWARE_PATH).toPath()));
			assertEquals("2.0.1.8", stored(BELL, 8209).getString("sys_ver"));

			server.stop(0); // no server: the failure is reported
			// With the server stopped, a new update screen's background fetch fails and the
			// update_failed toast is awaited.
			Activity b = open(UpdateActivity.class, BELL);
			TestSupport.await(() -> b.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Also stops the server when an assertion fails before the stop above.
			server.stop(0);
		}
	}
}
