/*
 * Robolectric tests of the main device list and its hosting activity. Launching starts
 * BridgeService, which the test then creates itself, and the list follows the devices the manager
 * connects. Devices are stored before the manager singleton is built, so the new manager loads
 * BELL and CAM. The tests check status text, thumbnails, pull-to-refresh and opening live view per
 * device type. They also cover deleting a device with its messages, and how pausing, alarms and
 * exit start or stop the service.
 */
package com.minolio.icam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.activity.AlarmNotifytionActivity;
import com.minolio.icam.activity.DeviceEditActivity;
import com.minolio.icam.activity.DevicePlayActivity1;
import com.minolio.icam.activity.DoorbellPlayActivity2;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.service.BridgeService;
import com.minolio.icam.store.DeviceDao;
import com.minolio.icam.store.MessageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String BELL = "DBEL-000101-AAAAA", CAM = "ICAM-000201-BBBBB";
	private Application app;
	private DeviceManager manager;

	@Before
	public void setUp() {
		TestSupport.resetStores();
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		// isBackgroundRunning is static and the last test asserts on it, so it is reset for each
		// test.
		DeviceManager.isBackgroundRunning = false;
		app = RuntimeEnvironment.getApplication();
		store(BELL, "Front Door", 4, "123456");
		store(CAM, "Garden", 0, "admin123");
		manager = DeviceManager.getDeviceManager(app);
	}

	private void store(String did, String name, int type, String pwd) {
		DeviceModel m = new DeviceModel();
		m.setDevID(did);
		m.setDevName(name);
		m.setDeviceType(type);
		m.setUsername("admin");
		m.setPassword(pwd);
		DeviceDao.getInstance(app).saveDevice(m);
	}

	/** The manifest's launcher, and the host's part: the service it asks for. */
	private MainActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Robolectric only records the start request, so the test builds and creates BridgeService
		// itself; the devices then connect through it.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BridgeService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BridgeService.class, service).create();
		return a;
	}

	/** The row the list shows for the device, null if none. */
	private static View row(MainActivity a, String did) {
		// Idling 50 ms lets pending list updates run first. Only children now laid out are
		// searched, child i being adapter position firstVisible + i, so a device scrolled out of
		// view also yields null.
		TestSupport.idleFor(50);
		ListView list = (ListView) a.findViewById(R.id.device_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Device && ((Device) item).getDeviceModel().getDevID().equals(did)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(MainActivity a, String did) {
		View v = row(a, did);
		// The result looks like "Garden|Online", name then status, or null when no row shows the
		// device.
		return v == null ? null : ((TextView) v.findViewById(R.id.device_item_name)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.device_item_status)).getText();
	}

	private static void touch(View v, int action, float y) {
		// Down and event times are both 0, and x stays at 100; only the action and y change
		// between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
	}

	@Test
	public void listShowsDevicesFollowsThemAndOpensLiveView() throws Exception {
		MainActivity a = launch();
		TestSupport.await(() -> "Front Door|Online".equals(text(a, BELL)) && "Garden|Online".equals(text(a, CAM)));

		// The picture asked for when the camera came online follows.
		Device cam = manager.getDevice(CAM);
		// The bitmap the manager holds for the camera must be the very object the row's image
		// draws, compared by reference.
		TestSupport.await(() -> cam.getBitmap() != null && cam.getBitmap() == ((BitmapDrawable) ((ImageView) row(a, CAM)
				.findViewById(R.id.device_item_image)).getDrawable()).getBitmap());

		// The doorbell's login changes; pulling the list down reconnects and shows it.
		manager.getDevice(BELL).reboot();
		ListView list = (ListView) a.findViewById(R.id.device_list);
		// Down at y 5, a move to y 400 and up at 400 make the pull-down that reconnects the list.
		touch(list, MotionEvent.ACTION_DOWN, 5);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		TestSupport.await(() -> "Front Door|Wrong user name or password".equals(text(a, BELL)));

		for (String did : new String[] { BELL, CAM }) {
			View v = row(a, did);
			list.performItemClick(v, list.getPositionForView(v), 0);
			Intent open = shadowOf(app).getNextStartedActivity();
			// BELL, saved with type 4, must open DoorbellPlayActivity2 and CAM
			// DevicePlayActivity1. The == works because did is one of the same constants.
			assertEquals((did == BELL ? DoorbellPlayActivity2.class : DevicePlayActivity1.class).getName(),
					open.getComponent().getClassName());
			assertEquals(did, open.getStringExtra("did"));
		}
	}

	@Test
	public void deleteAsksThenRemovesDeviceAndMessages() throws Exception {
		MainActivity a = launch();
		TestSupport.await(() -> text(a, BELL) != null && text(a, CAM) != null);
		MessageModel m = new MessageModel();
		m.setDid(BELL);
		MessageDao.getInstance(app).saveMessage(m);

		a.findViewById(R.id.fun_item).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceEditActivity.class.getName(), edit.getComponent().getClassName());
		ListView list = (ListView) Robolectric.buildActivity(DeviceEditActivity.class, edit).setup().get()
				.findViewById(R.id.list_edit_devices);
		// The edit row is found by the doorbell's index in the manager's device list.
		int bell = manager.getDeviceList().indexOf(manager.getDevice(BELL));
		list.getAdapter().getView(bell, null, list).findViewById(R.id.edit_item_delete).performClick();
		// Clicking delete only opens the confirm dialog; the device stays stored until the
		// positive button.
		assertTrue(DeviceDao.getInstance(app).isExistDevice(BELL));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertNull(manager.getDevice(BELL));
		assertFalse(DeviceDao.getInstance(app).isExistDevice(BELL));
		assertTrue(MessageDao.getInstance(app).queryMessage(BELL).isEmpty());
		// After the delete only CAM is left in the edit adapter, and the main list drops BELL's
		// row too.
		assertEquals(1, list.getAdapter().getCount());
		TestSupport.await(() -> text(a, BELL) == null && text(a, CAM) != null);
	}

	@Test
	public void backgroundPushAndExit() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Starts from setup are cleared, so later checks see only the starts caused by stopping
		// and resuming.
		shadowOf(app).clearStartedServices();
		// An alarm over the app in use: the list stops under it, the app stays in use and closing goes back to it.
		ActivityController<AlarmNotifytionActivity> alarm = Robolectric.buildActivity(AlarmNotifytionActivity.class).setup();
		c.pause().stop();
		assertFalse(DeviceManager.isBackgroundRunning);
		alarm.get().findViewById(R.id.getup_finish_ico).performClick();
		assertFalse(shadowOf(alarm.get()).isTaskMovedToBack());
		c.restart().resume();
		alarm.pause().stop().destroy();
		// Stopping while the alarm screen covers the app, then resuming, must send no start to the
		// service.
		assertNull(shadowOf(app).getNextStartedService());

		c.pause().stop();
		// Stopping with no app screen on top sets the flag and starts the service with tag 0.
		// Resuming later clears it and starts it with tag 1.
		assertTrue(DeviceManager.isBackgroundRunning);
		assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("tag", -1));
		alarm = Robolectric.buildActivity(AlarmNotifytionActivity.class).setup(); // an alarm over another app
		assertTrue(DeviceManager.isBackgroundRunning);
		alarm.get().findViewById(R.id.getup_finish_ico).performClick();
		assertTrue(shadowOf(alarm.get()).isTaskMovedToBack());
		alarm.pause().stop().destroy();
		c.restart().resume();
		assertFalse(DeviceManager.isBackgroundRunning);
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("tag", -1));

		// Exit asks first; yes stops the service.
		c.get().showSureDialog();
		// Showing the dialog alone stops nothing; only the positive button stops BridgeService and
		// finishes the activity.
		assertNull(shadowOf(app).getNextStoppedService());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(BridgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(c.get().isFinishing());

		// Setting off: the flag follows, the service is told nothing.
		app.getSharedPreferences("AlarmBellSet", 0).edit().putBoolean("background_push", false).commit();
		c.pause().stop();
		// With background_push false, stopping still sets the flag, but no service start is
		// recorded.
		assertTrue(DeviceManager.isBackgroundRunning);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
