/*
 * Keeps the app's list of cameras, loaded from DeviceDao with each one wrapped in a Device, and
 * acts as the single callback target that initialize() registers with DeviceSDK. SDK callbacks
 * carry a UserID, which is matched against that list to update device status, bitmaps and
 * credentials. Parameter results are switched on their type code to whichever listener a screen
 * has registered through the setters. Alarm callbacks go through alarmMessage: it stores a message
 * row, shows a notification and requests a snapshot. CallBack_SnapShot later saves that frame and
 * links it to the row through snapMap and the isSnapShot flag. Two Handlers time the side effects:
 * one cancels notification 1514 and ends doorbell-call state, the other delays snapshots for type
 * 3 devices by 10 seconds.
 */
package com.minolio.icam.manager;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.minolio.icam.R;
import com.minolio.icam.activity.AlarmNotifytionActivity;
import com.minolio.icam.activity.DoorbellNotifytionActivity2;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.manager.listener.AlarmListener;
import com.minolio.icam.manager.listener.AlarmNotityListener;
import com.minolio.icam.manager.listener.AliasListener;
import com.minolio.icam.manager.listener.ApListener;
import com.minolio.icam.manager.listener.DateListener;
import com.minolio.icam.manager.listener.DdnsListener;
import com.minolio.icam.manager.listener.DeviceMessageListener;
import com.minolio.icam.manager.listener.DeviceStatusListener;
import com.minolio.icam.manager.listener.DoorBellLanguageListener;
import com.minolio.icam.manager.listener.FtpListener;
import com.minolio.icam.manager.listener.MailListener;
import com.minolio.icam.manager.listener.MessageListener;
import com.minolio.icam.manager.listener.NetworkListener;
import com.minolio.icam.manager.listener.OnvifListener;
import com.minolio.icam.manager.listener.PlayListener;
import com.minolio.icam.manager.listener.RecorderListener;
import com.minolio.icam.manager.listener.SdCardListener;
import com.minolio.icam.manager.listener.SmartAlarmSetListener;
import com.minolio.icam.manager.listener.SwitchListener;
import com.minolio.icam.manager.listener.SystemFirmwareListener;
import com.minolio.icam.manager.listener.UserListener;
import com.minolio.icam.manager.listener.WifiListener;
import com.minolio.icam.store.DeviceDao;
import com.minolio.icam.store.MessageDao;
import com.minolio.icam.util.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理类
 * DeviceManager.java
 */
public class DeviceManager {
	/**
	 * Created by getDeviceManager on its first call and kept from then on, so the context given in
	 * that first call is the one used; contexts passed in later calls are ignored.
	 */
	private static DeviceManager instance;
	/**
	 * Used for resources, shared preferences, the media-scanner broadcast and starting alarm
	 * activities, so it has to stay valid for as long as the manager is in use.
	 */
	private Context context;
	/**
	 * 设备列表
	 */
	private List<Device> deviceList = new ArrayList<Device>();
	/**
	 * 设备数据操作类
	 */
	private DeviceDao deviceDao;
	/**
	 * 消息记录数据操作类
	 */
	private MessageDao messageDao;
	/**
	 * 监听设备状态变化接口
	 */
	private DeviceStatusListener deviceStatusListener;
	/**
	 * 用户管理监听接口
	 */
	private UserListener userListener;
	/**
	 * 无线参数监听接口
	 */
	private WifiListener wifiListener;
	/**
	 * 邮件参数监听接口
	 */
	private MailListener mailListener;
	/**
	 * SDCard参数监听接口
	 */
	private SdCardListener sdCardListener;
	/**
	 * 时间参数监听接口
	 */
	private DateListener dateListener;
	/**
	 * 设备布防相关参数监听接口
	 */
	private AlarmListener alarmListener;
	/**
	 * 播放控制接口
	 */
	private PlayListener playListener;
	/**
	 * 消息记录管理接口
	 */
	private MessageListener messageListener;
	/**
	 * ftp 上传参数设置接口
	 */
	private FtpListener ftpListener;
	/**
	 * 报警多用户信息接口
	 */
	private DeviceMessageListener deviceMessageListener;
	/**
	 * 网络参数接口
	 */
	private NetworkListener networkListener;
	/**
	 * 报警推送接口
	 */
	private AlarmNotityListener alarmNotityListener;
	/**
	 * 录像控制接口
	 */
	private RecorderListener recorderListener;
	/**
	 * ap wifi参数接口
	 */
	private ApListener apListener;
	/**
	 * 设备别名接口
	 */
	private AliasListener aliasListener;
	/**
	 * ddns监听接口
	 */
	private DdnsListener ddnsListener;
	/**
	 * 智能报警设置接口
	 */
	private SmartAlarmSetListener smartAlarmSetListener;
	/**
	 * 智能门铃语言接口
	 */
	private DoorBellLanguageListener doorBellLanguageListener;
	/**
	 * Posts and cancels the alarm notification; every notification here uses the same id, 1514, so
	 * a new alarm replaces the previous one.
	 */
	private NotificationManager notificationManager;
	/**
	 * Formats the time shown in the notification layout and sent to the alarm screen as the "time"
	 * extra.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Gives the timestamp prefix of snapshot file names, in the form yyyyMMdd_HHmmss.
	 */
	SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	private long lastNotifyTime = 0L;
	/**
	 * One-shot flag. alarmMessage or snapShotHandler sets it just before asking a device for a
	 * snapshot, and the next CallBack_SnapShot reads it and clears it.
	 */
	private boolean isSnapShot = false;
	/**
	 * onvif参数接口
	 */
	private OnvifListener onvifListener;
	/**
	 * Maps a device userid to the id of a saved alarm message that is still waiting for its
	 * picture. A second alarm for the same userid, arriving before the frame, replaces the pending
	 * id.
	 */
	private Map<Long, Integer> snapMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
	private SystemFirmwareListener systemFirmwareListener;
	/**
	 * Value put in the "tag" extra for doorbell calls; other camera alarms put 0 and type 1
	 * devices put no tag.
	 */
	public static final int DOORBELL_TAG = 1;
	/**
	 * Set when a doorbell notification is shown and cleared by pauseHandler 30 s later. While it
	 * is set, further doorbell notifications return without showing anything.
	 */
	public static boolean isDoorBellCalling = false;
	/**
	 * Holds device id to true while a type 4 device's call is active. alarmMessage drops new
	 * alarms from such a device before saving them, until pauseHandler removes the entry.
	 */
	public static Map<String, Boolean> doorBellAlarmMap = new HashMap<String, Boolean>();
	/**
	 * Serializes alarmMessage so that message saving, snapMap updates and notifications for
	 * concurrent alarms do not interleave.
	 */
	private Object alarmLock = new Object();
	public static boolean isBackgroundRunning = false;
	
