/*
 * Holds the app's fixed storage paths under external storage and small file helpers. savePicture
 * writes JPEGs into PICTURE_PATH, decodeImage reads a picture back, and getFileMD5 gives a
 * checksum. Streams are always closed through IoUtil.close, and failures are logged instead of
 * thrown.
 */
package com.minolio.icam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件工具类: the app's folders on external storage, pictures and checksums.
 */
public class FileHelper {
	/**
	 * The app's folder on external storage.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/icam";
	/**
	 * Subfolders of ROOT_PATH; they are created on demand by the code that writes into them.
	 */
	public static final String PICTURE_PATH = ROOT_PATH + "/picture";
	public static final String VIDEO_PATH = ROOT_PATH + "/video";
	/**
	 * Where a downloaded firmware file is kept before it is sent to the device.
	 */
	public static final String SYSTEM_FIRMWARE_PATH = Environment.getExternalStorageDirectory().getPath() + "/icam_firmware.bin";

	/**
	 * Only the fully mounted, writable state counts; read-only media returns false.
	 */
	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Writes the bitmap as a JPEG named name in the picture folder and returns its path.
	 */
	public static String savePicture(Bitmap bitmap, String name) {
		File dir = new File(PICTURE_PATH);
		// The result is ignored: an existing folder also returns false, and a failed create shows
		// up as the write error below.
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90 out of 100. On an IOException the path is still returned, and the file
			// may be partial or empty.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike; null-safe if the stream never opened.
			IoUtil.close(out);
		}
		return file.getPath();
	}

	/**
	 * Decodes the picture at path; null for a missing or empty path.
	 */
	public static Bitmap decodeImage(String path) {
		// Returns null here rather than letting the decoder fail; a file that exists but can't be
		// decoded still yields BitmapFactory's null.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The MD5 of the file's bytes as 32 lower-case hex digits; null if it can't be read.
	 */
	public static String getFileMD5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Reads in 8 KB chunks, so a large firmware file is never held whole in memory.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// The mask makes a negative byte unsigned and %02x pads it, so byte -1 gives "ff"
				// and byte 10 gives "0a"; 16 bytes always give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} finally {
			IoUtil.close(in);
		}
	}
}
