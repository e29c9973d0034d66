/*
 * Keeps the app's device connections alive in a started, unbound Android service. On creation it
 * obtains the shared DeviceManager, initializes it on a new thread, and registers two broadcast
 * receivers. The connectivity receiver ignores its first broadcast. After that, it reconnects
 * devices on a background task whenever Wi-Fi or mobile data is connected. The headset receiver
 * switches audio output between headset and speaker. Start intents with a "tag" extra move the
 * service into or out of the foreground. Destruction tears down the device manager, cancels
 * notification 1514, unregisters both receivers and ends the whole process.
 */
package com.minolio.icam.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.minolio.icam.R;
import com.minolio.icam.fragment.MainActivity;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.util.AudioPlayerUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BridgeService extends Service {

	/**
	 * Cleared by the first connectivity broadcast, which is otherwise skipped. Registering for
	 * CONNECTIVITY_ACTION usually delivers the current state at once, so only later changes
	 * trigger a reconnect.
	 */
	private boolean isFirst = true; 
	
	private DeviceManager deviceManager;

	private NotificationManager notificationManager;

	private NetWorkChangeReveiver networkChangeReceiver;
	
	private HeadsetReceiver headsetReceiver;
	
	public static boolean isBackground = false;
	
	/**
	 * Reacts to connectivity changes by asking DeviceManager to reconnect its devices. A broadcast
	 * in which neither network type is connected does nothing.
	 */
	public class NetWorkChangeReveiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFirst) {
				isFirst = false;
			}else {
				ConnectivityManager conManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo gprs = conManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = conManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((wifi != null && wifi.isConnected()) || (gprs != null && gprs.isConnected())) {
					// onReceive runs on the main thread, so connectionDevice is moved to an
					// AsyncTask. Each qualifying broadcast queues another call.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							deviceManager.connectionDevice();
							return null;
						}
					}.execute();
				}
			}
		}
	}

	/**
	 * Returning null means clients can only start this service, never bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// deviceManager is assigned before either receiver is registered, so a broadcast cannot
		// reach a null manager.
		initDeviceManager();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		networkChangeReceiver = new NetWorkChangeReveiver();
		IntentFilter mFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkChangeReceiver, mFilter);
		headsetReceiver = new HeadsetReceiver();
		IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetReceiver, headsetFilter);
	}

	/**
	 * The drawable resource value serves as the notification id. The same value is the
	 * PendingIntent request code in getNotification.
	 */
	public void startForeGround() {
		startForeground(R.drawable.app,
				getNotification(getResources().getString(R.string.app_running)));
	}

	public void stopForeGround() {
		stopForeground(true);
	}

	/**
	 * The manager comes from the application context. initialize runs on a plain thread so
	 * onCreate returns without waiting for it.
	 */
	private void initDeviceManager() {
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		new Thread() {
			public void run() {
				deviceManager.initialize();
			}
		}.start();
	}

	/**
	 * Receivers are unregistered only after the manager is destroyed. killProcess then ends the
	 * app's entire process, not just this service, so every other component in it stops too.
	 */
	@Override
	public void onDestroy() {
		deviceManager.destroy();
		notificationManager.cancel(1514);
		if (networkChangeReceiver != null) {
			unregisterReceiver(networkChangeReceiver);
		}
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * tag 0 enters the foreground and tag 1 leaves it. A missing extra reads as -1 and, like any
	 * other value, changes nothing. A null intent skips the check. The base class's default
	 * restart mode is returned.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int tag = intent.getIntExtra("tag", -1);
			if (tag == 0) {
				startForeGround();
			} else if (tag == 1) {
				stopForeGround();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds the foreground notification with a custom layout showing the app name, the given text
	 * and the current time formatted as year-month-day hours:minutes:seconds. The ticker is the
	 * app name, a space, then the text.
	 */
	private Notification getNotification(String str) {
		Date date = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = f.format(date);
		String title = getResources().getString(R.string.app_name);
		String titlePrompt = title + " " + str;
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setClass(this, MainActivity.class);
		Notification mNotification = new Notification(R.drawable.app, titlePrompt,
				System.currentTimeMillis());
		// The notification is ongoing, and it is also flagged to cancel itself when tapped.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// FLAG_UPDATE_CURRENT lets a repeated call reuse the pending intent with this request
		// code, with its extras replaced. Tapping opens MainActivity as a launcher entry.
		PendingIntent contentIntent = PendingIntent.getActivity(this, R.drawable.app,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_layout);
		mNotification.contentIntent = contentIntent;
		mNotification.contentView = contentView;
		mNotification.contentView.setTextViewText(R.id.no_title, title);
		mNotification.contentView.setTextViewText(R.id.no_content, str);
		mNotification.contentView.setTextViewText(R.id.no_time, strDate);
		mNotification.contentView.setImageViewResource(R.id.no_img, R.drawable.app);
		return mNotification;
	}

	/**
	 * Switches AudioPlayerUtil output by the "state" extra of the noisy or headset-plug broadcast:
	 * 1 selects headset mode, 0 speaker mode. A missing extra reads as 0, and any other value is
	 * ignored.
	 */
	class HeadsetReceiver extends BroadcastReceiver {
		/**
		 * Fetched once, when the receiver is created in onCreate, and reused for every broadcast.
		 */
		AudioPlayerUtil audioPlayerUtil = AudioPlayerUtil.getManager();
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
					|| intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {  
                int state = intent.getIntExtra("state", 0);  
                if (state == 1) {
                	audioPlayerUtil.changeToHeadsetMode();
                }else if (state == 0) {
                	audioPlayerUtil.changeToSpeakerMode();
                }
            }  
		}
		
	}
}
