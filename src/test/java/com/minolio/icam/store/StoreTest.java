/*
 * Robolectric tests of DeviceDao and MessageDao against stores that are emptied before each test.
 * The device test saves, updates, queries and deletes rows by DID. The message test saves alarm,
 * picture and video rows for two DIDs, then checks several things: per-DID counts, query order,
 * that bitmaps are loaded only from a picture file that exists, that a path can be set later, and
 * deletion by id and by DID.
 */
package com.minolio.icam.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.minolio.icam.TestSupport;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.util.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private Context context;

	@Before
	public void setUp() {
		TestSupport.resetStores();
		context = RuntimeEnvironment.getApplication();
	}

	private static DeviceModel model(String did, String name) {
		DeviceModel m = new DeviceModel();
		m.setDevID(did);
		m.setDevName(name);
		m.setUsername("admin");
		m.setPassword("123");
		m.setDevIP("192.168.1.9");
		m.setDevMac("AA:BB");
		m.setPort(81);
		m.setDeviceType(4);
		return m;
	}

	@Test
	public void devicesAreSavedQueriedChangedAndDeleted() {
		DeviceDao dao = DeviceDao.getInstance(context);
		DeviceModel door = model("DOOR0001", "Front");
		dao.saveDevice(door);
		dao.saveDevice(model("CAM00002", "Yard"));
		// saveDevice writes the new row id back into the model it was given. door can therefore be
		// passed to updateDevice below.
		assertTrue(door.getId() > 0);
		assertTrue(dao.isExistDevice("DOOR0001"));
		assertFalse(dao.isExistDevice("NONE0000"));

		door.setDevName("Porch");
		door.setPort(82);
		dao.updateDevice(door);
		dao.updateDeviceName("CAM00002", "Garden");
		dao.updateDevicePasswd("DOOR0001", "root", "secret");
		List<DeviceModel> list = dao.queryDevices();
		assertEquals(2, list.size());
		// queryDevices returns rows in save order here, so index 0 is DOOR0001 and index 1 is
		// CAM00002.
		DeviceModel stored = list.get(0);
		assertEquals("Porch", stored.getDevName());
		assertEquals(82, stored.getPort());
		// The device type was not part of any update, so it must survive updateDevice unchanged.
		assertEquals(4, stored.getDeviceType());
		assertEquals("root", stored.getUsername());
		assertEquals("secret", stored.getPassword());
		assertEquals("Garden", list.get(1).getDevName());

		dao.deleteDevice("DOOR0001");
		assertFalse(dao.isExistDevice("DOOR0001"));
		assertEquals(1, dao.queryDevices().size());
	}

	private static MessageModel message(String did, int type, String path) {
		MessageModel m = new MessageModel();
		m.setDid(did);
		m.setMessage("Motion alarm");
		m.setMsgType(type);
		m.setPath(path);
		m.setTime(1700000000000L);
		m.setAlarmType(32);
		m.setDeviceName("Front");
		return m;
	}

	@Test
	public void messagesKeepTheirPictureCountsAndPath() {
		MessageDao dao = MessageDao.getInstance(context);
		Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// A real picture file is written so that messages with this path can load a bitmap. The
		// width 8 checked later comes from this 8x6 bitmap.
		String picture = FileHelper.savePicture(bitmap, "store_test.jpg");
		// saveMessage returns the new row id. The alarm message (type 3, empty path) keeps this id
		// for setPicturePath and deleteMessage below.
		int alarm = dao.saveMessage(message("DOOR0001", 3, ""));
		dao.saveMessage(message("DOOR0001", 1, picture));
		dao.saveMessage(message("DOOR0001", 2, "/no/video.bin"));
		dao.saveMessage(message("CAM00002", 1, picture));
		// Only DOOR0001's type 1 row counts as a picture, because CAM00002's row is excluded by
		// DID. The type 2 row counts as a video even though its file does not exist.
		assertEquals(1, dao.getPictureCount("DOOR0001"));
		assertEquals(1, dao.getVideoCount("DOOR0001"));

		List<MessageModel> list = dao.queryMessage("DOOR0001");
		assertEquals(3, list.size());
		// With an empty path the alarm row has no bitmap. Rows come back in save order: alarm,
		// picture, video.
		assertNull(list.get(0).getBitmap());
		assertEquals(1700000000000L, list.get(0).getTime());
		assertEquals(32, list.get(0).getAlarmType());
		assertNotNull(list.get(1).getBitmap());
		assertEquals(8, list.get(1).getBitmap().getWidth());
		// The video row's path names no file, so no bitmap is produced.
		assertNull(list.get(2).getBitmap());

		// Setting the alarm's path to the saved picture makes the next query load a bitmap for it.
		dao.setPicturePath(alarm, picture);
		assertEquals(picture, dao.queryMessage("DOOR0001").get(0).getPath());
		assertNotNull(dao.queryMessage("DOOR0001").get(0).getBitmap());

		assertTrue(dao.deleteMessage(alarm));
		// A second delete of the same id returns false because the row is already gone.
		assertFalse(dao.deleteMessage(alarm));
		dao.deleteDeviceMessage("DOOR0001");
		assertEquals(0, dao.queryMessage("DOOR0001").size());
		// deleteDeviceMessage removes only DOOR0001's rows; CAM00002's single message remains.
		assertEquals(1, dao.queryMessage("CAM00002").size());
	}
}
