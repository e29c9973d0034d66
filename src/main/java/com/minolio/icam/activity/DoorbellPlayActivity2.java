/*
 * Shows a doorbell's live video in a GLSurfaceView and lets the user open or close the lock, take
 * a photo, record video and talk while holding a button. onCreate looks up the Device by the "did"
 * extra, binds the renderer to it and starts OptThread, which runs stream, talk and recording
 * requests one by one off the UI thread. Device callbacks arrive through PlayListener: audio
 * buffers are wrapped with a start code and handed back to the device, video frames go to the
 * recorder while recording, and a status of 100 queues a reopen. Leaving goes through ExitTask,
 * which drains the worker before stopping talk, audio and stream, and is refused once recorded
 * frames are arriving. A proximity sensor switches sound between speaker and earpiece.
 */
package com.minolio.icam.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minolio.icam.R;
import com.minolio.icam.component.MyRender;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.PlayListener;
import com.minolio.icam.util.AudioPlayerUtil;
import com.minolio.icam.util.CustomBufferData;
import com.minolio.icam.util.CustomBufferHead;
import com.minolio.icam.util.FileHelper;
import com.minolio.icam.util.VideoRecorder;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 門鈴播放视频界面
 */
@SuppressLint("HandlerLeak")
public class DoorbellPlayActivity2 extends BaseActivity implements View.OnClickListener,PlayListener,MyRender.RenderListener,SensorEventListener {
	
	private LinearLayout progressLayout;		//連接門鈴時的進度條
	private GLSurfaceView glSurfaceView;
	private MyRender myRender;
	private boolean isChange = false;	//是否有进行横竖屏的转换
	
	private DeviceManager deviceManager;
	private Device device;
	private AnimationDrawable animationDrawable;
	
	private ImageView doorbell_takephoto_item;	//截图
	private ImageView doorbell_record_item;		//录像
	private ImageButton doorbell_talk_item;			//對講,按住對講,松開不对讲
	private ImageView doorbell_status_item;	//門鈴開關
	
	private OptThread optThread;
	/**
	 * Written into the head of every audio buffer built in callBackAudioData before it is passed
	 * to the device.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
	
	/**
	 * Frame size from the renderer's initComplete, later passed to VideoRecorder as height then
	 * width.
	 */
	private int width;
	private int height;
	
	private boolean isNotRecording = true;			//是否未在录像,控制录像按钮状态
	private VideoRecorder videoRecorder;
	private boolean isStartRecording = false;		//录像已开始接收视频数据
	
	private boolean isAudioOff = true;
	private AnimationDrawable recordAnimationDrawable;
	/**
	 * Start time in milliseconds; recordVideo refuses to stop a recording until 10000 ms after it.
	 */
	private long curRecordVideoTime = 0L;
	
	private boolean isLockOpen = false;	//默认关闭
	private boolean isTalking = false;			//對講中
	private boolean isSpeaking = false;			//对讲已开启过,退出时停止对讲并释放录音
	
	private SensorManager sensorManager = null;
	private Sensor proximitySensor = null;
	private AudioManager audioManager = null;
	private float f_proximiny;
	public AudioPlayerUtil audioPlayerUtil;
	
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	private boolean isTingTong = false;
	
	/**
	 * Written by the worker thread as marks run: true after open or talk stop, false after close
	 * or talk start.
	 */
	private boolean isPlay = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags keep the screen on and let the activity show over the lock screen and wake
		// the display.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.doorbell_play_screen1);
		
		initView();
		
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		
		String did = getIntent().getStringExtra("did");
		// The device is used right after without a check, so the id must name a device the manager
		// knows.
		device = deviceManager.getDevice(did);
		device.setRender(myRender);	//赋绘制参数
		
		device.initRecorder();
		
		//标记正在播放
		device.setPlaying(true);

		setTitleText(device.getDeviceModel().getDevName());
		
		//启动操作线程
		optThread = new OptThread();
		optThread.start();
		
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		audioPlayerUtil = AudioPlayerUtil.getManager();	//获取音频工具类
		
		// Opening runs as mark 0 on the worker, so the stream calls never block onCreate.
		optThread.notifyOpt(0);		//打开视频
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(isPlay){
			
		}
		
