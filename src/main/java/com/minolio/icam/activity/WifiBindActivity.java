/*
 * Drives device pairing after the user has entered Wi‑Fi credentials. onCreate raises the music
 * volume, then plays the SSID and password as sound on a background thread, and starts ElianNative
 * smart connection 5 s later. In parallel, freshHandler counts a 60‑step display down, and handler
 * starts a LAN device search after 20 s and repeats it every 4 s. Found devices arrive as JSON in
 * CallBack_SearchDevice and are collected into listData behind the pull‑to‑refresh list. Tapping
 * an entry stores the device and jumps to MainActivity. onDestroy sets isExit and clears all
 * pending messages, so the loops stop.
 */
package com.minolio.icam.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hsmartlink.jni.wificonfig;
import com.mediatek.elian.ElianNative;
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

public class WifiBindActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener {

    private AnimationDrawable leftAnimationDrawable;
    private AnimationDrawable rightAnimationDrawable;
    private ImageView wifi_conn1_item;
    private ImageView wifi_conn2_item;
    private PullToRefreshListView list_devices;
    /**
     * Maps device ID to MAC. It serves as the set of IDs already listed, so each device appears
     * once.
     */
    private Map<String, String> macMap = new HashMap<String, String>();
    /**
     * Backing list shared with searchCameraAdapter, which is refreshed through freshHandler
     * messages.
     */
    private List<DeviceModel> listData = new ArrayList<DeviceModel>();
    private SearchCameraAdapter searchCameraAdapter;
    /**
     * Countdown value shown in num_item, decremented once per freshHandler tick until it reaches
     * 0.
     */
    private int num = 60;
    /**
     * Selects the pairing method. A value of 2 means sound plus ElianNative, and any other value
     * means SendTask broadcasts.
     */
    private int type;
    private LinearLayout toast_view;
    private ImageView type_item;
    private FrameLayout tosat_item;
    static {
        System.loadLibrary("voiceRecog");
    }
    private String wifi_name;
    private String wifi_pwd;
    private String key;
    private DeviceManager deviceManager;

