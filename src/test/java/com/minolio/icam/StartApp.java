/*
 * Boots the app inside Robolectric and leaves it in its first running state with a screenshot. It
 * seeds DeviceDao with the devices of a JSON file, launches the manifest's launcher activity, and
 * runs by hand the service that activity asked to start. It then pumps the main looper until
 * DeviceManager lists every device and each has left its initial status, and draws the window to a
 * PNG.
 */
package com.minolio.icam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.service.BridgeService;
import com.minolio.icam.store.DeviceDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Scanner;

/**
 * The start command (README): the app in its host, Robolectric, with the simulated devices of stubs/.
 * Run with `mvn -B test -Dtest=StartApp`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The devices a user would have added before: those of the simulated devices file.
		String path = System.getProperty("icam.devices", "stubs/devices.json");
		// The \A delimiter matches only at input start, so next() returns the whole file as one
		// token.
		Scanner scanner = new Scanner(new FileInputStream(path), "UTF-8").useDelimiter("\\A");
		JSONArray devices = new JSONObject(scanner.next()).getJSONArray("devices");
		scanner.close();
		for (int i = 0; i < devices.length(); i++) {
			JSONObject d = devices.getJSONObject(i);
			DeviceModel model = new DeviceModel();
			model.setDevID(d.getString("did"));
			model.setDevName(d.getString("name"));
			model.setDeviceType(d.getInt("type"));
			model.setUsername(d.getString("user"));
			model.setPassword(d.getString("password"));
			// did, name, type, user and password must be present or getString/getInt throw; ip,
			// mac and port fall back to the defaults of optString and optInt.
			model.setDevIP(d.optString("ip"));
			model.setDevMac(d.optString("mac"));
			model.setPort(d.optInt("port"));
			DeviceDao.getInstance(app).saveDevice(model);
		}

		// The launcher intent of the manifest, and the system's part: the service the app starts.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives the activity through create, start and resume, as a real launch would.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// Robolectric only records startService calls, so the intent the app sent is taken here
		// and the service is created and given that command (flags 0, start id 1).
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(BridgeService.class, service).create().startCommand(0, 1);

		final DeviceManager manager = DeviceManager.getDeviceManager(app);
		// Devices load off the main thread, so this waits for the full count before checking each
		// one's status.
		TestSupport.await(() -> manager.getDeviceList().size() == devices.length());
		for (final Device device : manager.getDeviceList()) {
			// Waits until the status is neither 0 nor -1.
			TestSupport.await(() -> device.getStatus() != 0 && device.getStatus() != -1);
		}
		// Runs the list and status updates posted by the waits above before drawing.
		TestSupport.idle();

		View root = activity.getWindow().getDecorView();
		// A fixed 480x800 layout gives the screenshot the same size on every run.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Written under target, next to the build output.
		File file = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
		assertEquals(devices.length(), manager.getDeviceList().size());
	}
}