		// Registered here and removed in onPause, so the sensor switches the audio route only
		// while the activity is in front.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		sensorManager.unregisterListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isStartRecording){
				showToast(getResources().getString(R.string.ptz_takevideo_show));
			}else{
				DeviceManager.isDoorBellCalling = false;
				// ExitTask stops the device off the UI thread and finishes afterwards; returning
				// true consumes the back key.
				new ExitTask().execute();
				
				flag = true;
			}
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Close is queued before stopTask, so it runs after the marks still queued.
		optThread.notifyOpt(1);
		optThread.stopTask();
		optThread = null;
		// A recording still running is closed and saved.
		if(videoRecorder != null){
			videoRecorder.stopRecorder();
		}
		
		// Cleared so the manager stops treating this device as playing and stops calling back into
		// this activity.
		device.setPlaying(false);
		deviceManager.setPlayListener(null);
		
		DeviceManager.isDoorBellCalling = false;
	}
	
	@Override
	protected void back() {
		// Same rule as the back key: no exit while recorded frames are arriving.
		if(isStartRecording){
			showToast(getResources().getString(R.string.ptz_takevideo_show));
		}else{
			DeviceManager.isDoorBellCalling = false;
			new ExitTask().execute();
		}
	}
	
	//初始化控件
	private void initView(){
		initHeaderView();
		
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		
		glSurfaceView = (GLSurfaceView)findViewById(R.id.doorbell_glsurfaceview);
		// The renderer reports frame size and captured frames back here through RenderListener.
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);
		
		progressLayout = (LinearLayout)findViewById(R.id.progressLayout);
		
		doorbell_status_item = (ImageView)findViewById(R.id.doorbell_status_item);
		doorbell_takephoto_item = (ImageView)findViewById(R.id.doorbell_takephoto_item);
		doorbell_record_item = (ImageView)findViewById(R.id.doorbell_record_item);
		doorbell_talk_item = (ImageButton)findViewById(R.id.doorbell_talk_item);
		
		doorbell_status_item.setOnClickListener(this);
		doorbell_takephoto_item.setOnClickListener(this);
		doorbell_record_item.setOnClickListener(this);
		
		doorbell_talk_item.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// The worker reads this flag after opening video, so talk resumes if a reopen
					// happens while the button is held.
					isTalking = true;			
					//点击时开始对講
					vibrate();
					doorbell_talk_item.setBackgroundResource(R.drawable.speak1);
					// Press starts talk (mark 2) and release or cancel stops it (mark 3). Returning false
					// leaves the button's own touch handling in place.
					optThread.notifyOpt(2);
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					isTalking = false;
					doorbell_talk_item.setBackgroundResource(R.drawable.doorbell_talking_icon);
					optThread.notifyOpt(3);
				}
				
				return false;
			}
		});
	}
	
	private void startAnimation(){
	}
	
	private void stopAnimation(){
	}
	
	//录像开始动画
	private void startRecordAnimation(){
		doorbell_record_item.setImageResource(R.drawable.recording_anim);
		
		// The cast needs recording_anim to be an animation drawable.
		recordAnimationDrawable = (AnimationDrawable)doorbell_record_item.getDrawable();
		recordAnimationDrawable.start();
	}
	
	private void stopRecordAnimation(){
		if(recordAnimationDrawable != null && recordAnimationDrawable.isRunning()){
			recordAnimationDrawable.stop();
		}
		
		doorbell_record_item.setImageResource(R.drawable.doorbell_recorder_selector1);
	}
	
	private void vibrate(){
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrates for 200 ms as feedback that talk started.
		vibrator.vibrate(200);
	}
	
	/**
	 * Posted to from other threads so view changes run on the UI thread: 0 hides the progress bar
	 * once the frame size is known, 3 finishes and queues a close.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				progressLayout.setVisibility(View.GONE);
			}else if(msg.what == 3){
				finish();
				
				if(optThread != null){
					optThread.notifyOpt(1);
				}
			}
		};
	};
	
	/**
	 * what 1 shows the connection failure message and closes the screen.
	 */
	private Handler statusHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){	
				showToast(getStringText(R.string.doorbell_status_connecting_fail));
				finish();
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.doorbell_status_item){
			try {
				// Each tap flips isLockOpen and sends the new state as {"cmd":1} or {"cmd":0}. The
				// icon follows what was sent.
				if(!isLockOpen){
					isLockOpen = true;
					
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("cmd", 1);
					device.setDoorBellOnOff(jsonObject.toString());
					
					doorbell_status_item.setImageResource(R.drawable.open_door_icn);
				}else{
					isLockOpen = false;
					
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("cmd", 0);
					device.setDoorBellOnOff(jsonObject.toString());
					
					doorbell_status_item.setImageResource(R.drawable.close_door_icon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.doorbell_takephoto_item){
			takePicture();
		}else if(v.getId() == R.id.doorbell_record_item){
			recordVideo();
		}
	}
	
	//开关监听音频
	private void openAudio(){
		if(isAudioOff){
			isAudioOff = false;
			device.startPlayAudio();
		}else{
			isAudioOff = true;
			device.stopPlayAudio();
			
			freshHandler.sendEmptyMessageDelayed(2, 2* 1000);
		}
	}
	
	//截图,截图不是录像所以即时处于录像状态,也可以截图
	private void takePicture(){
		//判断SD卡是否可用
		if(FileHelper.isSDCardMounted()){
			// Sets a flag on the renderer so the frame is captured there; the shutter sound plays
			// separately.
			myRender.setTakePicture(true);
			
			try{
				MediaPlayer player = MediaPlayer.create(DoorbellPlayActivity2.this, R.raw.photoshutter);
				// create returns null when the sound can't be opened; a played sound releases its player.
				if(player != null){
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					player.start();
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch (IllegalStateException e) {
				e.printStackTrace();
			}
			freshHandler.sendEmptyMessageDelayed(2, 2* 1000);
		}else{
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}
	
	private void recordVideo(){
		// While not recording, starting records the time and queues mark 4, and
		// isStartRecording turns true only once frames arrive.
		if(isNotRecording){
			if(!isStartRecording){
				isNotRecording = false;
				
				curRecordVideoTime = System.currentTimeMillis();
				
				startRecordAnimation();
				
				optThread.notifyOpt(4);
			}
		}else{
			// For example, a tap 4000 ms after starting only shows a message and recording goes
			// on; a tap at 12000 ms stops it.
			if((System.currentTimeMillis() - curRecordVideoTime) < 10000){
				showToast(getResources().getString(R.string.play_videoing_show));
			}else{
				
				// Created by the worker when mark 4 ran; stopping it saves the recording.
				videoRecorder.stopRecorder();
				
				isNotRecording = true;
				isStartRecording = false;
				
				stopRecordAnimation();
			}
		}
	}
	
	/**
	 * Runs device operations one at a time from a FIFO of marks: 0 open, 1 close, 2 talk start, 3
	 * talk stop, 4 start recording. Device calls run outside the queue lock, so notifyOpt never
	 * waits for one. After stopTask the marks already queued still run.
	 */
	private class OptThread extends Thread{
		
		/**
		 * Cleared only by stopTask under the queue lock, so the waiting loop sees the change.
		 */
		private boolean isRunning = true;
		/**
		 * Holds the pending marks and also serves as the lock and monitor for wait and notify.
		 */
		private Vector<Integer> queue;
		
		public OptThread(){
			queue = new Vector<Integer>();
		}
		
		@Override
		public void run() {
			// Runs until stopTask is called and every queued mark has been handled.
			while(isRunning || !queue.isEmpty()){
				synchronized (queue) {
					// Waits only when there is nothing to do and no stop was asked; a notify from
					// notifyOpt or stopTask wakes it.
					if(queue.isEmpty() && isRunning){
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
					
					// Taken outside the lock; only this thread removes marks.
					if(!queue.isEmpty()){
						int mark = queue.remove(0);
						
						if(mark == 0){	//打开视频
							device.setRender(myRender);	//赋绘制参数
							device.startPlayStream(1);
							
							device.setCameraParam(13, 1024);
							device.setCameraParam(6, 15);
							
							device.startPlayAudio();
							
							// If the talk button is held at this point, talk is queued again
							// behind this open.
							if(isTalking){
								notifyOpt(2);
							}
							
							isPlay = true;
						}else if(mark == 1){	//关闭视频
							device.stopPlayAudio();
							device.stopPlayStream();
							
							isPlay = false;
						}else if(mark == 2){	//对讲开始
							// Playback is stopped before talk starts; mark 3 does the reverse,
							// stopping talk and then resuming playback.
							device.stopPlayAudio();
							
							device.startTalk();
							isSpeaking = true;
							
							isPlay = false;
						}else if(mark == 3){	//对讲关闭
							device.stopTalk();
							
							device.startPlayAudio();
							
							isPlay = true;
						}else if(mark == 4){	//开启录像
							// The recorder gets the size stored by initComplete, height first.
							videoRecorder = new VideoRecorder(device, DoorbellPlayActivity2.this, height, width);
							videoRecorder.start();
						}
					}
			}
		}
		
		/**
		 * Callable from any thread; it only adds to the queue and wakes the worker.
		 */
		public void notifyOpt(int mark){
			synchronized (queue) {
				queue.add(mark);
				queue.notify();
			}
		}
		
		/**
		 * Marks already queued still run before the loop exits.
		 */
		public void stopTask(){
			synchronized (queue) {
				isRunning = false;
				queue.notify();
			}
		}
	}
	
	@Override
	public void getP2pUserResult(long userId, String params) {
		if(userId == device.getUserid()){
		}
	}
	
	@Override
	public void cameraGetParamsResult(long userId, String params) {
	}
	
	@Override
	public void callBackAudioData(long userId, byte[] pcm, int size) {
		if(userId == device.getUserid()){
			CustomBufferHead bufferHead = new CustomBufferHead();
	        CustomBufferData bufferData = new CustomBufferData();
	        
	        bufferHead.length = size;
	        bufferHead.startcode = AUDIO_BUFFER_START_CODE;
	        
	        bufferData.head = bufferHead;
	        bufferData.data = pcm;
	        
	        device.addAudioData(bufferData);
		}
	}
	
	@Override
	public void callBackVideoData(long userId, byte[] buffer, int length, int caton) {
		// Frames are used only while a recording is requested; the first one sets
		// isStartRecording, which from then on blocks leaving.
		if(userId == device.getUserid()){
			if(!isNotRecording){
				isStartRecording = true;
				
				if(videoRecorder != null){
					videoRecorder.callBackVideoData(buffer, length, caton);
				}
				
				freshHandler.sendEmptyMessage(1);
			}
		}
	}
	
	@Override
	public void smartAlarmNotify(long userId, String params) {
	}
	
	@Override
	public void initComplete(int what, int width, int height) {
		// The size is stored and the progress bar hidden through freshHandler, so the view change
		// is made on the UI thread.
		if(!isChange){
			this.width = width;
			this.height = height;
			
			freshHandler.sendEmptyMessage(0);
		}
	}
	
	//保存照片
	@Override
	public void takePicture(byte[] buffer, int width, int height) {
		// RGB565 takes 2 bytes per pixel, so a 640 by 480 frame needs 614400 bytes.
		byte[] rgbBuffer = new byte[width*height*2];
		device.YUV420ToRGB565(buffer, rgbBuffer, width, height);
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(rgbBuffer);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(byteBuffer);
		
		device.savePicture(this, bitmap);
	}
	
	private class ExitTask extends AsyncTask<Void, Void, Void>{
		// Taken on the UI thread, before onDestroy clears optThread.
		private OptThread worker = optThread;
		
		@Override
		protected Void doInBackground(Void... params) {
			// The worker runs its queued marks and ends first, so it can't restart the stream or talk
			// after the stops below.
			worker.stopTask();
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Talk and its recording are released only if talk was started at some point.
			if(isSpeaking){
				device.stopTalk();
				device.releaseRecord();
			}
			device.stopPlayAudio();
			device.stopPlayStream();
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after every stop in doInBackground has returned.
			finish();
		}
	}
	
	//根据距离传感器切换扬声器和听筒
	@Override
	public void onSensorChanged(SensorEvent event) {
		// In headset mode the output route is left as it is.
		if(audioPlayerUtil.getCurrentMode() == AudioPlayerUtil.MODE_HEADSET){
			return;
		}
		
		// A reading equal to the sensor's maximum range means nothing is near, so sound goes to
		// the speaker; any lower reading, such as 0.0, moves it to the earpiece.
		float value = event.values[0];
		if (value == proximitySensor.getMaximumRange()) {
			audioPlayerUtil.changeToSpeakerMode();
		} else {
			audioPlayerUtil.changeToEarpieceMode();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void receiveDeviceStatus(long userId, int status, int dType) {
		System.out.println("---------- DoorbellPlayActivity recv status =="+status);
		//状态为100时重新打开视频
		if(userId == device.getUserid() && status == 100){
			if(optThread != null){
				optThread.notifyOpt(0);
			}
		}
		
	}
	
	@Override
	public void smartAlarmCodeGetParamsResult(long userId, String params) {
	}
	
}