    /**
     * Sets STREAM_MUSIC to 60% of its maximum, truncated toward zero, so a maximum of 15 gives 9.
     * Flag 0 changes the volume without showing the system volume UI.
     */
    public void autoSetAudioVolume() {
        // 系统音量调整到60%
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) (max * 0.6), 0);

    }

    private VoicePlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_bind_screen);

        deviceDao = DeviceDao.getInstance(this);
        deviceManager = DeviceManager.getDeviceManager(this.getApplicationContext());
        // Registers this activity with the device manager for search results. unInitSearchDevice
        // in onDestroy is the matching call.
        deviceManager.initSearchDevice(this);

        // type is fixed to 2 here, before the intent extras are read, so onCreate takes the sound
        // branch.
        type = 2;
        initView();
        wifi_name = getIntent().getStringExtra("wifi_name");
        wifi_pwd = getIntent().getStringExtra("wifi_pwd");
        key = getIntent().getStringExtra("key");
        
        if(type==2){
            autoSetAudioVolume();
            // Voice.
            player = new VoicePlayer();
            player.setFreqs(new int[] { 4000, 4200, 4400, 4600, 4800, 5000, 5200, 5400, 5600, 5800, 6000, 6200, 6400, 6600, 6800, 7000, 7200, 7400, 7600 });
            player.setListener(new VoicePlayerListener() {
                @Override
                public void onPlayStart(VoicePlayer player) {
                }

                @Override
                public void onPlayEnd(VoicePlayer player) {
                    // When playback finishes, handler is scheduled to start a device search 5 s
                    // later.
                    handler.sendEmptyMessageDelayed(0, 5000);
                }
            });
            
            // play() runs on its own thread so the sound encoding and playback do not block the UI
            // thread.
            new Thread(){
                public void run() {
                    super.run();
                    player.play(DataEncoder.encodeSSIDWiFi(wifi_name, wifi_pwd), 1, 200);
                };
            }.start();
            
            // Smart connection begins 5 s after the sound thread starts. sendElianhandler runs
            // SendElianTask once per message.
            sendElianhandler.sendEmptyMessageDelayed(0, 5000);
        }else{
            new SendTask().execute();
        }
    };
    
    /**
     * Set only in onDestroy. SendTask and handler check it so their loops end after the activity
     * is gone.
     */
    private boolean isExit = false; 
    
    /**
     * Returns to DeviceAddActivity. CLEAR_TOP removes the activities above it, and finish() drops
     * this one.
     */
    protected void back() {
        Intent i = new Intent(this,DeviceAddActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(type==2){
            ElianNative.StopSmartConnection();
        }
        deviceManager.unInitSearchDevice();
        isExit = true;
        // All three handlers use what 0 for their repeating or delayed work, so removing those
        // messages stops the countdown, the search loop and a pending Elian start.
        freshHandler.removeMessages(0);
        handler.removeMessages(0);
        sendElianhandler.removeMessages(0);
        // player.stop() is called from a fresh thread, keeping it off the UI thread during
        // teardown.
        new Thread(){
            public void run() {
                super.run();
                player.stop();
            };
        }.start();
    }

    private void startLeftAnimation() {
        wifi_conn1_item.setImageResource(R.drawable.wifi_con_anim);
        leftAnimationDrawable = (AnimationDrawable) wifi_conn1_item
                .getDrawable();
        leftAnimationDrawable.start();
    }

    private void startRightAnimation() {
        wifi_conn2_item.setImageResource(R.drawable.wifi_con_anim);
        rightAnimationDrawable = (AnimationDrawable) wifi_conn2_item
                .getDrawable();
        rightAnimationDrawable.start();
    }

    private TextView num_item;

    private void initView() {
        initHeaderView();
        setTitleText(getResources().getString(R.string.wifi_bind_title_lable));
        setBackText(getResources().getString(R.string.back));
        hideFunction();

        type_item = (ImageView) findViewById(R.id.type_item);
        tosat_item = (FrameLayout) findViewById(R.id.tosat_item);
        toast_view = (LinearLayout) findViewById(R.id.toast_view);
        wifi_conn1_item = (ImageView) findViewById(R.id.wifi_conn1_item);
        wifi_conn2_item = (ImageView) findViewById(R.id.wifi_conn2_item);
        startLeftAnimation();
        startRightAnimation();
        num_item = (TextView) findViewById(R.id.num_item);
        // The countdown's first tick comes after 1 s, and the first search comes after 20 s.
        num_item.setText(num + "");
        freshHandler.sendEmptyMessageDelayed(0, 1000);
        handler.sendEmptyMessageDelayed(0, 20000);

        list_devices = (PullToRefreshListView) findViewById(R.id.list_devices);
        searchCameraAdapter = new SearchCameraAdapter(this, listData);
        list_devices.setAdapter(searchCameraAdapter);
        list_devices.setonRefreshListener(this);
        list_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A device picked from the list gets the login admin with an empty password before
                // it is saved.
                DeviceModel device = (DeviceModel) parent
                        .getItemAtPosition(position);
                device.setUsername("admin");
                device.setPassword("");

                // Only a device ID not yet in DeviceDao is saved. A duplicate shows a toast and
                // keeps this screen open.
                if (!deviceDao.isExistDevice(device.getDevID())) {
                    deviceManager.saveDevice(device);

                    Intent i = new Intent(WifiBindActivity.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    // Finishes the Wi‑Fi and voice setup screens recorded in
                    // voiceConnectActivities, then empties the collection so it holds no finished
                    // activities.
                    for (Activity activity : voiceConnectActivities) {
                        activity.finish();
                    }
                    voiceConnectActivities.clear();
                }else{
                    showToast(getResources().getString(R.string.input_camera_all_include));
                }
            }
        });
    }

    /**
     * Both counters are fields, not locals, so their values carry across SendTask loop iterations.
     */
    private int roundCount = 0;
    private int burstCount = 0;
    /**
     * Sends credentials with wificonfig.BroadcastWifi in 3 rounds, each of 25 calls 20 ms apart,
     * followed by a 1.5 s pause. That gives 75 calls over about 3 × (25 × 20 ms + 1500 ms) ≈ 6 s,
     * stopping early once isExit is set.
     */
    private class SendTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            if(isExit)
                return null;
            for(;!isExit && roundCount!=3; roundCount++){
                try {
                    System.out.println("send BroadcastWifi count=="+roundCount);
                    while(!isExit){
                        // After 25 bursts the counter resets to 0 so the next round sends another
                        // 25.
                        if(burstCount==25){
                            burstCount=0;
                            break;
                        }
                        int result = wificonfig.BroadcastWifi(wifi_name, wifi_pwd, key);
                        System.out.println("result========" + result);
                        Thread.sleep(20);
                        burstCount++;
                    }
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            System.out.println("-------end BroadcastWifi----------");
        }
    };
    
    private class SendElianTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            System.out.println("send Elian ssid=="+wifi_name);
            // Initialises ElianNative and then starts it with the same SSID, password and key the
            // other methods use. ElianNative.StopSmartConnection in onDestroy ends it.
            ElianNative.InitSmartConnection(null, 0, 1);
            ElianNative.StartSmartConnection(wifi_name, wifi_pwd, key);
            return null;
        }
        
    };
    
    private Handler sendElianhandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Library and protocol versions are only logged before the task is started.
            int libVersion = ElianNative.GetLibVersion();
            int protoVersion = ElianNative.GetProtoVersion();
            System.out.println("elian libVersion==" + libVersion + " protoVersion==" + protoVersion);
            new SendElianTask().execute();
        };
    };

    /**
     * Repeating search loop: each what 0 message searches, re-posts itself 4 s later, and reveals
     * the list once any device has been found. A message that arrives after isExit only clears the
     * queue.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (isExit)
                    handler.removeMessages(0);
                else{
                    System.out.println("----------------开始搜索设备--------------");
                    deviceManager.searchDevice();
                    handler.sendEmptyMessageDelayed(0, 4000);
                    if (listData.size() > 0) {
                        list_devices.setVisibility(View.VISIBLE);
                        toast_view.setVisibility(View.GONE);
                        tosat_item.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    private Handler freshHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // At 0 the handler stops re-posting and shows the list even if it is empty. Ticks
                // come at 1 s and then every 1.1 s, so num reaches 0 at 1.0 + 59 × 1.1 = 65.9 s,
                // and the tick at 67.0 s shows the list.
                if (num == 0) {
                    searchCameraAdapter.notifyDataSetChanged();
                    list_devices.setVisibility(View.VISIBLE);
                    toast_view.setVisibility(View.GONE);
                    tosat_item.setVisibility(View.VISIBLE);
                }else{
                    num--;
                    num_item.setText(num+"");
                    freshHandler.sendEmptyMessageDelayed(0, 1100);
                }
            } else if (msg.what == 2) {
                searchCameraAdapter.notifyDataSetChanged();
                if (listData.size() > 0) {
                    list_devices.setVisibility(View.VISIBLE);
                    toast_view.setVisibility(View.GONE);
                    tosat_item.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 3) {
                searchCameraAdapter.notifyDataSetChanged();
                if (listData.size() > 0) {
                    list_devices.setVisibility(View.VISIBLE);
                    toast_view.setVisibility(View.GONE);
                    tosat_item.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 4) {
                list_devices.onRefreshComplete();
            }
        }
    };
    private DeviceDao deviceDao;

    /**
     * Parses one search result. A missing key or a wrongly typed value throws JSONException, which
     * is caught, and that result is skipped.
     */
    public void CallBack_SearchDevice(String deviceInfo) {
        try {
            JSONObject obj = new JSONObject(deviceInfo);
            String strMac = obj.getString("Mac");
            String strDeviceName = obj.getString("DeviceName");
            String strDeviceID = obj.getString("DeviceID");
            String strIP = obj.getString("IP");
            int port = obj.getInt("Port");
            int type = obj.getInt("DeviceType");
            int smartconnect = obj.getInt("SmartConnect");
            System.out.println("DID="+strDeviceID+ "    smartconnection===" + smartconnect);
            // A device is listed only if its ID is non-empty, not already in macMap, and
            // SmartConnect is not 0.
            if (!macMap.containsKey(strDeviceID) && !TextUtils.isEmpty(strDeviceID)&&smartconnect!=0) {
                macMap.put(strDeviceID, strMac);
                DeviceModel deviceModel = new DeviceModel();
                deviceModel.setDevID(strDeviceID);
                deviceModel.setDevName(strDeviceName);
                deviceModel.setDevIP(strIP);
                deviceModel.setPort(port);
                deviceModel.setDevMac(strMac);
                deviceModel.setDeviceType(type);
                listData.add(deviceModel);
                // The list is not redrawn here. Message 3 makes freshHandler refresh the adapter.
                freshHandler.sendEmptyMessage(3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {
        // A manual pull re-runs the search. Results arrive through CallBack_SearchDevice, and the
        // spinner is stopped by message 4.
        deviceManager.searchDevice();
        freshHandler.sendEmptyMessageDelayed(4, 6000);
    }

    @Override
    public void onListViewTouch() {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
