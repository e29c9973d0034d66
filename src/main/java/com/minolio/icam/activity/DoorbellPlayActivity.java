/*
 * Shows a doorbell camera's live stream with hold-to-talk, a door lock toggle, snapshots and
 * recording. Button handlers and device callbacks queue integer operations for one worker thread
 * (OptThread), which makes the device calls in order: 0 starts stream and audio, 1 stops them, 2
 * switches to talk, 3 returns to listening and 4 starts a recorder. onCreate queues 0, and a
 * device status of 100 queues it again. Leaving goes through ExitTask, which drains and joins the
 * worker before stopping talk, audio and stream off the UI thread, then finishes. The proximity
 * sensor moves sound between speaker and earpiece unless a headset is in use.
 */
package com.minolio.icam.activity;

import android.app.Service;
import android.content.Context;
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
 * 门铃实时播放界面：视频播放、对讲、开门、拍照和录像
 */
public class DoorbellPlayActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, PlayListener, MyRender.RenderListener, SensorEventListener {

	/**
	 * Written into the head of every audio chunk in callBackAudioData.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0xFF00FF;
	
	/**
	 * Looked up from the "did" extra in onCreate; callbacks carrying any other user id are
	 * ignored.
	 */
	private Device device;
	
	/**
	 * Video size stored by initComplete and passed to the VideoRecorder built by operation 4.
	 */
	private int height;
	private int width;
	private boolean isChange = false;
	
	private DeviceManager deviceManager;
	private VideoRecorder videoRecorder;
	/**
	 * Shared manager whose current mode decides whether onSensorChanged may reroute sound.
	 */
	public AudioPlayerUtil audioPlayerUtil;
	private float f_proximiny;
    private PowerManager.WakeLock wakeLock;
	
	private GLSurfaceView glSurfaceView;
	private MyRender myRender;
	
	private LinearLayout progressLayout;
	private AnimationDrawable animationDrawable;
	private AnimationDrawable recordAnimationDrawable;
	private ImageView doorbell_status_item;
	private ImageView doorbell_takephoto_item;
	private ImageView doorbell_record_item;
	private ImageButton doorbell_talk_item;
	
	/**
	 * isNotRecording goes false on the tap that asks for a recording; isStartRecording goes true
	 * once a video frame arrives after that, and while it is true the back key and back button are
	 * refused.
	 */
	private boolean isNotRecording = true;
	private boolean isStartRecording = false;
	private boolean isAudioOff = true;
	
	/**
	 * Start time in milliseconds, used to enforce the ten-second minimum before a recording may be
	 * stopped.
	 */
	private long curRecordVideoTime = 0;
	private OptThread optThread;
	
	/**
	 * Tracks the last lock command sent, so the next tap sends the other one.
	 */
	private boolean isLockOpen = false;
	/**
	 * True while the talk button is held; operation 0 reads it to resume talk after a reconnect.
	 */
	private boolean isTalking = false;
	
	/**
	 * Set by operation 2 once talk has started; ExitTask checks it before stopping talk and
	 * releasing the microphone.
	 */
	private boolean isSpeaking = false;
	
    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    
    private AudioManager audioManager = null;
    
    private boolean isTingTong = false;
    
    private PowerManager powerManager;
    
    private boolean isPlay = false;

