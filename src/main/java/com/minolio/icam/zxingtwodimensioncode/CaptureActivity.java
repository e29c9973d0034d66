/*
 * Owns the back camera for the time the screen is resumed: it is opened in onResume and released
 * in onPause. The preview needs both an open camera and a ready surface, which arrive in either
 * order, so onResume and surfaceCreated each start the preview when the other part is already
 * there, with hasSurface recording the surface side. Frames come to onPreviewFrame, which decodes
 * the luminance plane and ends the screen on the first hit.
 */
package com.minolio.icam.zxingtwodimensioncode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minolio.icam.R;

import java.io.IOException;
import java.util.List;

/**
 * 二维码扫描：后置摄像头预览，逐帧（NV21 亮度）用 ZXing 解码，
 * 成功后以 extra "result" 返回文本（RESULT_OK）并关闭。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set and cleared by the surface callbacks; onResume reads it to know whether the surface came
	 * first.
	 */
	private boolean hasSurface;
	private int previewWidth;
	private int previewHeight;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_screen);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The no-argument open takes the first back-facing camera and throws when it is busy
			// or missing, which is turned into the null case below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, R.string.capture_camera_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		// Continuous focus is set only where the camera lists it; otherwise the default focus mode
		// stays.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(params);
		}
		// Read back after setParameters, so the stored size is the one the camera actually uses
		// for the frames onPreviewFrame decodes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		// Rotates only the on-screen image; the frame bytes stay in the sensor's orientation,
		// which is what the decoder reads.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame arrives for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			// Needs the holder's surface to exist, which is why it is called only once hasSurface
			// and camera are both set.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		hasSurface = false;
		if (camera != null) {
			// The camera stays open; the preview restarts through surfaceCreated if the surface
			// returns while resumed.
			camera.stopPreview();
		}
	}

	/** Decodes each frame here, on the thread that opened the camera; the first QR code found ends the screen. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// An NV21 frame starts with width*height luminance bytes, so 640x480 needs at least
		// 307200; shorter buffers are skipped. isFinishing drops frames still arriving after the
		// first success.
		if (data == null || data.length < previewWidth * previewHeight || isFinishing()) {
			return;
		}
		try {
			// Uses the whole frame with no crop and no horizontal flip.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false))));
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} catch (ReaderException e) {
			// No QR code in this frame: wait for the next.
		} finally {
			// Resets the reader after every attempt, hit or miss, so no state carries into the
			// next frame.
			reader.reset();
		}
	}
}
