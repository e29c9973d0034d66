/*
 * Holds one device's handle from DeviceSDK, the long userid returned by createDevice, and passes
 * it to a static DeviceSDK method on every call. Parameter gets and sets only send a request code
 * with JSON; their results arrive later as SDK callbacks and are stored back through setters such
 * as setStatus, setBitmap and setZoneArming. The class also owns the phone-side audio: an
 * AudioTrack that plays the device's sound and an AudioRecord whose thread streams microphone data
 * during talk. Further helpers convert video frames and store pictures and messages through
 * MessageDao.
 */
package com.minolio.icam.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.component.MyRender;
import com.minolio.icam.store.DeviceDao;
import com.minolio.icam.store.MessageDao;
import com.minolio.icam.util.CustomBufferData;
import com.minolio.icam.util.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 设备对象: one device session of the camera SDK (DeviceSDK), with its stored model, its state and
 * the stream, sound and talk controls. Every answer of the SDK comes back through DeviceManager.
 */
public class Device {
	/**
	 * Parameter codes of the SDK: a get is answered with CallBack_GetParam, a set with CallBack_SetParam.
	 */
	public static final int GET_NETWORK = 8193;
	public static final int GET_USER = 8195;
	public static final int SET_USER = 8194;
	public static final int GET_DDNS = 8197;
	public static final int SET_DDNS = 8196;
	public static final int GET_FTP = 8199;
	public static final int SET_FTP = 8198;
	public static final int GET_MAIL = 8201;
	public static final int SET_MAIL = 8200;
	public static final int GET_ALIAS = 8209;
	public static final int SET_ALIAS = 9986;
	public static final int SET_WIFI = 8210;
	public static final int GET_WIFI = 8211;
	public static final int GET_WIFI_SCAN = 8212;
	public static final int SET_DATE = 8213;
	public static final int GET_DATE = 8214;
	public static final int SET_ALARM = 8215;
	public static final int GET_ALARM = 8216;
	public static final int GET_SDCARD = 8225;
	public static final int SET_SDCARD = 8226;
	public static final int FORMAT_SDCARD = 8228;
	public static final int GET_CAMERA = 8229;
	public static final int GET_ONVIF = 9993;
	public static final int SET_ONVIF = 9994;
	public static final int GET_RTSP = 9995;
	public static final int SET_RTSP = 9996;
	public static final int GET_SMART_ALARM = 10003;
	public static final int SET_SMART_ALARM = 10005;
	public static final int SET_LANGUAGE = 10011;
	public static final int GET_LANGUAGE = 10012;

	/**
	 * Playback and microphone both use 8 kHz 16-bit mono PCM, 16000 bytes a second, so a 640-byte
	 * buffer holds 40 ms.
	 */
	private static final int SAMPLE_RATE = 8000;

	private DeviceModel deviceModel;
	/**
	 * The SDK handle; 0 means no session has been created yet.
	 */
	private long userid;
	/**
	 * -1 until the SDK reports a status; the device list shows it as connecting.
	 */
	private int status = -1;
	private Bitmap bitmap;
	private boolean playing;
	private String systemUser;
	private String systemPasswd;
	private int zoneArming;

	private AudioTrack audioTrack;
	private AudioRecord audioRecord;
	private Thread talkThread;
	/**
	 * Volatile because the talk thread polls it while stopTalk clears it from another thread.
	 */
	private volatile boolean talking;

	/**
	 * 创建设备会话并连接
	 */
	public void createDevice() {
		// An existing session is destroyed before the new handle replaces it.
		if (userid != 0) {
			DeviceSDK.destoryDevice(userid);
		}
		userid = DeviceSDK.createDevice(deviceModel.getDevID(), deviceModel.getUsername(), deviceModel.getPassword());
		connectionDevice();
	}

	/**
	 * 重新连接设备
	 */
	public void reOpenDevice() {
		// Reuses the same handle, so the ID and login stay those of the last createDevice.
		DeviceSDK.closeDevice(userid);
		connectionDevice();
	}

	public void connectionDevice() {
		DeviceSDK.openDevice(userid);
	}

	public void destroyDevice() {
		DeviceSDK.closeDevice(userid);
		DeviceSDK.destoryDevice(userid);
	}

	public void getsnapShot() {
		DeviceSDK.getsnapShot(userid);
	}

	public void getUserParam() {
		DeviceSDK.getDeviceParam(userid, GET_USER);
	}