	/**
	 * 创建单例
	 * @param context
	 * @return
	 */
	public static DeviceManager getDeviceManager(Context context){
		if(instance == null){
			instance = new DeviceManager(context);
		}
		return instance;
	}

	/**
	 * Only fetches the DAO singletons and the notification service; the device list stays empty
	 * until initialize() runs.
	 */
	public DeviceManager(Context context) {
		this.context=context;
		deviceDao = DeviceDao.getInstance(context);
		messageDao = MessageDao.getInstance(context);
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * 获取设备列表，初始化设备列表
	 */
	public void initialize() {
		// Clearing first makes initialize() repeatable: a second call rebuilds the list from the
		// database instead of appending duplicates.
		List<DeviceModel> deviceModelList = deviceDao.queryDevices();
		deviceList.clear();
		if(deviceModelList.size()>0){
			for(DeviceModel deviceModel : deviceModelList){
				Device device = new Device();
				device.setDeviceModel(deviceModel);
				//将设备列表放到deviceList中cos相关回调解析数据需要用到当前设备列表
				deviceList.add(device);
			}
		}
		//初始化SDK
		DeviceSDK.initialize("");
		//注册回调
		DeviceSDK.setCallback(this);
		//网络探测
		DeviceSDK.networkDetect();
		
		//创建每个监控对象，并连接设备
		//刷新回调的设备状态缓存列表也在这儿，初始化是创建设备就需要拿到当前最新设备状态
		//考虑到回调中经常需要通知更新设备状态需要遍历当前设备列表，所以将这个创建device对象部分代码单独放到这里图省去遍历代码
		for(Device device : deviceList){
			// createDevice is called only after the SDK is initialized, the callback is registered
			// and network detection has started, and only once every stored device is already in
			// the list.
			device.createDevice();
		}
	}

	/**
	 * 初始化设备搜索线程
	 * @param context
	 */
	public void initSearchDevice(Object context){
		// The search gets its own callback object, separate from the main callback set in
		// initialize(); pair this call with unInitSearchDevice.
		DeviceSDK.initSearchDevice();
		DeviceSDK.setSearchCallback(context);
	}

	/**
	 * 搜索设备
	 */
	public void searchDevice(){
		// Runs a search on the search thread set up by initSearchDevice.
		DeviceSDK.searchDevice();
	}

	/**
	 * 释放设备搜索线程
	 */
	public void unInitSearchDevice(){
		DeviceSDK.unInitSearchDevice();
	}
	
	/**
	 * 刷新设备列表
	 */
	public void refreshDeviceList(){
		// Reopens the devices one at a time in list order, pausing 50 ms between them. An
		// interruption is printed and the loop goes on to the next device, because catching
		// InterruptedException clears the interrupt status.
		for(Device device : deviceList){
			try {
				device.reOpenDevice();
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 连接设备
	 */
	public void connectionDevice(){
		// Paced the same way as refreshDeviceList: one device at a time, 50 ms apart, calling
		// connectionDevice on each.
		for(Device device : deviceList){
			try {
				device.connectionDevice();
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除设备
	 */
	public void deleteDevice(Device device) {
		// Only type 0 devices have destroyDevice called. The device is removed from the list
		// before its rows and messages are deleted, and listeners then reload from the updated
		// list.
		if(device.getDeviceModel().getDeviceType() == 0){
			device.destroyDevice();
		}
		deviceList.remove(device);
		deviceDao.deleteDevice(device.getDeviceModel().getDevID());
		messageDao.deleteDeviceMessage(device.getDeviceModel().getDevID());
		if(deviceStatusListener != null){
			deviceStatusListener.loadListData(deviceList);
		}
		if(deviceMessageListener != null){
			deviceMessageListener.notifyChangeData();
		}
	}
	
	/**
	 * 根据id更新monitor
	 */
	public void updateDevice(Device device) {
		// Persists the edited model first, then calls createDevice again on the same Device object
		// so that it is rebuilt from the updated model.
		deviceDao.updateDevice(device.getDeviceModel());
		device.createDevice();
	}
	
	/**
	 * 关闭所有资源
	 */
	public void destroy() {
		// Unlike deleteDevice, this calls destroyDevice on every device whatever its type, then
		// shuts the SDK down and empties the list. The database rows are kept, so initialize() can
		// rebuild the list later.
		for(Device device : deviceList){
			device.destroyDevice();
		}
		DeviceSDK.unInitialize();
		deviceList.clear();
	}

	/**
	 * 刷新设备状态
	 * @param UserId
	 * @param status
	 */
	public void setDeviceStatus(long UserId,int status){
		// Updates only the first device whose userid matches, of any type. A status of 100 also
		// triggers getUserParam, preceded by getSmartAlarmCamList for type 3 devices. For example,
		// CallBack_Event(uid, 100) arrives here with status 100 and starts those requests.
		Iterator<Device> iter = deviceList.iterator();
		while(iter.hasNext()){
			Device device = iter.next();
			if(device.getUserid() == UserId){
				device.setStatus(status);
				if(status == 100){
					if(device.getDeviceModel().getDeviceType() == 3){
						device.getSmartAlarmCamList();
					}
					device.getUserParam();
				}
				break;
			}
		}
	}
	/**
	 * 刷新时时视频的bitmap图片
	 * @param UserId
	 * @param bitmap
	 */
	public void setDeviceBitmap(long UserId,Bitmap bitmap){
		// Stores the latest frame on the first device with this userid; an unknown userid is
		// ignored.
		Iterator<Device> iter = deviceList.iterator();
		while(iter.hasNext()){
			Device device = iter.next();
			if(device.getUserid() == UserId){
				device.setBitmap(bitmap);
				break;
			}
		}
	}
	
	/**
	 * 根据设备ID，获取设备
	 */
	public Device getDevice(String didString) {
		// Compares DevID strings with equals and returns null when no device matches.
		Device result = null;
		for (Device device : deviceList) {
			if (device.getDeviceModel().getDevID().equals(didString)) {
				result = device;
				break;
			}
		}
		return result;
	}

	public void setSystemFirmwareListener(SystemFirmwareListener systemFirmwareListener){
		this.systemFirmwareListener = systemFirmwareListener;
	}
	
	/**
	 * 根据设备UserId，获取WVR设备
	 */
	public Device getDevice(long userid,int deviceType) {
		// Matches only devices of type 1 with the given userid; the deviceType argument plays no
		// part in the test.
		Device result = null;
		for (Device device : deviceList) {
			if(device.getDeviceModel().getDeviceType() == 1 && device.getUserid() == userid){
				result = device;
				break;
			}
		}
		return result;
	}
	
	void CallBack_RGB(long UserID, byte[] buff, int width, int height, int itemlen) {
		
	}

	/**
	 * 根据设备UserId，获取设备
	 * @param UserId
	 * @return
	 */
	public Device getDevice(long UserId) {
		// Skips type 1 devices, so a userid shared with a type 1 device resolves to the other
		// device. Use getDevice(userid, 1) to reach the type 1 one.
		Device result = null;
		for (Device device : deviceList) {
			if (device.getUserid() == UserId && device.getDeviceModel().getDeviceType() != 1) {
				result = device;
				break;
			}
		}
		return result;
	}
	
	/**
	 * 保存设备并创建连接
	 * @param deviceModel
	 */
	public void saveDevice(DeviceModel deviceModel){
		// The model is written to the database before the Device wrapper exists; the listeners
		// below reload from the full list only after the new device has been added and created.
		deviceDao.saveDevice(deviceModel);
		Device device = new Device();
		device.setDeviceModel(deviceModel);
		// Listed before connecting: the SDK's connection callbacks look the device up in deviceList.
		deviceList.add(device);
		device.createDevice();
		if(deviceStatusListener != null){
			deviceStatusListener.loadListData(deviceList);
		}
		if(deviceMessageListener != null){
			deviceMessageListener.notifyChangeData();
		}
	}
	
	public void setDeviceSystemUser(long userid,String jsonObj){
		try {
			// The four getString calls whose results are dropped still throw JSONException when
			// user1, pwd1, user2 or pwd2 is missing, which skips the update entirely. Only user3
			// and pwd3 are stored on the device.
			JSONObject  json = new JSONObject(jsonObj);
			json.getString("user1");
			json.getString("pwd1");
			json.getString("user2");
			json.getString("pwd2");
			String user3 = json.getString("user3");
			String pwd3 = json.getString("pwd3");
			// Stops at the first device with this userid, of any type.
			Iterator<Device> iterator = deviceList.iterator();
			while (iterator.hasNext()) {
				Device device = iterator.next();
				if(device.getUserid() == userid){
					device.setSystemUser(user3);
					device.setSystemPasswd(pwd3);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the arming mode from a smart alarm result and applies it to the matching type 3
	 * device, then tells the status listener.
	 */
	private void setDeviceProtectionStatus(long userid,String json){
		try {
			JSONObject obj = new JSONObject(json);
			// A missing or non-integer "zone_arming" throws and is printed, leaving every device
			// unchanged.
			int mode = obj.getInt("zone_arming");
			Iterator<Device> iterator = deviceList.iterator();
			while(iterator.hasNext()){
				Device device = iterator.next();
				// Only type 3 devices take the arming mode, and the status listener hears about it
				// only when one of them matched.
				if(device.getDeviceModel().getDeviceType()==3 && device.getUserid() == userid){
					device.setZoneArming(mode);
					if(deviceStatusListener != null){
						deviceStatusListener.receiveDeviceZoneArming(userid,mode);
					}
					break;
				}
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attaches a snapshot file to the alarm message recorded in snapMap for this userid, then
	 * drops the entry so a later frame is not attached again. It returns without effect when there
	 * is no bitmap, no pending id, or no non-type-1 device with this userid.
	 */
	private void saveSnapShot(Bitmap bitmap,long userid){
		if(bitmap == null || snapMap == null){
			return;
		}
		// Looks up the message id queued by alarmMessage or snapShotHandler; no entry means this
		// frame was not requested for an alarm.
		Integer id = snapMap.get(userid);
		if(id == null){
			return;
		}
		// getDevice(long) skips type 1 devices, so for a type 1 userid this returns here and the
		// id stays in snapMap.
		Device device = getDevice(userid);
		if(device == null){
			return;
		}
		// Numbers pictures per device. With 4 pictures already stored, the name is the
		// yyyyMMdd_HHmmss time, the device id and "_snap_5.jpg".
		int count = messageDao.getPictureCount(device.getDeviceModel().getDevID())+1;
		String data = fileTimeFormat.format(new Date());
		String name = data + "_" +device.getDeviceModel().getDevID()+ "_snap_"+ count +".jpg";
		String path  = FileHelper.savePicture(bitmap, name);
		// Links the saved file to the alarm row, which was created with an empty path.
		messageDao.setPicturePath(id, path);
		// The entry is removed only after the path is stored, so any earlier return leaves it in
		// place for the next requested frame.
		snapMap.remove(userid);
		//刷新相册
		Intent intent  = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Broadcasting the file's URI asks the media scanner to index it so that gallery apps can
		// show the picture.
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		context.sendBroadcast(intent); 	
	}
	
	public List<Device> getDeviceList() {
		// Returns the live list, not a copy, so changes made by callers affect every lookup and
		// callback here.
		return deviceList;
	}
	
	public void setDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
		this.deviceStatusListener = deviceStatusListener;
	}
	
	public void setWifiListener(WifiListener wifiListener) {
		this.wifiListener = wifiListener;
	}
	
	public void setUserListener(UserListener userListener) {
		this.userListener = userListener;
	}

	public void setMailListener(MailListener mailListener) {
		this.mailListener = mailListener;
	}
	
	public void setSdCardListener(SdCardListener sdCardListener) {
		this.sdCardListener = sdCardListener;
	}
	public void setDateListener(DateListener dateListener) {
		this.dateListener = dateListener;
	}

	public void setAlarmListener(AlarmListener alarmListener) {
		this.alarmListener = alarmListener;
	}
	public void setPlayListener(PlayListener playListener) {
		this.playListener = playListener;
	}
	
	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}
	
	public void setDeviceMessageListener(DeviceMessageListener deviceMessageListener){
		this.deviceMessageListener = deviceMessageListener;
	}

	public DeviceMessageListener getDeviceMessageListener(){
		return deviceMessageListener;
	}

	public void setNetworkListener(NetworkListener networkListener) {
		this.networkListener = networkListener;
	}

	public void setFtpListener(FtpListener ftpListener) {
		this.ftpListener = ftpListener;
	}

	public void setAlarmNotityListener(AlarmNotityListener alarmNotityListener) {
		this.alarmNotityListener = alarmNotityListener;
	}

	public AlarmNotityListener getAlarmNotityListener(){
		return alarmNotityListener;
	}
	
	public void setRecorderListener(RecorderListener recorderListener){
		this.recorderListener = recorderListener;
	}
	
	public void setSwitchListener(SwitchListener switchListener){
		
	}
	
	public void setApListener(ApListener apListener){
		this.apListener = apListener;
	}
	
	public void setDdnsListener(DdnsListener ddnsListener){
		this.ddnsListener = ddnsListener;
	}

	public void setAliasListener(AliasListener aliasListener){
		this.aliasListener = aliasListener;
	}
	
	public void setSmartAlarmSetListener(SmartAlarmSetListener smartAlarmSetListener){
		this.smartAlarmSetListener = smartAlarmSetListener;
	}
	
	public void setDoorBellLanguageListener(DoorBellLanguageListener doorBellLanguageListener){
		this.doorBellLanguageListener = doorBellLanguageListener;
	}
	
	public void setOnvifListener(OnvifListener onvifListener){
		this.onvifListener = onvifListener;
	}

	/**
	 * 截屏回调
	 */
	public void CallBack_SnapShot(long UserID, byte[] buff, int len) {
		// Decoding happens on both paths. A buffer that cannot be decoded gives a null bitmap,
		// which saveSnapShot ignores but which is still stored on the device and passed to the
		// listeners.
		Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, len);
		// isSnapShot is a one-shot flag set just before getsnapShot() is requested for an alarm.
		// It is cleared before the map check, so only the next snapshot callback is treated as the
		// alarm picture. If snapMap is empty at that point, the frame is dropped without updating
		// the device bitmap or listeners.
		if(isSnapShot){
			isSnapShot = false;
			// Locks the synchronized map's own monitor, so the empty check, the save and the
			// removal happen as one step relative to the map's other put and get calls.
			synchronized (snapMap) {
				if(snapMap.isEmpty()){
					return ;
				}
				// The bitmap is stored on the device before the file is saved and before the
				// listeners are told, so listeners that read the device see the new frame.
				setDeviceBitmap(UserID, bitmap);
				saveSnapShot(bitmap, UserID);
				if(deviceStatusListener != null){
					deviceStatusListener.receiveDeviceImage(UserID,bitmap,0);
				}
				if(deviceMessageListener != null){
					deviceMessageListener.receiveDeviceImage(UserID,bitmap,0);
				}
				if(alarmNotityListener != null){
					// Only alarm snapshots reach the alarm-notify listener; ordinary frames in the
					// else branch do not.
					alarmNotityListener.callBack_SnapShot(bitmap);
				}
			}
		}else{
			// Ordinary snapshots refresh the device bitmap and the two image listeners without
			// touching snapMap.
			setDeviceBitmap(UserID, bitmap);
			if(deviceStatusListener != null){
				deviceStatusListener.receiveDeviceImage(UserID,bitmap,0);
			}
			if(deviceMessageListener != null){
				deviceMessageListener.receiveDeviceImage(UserID,bitmap,0);
			}
		}
	}
	
	/**
	 * 设备返回对应参数回调
	 */
	public void CallBack_GetParam(long UserID, long nType, String szJsonString) {
		// Dispatches each result by its type code to the listener for that screen. Codes with no
		// case, and listeners left null, are dropped without notice.
		switch ((int) nType) {
		case Device.GET_NETWORK:
			if(networkListener != null){
				networkListener.getNetwork(UserID, szJsonString);
			}
			break;
			
		case Device.GET_USER:
			// Credentials are stored on the device before the user listener runs, so the listener
			// can read them back from the device.
			setDeviceSystemUser(UserID, szJsonString);
			if(userListener != null){
				userListener.userGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_WIFI:
			if(wifiListener != null){
				wifiListener.WifiGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_WIFI_SCAN:
			if(wifiListener != null){
				wifiListener.WifiScanResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_MAIL:
			if(mailListener != null){
				mailListener.mailGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_DATE:
			if(dateListener != null){
				dateListener.dateGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_ALARM:
			if(alarmListener != null){
				alarmListener.alarmGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_SDCARD:
			if(sdCardListener != null){
				sdCardListener.sdCardGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_CAMERA:
			if(playListener != null){
				playListener.cameraGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_DDNS:
			if(ddnsListener != null){
				ddnsListener.ddnsGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_FTP:
			if(ftpListener != null){
				ftpListener.FtpGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_ALIAS:
			if(aliasListener != null){
				aliasListener.aliasGetParamsResult(UserID, szJsonString);
			}
			break;
		
		// Raw code 9985 goes to the same alias handler as GET_ALIAS.
		case 9985:
			if(aliasListener != null){
				aliasListener.aliasGetParamsResult(UserID, szJsonString);
			}
			break;
		
		// Raw code 9987 goes to the AP listener's get handler.
		case 9987:
			if(apListener != null){
				apListener.apGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_ONVIF:
			if(onvifListener != null){
				onvifListener.onvifGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_RTSP:
			if(onvifListener != null){
				onvifListener.rtspGetParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_SMART_ALARM:
			if(smartAlarmSetListener != null){
				smartAlarmSetListener.smartAlarmCodeGetParamsResult(UserID, szJsonString);
			}
			if(playListener != null){
				playListener.smartAlarmCodeGetParamsResult(UserID,szJsonString);
			}
			// Besides the two listeners, the smart alarm result also updates the arming mode of
			// the matching type 3 device.
			setDeviceProtectionStatus(UserID, szJsonString);
			break;
			
		// Raw code 10015 reaches only the smart alarm listener's scene handler.
		case 10015:
			if(smartAlarmSetListener != null){
				smartAlarmSetListener.getSceneAlarmCodeParamsResult(UserID, szJsonString);
			}
			break;
			
		case Device.GET_LANGUAGE:
			if(doorBellLanguageListener != null){
				doorBellLanguageListener.languageGetParamsResult(UserID, szJsonString);
			}
			break;
			
		// Raw code 10054 goes to the play listener's P2P user handler.
		case 10054:
			if(playListener != null){
				playListener.getP2pUserResult(UserID, szJsonString);
			}
			break;
		}
	}
	/**
	 * 设备设置对应参数回调
	 */
	public void CallBack_SetParam(long UserID, long nType, int nResult) {
		// Set results are passed on with their original type code, so a listener shared by several
		// codes can tell them apart. Examples are the wifi listener for 8197 and SET_WIFI, and the
		// SD card listener for SET_SDCARD and FORMAT_SDCARD. Unknown codes are ignored.
		switch ((int) nType) {
		case Device.SET_DDNS:
			if(ddnsListener != null){
				ddnsListener.setDdnsParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_USER:
			if(userListener != null){
				userListener.userSetParamsResult(UserID, nType, nResult);
			}
			break;
		
		case 8197:
			if(wifiListener != null){
				wifiListener.setWifiParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_FTP:
			if(ftpListener != null){
				ftpListener.setFtpParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_WIFI:
			if(wifiListener != null){
				wifiListener.setWifiParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_MAIL:
			if(mailListener != null){
				mailListener.setMailParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_DATE:
			if(dateListener != null){
				dateListener.setDateParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_ALARM:
			if(alarmListener != null){
				alarmListener.setAlarmParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_SDCARD:
			if(sdCardListener != null){
				sdCardListener.setsdCardParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.FORMAT_SDCARD:
			if(sdCardListener != null){
				sdCardListener.setsdCardParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_ALIAS:
			if(aliasListener != null){
				aliasListener.setAliasParamsResult(UserID, nType, nResult);
			}
			// falls through to the smart alarm result
		case Device.SET_SMART_ALARM:
			if(smartAlarmSetListener != null){
				smartAlarmSetListener.setSmartAlarmCodeParamsResult(UserID, nType, nResult);
			}
			break;
			
		case 9988:
			if(apListener != null){
				apListener.setApParamsResult(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_ONVIF:
			if(onvifListener != null){
				onvifListener.setonvifParamsResult(UserID, nType, nResult);
			}
			break;
			
		// Raw codes 10007 and 10009 go to the two systemFirmwareListener handlers, which is set
		// through its own setter.
		case 10007:
			if(systemFirmwareListener != null){
				systemFirmwareListener.transmissionSuccess(UserID, nType, nResult);
			}
			break;
			
		case 10009:
			if(systemFirmwareListener != null){
				systemFirmwareListener.suretransmission(UserID, nType, nResult);
			}
			break;
			
		case Device.SET_LANGUAGE:
			if(doorBellLanguageListener != null){
				doorBellLanguageListener.setLanguageParamsResult(UserID, nType, nResult);			
			}
			break;
		}
	}

	/**
	 * 设备状态回调
	 */
	public void CallBack_Event(long UserID, long nType) {
		// The event code is used directly as the device status. It is stored before the three
		// listeners are told, so they read the new value from the device.
		int result = (int) nType;
		setDeviceStatus(UserID,result);
		if(deviceStatusListener != null){
			deviceStatusListener.receiveDeviceStatus(UserID,result,0);
		}
		if(deviceMessageListener != null){
			deviceMessageListener.receiveDeviceStatus(UserID,result,0);
		}
		if(playListener != null){
			playListener.receiveDeviceStatus(UserID,result,0);
		}
	}
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that built this
	 * manager, so messages run there. What 0 cancels notification 1514 once the bell time is over.
	 * What 1, queued 30 s after each notification, ends the doorbell call for the device id
	 * carried in obj.
	 */
	private Handler pauseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				notificationManager.cancel(1514);
			}else if(msg.what == 1){
				// Clearing the flag and the map entry lets the next doorbell alarm pass both the
				// alarmMessage check and the showNotification check.
				isDoorBellCalling = false;
				String did = (String)msg.obj;
				System.out.println(" 30 s remove did = "+did);
				doorBellAlarmMap.remove(did);
			}
		};
	};
	
	/**
	 * 视频数据回调
	 */
	public void VideoData(long UserID, byte[] VideoBuf, int h264Data,
			int nLen, int Width, int Height, int time) {
		// Only logs the frame's h264Data value; the buffer is not forwarded to any listener.
		System.out.println("h264Data == "+h264Data);
	}
	/**
	 * Audio is forwarded to both the play and the recorder listener, so live playback and
	 * recording each receive every buffer.
	 */
	public void callBackAudioData(long nUserID, byte[] data, int nSize) {
		if(playListener != null){
			playListener.callBackAudioData(nUserID, data, nSize);
		}
		if(recorderListener != null){
			recorderListener.callBackAudioData(nUserID, data, nSize);
		}
	}
	
	/**
	 * 视频数据回调
	 */
	public void CallBack_VideoData(long nUserID, byte[] data, int nSize, int len) {
		// Video goes only to the play listener, with the size and length unchanged.
		if(playListener != null){
			playListener.callBackVideoData(nUserID, data, nSize,len);
		}
	}

	/**
	 * 录像播放进度回调
	 */
	public void CallBack_RecordPlayPos(long UserID, int data) {
		if (recorderListener != null) {
			recorderListener.callBack_RecordPlayPos(UserID, data);
		}
	}
	/**
	 * 录像文件列表回调
	 */
	public void CallBack_RecordFileList(long UserID, int fileCount, String szJsonString,String fname ,int type) {
		if (messageListener != null) {
			messageListener.recordFileList(UserID, fileCount,szJsonString, fname, type);
		}
	}

	public void CallBack_P2PMode(long UserID, int nType) {
		
	}

	public void CallBack_RecordPicture(long UserID, byte[] pictureCode, int len) {
		
	}
	
	public void CallBack_RecordFileListV2(long UserID, String szJsonString) {
		
	}
	
	/**
	 * 报警推送
	 */
	public void CallBack_AlarmMessage(long UserID, int MsgType) {
		// Device-level alarms carry no channel or device type, so -1 is passed for both, and the
		// lookup then skips type 1 devices.
		System.out.println("alarm message nType==" + MsgType);
		alarmMessage(UserID,MsgType,-1,-1);
	}
	
	/**
	 * All alarm handling is serialized on alarmLock. A deviceType of 1 looks up only type 1 devices;
	 * any other value looks up only non-type-1 devices. Devices with status 1 are ignored.
	 */
	public void alarmMessage(long UserID,int MsgType,int channel,int deviceType){
		synchronized (alarmLock) {
			Device device = null;
			if (deviceType == 1) {
				device = getDevice(UserID, deviceType);
			} else {
				device = getDevice(UserID);
			}
			if (device == null) {
				return;
			}
			if (device.getStatus() == 1) {
				return;
			}
			String notiMessage = notifyMessage(MsgType, device);
			// An empty or null text becomes "", so the stored message never holds null.
			if(TextUtils.isEmpty(notiMessage)){
				notiMessage = "";
			}
			// While a type 4 device's call is active (the map holds true), repeated alarms are
			// dropped before any message row is saved.
			if(device.getDeviceModel().getDeviceType()==4){
				if(doorBellAlarmMap.containsKey(device.getDeviceModel().getDevID()) && doorBellAlarmMap.get(device.getDeviceModel().getDevID())){
					return;
				}
			}
			MessageModel messageModel = new MessageModel();
			messageModel.setAlarmType(MsgType);
			messageModel.setDid(device.getDeviceModel().getDevID());
			messageModel.setMessage(notiMessage);
			messageModel.setTime(System.currentTimeMillis());
			messageModel.setPath("");
			messageModel.setDeviceName(device.getDeviceModel().getDevName());
			messageModel.setMsgType(3);//设置消息为 报警类型
			// The returned row id ties this message to its later snapshot through snapMap; its
			// path stays empty until saveSnapShot fills it.
			int id = messageDao.saveMessage(messageModel);
			//如果是智能报警设备
			if(device.getDeviceModel().getDeviceType() ==3){
				//正在播放时，智能报警消息在播放界面提示
				if(MsgType>63 && MsgType<96 &&device.isPlaying()){
					// Codes 64 through 95 carry the smart alarm texts. On a playing type 3 device
					// they go to the play screen instead of a notification, so code 81 while
					// playing only calls smartAlarmNotify.
					if(playListener!=null){
						playListener.smartAlarmNotify(UserID,notiMessage);
					}
				}else{
					showNotification(notiMessage,device,MsgType,-1);
				}
				// For type 3 devices the snapshot is requested 10000 ms later through
				// snapShotHandler, which queues the row id in snapMap only at that point. arg1 and
				// arg2 both carry the id, and obj carries the device.
				Message msg = snapShotHandler.obtainMessage(0, id,id, device);
				snapShotHandler.sendMessageDelayed(msg, 10000);
			}else{
				// The id is queued and the flag set before getsnapShot is called, so a frame that
				// arrives at once is already recognised as the alarm picture.
				snapMap.put(UserID, id);
				isSnapShot = true;
				device.getsnapShot();
				showNotification(notiMessage,device,MsgType,-1);
			}
		}
	}

	/**
	 * Runs 10 s after a type 3 alarm and performs the same three steps as the other branch of
	 * alarmMessage, but outside alarmLock.
	 */
	private Handler snapShotHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int id = msg.arg1;
			Device device = (Device) msg.obj;
			snapMap.put(device.getUserid(), id);
			isSnapShot = true;
			device.getsnapShot();
		};
	};
	
	/**
	 * Maps alarm codes to localized text. Codes 68 to 95 form seven groups of four (doorbell,
	 * hall, window, balcony, bedroom, courtyard, other), with index (code - 68) % 4 + 1. For
	 * example, 81 gives the balcony label with index 2. Type 1 devices get wvr_channel_alarm for
	 * these codes, as does any code without a case.
	 */
	public String notifyMessage(int MsgType,Device device){
		String notiMessage = "";
		switch (MsgType) {
		case 32:
			notiMessage = context.getResources().getString(R.string.alerm_motion_alarm);
			break;
			
		case 33:
			notiMessage = context.getResources().getString(R.string.alerm_gpio_alarm);
			break;
			
		case 37:
			notiMessage = context.getResources().getString(R.string.alerm_ir_alarm);
			break;
			
		case 38:
			notiMessage = context.getResources().getString(R.string.alerm_door_alarm);
			break;
			
		case 39:
			notiMessage = context.getResources().getString(R.string.alerm_smoke_alarm);
			break;
			
		case 40:
			notiMessage = context.getResources().getString(R.string.alerm_bellife_alarm);
			break;
			
		case 36:
			notiMessage = context.getResources().getString(R.string.alerm_audio_alarm);
			break;
			
		case 41:
			notiMessage = context.getResources().getString(R.string.doorbell_alarm);
			break;
			
		case 64:
			notiMessage = context.getResources().getString(R.string.remote_control_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.smart_protection_lable);
			break;
			
		case 65:
			notiMessage = context.getResources().getString(R.string.remote_control_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.smart_removal_lable);
			break;
			
		case 66:
			notiMessage = context.getResources().getString(R.string.remote_control_lable)+context.getResources().getString(R.string.doorbell_lable)+context.getResources().getString(R.string.main_alarm);
			break;
			
		case 67:
			notiMessage = context.getResources().getString(R.string.remote_control_lable)+context.getResources().getString(R.string.smart_emergency_call_lable)+context.getResources().getString(R.string.main_alarm);
			break;

		case 68:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.doorbell_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"1";
			}
			break;	
			
		case 69:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.doorbell_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
			
		case 70:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.doorbell_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
			
		case 71:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.doorbell_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
			
		case 72:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.hall_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
			
		case 73:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.hall_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"2";
			}	
			break;
			
		case 74:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.hall_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"3";
			}	
			break;
			
		case 75:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.hall_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
			
		case 76:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.window_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
			
		case 77:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.window_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
			
		case 78:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.window_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
			
		case 79:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.window_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
			
		case 80:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.balcony_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"1";
			}
			break;
			
		case 81:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.balcony_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"2";
			}
			break;
			
		case 82:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.balcony_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"3";
			}
			break;
			
		case 83:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.balcony_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"4";
			}
			break;
			
		case 84:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.bedroom_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"1";
			}		
			break;
			
		case 85:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.bedroom_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"2";
			}	
			break;
			
		case 86:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.bedroom_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"3";
			}		
			break;
			
		case 87:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.bedroom_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"4";
			}		
			break;
			
		case 88:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.courtyard_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"1";
			}			
			break;
			
		case 89:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.courtyard_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"2";
			}		
			break;
			
		case 90:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.courtyard_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"3";
			}		
			break;
			
		case 91:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.courtyard_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"4";
			}	
			break;
			
		case 92:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.other_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"1";
			}	
			break;
			
		case 93:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.other_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"2";
			}	
			break;
			
		case 94:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.other_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"3";
			}	
			break;
			
		case 95:
			if(device.getDeviceModel().getDeviceType() == 1){
				notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			}else{
				notiMessage = context.getResources().getString(R.string.other_lable)+context.getResources().getString(R.string.main_alarm)+context.getResources().getString(R.string.index_lable)+"4";
			}	
			break;
			
		case 96:
			// Code 96 reuses the text of code 33.
			notiMessage = context.getResources().getString(R.string.alerm_gpio_alarm);
			break;
			
		default:
			notiMessage = context.getResources().getString(R.string.wvr_channel_alarm);
			break;
		}
		return notiMessage;
	}
	
	public void showNotification(String message,Device device,int type,int channel) {
		Intent intent = null;
		// MODE_MULTI_PROCESS makes the read pick up alarm settings written by another process.
		SharedPreferences mSharePre = context.getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
			System.out.println("报警推送-------------------------");
			String notificationTime = format.format(new Date());
			String title = context.getResources().getString(R.string.app_name);
			// Ticker text: the app name, a space, then the alarm message.
			String text = title + " " + message;
			intent = new Intent();
			// Type 4 devices go through the call gate: the flag is set before anything is shown,
			// so a second doorbell alarm within the next 30 s returns here without a notification.
			if(device.getDeviceModel().getDeviceType() == 4){
				if(isDoorBellCalling){
					return;
				}
				isDoorBellCalling = true;
				KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
				if(km.inKeyguardRestrictedInputMode()){
					// In both keyguard states the device's call is marked active and the intent
					// targets DoorbellNotifytionActivity2 with the doorbell tag.
					doorBellAlarmMap.put(device.getDeviceModel().getDevID(), true);
					intent.putExtra("tag", DOORBELL_TAG);
					intent.setClass(context, DoorbellNotifytionActivity2.class);
				}else{
					doorBellAlarmMap.put(device.getDeviceModel().getDevID(), true);
					intent.putExtra("tag", DOORBELL_TAG);
					intent.setClass(context, DoorbellNotifytionActivity2.class);
				}
			}else if(device.getDeviceModel().getDeviceType() == 1){
				// Type 1 devices open AlarmNotifytionActivity with the channel and type extras and
				// no tag.
				intent.putExtra("channel", channel);
				intent.putExtra("type", type);
				intent.setClass(context, AlarmNotifytionActivity.class);
			}else{
				// On other camera types, code 41 is treated as a doorbell press and shares the
				// isDoorBellCalling gate with type 4 devices, but it does not add a
				// doorBellAlarmMap entry.
				if(type == 41){
					if(isDoorBellCalling){
						return;
					}
					isDoorBellCalling = true;
					intent.putExtra("tag", DOORBELL_TAG);
					intent.setClass(context, AlarmNotifytionActivity.class);
					System.out.println("门铃呼叫---------相机");
				}else{
					intent.putExtra("tag", 0);
					intent.setClass(context, AlarmNotifytionActivity.class);
				}
			}
			// NEW_TASK is needed because the intent may be started from a non-activity context
			// below. CLEAR_TOP closes activities above an existing instance of the target.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.putExtra("time", notificationTime);
			intent.putExtra("message", message);
			// The alarm screen reads the type to show a smart-alarm zone's alias.
			intent.putExtra("type", type);
			Notification notify = new Notification(R.drawable.app,text,System.currentTimeMillis());
			// These flags apply only when both sound and vibration are off; otherwise they are
			// overwritten below.
			notify.flags=Notification.FLAG_ONGOING_EVENT;
			notify.flags|=Notification.FLAG_AUTO_CANCEL;
			// Every alarm uses the same request code with FLAG_UPDATE_CURRENT, so the pending
			// intent's extras are replaced by those of the newest alarm.
			PendingIntent i=PendingIntent.getActivity(context, R.drawable.app, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews remoteView = new RemoteViews(context.getPackageName(),R.layout.notification_layout);
			notify.contentIntent=i;
			notify.contentView=remoteView;
			//填充remoteView对象的相关信息
			notify.contentView.setTextViewText(R.id.no_title, title);
			notify.contentView.setTextViewText(R.id.no_content, message);
			notify.contentView.setTextViewText(R.id.no_time, notificationTime);
			notify.contentView.setImageViewResource(R.id.no_img, R.drawable.app);
		
			
			// Missing preferences default to on for sound, vibration and dialog, to the bundled
			// sms_received3 tone, and to a 30 s bell length.
			boolean sound_on_off = mSharePre.getBoolean("alarm_bell_on_off",true);
			boolean vibration_on_off = mSharePre.getBoolean("alarm_vibration_on_off",true);
			boolean dialog_on_off = mSharePre.getBoolean("alarm_dialog_on_off",true);
			int bellId = mSharePre.getInt("alarm_bell",R.raw.sms_received3);
			int bellLen = mSharePre.getInt("alarm_bell_len",30);
			
			if(sound_on_off) {	//提示是否开启
				// The android.resource URI plays the chosen raw resource by its id from this
				// package.
				notify.sound=Uri.parse("android.resource://" + context.getPackageName() + "/" + bellId);
			}
			if(vibration_on_off) { //提醒是否震动
				// Android vibration patterns alternate wait and vibrate durations, starting with a
				// wait. Thirty entries of 1000 ms therefore give 15 one-second pulses over about
				// 30 s.
				long[] vibrate = new long[30];
				vibrate[0] = 1000;vibrate[1] = 1000;vibrate[2] = 1000;vibrate[3] = 1000;vibrate[4] = 1000;vibrate[5] = 1000;
				vibrate[6] = 1000;vibrate[7] = 1000;vibrate[8] = 1000;vibrate[9] = 1000;vibrate[10] = 1000;vibrate[11] = 1000;
				vibrate[12] = 1000;vibrate[13] = 1000;vibrate[14] = 1000;vibrate[15] = 1000;vibrate[16] = 1000;vibrate[17] = 1000;
				vibrate[18] = 1000;vibrate[19] = 1000;vibrate[20] = 1000;vibrate[21] = 1000;vibrate[22] = 1000;vibrate[23] = 1000;
				vibrate[24] = 1000;vibrate[25] = 1000;vibrate[26] = 1000;vibrate[27] = 1000;vibrate[28] = 1000;vibrate[29] = 1000;
				notify.vibrate=vibrate;
			}
			if(sound_on_off || vibration_on_off){//铃声播放时间到了手动取消通知
				// Plain assignment replaces the ongoing and auto-cancel flags set above, so with
				// sound or vibration on, only FLAG_INSISTENT remains. The notification then
				// repeats until pauseHandler cancels id 1514 bellLen seconds after the newest alarm
				// (its cancel replaces a pending one), e.g. the default 30 gives 30 * 1000 = 30000 ms.
				notify.flags=Notification.FLAG_INSISTENT; //铃声抖动循环播放
				pauseHandler.removeMessages(0);
				pauseHandler.sendEmptyMessageDelayed(0,(bellLen*1000));
			}
			
			//设置门铃呼叫的提醒，30秒没结束自动移除
			Message msg  = pauseHandler.obtainMessage(1, device.getDeviceModel().getDevID());
			// Queued for every notification, not only doorbells. Each one clears isDoorBellCalling
			// and removes the device's map entry 30 s later, and earlier queued ones are not
			// removed.
			pauseHandler.sendMessageDelayed(msg, 30*1000);
			
			// Cancelling id 1514 first removes the previous alarm, so the new one is posted anew
			// rather than updated in place.
			notificationManager.cancel(1514);
			notificationManager.notify(1514, notify);
			//activity弹出对话框提示---需要设置
			if(dialog_on_off){ 
				// With the dialog setting on, which is the default, the alarm screen opens at once
				// in addition to the notification.
				context.startActivity(intent);
			}
	}
}
