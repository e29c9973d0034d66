/*
 * Robolectric tests of the device settings menu and of the FTP, DDNS, smart alarm and LED screens,
 * reached the way a user reaches them. A DeviceSettingActivity is built for a device id, one of
 * its rows is clicked, and next() builds the activity that click asked to start. Four devices of
 * types 0, 4, 3 and 1 are saved before the device manager initializes. Each save goes through
 * fun_item and reports by toast; the screen finishes only on success.
 */
package com.minolio.icam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.fragment.MainActivity;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.DeviceDao;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21, 22, 24: the settings menu; the FTP, DDNS, smart alarm and LED screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreens3Test {
	private static final String CAM = "ICAM-000201-BBBBB", BELL = "DBEL-000101-AAAAA", SMART = "SCAM-000301-CCCCC",
			WVR = "WVR-000601-FFFFF";
	private Application app;

	@Before
	public void setUp() {
		// Stores, the manager singleton and the simulated SDK are all reset before devices are
		// saved, so the new manager sees exactly these four devices.
		TestSupport.resetStores();
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		app = RuntimeEnvironment.getApplication();
		save(CAM, 0, "admin123");
		save(BELL, 4, "123456");
		save(SMART, 3, "888888");
		// WVR is saved with an empty password and type 1; the menu test expects its language row
		// hidden.
		save(WVR, 1, "");
		DeviceManager.getDeviceManager(app).initialize(); // the service's part
	}

	private void save(String did, int type, String pwd) {
		DeviceModel m = new DeviceModel();
		m.setDevID(did);
		m.setDevName(did);
		m.setDeviceType(type);
		m.setUsername("admin");
		m.setPassword(pwd);
		DeviceDao.getInstance(app).saveDevice(m);
	}

	/**
	 * Takes the latest start request recorded on the application and builds that activity from the
	 * same intent, so its extras arrive. It throws if no activity was started.
	 */
	private Activity next() throws Exception {
		Intent i = shadowOf(app).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		TestSupport.idle();
		return a;
	}

	private Activity settings(String did) {
		return Robolectric.buildActivity(DeviceSettingActivity.class, new Intent(app, DeviceSettingActivity.class).putExtra("did", did)).setup().get();
	}

	/**
	 * Each call builds a fresh menu for the device, clicks one row and returns the screen that row
	 * opened.
	 */
	private Activity row(String did, int id) throws Exception {
		settings(did).findViewById(id).performClick();
		return next();
	}

	/**
	 * Idling 5000 ms gives the save's delayed replies and time-outs room to run before the toast
	 * is read. A success must finish the screen and a failure must keep it.
	 */
	private static void saveReports(Activity a, boolean ok) {
		a.findViewById(R.id.fun_item).performClick();
		TestSupport.idleFor(5000);
		assertEquals(a.getString(ok ? R.string.settings3_success : R.string.settings3_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(ok, a.isFinishing());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static JSONObject stored(String did, int code) throws Exception {
		return new JSONObject(DeviceSDK.storedParam(did, code));
	}

	@Test
	public void editRowOpensTheMenuAndItsRowsTheirScreens() throws Exception {
		// The main screen's fun_item opens the edit list, and its first row belongs to CAM, as the
		// did check below confirms.
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.fun_item).performClick();
		ListView list = (ListView) next().findViewById(R.id.list_edit_devices);
		list.getAdapter().getView(0, null, list).performClick();
		Activity menu = (DeviceSettingActivity) next();
		assertEquals(CAM, menu.getIntent().getStringExtra("did"));
		// The rows in the layout's order; the last one, restore factory, opens no screen.
		ViewGroup rows = (ViewGroup) menu.findViewById(R.id.setting_wifi).getParent();
		// Each name gets the package prefix and the "Activity" suffix. The i-th child of the rows'
		// parent must start that class with CAM's id, so the layout order and this list must
		// change together.
		String[] screens = ("SettingWifi SettingUser SettingAlarm SettingSmartAlarm SettingMail SettingFtp SettingSdcard SettingDate "
				+ "SettingDDNS SettingOnvif SettingLed NetworkInfo SettingAlias DoorbellLanguageSetting Update").split(" ");
		for (int i = 0; i < screens.length; i++) {
			rows.getChildAt(i).performClick();
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(CAM + " com.minolio.icam.activity." + screens[i] + "Activity",
					intent.getStringExtra("did") + " " + intent.getComponent().getClassName());
		}
		String[] dids = { CAM, BELL, SMART, WVR };
		for (int i = 0; i < dids.length; i++) {
			// Only the first three ids (CAM, BELL and SMART) show the language row; WVR's row must
			// be GONE.
			assertEquals(dids[i], i < 3 ? View.VISIBLE : View.GONE, settings(dids[i]).findViewById(R.id.setting_language).getVisibility());
		}
	}

	@Test
	public void restoreFactoryRebootsAndStoresAdminWithoutPassword() throws Exception {
		final Activity a = settings(CAM);
		// The confirmed restore finishes the screen off the main flow, so the test waits for it.
		// The stored login then reads "admin " because the password is now empty. The device is
		// rebooted exactly once and must come back to status 100.
		a.findViewById(R.id.restore_factory).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> a.isFinishing());
		assertEquals(1, DeviceSDK.rebootCount(CAM));
		DeviceModel m = DeviceDao.getInstance(app).queryDevices().get(0);
		assertEquals("admin ", m.getUsername() + " " + m.getPassword());
		TestSupport.await(() -> DeviceManager.getDeviceManager(app).getDevice(CAM).getStatus() == 100);
	}

	@Test
	public void theFourScreensReadSaveAndReport() throws Exception {
		Activity a = row(CAM, R.id.setting_ftp);
		// The server, port and directory come from the simulated camera's FTP parameter.
		assertEquals("ftp.example.com 21 /upload", text(a, R.id.ftp_edit_server) + " " + text(a, R.id.ftp_edit_port) + " " + text(a, R.id.ftp_edit_dir));
		((TextView) a.findViewById(R.id.ftp_edit_dir)).setText("/cam");
		((CheckBox) a.findViewById(R.id.ftp_cbx_passive)).setChecked(true);
		saveReports(a, true);
		// The FTP screen saves under 8199, and checking passive stores mode 1.
		assertEquals("/cam 1", stored(CAM, 8199).getString("dir") + " " + stored(CAM, 8199).getInt("mode"));

		a = row(CAM, R.id.setting_ddns);
		Spinner service = (Spinner) a.findViewById(R.id.ddns_spinner_service);
		// The service spinner starts at position 1; after setSelection(2), the stored service is
		// 2, so the stored number is the spinner position.
		assertEquals("1 garden.dyndns.org", service.getSelectedItemPosition() + " " + text(a, R.id.ddns_edit_host));
		service.setSelection(2);
		((TextView) a.findViewById(R.id.ddns_edit_host)).setText("garden.no-ip.com");
		saveReports(a, true);
		assertEquals("2 garden.no-ip.com", stored(CAM, 8197).getInt("service") + " " + stored(CAM, 8197).getString("host"));

		a = row(SMART, R.id.setting_smart_alarm);
		CheckBox armed = (CheckBox) a.findViewById(R.id.smart_cbx_armed);
		ListView sits = (ListView) a.findViewById(R.id.smart_sit_list);
		assertTrue(armed.isChecked());
		assertEquals(5, sits.getCount());
		// Position 2 is the third row. Its dialog's view is the alias field, and the row text
		// becomes "Hall No.1: Stairs PIR" once confirmed.
		sits.performItemClick(null, 2, 2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((TextView) shadowOf(dialog).getView()).setText("Stairs PIR");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("Hall No.1: Stairs PIR", sits.getItemAtPosition(2));
		armed.setChecked(false);
		saveReports(a, true);
		// The alias lands in the first sit of zone 2, the same index as the clicked list row.
		// Unchecking armed stores zone_arming 0.
		JSONObject smart = stored(SMART, 10003);
		assertEquals("0 Stairs PIR", smart.getInt("zone_arming") + " " + smart.getJSONArray("zone").getJSONObject(2)
				.getJSONArray("sit").getJSONObject(0).getString("alias"));

		a = row(CAM, R.id.setting_led);
		RadioGroup led = (RadioGroup) a.findViewById(R.id.led_group);
		// The LED group starts on auto; choosing off stores 0 under the string key "14" of
		// parameter 8229.
		assertEquals(R.id.led_radio_auto, led.getCheckedRadioButtonId());
		led.check(R.id.led_radio_off);
		saveReports(a, true);
		assertEquals(0, stored(CAM, 8229).getInt("14"));
	}

	@Test
	public void failedSavesReportAndKeepTheScreen() throws Exception {
		// The device goes offline after the read: a set answers 0, the LED's read-back never comes.
		long userid = DeviceManager.getDeviceManager(app).getDevice(SMART).getUserid();
		// The device is closed only after the screen has read its values, and reopened after each
		// save, so the next screen can read again. The same session id from before the loop is
		// used every time.
		for (int id : new int[] { R.id.setting_ftp, R.id.setting_ddns, R.id.setting_smart_alarm, R.id.setting_led }) {
			Activity a = row(SMART, id);
			DeviceSDK.closeDevice(userid);
			saveReports(a, false);
			DeviceSDK.openDevice(userid);
		}
	}
}
