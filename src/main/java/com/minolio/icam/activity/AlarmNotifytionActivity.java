/*
 * Shows a full-screen alarm for one device, filled from the launching Intent's extras, and closes
 * itself after 30 seconds unless the user acts first. onCreate looks the device up by its did
 * extra and finishes at once if none is found. Otherwise it fills the views, registers itself as
 * the alarm listener and, for alarm types 68 to 83, asks the device for its smart-alarm zone list.
 * The callbacks only store data and post to mHandler, whose message codes drive the screen
 * changes: 0 opens live play, 1 closes, 2 shows a snapshot and 3 rewrites the message from the
 * parsed zones.
 */
package com.minolio.icam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.bean.SitModel;
import com.minolio.icam.bean.TerminalModel;
import com.minolio.icam.component.SliderRelativeLayout;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.AlarmNotityListener;
import com.minolio.icam.manager.listener.SmartAlarmSetListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 滑动报警通知页面
 * 
 */
public class AlarmNotifytionActivity extends BaseActivity implements View.OnClickListener, AlarmNotityListener, SmartAlarmSetListener {

	private SliderRelativeLayout slider_layout;
	private TextView timeItem, nameItem, message_item; // 名字时间等
	private ImageView snapItem; // 快照bitmap

	private DeviceManager deviceManager;
	private Device device;
	private String time;
	private String message;
	private Bitmap image;
	private int channel;
	private NotificationManager notifyManager;
	private int type; // 报警类型
	/**
	 * When this equals DeviceManager.DOORBELL_TAG, closing through the finish icon also tells the
	 * device to stop ringing.
	 */
	private int tag;

	private ImageView imgView_getup_arrow;
	private ImageView getup_finish_ico;
	private AnimationDrawable animArrowDrawable = null;

