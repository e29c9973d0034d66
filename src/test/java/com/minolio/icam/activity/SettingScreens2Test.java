/*
 * Robolectric tests for the wifi, user, alarm, SD card and date setting screens. Each test opens a
 * screen on a device id passed in the "did" extra and checks the values read from the simulated
 * device. It then edits them and saves through the fun_item button, and checks the toast, whether
 * the screen finished and the parameter JSON the device stored. setUp writes a temporary copy of
 * stubs/devices.json in which one doorbell refuses those saves, points the icam.devices property
 * at it and stores both devices before the device manager initializes. The last test drives all
 * five screens against that refusing device.
 */
package com.minolio.icam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.component.wheelview.WheelView;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.DeviceDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Every test starts from empty stores and a new DeviceManager singleton, and tearDown clears the
 * property, resets the SDK and deletes the temp file, so no test reads another's device list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreens2Test {
	/**
	 * This device accepts every save, and stored() reads parameters from this device only.
	 */
	private static final String CAM = "ICAM-000201-BBBBB";
	/** Refuses the saves of these screens: its "refuse" list in the test's copy of the devices. */
	private static final String REFUSING = "DBEL-000101-AAAAA";
	private Application app;
	private File devices;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStores();
		// Clearing the static instance makes getDeviceManager build a new manager later in setUp,
		// so a manager left by an earlier test is not reused.
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/devices.json")), "UTF-8"));
		JSONArray list = all.getJSONArray("devices");
		// Only the entry whose did matches REFUSING gets the refuse array; every other entry is
		// written back exactly as read.
		for (int i = 0; i < list.length(); i++) {
			if (REFUSING.equals(list.getJSONObject(i).getString("did"))) {
				list.getJSONObject(i).put("refuse", new JSONArray("[8210, 8194, 8215, 8226, 8213]"));
			}
		}
		// The edited JSON goes to a new temp file, so stubs/devices.json on disk is never changed.
		devices = File.createTempFile("devices", ".json");
		Files.write(devices.toPath(), all.toString().getBytes("UTF-8"));
		// The property is set before DeviceSDK.reset and before the manager initializes, so both
		// of those steps run after this copy is in place.
		System.setProperty("icam.devices", devices.getPath());
		DeviceSDK.reset();
		app = RuntimeEnvironment.getApplication();
		// The two devices are saved with different passwords, so the user test can tell whether a
		// password change reached only CAM.
		save(CAM, "admin123");
		save(REFUSING, "123456");
		DeviceManager.getDeviceManager(app).initialize();
	}

	@After
	public void tearDown() {
		System.clearProperty("icam.devices");
		DeviceSDK.reset();
		devices.delete();
	}

	private void save(String did, String pwd) {
		DeviceModel m = new DeviceModel();
		m.setDevID(did);
		m.setUsername("admin");
		m.setPassword(pwd);
		DeviceDao.getInstance(app).saveDevice(m);
	}

	/**
	 * Builds the screen with the id in the "did" extra, runs it through setup to resumed, then
	 * idles so the values read from the device are in the views before a test reads them.
	 */
	private Activity open(Class<? extends Activity> cls, String did) {
		Activity a = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("did", did)).setup().get();
		TestSupport.idle();
		return a;
	}

	/**
	 * Callers read the stored parameters only after this returns. By then the success toast has
	 * shown and the screen is finishing.
	 */
	private void saveOk(Activity a) {
		a.findViewById(R.id.fun_item).performClick();
		TestSupport.idle();
		assertEquals(app.getString(R.string.settings2_success), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	/**
	 * storedParam returns the saved parameter as a JSON string for CAM under the given code; the
	 * parse throws if nothing usable was stored.
	 */
	private static JSONObject stored(int code) throws Exception {
		return new JSONObject(DeviceSDK.storedParam(CAM, code));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void wifiShowsTheNetworkAndSavesAPickedOneWithItsPassword() throws Exception {
		// The connected network name comes from the device's current settings, and the list holds
		// the three networks its scan reports.
		Activity a = open(SettingWifiActivity.class, CAM);
		assertEquals("HomeNet", text(a, R.id.wifi_ssid_text));
		ListView list = (ListView) a.findViewById(R.id.wifi_scan_list);
		assertEquals(3, list.getAdapter().getCount());
		// Position 1 is the second scanned network. Clicking it opens a dialog whose only view is
		// the password field, and confirming picks that network for the save.
		list.performItemClick(null, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("neighbour-pass");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		saveOk(a);
		// The wifi screen saves under parameter 8211; both the picked network and the typed
		// password must be there.
		JSONObject wifi = stored(8211);
		assertEquals("Neighbour", wifi.getString("ssid"));
		assertEquals("neighbour-pass", wifi.getString("pwd"));
	}

	@Test
	public void changedUserLoginIsStoredAndTheDeviceReconnectsWithIt() throws Exception {
		// The session id is taken before the screen opens, so the comparison afterwards proves the
		// device logged in again.
		Device device = DeviceManager.getDeviceManager(app).getDevice(CAM);
		long oldSession = device.getUserid();
		Activity a = open(SettingUserActivity.class, CAM);
		assertEquals("admin", text(a, R.id.user_edit_name3));
		assertEquals("admin123", text(a, R.id.user_edit_pwd3));
		((EditText) a.findViewById(R.id.user_edit_pwd3)).setText("new-pass");
		saveOk(a);
		assertEquals("new-pass", stored(8195).getString("pwd3"));
		for (DeviceModel m : DeviceDao.getInstance(app).queryDevices()) {
			// For each saved device the password must equal "new-pass" exactly when the id is CAM,
			// so REFUSING keeps "123456". The device id labels a failing row.
			assertEquals(m.getDevID(), CAM.equals(m.getDevID()), "new-pass".equals(m.getPassword()));
		}
		assertNotEquals(oldSession, device.getUserid());
		// The reconnected device must reach status 100 again after its new login.
		assertEquals(100, device.getStatus());
	}

	@Test
	public void alarmFillsAndSaves() throws Exception {
		Activity a = open(SettingAlarmActivity.class, CAM);
		SeekBar sensitivity = (SeekBar) a.findViewById(R.id.alarm_seek_sensitivity);
		assertTrue(((CheckBox) a.findViewById(R.id.alarm_cbx_motion)).isChecked());
		// The bar starts at 4 and is moved to 8, and the stored value is 9, so the screen stores
		// progress plus one.
		assertEquals(4, sensitivity.getProgress());
		sensitivity.setProgress(8);
		((CheckBox) a.findViewById(R.id.alarm_cbx_input)).setChecked(true);
		saveOk(a);
		JSONObject alarm = stored(8216);
		assertEquals(9, alarm.getInt("motion_sensitivity"));
		// Checking the input box stores 1 under input_armed.
		assertEquals(1, alarm.getInt("input_armed"));
	}

	@Test
	public void sdCardFormatsKeepingTheScreenAndSavesRecording() throws Exception {
		Activity a = open(SettingSdcardActivity.class, CAM);
		// Before formatting, the free text is built from 7580 - 1240 = 6340; after the format it
		// shows 7580, so the used 1240 is gone.
		assertEquals(app.getString(R.string.settings2_sd_free, 7580 - 1240), text(a, R.id.sd_free_text));
		CheckBox record = (CheckBox) a.findViewById(R.id.sd_cbx_record);
		a.findViewById(R.id.sd_btn_format).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(app.getString(R.string.settings2_sd_format_done), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.settings2_sd_free, 7580), text(a, R.id.sd_free_text));
		// The format reports through its own toast but leaves the screen open; only the save below
		// closes it.
		assertFalse(a.isFinishing());
		record.setChecked(false);
		saveOk(a);
		assertEquals(0, stored(8225).getInt("record_enable"));
	}

	@Test
	public void dateZoneIsPickedOnTheWheelAndSaved() throws Exception {
		Activity a = open(SettingDateActivity.class, CAM);
		WheelView wheel = (WheelView) a.findViewById(R.id.date_wheel_zone);
		// The wheel opens on the entry starting with GMT+08:00. One step back must store tz = 7 *
		// 3600 = 25200, so tz is kept in seconds east of GMT.
		assertTrue(wheel.getAdapter().getItem(wheel.getCurrentItem()).startsWith("GMT+08:00"));
		assertEquals("pool.ntp.org", text(a, R.id.date_edit_ntp_server));
		wheel.setCurrentItem(wheel.getCurrentItem() - 1);
		((CheckBox) a.findViewById(R.id.date_cbx_ntp)).setChecked(false);
		saveOk(a);
		JSONObject date = stored(8214);
		assertEquals(7 * 3600, date.getInt("tz"));
		// Unchecking NTP stores 0 under ntp_enable.
		assertEquals(0, date.getInt("ntp_enable"));
	}

	@Test
	public void refusedSavesShowTheFailureToastAndKeepTheScreen() {
		// Each screen is opened on REFUSING and saved once. The toast count must rise by exactly
		// one, the latest toast must be the failure text and the screen must stay open. The
		// class's simple name labels which screen failed.
		for (Class<? extends Activity> cls : Arrays.asList(SettingWifiActivity.class, SettingUserActivity.class,
				SettingAlarmActivity.class, SettingSdcardActivity.class, SettingDateActivity.class)) {
			Activity a = open(cls, REFUSING);
			int toasts = ShadowToast.shownToastCount();
			a.findViewById(R.id.fun_item).performClick();
			TestSupport.idle();
			assertEquals(cls.getSimpleName(), toasts + 1, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.settings2_failed), ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
	}
}
