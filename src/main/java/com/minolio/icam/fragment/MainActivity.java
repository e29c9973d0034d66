/*
 * Hosts the app's three tabs as fragments in one container and switches them by hiding all but the
 * selected one, so each tab keeps its state. It also watches every activity of the application
 * through lifecycle callbacks. The count of started activities tells when the whole app goes to
 * the background and when it returns. Each change is recorded in DeviceManager.isBackgroundRunning
 * and may be sent to BridgeService. The callbacks are registered in onCreate and removed in
 * onDestroy, so this tracking runs only while this activity exists.
 */
package com.minolio.icam.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.activity.AlarmNotifytionActivity;
import com.minolio.icam.activity.DoorbellNotifytionActivity;
import com.minolio.icam.activity.DoorbellNotifytionActivity1;
import com.minolio.icam.activity.DoorbellNotifytionActivity2;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.service.BridgeService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 主界面: starts BridgeService and shows the tabs, one fragment each, above a tab bar.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Fragments in tab order; a tab's index here equals its button's index in tabBar, which
	 * selectTab relies on.
	 */
	private final List<Fragment> tabs = new ArrayList<Fragment>();
	private LinearLayout tabBar;

	/**
	 * The app's activities that are started. When the last one stops the app has gone to the background;
	 * when one starts again it is back.
	 */
	private final Set<Activity> started = new HashSet<Activity>();

	private final Application.ActivityLifecycleCallbacks visibility = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityStarted(Activity activity) {
			// A set, so an activity started twice is counted once.
			started.add(activity);
			// The alarm and ring screens show over whatever is open: while up they keep an app in use in the
			// foreground, but opening one does not bring an app in the background back.
			if (!(activity instanceof AlarmNotifytionActivity || activity instanceof DoorbellNotifytionActivity
					|| activity instanceof DoorbellNotifytionActivity1 || activity instanceof DoorbellNotifytionActivity2)) {
				setBackground(false);
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// A screen rebuilt for a configuration change stops and starts again at once.
			if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations()) {
				setBackground(true);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate, before this activity's own onStart, so this activity is counted
		// among the started ones.
		getApplication().registerActivityLifecycleCallbacks(visibility);
		// A started service, not a bound one, so it keeps running apart from this screen until
		// showSureDialog stops it.
		startService(new Intent(this, BridgeService.class));
		setContentView(R.layout.main_screen);
		tabBar = (LinearLayout) findViewById(R.id.main_tab_bar);
		addTab(R.string.main_tab_device, new DeviceListFragment());
		addTab(R.string.main_tab_message, new MessageFragment());
		// addTab returns the fragment actually used, so after a restore the restored about tab is
		// the one given this activity.
		addTab(R.string.main_tab_about, new AboutFragment()).setMainActivity(this);
		// The device list tab is shown after every create, including one that restores saved
		// fragments.
		selectTab(0);
	}

	@Override
	protected void onDestroy() {
		getApplication().unregisterActivityLifecycleCallbacks(visibility);
		super.onDestroy();
	}

	/**
	 * Adds a tab: its button in the tab bar and its fragment, hidden until selected. A fragment the
	 * fragment manager restored after a restart is used instead of the new one.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T addTab(int title, T fragment) {
		final int index = tabs.size();
		FragmentManager fm = getSupportFragmentManager();
		// The tags "tab0", "tab1" and so on follow the order of the addTab calls, which must stay
		// fixed for a restore to find the right fragment.
		Fragment restored = fm.findFragmentByTag("tab" + index);
		if (restored != null) {
			fragment = (T) restored;
		} else {
			// Added hidden, so only selectTab decides which tab shows.
			fm.beginTransaction().add(R.id.main_content, fragment, "tab" + index).hide(fragment).commit();
		}
		tabs.add(fragment);
		TextView button = new TextView(this);
		button.setText(title);
		button.setTextSize(16);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(index);
			}
		});
		// Zero width with equal weights shares the bar evenly among the buttons.
		tabBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		return fragment;
	}

	private void selectTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.size(); i++) {
			if (i == index) {
				ft.show(tabs.get(i));
			} else {
				ft.hide(tabs.get(i));
			}
			((TextView) tabBar.getChildAt(i)).setTextColor(i == index ? 0xFF1E5AA8 : 0xFF555555);
		}
		ft.commit();
	}

	/**
	 * 退出: asks first; yes stops the service (whose onDestroy ends the process) and closes this screen.
	 */
	public void showSureDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.main_exit_message)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopService(new Intent(MainActivity.this, BridgeService.class));
						finish();
					}
				})
				.setNegativeButton(R.string.str_cancel, null)
				.show();
	}

	/**
	 * Marks the app in the background or back and, while the "background_push" setting is on, tells the
	 * service: "tag" 0 puts it in the foreground with its notification, 1 takes it out.
	 */
	private void setBackground(boolean background) {
		// A repeated report of the same state does nothing, so the service gets one intent per
		// change.
		if (DeviceManager.isBackgroundRunning == background) {
			return;
		}
		DeviceManager.isBackgroundRunning = background;
		// Read with MODE_MULTI_PROCESS; the setting counts as on when it was never saved.
		if (getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS).getBoolean("background_push", true)) {
			startService(new Intent(this, BridgeService.class).putExtra("tag", background ? 0 : 1));
		}
	}
}
