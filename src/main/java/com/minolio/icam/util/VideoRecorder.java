/*
 * Records the frames handed to it between start and stopRecorder into one file per recording. The
 * out stream is the only recording state: null means not recording, so frames before start, after
 * stop or after a failed start are dropped. All three methods are synchronized on the instance, so
 * a frame write never overlaps the close in stopRecorder. Each start is expected to be followed by
 * one stopRecorder, which is what turns the file into a saved message.
 */
package com.minolio.icam.util;

import android.content.Context;

import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.manager.Device;
import com.minolio.icam.store.MessageDao;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录像: writes the video frames it is handed to a file in FileHelper.VIDEO_PATH and, when stopped,
 * stores it as a video message (msgType 2). The file: the ASCII tag "ICAMREC1", then width and
 * height as big-endian ints, then each frame as a big-endian int length followed by its bytes.
 */
public class VideoRecorder {
	private Device device;
	private Context context;
	private int height;
	private int width;
	/**
	 * Buffered, so frames are written in blocks; the close in stopRecorder flushes the rest.
	 */
	private DataOutputStream out;
	private String path;
	private long startTime;

	public VideoRecorder(Device device, Context context, int height, int width) {
		this.device = device;
		this.context = context;
		this.height = height;
		this.width = width;
	}

	/**
	 * 开始录像: opens the file and writes its header.
	 */
	public synchronized void start() {
		String did = device.getDeviceModel().getDevID();
		// One more than the device's stored videos numbers the file name, which follows
		// yyyyMMdd_HHmmss_<did>_video_<count>.rec.
		int count = MessageDao.getInstance(context).getVideoCount(did) + 1;
		startTime = System.currentTimeMillis();
		File dir = new File(FileHelper.VIDEO_PATH);
		dir.mkdirs();
		path = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(startTime)) + "_" + did + "_video_" + count + ".rec").getPath();
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			out.writeBytes("ICAMREC1");
			out.writeInt(width);
			out.writeInt(height);
		} catch (IOException e) {
			e.printStackTrace();
			IoUtil.close(out);
			out = null;
		}
	}

	/**
	 * One frame of the stream; ignored before start and after stopRecorder.
	 */
	public synchronized void callBackVideoData(byte[] buffer, int length, int caton) {
		if (out == null || buffer == null) {
			return;
		}
		// Clamps the count to the array: length 5000 with a 4096-byte buffer writes a length of
		// 4096 and 4096 bytes, keeping each prefix equal to the bytes that follow it.
		int len = Math.min(length, buffer.length);
		try {
			out.writeInt(len);
			out.write(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止录像: closes the file and saves the video message.
	 */
	public synchronized void stopRecorder() {
		// Without this guard, a second stop or a stop after a failed start would save a message
		// pointing at a missing or broken file.
		if (out == null) {
			return;
		}
		// Closed before the message is saved, so the stored path points at a complete file.
		IoUtil.close(out);
		out = null;
		MessageModel model = new MessageModel();
		model.setDid(device.getDeviceModel().getDevID());
		model.setDeviceName(device.getDeviceModel().getDevName());
		model.setMessage(device.getDeviceModel().getDevName());
		model.setMsgType(2);
		model.setPath(path);
		// The message carries the time recording began, not when it stopped.
		model.setTime(startTime);
		MessageDao.getInstance(context).saveMessage(model);
	}
}
