/*
 * Binds a newly set up camera to Wi-Fi by playing the network name and password as sound, then
 * lists the cameras found by LAN search. onCreate raises the music volume and plays DataEncoder's
 * encoding of wifi_name and wifi_pwd on a background thread. Five seconds after playback ends,
 * TaskRunnable starts a search that repeats every 3 seconds. Results arrive in
 * CallBack_SearchDevice, are de-duplicated by device ID and added to listData. freshHandler runs a
 * countdown on the loading view before showing the list. Tapping a camera that is not stored yet
 * saves it, returns to a fresh MainActivity and finishes the activities recorded for the voice
 * connect flow.
 */
package com.minolio.icam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.activity.adapter.SearchCameraAdapter;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.component.PullToRefreshListView;
import com.minolio.icam.fragment.MainActivity;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.store.DeviceDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class VoiceBindActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener {

	/**
	 * Countdown shown on the loading view. Each freshHandler tick lowers it by one until it
	 * reaches 0.
	 */
	private int num=15;
	private TextView num_item;
	private LinearLayout loading_view;
	private ImageView loading;
	private AnimationDrawable animationDrawable;
	private PullToRefreshListView list_devices;
	private SearchCameraAdapter searchCameraAdapter;
	private DeviceManager deviceManager;
    private DeviceDao deviceDao;
    private String wifi_name,wifi_pwd;
    private VoicePlayer player;
    /**
     * Keys are device IDs already added to listData, so repeated search replies are skipped.
     */
    private Map<String, String> macMap = new HashMap<String, String>();
    private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	private Handler handler = new Handler();
    /**
     * A single instance, so that onDestroy can remove it from handler even though it posts itself
     * again every 3 seconds.
     */
    private TaskRunnable taskRunnable = new TaskRunnable();
	
    static {
        // Loaded when the class is first initialised, before onCreate runs.
        System.loadLibrary("voiceRecog");
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_bind_screen);
		deviceDao = DeviceDao.getInstance(this);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.initSearchDevice(VoiceBindActivity.this);
		initView();
		wifi_name = getIntent().getStringExtra("wifi_name");
		wifi_pwd = getIntent().getStringExtra("wifi_pwd");

		autoSetAudioVolume();
		player = new VoicePlayer();
    	int [] freqs = {4000, 4200, 4400, 4600, 4800, 5000, 5200, 5400, 5600, 5800, 6000,
    			        6200, 6400, 6600, 6800, 7000, 7200, 7400, 7600};
    	player.setFreqs(freqs);	
    	// The search starts 5 seconds after playback ends, not when it starts.
    	player.setListener(new VoicePlayerListener() {	
			@Override
			public void onPlayStart(VoicePlayer voicePlayer) {
			}		
			@Override
			public void onPlayEnd(VoicePlayer voicePlayer) {
				handler.postDelayed(taskRunnable, 5000);
			}});
    	
        // Playback runs on its own thread so the UI thread is not blocked while the sound plays.
        new Thread(){
        	public void run() {
        		super.run();
        		player.play(DataEncoder.encodeSSIDWiFi(wifi_name,wifi_pwd), 1, 200);
        	};
        }.start();
	}
	
	public void autoSetAudioVolume(){
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Sets music volume to 90% of the maximum, truncated, with flags 0. A maximum of 15 gives
		// (int) 13.5 = 13.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max*0.9), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending countdown ticks and search runs are dropped. Otherwise they would keep posting
		// to these handlers after destroy.
		freshHandler.removeMessages(0);
		handler.removeCallbacks(taskRunnable);
		new Thread(){
			public void run() {
				super.run();
				player.stop();
			};
		}.start();
	}
	
	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.voice_bind_title_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		
		loading_view = (LinearLayout)findViewById(R.id.loading_view);
		loading = (ImageView)findViewById(R.id.loading);
		loading.setImageResource(R.drawable.voice_con_anim);
		animationDrawable = (AnimationDrawable) loading.getDrawable();
		animationDrawable.start();
		
		num_item = (TextView)findViewById(R.id.num_item);
		num_item.setText(num+"");
		// The first tick comes after 1.5 s and later ones every 2 s. Starting from 15, the last
		// decrement happens at 29.5 s and the list is shown at 31.5 s, even if it is empty.
		freshHandler.sendEmptyMessageDelayed(0, 1500);
		
		list_devices = (PullToRefreshListView)findViewById(R.id.list_devices);
		searchCameraAdapter = new SearchCameraAdapter(this, listData);
		list_devices.setAdapter(searchCameraAdapter);
		list_devices.setonRefreshListener(this);
		list_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DeviceModel device = (DeviceModel) parent.getItemAtPosition(position);
				// A device just set up has the default login, as in WifiBindActivity.
				device.setUsername("admin");
				device.setPassword("");
				// A device already in DeviceDao only gets a toast. Otherwise MainActivity starts
				// in a cleared task, the device is saved and this activity finishes.
				if (!deviceDao.isExistDevice(device.getDevID())) {
					Intent intent = new Intent(VoiceBindActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					deviceManager.saveDevice(device);
					finish();
				} else {
					showToast(getResources().getString(R.string.input_camera_all_include));
					return;
				}

				// Reached only after a new device is saved, because the duplicate branch returns
				// first.
				for (Activity activity : BaseActivity.voiceConnectActivities) {
					activity.finish();
				}
				BaseActivity.voiceConnectActivities.clear();
			}
		});
	}
	
	public void CallBack_SearchDevice(String deviceInfo){
		try {
			JSONObject obj = new JSONObject(deviceInfo);
			String strMac = obj.getString("Mac");
			String strDeviceName = obj.getString("DeviceName");
			String strDeviceID = obj.getString("DeviceID");
			String strIP = obj.getString("IP");
			int port= obj.getInt("Port");
			int type= obj.getInt("DeviceType");
			int smartconnect = obj.getInt("SmartConnect");
			System.out.println("DID="+strDeviceID+"    smartconnection==="+smartconnect);
			// A reply is dropped if its ID was already seen, its ID is empty or its SmartConnect
			// is 0. A repeat reply with the same DeviceID therefore adds nothing.
			if (!macMap.containsKey(strDeviceID) && !TextUtils.isEmpty(strDeviceID) && smartconnect!=0) {
				macMap.put(strDeviceID, strMac);
				DeviceModel device = new DeviceModel();
				device.setDevID(strDeviceID);
				device.setDevName(strDeviceName);
				device.setDevIP(strIP);
				device.setPort(port);
				device.setDevMac(strMac);
				device.setDeviceType(type);
				listData.add(device);
				// This only refreshes the adapter. The list itself is shown by the countdown or by
				// TaskRunnable.
				freshHandler.sendEmptyMessage(3);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override	
	public void onListViewTouch() {}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	@Override
	public void onRefresh() {
		// Pull-to-refresh starts one search and closes the refresh indicator after 6 seconds,
		// whatever was found.
		deviceManager.searchDevice();
		freshHandler.sendEmptyMessageDelayed(4, 6000);
	}
	
	private Handler freshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 is a countdown tick, 3 refreshes the adapter and 4 ends pull-to-refresh. When
			// the count is 0, the tick shows the list and does not post another tick.
			if(msg.what==0){
				if(num==0){
					searchCameraAdapter.notifyDataSetChanged();
					loading_view.setVisibility(View.GONE);
					list_devices.setVisibility(View.VISIBLE);
				}else{
					num--;
					num_item.setText(num+"");
					freshHandler.sendEmptyMessageDelayed(0, 2000);
				}
			}else if (msg.what==2) {
				searchCameraAdapter.notifyDataSetChanged();
				if(listData.size()>0){
					loading_view.setVisibility(View.GONE);
					list_devices.setVisibility(View.VISIBLE);
				}
			}else if(msg.what==3){
				searchCameraAdapter.notifyDataSetChanged();
			}else if (msg.what==4) {
				list_devices.onRefreshComplete();
			}
		}	
	};
	
	private class TaskRunnable implements Runnable {
		@Override
		public void run() {
			System.out.println("\u6b63\u5728\u641c\u7d22..........................");
			deviceManager.searchDevice();
			// Posting again first keeps the search repeating every 3 seconds until onDestroy
			// removes it.
			handler.postDelayed(taskRunnable, 3000);
			// Runs on the UI thread because handler was created there, so the views can be changed
			// directly.
			if(listData.size()>0){
				loading_view.setVisibility(View.GONE);
				list_devices.setVisibility(View.VISIBLE);
			}
		}
	}

}