	/**
	 * Parsed zones keyed by their position in the reply's "zone" array;
	 * smartAlarmCodeGetParamsResult fills it and message 3 reads it.
	 */
	private Map<Integer, TerminalModel> channelMap = new HashMap<Integer, TerminalModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_notifytion_screen);
		initView();
		this.notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String did = getIntent().getStringExtra("did");
		time = getIntent().getStringExtra("time");
		message = getIntent().getStringExtra("message");
		channel = getIntent().getIntExtra("channel", -1);
		// The default of 0 lies outside 68 to 83, so no zone list is requested.
		type = getIntent().getIntExtra("type", 0);
		tag = getIntent().getIntExtra("tag", 0);

		this.deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAlarmNotityListener(this);
		this.device = deviceManager.getDevice(did);
		if (device != null) {
			setValue();
			// A smart-alarm zone's alias comes with the device's zone list (message 3).
			if (type > 67 && type < 84) {
				deviceManager.setSmartAlarmSetListener(this);
				device.getSmartAlarmCamList();
			}
			// Message 1 is the automatic close; it fires 30 000 ms later unless onDestroy removes
			// it first.
			mHandler.sendEmptyMessageDelayed(1, 30 * 1000);
		} else {
			// The handler paths read device, so without one the screen closes before any timeout
			// is scheduled.
			finish();
		}
	}

	/**
	 * 设置值
	 */
	private void setValue() {
		timeItem.setText(time);
		if (device.getBitmap() != null) {
			snapItem.setImageBitmap(device.getBitmap());
		}
		// Device type 1 leaves message_item unset; type 3 and every other type show both the
		// device name and the Intent's message.
		if (device.getDeviceModel().getDeviceType() == 3) {
			//通道名称
			nameItem.setText(device.getDeviceModel().getDevName());
			message_item.setText(message);
		}

		if (device.getDeviceModel().getDeviceType() == 1) {
			nameItem.setText(device.getDeviceModel().getDevName());
		} else {
			nameItem.setText(device.getDeviceModel().getDevName());
			message_item.setText(message);
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		timeItem = (TextView) findViewById(R.id.alarm_date);
		snapItem = (ImageView) findViewById(R.id.image_alarm);
		nameItem = (TextView) findViewById(R.id.device_name);
		message_item = (TextView) findViewById(R.id.message_item);
		slider_layout = (SliderRelativeLayout) findViewById(R.id.slider_layout);
		// mHandler is already built here, because field initializers run before onCreate; the
		// slider gets the same handler that runs the timed close.
		slider_layout.setMainHandler(mHandler);

		imgView_getup_arrow = (ImageView) findViewById(R.id.getup_arrow);
		// The getup_arrow background must be an animation drawable, or this cast fails.
		animArrowDrawable = (AnimationDrawable) imgView_getup_arrow.getBackground();
		animArrowDrawable.start();
		getup_finish_ico = (ImageView) findViewById(R.id.getup_finish_ico);
		getup_finish_ico.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.getup_finish_ico) {
			notifyManager.cancel(1514);
			finish();
			// finish() only schedules destruction, so device is still usable for the busy signal
			// afterwards.
			if (tag == DeviceManager.DOORBELL_TAG) {
				device.setDoorBellBusy();//发送busy给设备端结束门铃
			}
			// When the app was in the background, its task is sent back so closing the alarm does
			// not leave the app in front.
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The doorbell flag is cleared on every teardown, whichever path closed the screen.
		DeviceManager.isDoorBellCalling = false;
		// The 30 s close is dropped once the screen is gone.
		mHandler.removeMessages(1);
		// A screen opened over this one has already registered itself.
		if (deviceManager.getAlarmNotityListener() == this) {
			deviceManager.setAlarmNotityListener(null);
		}
	}

	/**
	 * Created on the main thread without an explicit Looper, so handleMessage runs on the UI
	 * thread; the callbacks post here instead of touching views themselves.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// 监控界面
				Intent monitoring_Intent = new Intent(AlarmNotifytionActivity.this, DevicePlayActivity1.class);
				monitoring_Intent.putExtra("did", device.getDeviceModel().getDevID());
				monitoring_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(monitoring_Intent);
				notifyManager.cancel(1514);
				finish();
			} else if (msg.what == 1) {
				notifyManager.cancel(1514);
				finish();
				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			} else if (msg.what == 2) {
				// A null snapshot leaves the device bitmap shown by setValue.
				if (image != null) {
					snapItem.setImageBitmap(image);
				}
			} else if (msg.what == 3) {
				SitModel sitModel = null;
				// Types 68 to 83 map onto four zones of four sits: zone = (type - 68) / 4 + 1 and
				// sit = (type - 68) % 4. For example, type 74 gives (74 - 68) / 4 + 1 = 2 and (74
				// - 68) % 4 = 2, hence channelMap.get(2).getData().get(2).
				switch (type) {
					case 68:
						TerminalModel model1 = channelMap.get(1);
						if (model1 != null) {
							sitModel = model1.getData().get(0);
						}
						break;
					case 69:
						TerminalModel model2 = channelMap.get(1);
						if (model2 != null) {
							sitModel = model2.getData().get(1);
						}
						break;
					case 70:
						TerminalModel model3 = channelMap.get(1);
						if (model3 != null) {
							sitModel = model3.getData().get(2);
						}
						break;
					case 71:
						TerminalModel model4 = channelMap.get(1);
						if (model4 != null) {
							sitModel = model4.getData().get(3);
						}
						break;
					case 72:
						TerminalModel model5 = channelMap.get(2);
						if (model5 != null) {
							sitModel = model5.getData().get(0);
						}
						break;
					case 73:
						TerminalModel model6 = channelMap.get(2);
						if (model6 != null) {
							sitModel = model6.getData().get(1);
						}
						break;
					case 74:
						TerminalModel model7 = channelMap.get(2);
						if (model7 != null) {
							sitModel = model7.getData().get(2);
						}
						break;
					case 75:
						TerminalModel model8 = channelMap.get(2);
						if (model8 != null) {
							sitModel = model8.getData().get(3);
						}
						break;
					case 76:
						TerminalModel model9 = channelMap.get(3);
						if (model9 != null) {
							sitModel = model9.getData().get(0);
						}
						break;
					case 77:
						TerminalModel model10 = channelMap.get(3);
						if (model10 != null) {
							sitModel = model10.getData().get(1);
						}
						break;
					case 78:
						TerminalModel model11 = channelMap.get(3);
						if (model11 != null) {
							sitModel = model11.getData().get(2);
						}
						break;
					case 79:
						TerminalModel model12 = channelMap.get(3);
						if (model12 != null) {
							sitModel = model12.getData().get(3);
						}
						break;
					case 80:
						TerminalModel model13 = channelMap.get(4);
						if (model13 != null) {
							sitModel = model13.getData().get(0);
						}
						break;
					case 81:
						TerminalModel model14 = channelMap.get(4);
						if (model14 != null) {
							sitModel = model14.getData().get(1);
						}
						break;
					case 82:
						TerminalModel model15 = channelMap.get(4);
						if (model15 != null) {
							sitModel = model15.getData().get(2);
						}
						break;
					case 83:
						TerminalModel model16 = channelMap.get(4);
						if (model16 != null) {
							sitModel = model16.getData().get(3);
						}
						break;
					// Any other type puts back the Intent's message text.
					default:
						message_item.setText(message);
						break;
				}
				// Stays null when the zone is missing or that sit was not stored (its code was not
				// 2), which leaves the current message text in place.
				if (sitModel != null) {

					message_item.setText(sitModel.getAlias() + getStringText(R.string.wvr_channel_alarm));
				}
			}
		}
	};

	@Override
	public void callBack_SnapShot(Bitmap bitmap) {
		image = bitmap;
		mHandler.sendEmptyMessage(2);
	}

	@Override
	public void setSmartAlarmCodeParamsResult(long userid, long nType, int nResult) {
	}

	@Override
	public void getSceneAlarmCodeParamsResult(long userid, String params) {

	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {
		// Results for any other userid are ignored.
		if (userid == device.getUserid()) {
			try {
				// Cleared first so that zones from an earlier reply do not survive a shorter one.
				channelMap.clear();
				JSONObject root = new JSONObject(params);
				JSONArray zones = root.getJSONArray("zone");
				for (int i = 0; i < zones.length(); i++) {
					JSONObject zone = zones.getJSONObject(i);
					JSONArray sits = zone.getJSONArray("sit");
					TerminalModel model = new TerminalModel();
					for (int j = 0; j < sits.length(); j++) {
						// Zone 0 never gets sits; its empty model is still stored under key 0,
						// which message 3 never reads.
						if (i != 0) {
							JSONObject sit = sits.getJSONObject(j);
							int code = sit.getInt("code");
							// Only sits with code 2 are kept, keyed by their position j, so gaps
							// remain. For example, sits [code 1, code 2] store only key 1.
							if (code == 2) {
								String alias = sit.getString("alias");
								int key = sit.getInt("key");
								int link_channel = sit.getInt("link_channel");
								int ptz = sit.getInt("ptz");

								SitModel sitModel = new SitModel();
								sitModel.setCode(code);
								sitModel.setAlias(alias);
								sitModel.setKey(key);
								sitModel.setLink_channel(link_channel);
								sitModel.setPtz(ptz);
								sitModel.setSit(j);
								model.getData().put(j, sitModel);
							}
						}
					}
					channelMap.put(i, model);
				}
				// This is reached only after the whole reply parses; a JSONException skips it and
				// leaves a partly filled map and the text set by setValue.
				mHandler.sendEmptyMessage(3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
