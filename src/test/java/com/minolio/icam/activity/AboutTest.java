/*
 * Covers the about tab and the settings screens it leads to, and checks how the alarm settings
 * shape a later alarm notification. Each test starts from new stores, a new DeviceManager and a
 * reset DeviceSDK. Screens are followed the way the app starts them: the next started intent is
 * checked and built into a real activity. Alarms come from the simulated camera CAM, connected
 * once per test by alarm(), and are observed through the notification they post.
 */
package com.minolio.icam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.component.ScrollScreen;
import com.minolio.icam.fragment.MainActivity;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.DeviceDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs 3, 14, 15, 16: the about tab, the app settings and the alarms they shape. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * CAM is one of the simulated cameras; RES prefixes raw resource URIs for comparing alarm
	 * sounds.
	 */
	private static final String CAM = "ICAM-000201-BBBBB", RES = "android.resource://com.minolio.icam/";
	private Application app;

	@Before
	public void setUp() {
		// Resets every singleton the tests touch, so a device or setting left by another test
		// can't change the results.
		TestSupport.resetStores();
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Checks that the next started activity is cls and builds it from that same intent, extras
	 * included.
	 */
	private Activity next(Class<? extends Activity> cls) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The drawable resource the indicator dot at index i was inflated from, used to tell the
	 * selected dot from the others.
	 */
	private static int pot(ViewGroup pots, int i) {
		return shadowOf(pots.getChildAt(i).getBackground()).getCreatedFromResId();
	}

	@Test
	public void aboutTabRowsOpenTheirScreens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tabBar = (ViewGroup) main.findViewById(R.id.main_tab_bar);
		// The about tab is the last one in the tab bar.
		int last = tabBar.getChildCount() - 1;
		assertEquals(app.getString(R.string.main_tab_about), ((TextView) tabBar.getChildAt(last)).getText().toString());
		tabBar.getChildAt(last).performClick();
		TestSupport.idle();
		// Tab fragments are tagged "tab" plus their index.
		android.view.View v = main.getSupportFragmentManager().findFragmentByTag("tab" + last).getView();
		// Drains the activities started while building the main screen, so next() below sees only
		// the one a row opens.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}

		v.findViewById(R.id.system_set_layout).performClick();
		next(SystemSetActivity.class);
		v.findViewById(R.id.feedback_layout).performClick();
		next(MailFeedbackActivity.class);
		v.findViewById(R.id.software_version_layout).performClick();
		assertEquals("Version 1.0", text(next(SoftVersionActivity.class), R.id.soft_version_tv));
		v.findViewById(R.id.new_features_layout).performClick();
		// Compares against the raw resource file read from disk, so the screen must show it
		// unchanged.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/new_features.txt")), "UTF-8"),
				text(next(FunctionIntroduceActivity.class), R.id.introduce_tv));
		v.findViewById(R.id.help_layout).performClick();
		Activity help = next(SoftHelpActivity.class);
		ViewGroup pots = (ViewGroup) help.findViewById(R.id.help_indicator);
		// Three help pages with one dot each; the first dot starts selected, and tapping the third
		// dot scrolls to page 2 and moves the selection there.
		assertEquals(3, ((ViewGroup) help.findViewById(R.id.help_scroll_screen)).getChildCount());
		assertEquals(3, pots.getChildCount());
		assertEquals(R.drawable.screen_pot_selected, pot(pots, 0));
		pots.getChildAt(2).performClick();
		assertEquals(2, ((ScrollScreen) help.findViewById(R.id.help_scroll_screen)).getCurrentScreen());
		assertEquals(R.drawable.screen_pot_selected, pot(pots, 2));

		// Each of these rows opens a chooser that wraps an intent for a web link.
		for (int row : new int[] { R.id.get_answer_instantiy_layout, R.id.privacy_policy_layout, R.id.eula_layout }) {
			v.findViewById(row).performClick();
			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString().startsWith("http"));
		}
		v.findViewById(R.id.exit_item).performClick();
		// Exit does not close the app at once; it first shows a confirmation dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * The notification posted under id 1514, or null once it is cancelled.
	 */
	private Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1514);
	}

	/** Connects the simulated camera once, then it raises a motion alarm: the notification posted. */
	private Notification alarm() throws Exception {
		final DeviceManager dm = DeviceManager.getDeviceManager(app);
		// The camera is saved and connected only on the first call; later calls reuse it, so one
		// test can raise several alarms.
		if (dm.getDeviceList().isEmpty()) {
			DeviceModel m = new DeviceModel();
			m.setDevID(CAM);
			m.setUsername("admin");
			m.setPassword("admin123");
			DeviceDao.getInstance(app).saveDevice(m);
			dm.initialize();
			// Waits until the camera reports status 100.
			TestSupport.await(() -> dm.getDevice(CAM).getStatus() == 100);
		}
		// Drains earlier starts, so a test can read the activity this alarm opens, if any, as the
		// next one.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		DeviceSDK.raiseAlarm(CAM, 32);
		// Runs the alarm handling that was posted to the main looper, so the notification is there
		// when read.
		TestSupport.idle();
		return posted();
	}

	@Test
	public void systemSetSwitchesAndBellLengthShapeTheNextAlarm() throws Exception {
		Activity set = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
		SharedPreferences prefs = app.getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		EditText len = (EditText) set.findViewById(R.id.set_play_time_et);
		// The bell length field starts at 30.
		assertEquals("30", len.getText().toString());
		len.setText("121");
		// 121 is refused: the field and the stored alarm_bell_len both become 0 and the length
		// toast is shown.
		assertEquals("0", len.getText().toString());
		assertEquals(0, prefs.getInt("alarm_bell_len", -1));
		assertEquals(app.getString(R.string.alarm_bell_len_toast), ShadowToast.getTextOfLatestToast());
		len.setText("15");
		// These taps toggle sound, dialog and push sound from their defaults; afterwards
		// background_push reads false.
		for (int id : new int[] { R.id.set_onoff_sound, R.id.set_onoff_dialog, R.id.set_push_sound }) {
			set.findViewById(id).performClick();
		}
		assertFalse(prefs.getBoolean("background_push", true));

		Notification n = alarm();
		// With sound and dialog off, the alarm posts a silent, vibrating notification and opens no
		// activity.
		assertNull(n.sound);
		assertNotNull(n.vibrate);
		assertNull(shadowOf(app).getNextStartedActivity());
		// With the length set to 15, the notification is still there after 14 s and gone by 15 s.
		TestSupport.idleFor(14000);
		assertNotNull(posted());
		TestSupport.idleFor(1000);
		assertNull(posted());

		// Sound and dialog back on and vibration off: the next alarm plays the default bell, has
		// no vibration and opens AlarmNotifytionActivity.
		for (int id : new int[] { R.id.set_onoff_sound, R.id.set_onoff_dialog, R.id.set_onoff_vibration }) {
			set.findViewById(id).performClick();
		}
		n = alarm();
		assertEquals(RES + R.raw.sms_received3, String.valueOf(n.sound));
		assertNull(n.vibrate);
		assertEquals(AlarmNotifytionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPickedBellIsPreviewedAndIsTheNextAlarmsSound() throws Exception {
		// The bell screen is reached from the system settings row.
		Robolectric.buildActivity(SystemSetActivity.class).setup().get().findViewById(R.id.system_set_layout).performClick();
		final MediaPlayer[] played = new MediaPlayer[1];
		// ShadowMediaPlayer only plays sources it has info for, so the bell's URI is registered
		// before it is tapped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RES + R.raw.funny_doorbell_sound), new ShadowMediaPlayer.MediaInfo());
		// Captures each player the bell screen creates, so the preview can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
		Activity bells = next(BellSettingActivity.class);
		bells.findViewById(R.id.ten_item).performClick();
		assertTrue(played[0].isPlaying());
		assertEquals(R.raw.funny_doorbell_sound, shadowOf(played[0]).getSourceResId());
		assertEquals(R.drawable.select_ok, shadowOf(((ImageView) bells.findViewById(R.id.ten_image)).getDrawable()).getCreatedFromResId());
		MediaPlayer first = played[0];
		// A second tap on the same bell ends the first preview player before anything else
		// happens.
		bells.findViewById(R.id.ten_item).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// The bell last picked becomes the sound of the next alarm notification.
		assertEquals(RES + R.raw.funny_doorbell_sound, String.valueOf(alarm().sound));
	}
}