	public void setUserParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_USER, json);
	}

	public void getSmartAlarmCamList() {
		DeviceSDK.getDeviceParam(userid, GET_SMART_ALARM);
	}

	public void setSmartAlarmParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_SMART_ALARM, json);
	}

	public void getAliasParam() {
		DeviceSDK.getDeviceParam(userid, GET_ALIAS);
	}

	/**
	 * Sends the alias; when the device takes it, the stored name follows.
	 */
	public void setAliasParam(String json, Context context, String name) {
		// Only a positive SDK result counts as accepted; otherwise the name in the model and the
		// database is left unchanged.
		if (DeviceSDK.setDeviceParam(userid, SET_ALIAS, json) > 0) {
			deviceModel.setDevName(name);
			DeviceDao.getInstance(context).updateDeviceName(deviceModel.getDevID(), name);
		}
	}

	public void getNetworkParams() {
		DeviceSDK.getDeviceParam(userid, GET_NETWORK);
	}

	public void getMailParam() {
		DeviceSDK.getDeviceParam(userid, GET_MAIL);
	}

	public void setMailParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_MAIL, json);
	}

	public void getOnvifParam() {
		DeviceSDK.getDeviceParam(userid, GET_ONVIF);
	}

	public void setOnvifParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_ONVIF, json);
	}

	public void getRtspParam() {
		DeviceSDK.getDeviceParam(userid, GET_RTSP);
	}

	public void setRtspParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_RTSP, json);
	}

	public void getDoorBellLanguage() {
		DeviceSDK.getDeviceParam(userid, GET_LANGUAGE);
	}

	public void setDoorBellLanguage(String json) {
		DeviceSDK.setDeviceParam(userid, SET_LANGUAGE, json);
	}

	public void getWifiParam() {
		DeviceSDK.getDeviceParam(userid, GET_WIFI);
	}

	public void getWifiScanResult() {
		DeviceSDK.getDeviceParam(userid, GET_WIFI_SCAN);
	}

	public void setWifiParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_WIFI, json);
	}

	public void getAlarmParam() {
		DeviceSDK.getDeviceParam(userid, GET_ALARM);
	}

	public void setAlarmParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_ALARM, json);
	}

	public void getSdCardParam() {
		DeviceSDK.getDeviceParam(userid, GET_SDCARD);
	}

	public void setSdCardParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_SDCARD, json);
	}

	public void formatSdCard() {
		// Formatting takes no settings, so an empty JSON object goes with the code.
		DeviceSDK.setDeviceParam(userid, FORMAT_SDCARD, "{}");
	}

	public void getDateParam() {
		DeviceSDK.getDeviceParam(userid, GET_DATE);
	}

	public void setDateParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_DATE, json);
	}

	public void getFtpParam() {
		DeviceSDK.getDeviceParam(userid, GET_FTP);
	}

	public void setFtpParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_FTP, json);
	}

	public void getDdnsParam() {
		DeviceSDK.getDeviceParam(userid, GET_DDNS);
	}

	public void setDdnsParam(String json) {
		DeviceSDK.setDeviceParam(userid, SET_DDNS, json);
	}

	public void getCameraParam() {
		DeviceSDK.getDeviceParam(userid, GET_CAMERA);
	}

	public void setCameraParam(int param, int value) {
		DeviceSDK.setCameraParam(userid, param, value);
	}

	public void setDoorBellOnOff(String json) {
		DeviceSDK.setDoorBellOnOff(userid, json);
	}

	/**
	 * 通知门铃设备忙: ends the device's call.
	 */
	public void setDoorBellBusy() {
		DeviceSDK.setDoorBellBusy(userid);
	}

	public void setDeviceFirmware(String json) {
		DeviceSDK.setDeviceFirmware(userid, json);
	}

	public void systemUpgrade(String json) {
		DeviceSDK.systemUpgrade(userid, json);
	}

	public void reboot() {
		DeviceSDK.reboot(userid);
	}

	public void setRender(MyRender render) {
		DeviceSDK.setRender(userid, render);
	}

	public void startPlayStream(int streamType) {
		DeviceSDK.startPlayStream(userid, streamType);
	}

	public void stopPlayStream() {
		DeviceSDK.stopPlayStream(userid);
	}

	/**
	 * 开始播放设备声音: the device's PCM reaches addAudioData through the play listener.
	 */
	public synchronized void startPlayAudio() {
		if (audioTrack == null) {
			// The buffer is 2048 bytes, or the platform minimum when that is larger.
			int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 2048), AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
		// Called even when the track already exists, so a second start only repeats the SDK
		// request.
		DeviceSDK.startPlayAudio(userid);
	}

	public synchronized void stopPlayAudio() {
		DeviceSDK.stopPlayAudio(userid);
		// addAudioData synchronizes on the same lock, so it never writes to a track while this
		// releases it.
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * Plays one buffer of the device's sound.
	 */
	public synchronized void addAudioData(CustomBufferData bufferData) {
		if (audioTrack != null && bufferData.data != null) {
			// The length is capped at the data array's size, so write never reads past it.
			audioTrack.write(bufferData.data, 0, Math.min(bufferData.head.length, bufferData.data.length));
		}
	}

	/**
	 * 初始化录音: the phone's microphone, for talk.
	 */
	public synchronized void initRecorder() {
		if (audioRecord == null) {
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 2048));
		}
	}

	/**
	 * 开始对讲: the phone's sound is read and sent to the device until stopTalk.
	 */
	public synchronized void startTalk() {
		// The recorder is created on the first talk and kept between talks until releaseRecord.
		initRecorder();
		if (talking) {
			return;
		}
		talking = true;
		DeviceSDK.startTalk(userid);
		// Copied to a local, so the thread keeps the recorder it started with.
		final AudioRecord record = audioRecord;
		record.startRecording();
		talkThread = new Thread() {
			public void run() {
				byte[] buffer = new byte[640];
				while (talking) {
					// Each chunk of up to 640 bytes is sent with the length actually read.
					int len = record.read(buffer, 0, buffer.length);
					if (len > 0) {
						DeviceSDK.sendTalkData(userid, buffer, len);
					}
					try {
						// The pause equals the 40 ms that a full buffer holds.
						Thread.sleep(40);
					} catch (InterruptedException e) {
						// An interrupt ends the loop just as the cleared flag does.
						break;
					}
				}
			}
		};
		talkThread.start();
	}

	public void stopTalk() {
		Thread thread;
		// The flag and the thread are taken under the lock, but the join runs outside it, so
		// synchronized calls such as addAudioData are not held up for as long as a second.
		synchronized (this) {
			if (!talking) {
				return;
			}
			talking = false;
			thread = talkThread;
			talkThread = null;
		}
		try {
			// Waits at most one second for the loop to see the cleared flag before the recorder is
			// stopped.
			thread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioRecord.stop();
		DeviceSDK.stopTalk(userid);
	}

	public synchronized void releaseRecord() {
		// The recorder is kept while talking, because the talk thread still reads from it.
		if (audioRecord != null && !talking) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	/**
	 * Converts an I420 frame (Y plane, then U and V at a quarter size each) to RGB565 pixels, two bytes
	 * each in little-endian order, as Bitmap.copyPixelsFromBuffer reads them.
	 */
	public void YUV420ToRGB565(byte[] yuv, byte[] rgb, int width, int height) {
		// For 640x480 the frame size is 307200, U starts at 307200 and V at 384000; rgb must hold
		// width*height*2 bytes.
		int frameSize = width * height;
		int uStart = frameSize;
		int vStart = frameSize + frameSize / 4;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int y = (yuv[j * width + i] & 0xff) - 16;
				// Each chroma sample covers a 2x2 block of luma, so pixel (i, j) uses index
				// (j/2)*(width/2) + i/2.
				int c = (j / 2) * (width / 2) + i / 2;
				int u = (yuv[uStart + c] & 0xff) - 128;
				int v = (yuv[vStart + c] & 0xff) - 128;
				// Fixed-point arithmetic scaled by 1024 and undone by the >> 10 shifts; a negative
				// shifted luma counts as 0.
				int y1192 = 1192 * Math.max(y, 0);
				int r = clamp((y1192 + 1634 * v) >> 10);
				int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
				int b = clamp((y1192 + 2066 * u) >> 10);
				// Keeps the top 5, 6 and 5 bits of r, g and b; white (255, 255, 255) packs to
				// 0xFFFF.
				int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int k = (j * width + i) * 2;
				// Low byte first, then high byte.
				rgb[k] = (byte) pixel;
				rgb[k + 1] = (byte) (pixel >> 8);
			}
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	/**
	 * 保存截图: writes the picture and stores it as a picture message (msgType 1).
	 */
	public void savePicture(Context context, Bitmap bitmap) {
		MessageDao messageDao = MessageDao.getInstance(context);
		// The next number after this device's stored picture count goes into the file name.
		int count = messageDao.getPictureCount(deviceModel.getDevID()) + 1;
		String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String path = FileHelper.savePicture(bitmap, date + "_" + deviceModel.getDevID() + "_pic_" + count + ".jpg");
		MessageModel model = new MessageModel();
		model.setDid(deviceModel.getDevID());
		model.setDeviceName(deviceModel.getDevName());
		model.setMessage(deviceModel.getDevName());
		model.setMsgType(1);
		model.setPath(path);
		model.setTime(System.currentTimeMillis());
		messageDao.saveMessage(model);
	}

	/**
	 * The stored messages of this device.
	 */
	public List<MessageModel> queryMessageList(Context context) {
		return MessageDao.getInstance(context).queryMessage(deviceModel.getDevID());
	}

	/**
	 * Removes a message for good: a record file (videoType 1) on the device's card, a stored message with
	 * its file here.
	 */
	public void deleteMessage(Context context, MessageModel model) {
		// Record files live on the device's card, so only the SDK is asked to delete them and no
		// local row is touched.
		if (model.getVideoType() == 1) {
			DeviceSDK.deleteRecordFile(userid, model.getPath());
			return;
		}
		MessageDao.getInstance(context).deleteMessage(model.getId());
		// A message without a path has only its database row removed.
		if (model.getPath() != null && model.getPath().length() > 0) {
			new File(model.getPath()).delete();
		}
	}

	/**
	 * Asks the device for its record files from begin to end; each arrives through CallBack_RecordFileList.
	 */
	public void getRecordFile(Calendar begin, Calendar end) {
		// Both ends are sent as text in the phone's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DeviceSDK.getRecordFile(userid, format.format(begin.getTime()), format.format(end.getTime()));
	}

	public DeviceModel getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}

	public long getUserid() {
		return userid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	public void setSystemPasswd(String systemPasswd) {
		this.systemPasswd = systemPasswd;
	}

	public int getZoneArming() {
		return zoneArming;
	}

	public void setZoneArming(int zoneArming) {
		this.zoneArming = zoneArming;
	}
}