	/**
	 * A message with what 1 reports a failed connection and closes the screen; other codes are
	 * ignored.
	 */
	private Handler statusHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				showToast(getStringText(R.string.doorbell_status_connecting_fail));
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_play_screen1);
		initView();
		
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		
		// The device must exist before anything below, since the renderer, title and worker all
		// use it.
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		device.setRender(myRender);
		
		device.initRecorder();
		device.setPlaying(true);
		
		setTitleText(device.getDeviceModel().getDevName());
		
		// The worker is started before the first operation is queued; queued work waits in its
		// list until run picks it up.
		optThread = new OptThread();
		optThread.start();
		
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    	powerManager = (PowerManager)getSystemService(Service.POWER_SERVICE);
    	
    	audioPlayerUtil = AudioPlayerUtil.getManager();
    	
		// First playback request, run on the worker instead of the UI thread.
		optThread.notifyOpt(0);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Proximity readings are taken only while the screen is in front; onPause unregisters.
	    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    sensorManager.unregisterListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (true) so the activity only closes through ExitTask's onPostExecute,
		// after the device has been stopped.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isStartRecording){
				showToast(getResources().getString(R.string.ptz_takevideo_show));
			}else{
				DeviceManager.isDoorBellCalling = false;
				new ExitTask().execute();
			}
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The stop is queued before stopTask so the worker still runs it before its loop ends;
		// clearing the field makes freshHandler and receiveDeviceStatus skip queueing afterwards.
		optThread.notifyOpt(1);
    	optThread.stopTask();
    	optThread = null;
		// A recording still running is closed and saved.
		if(videoRecorder != null){
			videoRecorder.stopRecorder();
		}
		
		device.setPlaying(false);
		deviceManager.setPlayListener(null);
		
        DeviceManager.isDoorBellCalling = false;
	}
	
	@Override
	protected void back() {
		if(isStartRecording){
			showToast(getResources().getString(R.string.ptz_takevideo_show));
		}else{
			DeviceManager.isDoorBellCalling = false;
			new ExitTask().execute();
		}
	}
	
	private void initView(){
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		glSurfaceView = (GLSurfaceView)findViewById(R.id.doorbell_glsurfaceview);

		// The renderer reports frame size through initComplete and snapshot frames through
		// takePicture(byte[], int, int) on this listener.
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
		// Talk uses touch rather than click so that both press and release are seen.
		doorbell_talk_item.setOnTouchListener(this);
	}
	
	private void startAnimation(){
	}
	
	private void stopAnimation(){
	}
	
	/**
	 * Swaps in the animated drawable and starts it; stopRecordAnimation stops it and restores the
	 * static selector.
	 */
	private void startRecordAnimation(){
		doorbell_record_item.setImageResource(R.drawable.recording_anim);
		recordAnimationDrawable = (AnimationDrawable)doorbell_record_item.getDrawable();
		recordAnimationDrawable.start();
	}
	
	private void stopRecordAnimation(){
		if(recordAnimationDrawable != null && recordAnimationDrawable.isRunning()){
			recordAnimationDrawable.stop();
		}
		doorbell_record_item.setImageResource(R.drawable.doorbell_recorder_selector1);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press starts talking and release (or a cancelled press) returns to listening. Both go
		// through the worker queue so the audio switch stays off the UI thread.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			isTalking = true;
			vibrate();
			doorbell_talk_item.setBackgroundResource(R.drawable.speak1);
			optThread.notifyOpt(2);
		}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			isTalking = false;
			doorbell_talk_item.setBackgroundResource(R.drawable.doorbell_talking_icon);
			optThread.notifyOpt(3);
		}
		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}

	private void vibrate() {
		((Vibrator)getSystemService(Service.VIBRATOR_SERVICE)).vibrate(200);
	}
	
	@Override
	public void onClick(View v) {
		int button = v.getId();
		if(button == R.id.doorbell_status_item){
			// Talk is stopped and local audio resumed directly on this thread before the lock
			// command goes out.
			if(isTalking){
				isTalking = false;
				device.stopTalk();
				device.startPlayAudio();
				stopAnimation();
			}
			
			try {
	            // Each tap toggles the command: cmd 1 when isLockOpen was false, cmd 0 when it was
	            // true.
	            if(!isLockOpen){
	                isLockOpen = true;
	                JSONObject obj = new JSONObject();
	                obj.put("cmd", 1);
	                device.setDoorBellOnOff(obj.toString());
	                doorbell_status_item.setImageResource(R.drawable.open_door_icn);
	            }else{
	                isLockOpen = false;
	                JSONObject obj = new JSONObject();
	                obj.put("cmd", 0);
	                device.setDoorBellOnOff(obj.toString());
	                doorbell_status_item.setImageResource(R.drawable.close_door_icon);
	            }
            } catch (JSONException e) {
	            e.printStackTrace();
            }
		}else if(button == R.id.doorbell_takephoto_item){
			takePicture();
		}else if(button == R.id.doorbell_record_item){
			recordVideo();
		}
	}
	
	private void openAudio(){
		// While audio is off the next call turns it on.
		if(isAudioOff){
			isAudioOff = false;
			device.startPlayAudio();
		}else{
			isAudioOff = true;
			device.stopPlayAudio();
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}
	}
	
	private void takePicture() {
		// Without a mounted SD card only a toast is shown; otherwise the renderer is flagged to
		// hand over the next frame, and the shutter sound plays.
		if(FileHelper.isSDCardMounted()){
			myRender.setTakePicture(true);
			try{ 
				MediaPlayer player=MediaPlayer.create(this, R.raw.photoshutter); 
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
			} catch (IllegalArgumentException e){ 
				e.printStackTrace(); 
			} catch (IllegalStateException e){		 
				e.printStackTrace(); 
			} 
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}else{
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}

	private void recordVideo() {
		// While not recording, a tap starts a recording, and the next tap stops it.
		if(isNotRecording){
			// Starting needs both flags idle; the recorder itself is built on the worker by
			// operation 4.
			if(!isStartRecording){
				isNotRecording = false;
				curRecordVideoTime = System.currentTimeMillis();
				startRecordAnimation();
				optThread.notifyOpt(4);
			}
		}else{
			// Stopping is refused for the first ten seconds: a tap 4 s after starting shows a
			// toast and recording goes on, while a tap at 12 s stops the recorder and resets both
			// flags.
			if((System.currentTimeMillis() - curRecordVideoTime) < 10 * 1000){
				showToast(getResources().getString(R.string.play_videoing_show));
			}else{
				videoRecorder.stopRecorder();
				isNotRecording = true;
				isStartRecording = false;
				stopRecordAnimation();
			}
		}
	}
	
	/**
	 * Runs on the UI thread: 0 hides the loading layout once the frame size is known, and 3
	 * finishes and queues the stop if the worker is still there.
	 */
	private Handler freshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					progressLayout.setVisibility(View.GONE);
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					finish();
					if(optThread != null){
						optThread.notifyOpt(1);
					}
					break;
			}
		}
	};

	@Override
	public void cameraGetParamsResult(long userid, String params) {
		
	}

	@Override
	public void callBackAudioData(long userID, byte[] data, int length) {
		//add data
		if(userID == device.getUserid()){
			// Each audio chunk is wrapped with a head holding its length and the fixed
			// start code before it is queued on the device.
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData audData = new CustomBufferData();
			
			head.length = length;
			head.startcode = AUDIO_BUFFER_START_CODE;
			
			audData.head = head;
			audData.data = data;
			device.addAudioData(audData);
		}
	}

	@Override
	public void callBackVideoData(long userID, byte[] data, int length, int videoType) {
		if(userID == device.getUserid()){
			// Frames are only passed on while a recording is requested; the first one sets
			// isStartRecording, and frames arriving before operation 4 has built the recorder are
			// dropped by the null check.
			if(!isNotRecording) {
				isStartRecording = true;
				if(videoRecorder != null){
					videoRecorder.callBackVideoData(data, length, videoType);
				}
				freshHandler.sendEmptyMessage(1);
			}
		}
	}

	@Override
	public void initComplete(int showType, int width, int height) {
		// Hiding the loading layout is posted through freshHandler, created on the UI thread, so
		// the view is touched there.
		if(!isChange){
			this.width = width;
			this.height = height;
			freshHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void takePicture(byte[] buffer, int width, int height) {
		// RGB565 takes two bytes per pixel, so the output holds width*height*2 bytes, e.g. 640x480
		// gives 614400, exactly what copyPixelsFromBuffer fills for a bitmap of that size.
		byte[] out = new byte[width * height * 2];
		
		device.YUV420ToRGB565(buffer, out, width, height);
		ByteBuffer mBuffer = ByteBuffer.wrap(out);
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(mBuffer);
		
		device.savePicture(this, bitmap);
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {
		
	}

	@Override
	public void smartAlarmNotify(long userid, String message) {
		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        // values[0] is the proximity distance reported by the sensor.
        if(audioPlayerUtil.getCurrentMode() != AudioPlayerUtil.MODE_HEADSET){
            final float range = event.values[0];
            
            // A reading equal to the sensor's maximum range means nothing is near, so sound goes
            // to the speaker. Any closer reading switches to the earpiece. In headset mode the
            // routing is left unchanged.
            if(range == proximitySensor.getMaximumRange()){
                audioPlayerUtil.changeToSpeakerMode();
            }else{
                audioPlayerUtil.changeToEarpieceMode();
            }
        }
	}

	/**
	 * Stops the device on a background thread and closes the screen when that is done.
	 */
	private class ExitTask extends AsyncTask<Void, Void, Void>{
		// Taken on the UI thread, before onDestroy clears optThread.
		private OptThread worker = optThread;

        @Override
        protected Void doInBackground(Void... params) {
        	// The worker runs what is queued and ends first, so it can't restart the stream or talk
        	// after the stops below.
        	worker.stopTask();
        	try {
        		worker.join();
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	// Stopping talk and releasing the microphone only applies once talk has started.
        	if(isSpeaking){
	            device.stopTalk();
	            device.releaseRecord();
        	}
            // Audio and stream are stopped in every case, talk or not.
            device.stopPlayAudio();
			device.stopPlayStream();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	finish();
        }
    }
	
	/**
     * 开启熄屏
     */
    @SuppressWarnings("deprecation")
    private void setScreenOff(){
        // The proximity wake lock is created once and acquired on each call, turning the screen
        // off while something is near.
        if(wakeLock == null){
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "wakeLock");
        }
        wakeLock.acquire();
    }
    
    /**
     * 关闭熄屏
     */
    private void setScreenOn(){
        if(wakeLock != null){
            // With reference counting off, one release frees the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
            wakeLock = null;
        }
    }


	/**
	 * FIFO of operation codes fed by notifyOpt from any thread and run one at a time by this
	 * thread, so device calls never overlap.
	 */
	private class OptThread extends Thread{
		private boolean isRunning = true;
		private Vector<Integer> queue = new Vector<Integer>();
		
		public OptThread(){}

		@Override
		public void run() {
			// Runs on after stopTask until what is queued, such as onDestroy's stop, is done.
			while(isRunning || !queue.isEmpty()){
            	synchronized (queue) {
                	// Waits only when idle and still running; after stopTask the loop drains what
                	// is left without waiting.
                	if(queue.isEmpty() && isRunning){
						try {
	                        queue.wait();
                        } catch (InterruptedException e) {
	                        e.printStackTrace();
                        }
                	}
            	}
                	
                	// Taken and run outside the queue lock (only this thread removes), so notifyOpt
                	// never waits for a slow device call.
                	if(!queue.isEmpty()){
                		int in = queue.remove(0);
						switch (in) {
						case 0://连接进行播放
							device.setRender(myRender);
							device.startPlayStream(1);
							device.setCameraParam(13, 1024);
							device.setCameraParam(6, 15);
							device.startPlayAudio();
							isPlay = true;
							
							//正在对讲时重新开启对讲
							if(isTalking){
								// Requeues operation 2 so a held talk button is talking again
								// after a reconnect.
								notifyOpt(2);
							}
							break;
						case 1://停止播放
							device.stopPlayAudio();
							device.stopPlayStream();
							isPlay = false;
							break;
						case 2:
							//停止本地播放，且把他转成对讲
							device.stopPlayAudio();
							device.startTalk();
							isSpeaking = true;
							isPlay = false;
							break;
						case 3://停止对讲开启本地音频播放
							device.stopTalk();
							device.startPlayAudio();
							isPlay = true;
							break;
						case 4:
							// The recorder gets the height and width stored by initComplete;
							// callBackVideoData feeds it frames once it exists.
							videoRecorder = new VideoRecorder(device, DoorbellPlayActivity.this, height, width);	
							videoRecorder.start();
							break;
						default:
							break;
						}
                	}
			}
		}
		
		public void notifyOpt(int flag){
            // Appends under the queue lock and wakes the worker if it is waiting.
            synchronized (queue) {
            	queue.add(flag);
            	queue.notify();
            }
		}
		
		/**
		 * Ends the loop once the queue is empty: what is already queued still runs.
		 */
		public void stopTask(){
			// Notifies so a waiting worker rechecks the loop condition and exits once the queue is
			// empty.
			synchronized (queue) {
				isRunning = false;
				queue.notify();
			}
		}
	}

	@Override
	public void receiveDeviceStatus(long userID, int nDeviceState,int nOption) {
		System.out.println("---------- DoorbellPlayActivity recv status ==" + nDeviceState);
		if(userID == device.getUserid()){
			//状态为100时重新连接播放
			if(nDeviceState == 100){
				if(optThread != null){
					optThread.notifyOpt(0);
				}
			}
		}
	}

    @Override
    public void getP2pUserResult(long nUserId, String strUserID) {
        
    }
}
