/*
 * Adds devices the ways the app offers: typing the form, picking a type, scanning a QR code,
 * searching the network, and Wi-Fi or voice setup. Answers come from the simulated devices
 * described in stubs/devices.json. Each test starts from new stores, a new DeviceManager and a
 * reset DeviceSDK, with the phone joined to the Wi-Fi network HomeNet. Results between screens are
 * delivered by hand: next() keeps the intent that started a screen, and receiveResult hands that
 * screen's result back to the form.
 */
package com.minolio.icam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mediatek.elian.ElianNative;
import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.fragment.MainActivity;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.DeviceDao;
import com.minolio.icam.zxingtwodimensioncode.CaptureActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 17-20: adding devices, on the simulated devices of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	/**
	 * CAM is a simulated camera that is switched on; NEW is the device that receives Wi-Fi
	 * credentials and is also encoded in the QR code.
	 */
	private static final String CAM = "ICAM-000201-BBBBB", NEW = "ICAM-000401-DDDDD";
	private Application app;
	private Intent started;

	@Before
	public void setUp() {
		// Fresh stores, manager and simulated devices, so devices saved by another test don't
		// count toward limits or duplicates.
		TestSupport.resetStores();
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet"); // the phone's Wi-Fi
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Builds the activity the last start asked for. */
	private Activity next() throws Exception {
		// Keeps the starting intent in started, so receiveResult can match the result to its
		// request.
		Intent i = started = shadowOf(app).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		// Runs what the new screen posted while starting, such as filled-in fields.
		TestSupport.idle();
		return a;
	}

	private static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Fills the name and ID fields and taps save; the other fields keep whatever they held.
	 */
	private static void save(Activity a, String name, String did) {
		set(a, R.id.add_edit_camera_name, name);
		set(a, R.id.add_edit_camera_id, did);
		a.findViewById(R.id.fun_item).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the add button of the device list and picks a row of its dialog. */
	private Activity add(MainActivity main, int row) throws Exception {
		// The add button shows a dialog of ways to add; row 0 opens the form, and row 1 leads to a
		// screen with a Wi-Fi button.
		main.findViewById(R.id.add_item).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		return next();
	}

	@Test
	public void deviceAddedByHandIsListedAndConnects() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DeviceManager.getDeviceManager(app).initialize(); // the service's part
		// The Wi-Fi button of that screen opens WifiConnectionActivity.
		add(main, 1).findViewById(R.id.adddbell_wifi_btn).performClick();
		assertTrue(next() instanceof WifiConnectionActivity);
		Activity a = add(main, 0);
		set(a, R.id.add_edit_camera_username, "admin");
		set(a, R.id.add_edit_camera_pwd, "admin123");
		save(a, "Garden", CAM);
		// A valid save closes the form.
		assertTrue(a.isFinishing());
		ListView list = (ListView) main.findViewById(R.id.device_list);
		// Waits for two rows, with the row at position 1 showing the online status once the new
		// device connects.
		TestSupport.await(() -> list.getCount() == 2 && main.getString(R.string.main_status_online)
				.equals(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.device_item_status)).getText()));
	}

	/**
	 * A refused save shows the given toast and leaves the form open.
	 */
	private static void refused(Activity a, String name, String did, int toast) {
		save(a, name, did);
		assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void saveRulesRefuseWithTheirToast() {
		Activity a = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		// Refusals in order: empty name, empty ID, then an ID the form rejects.
		refused(a, "", "X1", R.string.input_camera_name);
		refused(a, "n", "", R.string.input_camera_id);
		refused(a, "n", "ABCDEFGH123", R.string.add_camer_invi);
		// Saves 50 devices through the manager; after the first, saving ICAM-0 again is refused as
		// a duplicate.
		for (int i = 0; i < 50; i++) {
			DeviceModel m = new DeviceModel();
			m.setDevID("ICAM-" + i);
			DeviceManager.getDeviceManager(app).saveDevice(m);
			if (i == 0) {
				refused(a, "n", "ICAM-0", R.string.input_camera_all_include);
			}
		}
		// With 50 stored, any new ID is refused.
		refused(a, "n", "ICAM-50", R.string.add_camer_no_add);
		DeviceManager.getDeviceManager(app).deleteDevice(DeviceManager.getDeviceManager(app).getDevice("ICAM-1"));
		// After one delete leaves 49, the next new ID is accepted.
		save(a, "n", "ICAM-51"); // a DID refused before does not stay
		assertTrue(a.isFinishing());
	}

	@Test
	public void typeQrCodeAndSearchFillTheForm() throws Exception {
		Activity a = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		a.findViewById(R.id.select_device_type).performClick();
		Activity done = next();
		((ListView) done.findViewById(R.id.list_device_type)).performItemClick(null, 1, 1);
		// Robolectric doesn't route results between activities it builds separately, so the type
		// screen's result is delivered to the form by hand.
		shadowOf(a).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		assertEquals(a.getString(R.string.type_doorbell_str), text(a, R.id.add_edit_dev_type));

		a.findViewById(R.id.scan_qr_code).performClick();
		done = next();
		// The scanner's camera is private and is read by reflection to feed it a frame.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(done);
		Camera.Size s = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(NEW, BarcodeFormat.QR_CODE, 300, 300);
		// An NV21 frame is width*height luminance bytes plus half as much chroma; the chroma stays
		// zero.
		byte[] frame = new byte[s.width * s.height * 3 / 2];
		for (int i = 0; i < 300 * 300; i++) {
			// Draws the 300x300 code at the frame's top-left corner: index i goes to row i/300 and
			// column i%300, so i = 301 lands at frame[s.width + 1]; dark modules are 0 and light
			// ones 255. This assumes a preview at least 300 pixels in each direction.
			frame[i / 300 * s.width + i % 300] = (byte) (qr.get(i % 300, i / 300) ? 0 : 255);
		}
		// A decoded frame makes the scanner set its result and finish.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(done.isFinishing());
		shadowOf(a).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		assertEquals(NEW, text(a, R.id.add_edit_camera_id));

		a.findViewById(R.id.device_search).performClick();
		// Waits for the simulated devices' search threads, found by name, so every answer has
		// arrived.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("sim-search")) {
				t.join(); // the simulated devices have answered
			}
		}
		// Advancing 8 s lets the search finish and show its dialog of found devices.
		TestSupport.idleFor(8000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, d.getListView().getAdapter().getCount()); // the devices switched on
		shadowOf(d).clickOnItem(1);
		// Picking row 1 fills the name, ID, user and type from the found device, CAM named Garden.
		assertEquals("Garden" + CAM + "admin" + a.getString(R.string.type_camera_str), text(a, R.id.add_edit_camera_name)
				+ text(a, R.id.add_edit_camera_id) + text(a, R.id.add_edit_camera_username) + text(a, R.id.add_edit_dev_type));
		set(a, R.id.add_edit_camera_pwd, "pw");
		save(a, "Gate", NEW); // the picked ID corrected by hand
		// The only device saved in this test, so index 0 is the one just added.
		DeviceModel m = DeviceDao.getInstance(app).queryDevices().get(0);
		assertEquals("Gate " + NEW + " pw", m.getDevName() + " " + m.getDevID() + " " + m.getPassword());
	}

	@Test
	public void leavingSearchOrSetupStopsWhatIsPending() throws Exception {
		// A search still pending when the form is destroyed must show neither toast nor dialog
		// when its time runs out.
		ActivityController<DeviceAddActivity> add = Robolectric.buildActivity(DeviceAddActivity.class).setup();
		add.get().findViewById(R.id.device_search).performClick();
		add.destroy();
		TestSupport.idleFor(8000);
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Runs AsyncTasks inline, so the bind screen's setup work happens during setup and
		// destroy.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(WifiBindActivity.class, new Intent(app, WifiBindActivity.class)
				.putExtra("wifi_name", "HomeNet").putExtra("wifi_pwd", "p")).setup().destroy();
		TestSupport.idleFor(5000);
		// After the bind screen is destroyed and time passes, a call with the same network gives
		// -1.
		assertEquals(-1, ElianNative.StartSmartConnection("HomeNet", "p", null)); // not started again
	}

	/** Wi-Fi or voice setup from the add screen: the device given the credentials is listed, a pick saves it. */
	private void setUpWifi(int entry) throws Exception {
		// Initialized as the service would, so the saved device gets connected.
		DeviceManager.getDeviceManager(app).initialize(); // the service's part
		Robolectric.buildActivity(DeviceAddActivity.class).setup().get().findViewById(entry).performClick();
		Activity conn = next();
		// The network name is prefilled from the phone's current Wi-Fi.
		assertEquals("HomeNet", text(conn, R.id.wifi_name_item));
		set(conn, R.id.wifi_pwd_item, "homenet-pass");
		conn.findViewById(R.id.config_btn).performClick();
		Activity bind = next();
		ListView list = (ListView) bind.findViewById(R.id.list_devices);
		// Each poll advances the clock 1 s, so timed rounds of the device search come due.
		TestSupport.await(() -> {
			TestSupport.idleFor(1000);
			return list.getCount() > 1;
		});
		assertEquals(2, list.getCount()); // the header and the one device that got the credentials
		assertEquals(NEW, ((DeviceModel) list.getItemAtPosition(1)).getDevID());
		list.performItemClick(null, 1, 1);
		// A pick saves the device, connects it to status 100, and sends it the Wi-Fi password as
		// its stored parameter 8211.
		assertTrue(DeviceDao.getInstance(app).isExistDevice(NEW));
		TestSupport.await(() -> DeviceManager.getDeviceManager(app).getDevice(NEW).getStatus() == 100);
		assertTrue(DeviceSDK.storedParam(NEW, 8211).contains("homenet-pass"));
		// Afterward the app returns to MainActivity and closes both setup screens.
		assertTrue(next() instanceof MainActivity);
		assertTrue(bind.isFinishing() && conn.isFinishing());
	}

	@Test
	public void wifiSetupSavesTheNewDevice() throws Exception {
		// Entry by one-key Wi-Fi setup.
		setUpWifi(R.id.add_device_onekey_item);
	}

	@Test
	public void voiceSetupSavesTheNewDevice() throws Exception {
		// Entry by voice setup, which must end the same way.
		setUpWifi(R.id.yyy_search);
	}
}
