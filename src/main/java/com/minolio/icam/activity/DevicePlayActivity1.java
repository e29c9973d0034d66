/*
 * Plays one device's live stream. onCreate looks the device up by its "did" extra, makes this
 * screen the manager's play listener, hands MyRender to the device and starts video, plus sound
 * while isAudio holds. Audio data, alarm text and status changes are filtered by the device's
 * userid, and UI work from callbacks is posted with runOnUiThread. A snapshot is a flag on
 * MyRender that makes it deliver the next frame to takePicture. stopPlay tears all this down once,
 * whether the screen leaves by back or by destruction.
 */
package com.minolio.icam.activity;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.component.MyRender;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.PlayListener;
import com.minolio.icam.util.CustomBufferData;
import com.minolio.icam.util.CustomBufferHead;
import com.minolio.icam.util.FileHelper;

import java.nio.ByteBuffer;

/**
 * 摄像机播放视频界面: video drawn by MyRender, the device's sound (toggled), snapshots, and the
 * smart alarms of this device that arrive while it plays. Opened with the extra "did".
 */
public class DevicePlayActivity1 extends BaseActivity implements View.OnClickListener, PlayListener, MyRender.RenderListener {

	/**
	 * Written into the head of every audio buffer handed to the device.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;

	private GLSurfaceView glSurfaceView;
	private MyRender myRender;
	private ImageView audioItem;
	private TextView alarmItem;

	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Read by callBackAudioData as well as the click handler; true at start, so sound starts with
	 * the video.
	 */
	private volatile boolean isAudio = true; // 声音是否打开
	/**
	 * Set on the first stopPlay, so the second exit path and later status changes do nothing.
	 */
	private boolean stopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_play_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		// An unknown did leaves nothing to play, so the screen closes before any view is wired.
		if (device == null) {
			finish();
			return;
		}
		initHeaderView();
		hideFunction();
		setBackText(getStringText(R.string.back));
		setTitleText(device.getDeviceModel().getDevName());

		glSurfaceView = (GLSurfaceView) findViewById(R.id.device_glsurfaceview);
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);
		alarmItem = (TextView) findViewById(R.id.device_alarm_item);
		audioItem = (ImageView) findViewById(R.id.device_audio_item);
		audioItem.setOnClickListener(this);
		findViewById(R.id.device_takephoto_item).setOnClickListener(this);

		// The listener is set before the stream starts, so its first callbacks reach this screen.
		deviceManager.setPlayListener(this);
		device.setPlaying(true);
		openStream();
	}

	/** Starts the video (and the sound when it is on). */
	private void openStream() {
		// Also used to reopen the stream after a status change, so each start attaches the render
		// again.
		device.setRender(myRender);
		device.startPlayStream(1);
		if (isAudio) {
			device.startPlayAudio();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.device_audio_item) {
			// The state flips first; the device call and the icon both follow the new value.
			isAudio = !isAudio;
			if (isAudio) {
				device.startPlayAudio();
			} else {
				device.stopPlayAudio();
			}
			audioItem.setImageResource(isAudio ? R.drawable.live_sound_on : R.drawable.live_sound_off);
		} else if (v.getId() == R.id.device_takephoto_item) {
			if (FileHelper.isSDCardMounted()) {
				// The next frame arrives in takePicture(byte[], int, int).
				myRender.setTakePicture(true);
			} else {
				showToast(getStringText(R.string.local_picture_show_sd));
			}
		}
	}

	@Override
	protected void back() {
		stopPlay();
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// super runs first and hides the progress dialog; stopPlay is then a no-op if back()
		// already ran.
		stopPlay();
	}

	/** Stops the sound and the video once, on the first way out. */
	private void stopPlay() {
		if (device != null && !stopped) {
			stopped = true;
			deviceManager.setPlayListener(null);
			device.stopPlayAudio();
			device.stopPlayStream();
			device.setPlaying(false);
		}
	}

	@Override
	public void takePicture(byte[] yuv420, int width, int height) {
		// RGB565 takes two bytes a pixel, so a 640x480 frame needs 614 400 bytes.
		byte[] rgb = new byte[width * height * 2];
		device.YUV420ToRGB565(yuv420, rgb, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
		device.savePicture(this, bitmap);
		// The toast goes through runOnUiThread so it shows whichever thread the render calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(getStringText(R.string.live_picture_saved));
			}
		});
	}

	@Override
	public void initComplete(int what, int width, int height) {
	}

	@Override
	public void callBackAudioData(long userId, byte[] pcm, int size) {
		// Sound from other devices, and any sound while muted, is dropped.
		if (userId == device.getUserid() && isAudio) {
			CustomBufferHead bufferHead = new CustomBufferHead();
			bufferHead.length = size;
			bufferHead.startcode = AUDIO_BUFFER_START_CODE;
			CustomBufferData bufferData = new CustomBufferData();
			bufferData.head = bufferHead;
			bufferData.data = pcm;
			device.addAudioData(bufferData);
		}
	}

	@Override
	public void smartAlarmNotify(long userId, final String params) {
		if (userId == device.getUserid()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alarmItem.setText(params);
					alarmItem.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void receiveDeviceStatus(long userId, int resultCode, int resultVal) {
		// 状态为100时重新打开视频
		if (userId == device.getUserid() && resultCode == 100 && !stopped) {
			openStream();
		}
	}

	@Override
	public void callBackVideoData(long userId, byte[] data, int len, int videoType) {
	}

	@Override
	public void cameraGetParamsResult(long userId, String params) {
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userId, String params) {
	}

	@Override
	public void getP2pUserResult(long userId, String params) {
	}
}
