/*
 * Tests the messages tab of MainActivity and MessageListActivity for one camera. setUp stores a
 * doorbell and a camera, initializes DeviceManager, and waits until both devices report status 100
 * before any screen opens. Picture messages are written through MessageDao with small JPEG files.
 * The type 2 rows at 12:15:30 and 00:10:00 today and 10:00:00 yesterday are never stored by the
 * test and come from the simulated camera. rows() renders the adapter as "msgType time", so one
 * string comparison checks both content and order. pull() drives the pull-down gesture, which
 * brings in the previous day's records.
 */
package com.minolio.icam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.activity.adapter.MessageAdapter;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.component.SuperImageView;
import com.minolio.icam.fragment.MainActivity;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.DeviceDao;
import com.minolio.icam.store.MessageDao;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 12, 13: the messages tab and a device's messages, on the simulated devices of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private static final String CAM = "ICAM-000201-BBBBB", BELL = "DBEL-000101-AAAAA";
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStores();
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		app = RuntimeEnvironment.getApplication();
		store(BELL, "Front Door", "123456", 4);
		store(CAM, "Garden", "admin123", 0);
		final DeviceManager dm = DeviceManager.getDeviceManager(app);
		dm.initialize();
		// Both devices' status must read 100 before any test opens a screen.
		TestSupport.await(() -> dm.getDevice(CAM).getStatus() == 100 && dm.getDevice(BELL).getStatus() == 100);
	}

	private void store(String did, String name, String pwd, int type) {
		DeviceModel m = new DeviceModel();
		m.setDevID(did);
		m.setDevName(name);
		m.setUsername("admin");
		m.setPassword(pwd);
		m.setDeviceType(type);
		DeviceDao.getInstance(app).saveDevice(m);
	}

	@Test
	public void messagesTabListsTheDevicesAndOpensTheirMessages() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((LinearLayout) main.findViewById(R.id.main_tab_bar)).getChildAt(1).performClick();
		TestSupport.idle();
		ListView list = (ListView) main.findViewById(R.id.list_message);
		assertTrue(list.isShown());
		assertEquals(2, list.getCount());
		assertEquals("Garden", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.msg_device_name)).getText());
		// Clicking position 1, the "Garden" row, must start MessageListActivity with the camera's
		// did.
		list.performItemClick(null, 1, 1);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(CAM, i.getStringExtra("did"));
	}

	/** "yyyy-MM-dd " of today plus days. */
	private static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// The trailing space lets a "HH:mm:ss" time be appended directly; for example day(-1)
		// followed by "10:00:00" gives yesterday at ten.
		return new SimpleDateFormat("yyyy-MM-dd ").format(c.getTime());
	}

	/** Stores a message of the camera, today at time, with a picture file. */
	private File message(int type, String text, String time) throws Exception {
		// The file is named after the message text, so each message in a test needs a distinct
		// text.
		File f = new File(app.getFilesDir(), text + ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		// A real 40x30 JPEG at quality 90, so the picture viewer later has something to decode.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		MessageModel m = new MessageModel();
		m.setDid(CAM);
		m.setMsgType(type);
		m.setMessage(text);
		m.setPath(f.getPath());
		// Parsed in the default time zone, the same zone rows() formats with, so the round trip
		// gives back the same text.
		m.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(day(0) + time).getTime());
		MessageDao.getInstance(app).saveMessage(m);
		return f;
	}

	private MessageListActivity open() {
		return Robolectric.buildActivity(MessageListActivity.class, new Intent().putExtra("did", CAM)).setup().get();
	}

	private static MessageAdapter adapter(MessageListActivity a) {
		// The ListView wraps its adapter in a HeaderViewListAdapter because it has header or
		// footer views; unwrapping reaches the MessageAdapter itself.
		return (MessageAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.message_view)).getAdapter()).getWrappedAdapter();
	}

	/** The rows as "msgType time", newest first. */
	private static String rows(MessageAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			MessageModel m = (MessageModel) adapter.getItem(i);
			// The separator is added only once something is already in the builder, so the first
			// row has none.
			sb.append(sb.length() > 0 ? ", " : "").append(m.getMsgType()).append(' ')
					.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(m.getTime()));
		}
		return sb.toString();
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Drags the list down from its top and lets go. */
	private static void pull(MessageListActivity a) {
		View list = a.findViewById(R.id.message_view);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int action : actions) {
			// All three events are at x 50: down at y 10, then move and up at y 500, a 490 px drag
			// downward; idleFor(3000) then lets the refresh's delayed work run.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, action == MotionEvent.ACTION_DOWN ? 10 : 500, 0));
		}
		TestSupport.idleFor(3000);
	}

	@Test
	public void messagesAndRecordFilesListedPulledDeletedAndPictureShown() throws Exception {
		File snap = message(3, "Motion alarm", "06:00:00");
		File pic = message(1, "Garden", "09:00:00");
		final MessageListActivity a = open();
		final MessageAdapter adapter = adapter(a);
		// Four rows: the two stored messages plus the camera's two record files for today.
		TestSupport.await(() -> adapter.getCount() == 4);
		String t = day(0);
		assertEquals("2 " + t + "12:15:30, 1 " + t + "09:00:00, 3 " + t + "06:00:00, 2 " + t + "00:10:00", rows(adapter));
		View record = adapter.getView(0, null, null), picture = adapter.getView(1, null, null);
		// A record row shows only the video icon, and a picture row shows only the image.
		assertTrue(shown(record, R.id.msg_item_video) && !shown(record, R.id.msg_item_image));
		assertTrue(!shown(picture, R.id.msg_item_video) && shown(picture, R.id.msg_item_image));
		pull(a);
		// The pull adds yesterday's record at the end, giving five rows.
		assertTrue(adapter.getCount() == 5 && rows(adapter).endsWith("00:10:00, 2 " + day(-1) + "10:00:00"));

		// Edit, select all, keep the picture and yesterday's record file, delete.
		a.findViewById(R.id.fun_item).performClick();
		assertTrue(a.findViewById(R.id.delete_view).isShown());
		a.findViewById(R.id.selected_all_item).performClick();
		CheckBox check = (CheckBox) adapter.getView(1, null, null).findViewById(R.id.msg_item_check);
		assertTrue(check.getVisibility() == View.VISIBLE && check.isChecked());
		check.performClick();
		// Rows 1 (the 09:00 picture) and 4 (yesterday's record) are unchecked, so the delete
		// removes rows 0, 2 and 3.
		adapter.getView(4, null, null).findViewById(R.id.msg_item_check).performClick();
		a.findViewById(R.id.deleted_item).performClick();
		// The delete's background part, run here at once: the list lays out fine before the adapter is told.
		final ListView lv = (ListView) a.findViewById(R.id.message_view);
		// The override runs each background part at once and then lays the list out again, one
		// pixel taller.
		ShadowPausedAsyncTask.overrideExecutor(r -> { r.run(); lv.layout(0, 0, lv.getWidth(), lv.getHeight() + 1); });
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The executor is restored only after the progress dialog is gone, so no other task runs
		// under the override.
		ShadowPausedAsyncTask.overrideExecutor(null);
		String kept = "1 " + t + "09:00:00, 2 " + day(-1) + "10:00:00";
		assertEquals(kept, rows(adapter));
		// Deleting the 06:00 message also deletes its picture file.
		assertFalse(snap.exists());

		// Gone for good: pulled again, and reopened and pulled for the day before too.
		pull(a);
		assertEquals(kept, rows(adapter));
		final MessageListActivity b = open();
		// The reopened screen is pulled only after its first load ends, when loading_view is gone.
		TestSupport.await(() -> b.findViewById(R.id.loading_view).getVisibility() == View.GONE);
		pull(b);
		assertEquals(kept, rows(adapter(b)));

		// Row 0 is now the 09:00 picture; clicking its image must start the viewer with that
		// file's path, and the viewer must decode it into a drawable.
		adapter(b).getView(0, null, null).findViewById(R.id.msg_item_image).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(pic.getPath(), i.getStringExtra("filePath"));
		PictureViewActivity p = Robolectric.buildActivity(PictureViewActivity.class, i).setup().get();
		assertNotNull(((SuperImageView) p.findViewById(R.id.picture)).getDrawable());
	}
}
