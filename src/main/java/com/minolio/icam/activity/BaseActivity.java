/*
 * Gives every screen of the app a shared title row, one progress dialog at a time, toasts and a
 * screen wake-up. A subclass calls setContentView, then initHeaderView; after that the set*Text
 * and hideFunction helpers work, and the back and function items call back() and function(), which
 * the subclass may override. onDestroy hides any dialog left open and drops the screen from
 * voiceConnectActivities, so the static list never keeps a destroyed screen.
 */
package com.minolio.icam.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.minolio.icam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 基本界面: the title row (back_item, title_item, fun_item of the screen's layout), a progress
 * dialog and toasts.
 */
public class BaseActivity extends Activity {

	/** The Wi-Fi/voice setup screens still open; a finished binding closes them all. */
	public static List<Activity> voiceConnectActivities = new ArrayList<Activity>();

	/**
	 * Null until initHeaderView runs; the helpers below use these fields without a check.
	 */
	protected TextView backItem;
	protected TextView titleItem;
	protected TextView functionItem;

	/**
	 * The one dialog on show, or null; showProgress replaces it and hideProgressDialog clears it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Must run after setContentView and before the set*Text methods. Clicks on back_item call
	 * back(), clicks on fun_item call function().
	 */
	protected void initHeaderView() {
		backItem = (TextView) findViewById(R.id.back_item);
		titleItem = (TextView) findViewById(R.id.title_item);
		functionItem = (TextView) findViewById(R.id.fun_item);
		backItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		functionItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				function();
			}
		});
	}

	protected void back() {
		finish();
	}

	/**
	 * Does nothing here; screens with a save button override it.
	 */
	protected void function() {
	}

	protected void hideFunction() {
		functionItem.setVisibility(View.GONE);
	}

	protected void setTitleText(String text) {
		titleItem.setText(text);
	}

	protected void setBackText(String text) {
		backItem.setText(text);
	}

	protected void setfunctionText(String text) {
		functionItem.setText(text);
	}

	/** A progress dialog the back key can close. */
	protected void showProgressDialog(String message) {
		showProgress(message, true);
	}

	/** A progress dialog only hideProgressDialog closes. */
	protected void showUncancelableProgressDialog(String message) {
		showProgress(message, false);
	}

	private void showProgress(String message, boolean cancelable) {
		// Closing the previous dialog first keeps at most one on screen.
		hideProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		// Touches outside never close it, even when the back key may.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	protected void hideProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Reset even when the dialog was already dismissed, so a second call does nothing.
			progressDialog = null;
		}
	}

	protected void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	protected String getStringText(int resId) {
		return getResources().getString(resId);
	}

	/**
	 * Lights the screen and lifts the key guard, for the ring and alarm screens.
	 */
	protected void wakeUpAndUnlock(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		km.newKeyguardLock("unLock").disableKeyguard();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "icam:bright");
		// The 10 000 ms timeout lets the lock release itself, so no release call is needed later.
		wl.acquire(10 * 1000);
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		voiceConnectActivities.remove(this);
		super.onDestroy();
	}
}
