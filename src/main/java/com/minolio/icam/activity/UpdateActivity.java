/*
 * Checks a device's system firmware and upgrades it in steps that mHandler messages drive.
 * onCreate asks the device for its alias parameters, and aliasGetParamsResult posts the sys_ver it
 * finds as message 0. Message 0 shows that version and starts downloadThread to fetch the latest
 * version text, which comes back as message 1. sureUpdate downloads the firmware binary to
 * FileHelper.SYSTEM_FIRMWARE_PATH. Message 2 then sends the file's path, size and MD5 to the
 * device, and the transfer callbacks post message 3 with the outcome. networkPath is shared
 * between the UI thread and downloadThread and decides which file the thread fetches.
 */
package com.minolio.icam.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.AliasListener;
import com.minolio.icam.manager.listener.SystemFirmwareListener;
import com.minolio.icam.util.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends BaseActivity implements AliasListener,SystemFirmwareListener {
	
	private DeviceManager deviceManager;
	private Device device;
	private static final String SERVER = "http://firmware.example/app/";
	private static final String FIRMWARE_VERSION_FILE = "dbell.txt";
	private static final String FIRMWARE_FILE = "dbell.bin";
	private TextView pathTextview;
	private TextView phoneText;
	private TextView deviceText;
	/**
	 * Set just before each downloadThread starts. The thread treats it as version text if it
	 * contains FIRMWARE_VERSION_FILE, and as the firmware binary otherwise.
	 */
	private String networkPath;
	private String filePath;
	private String fileName;
	/**
	 * Created on the UI thread, so updates from downloadThread and from the device callbacks reach
	 * the views through these codes: 0 is the device version, 1 the latest version, 2 a saved
	 * firmware file, and 3 the transfer result in arg1.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				hideProgressDialog();
				//显示设备当前固件版本
				String deviceFirmware = (String) msg.obj;
				deviceText.setText(deviceFirmware);
				showProgressDialog(getResources().getString(R.string.get_latese_firmware));
				networkPath = SERVER+FIRMWARE_VERSION_FILE;
				new downloadThread().start();
				break;
			case 1:
				hideProgressDialog();
				//显示最新版本的固件号
				String latestVersion= (String) msg.obj;
				pathTextview.setText(latestVersion);
				
				// Line breaks are stripped because getTxtString adds "\n" after every line. For
				// example, "V1.2\n" against "v1.2" matches, so the update button is greyed out and
				// made unclickable.
				if(pathTextview.getText().toString().replaceAll("\r|\n", "")
						.equalsIgnoreCase(deviceText.getText().toString().replaceAll("\r|\n", ""))){//不需要更新
					Button updateButton = (Button)findViewById(R.id.update_firmware);
					updateButton.setBackgroundResource(R.color.viewfinder_mask);
					updateButton.setClickable(false);
				}
				break;
			case 2:
				hideProgressDialog();
				showProgressDialog(getResources().getString(R.string.update_firm_progress));
				
				// Describes the firmware file for setDeviceFirmware, reading its size and MD5 from
				// the file that downloadThread wrote before posting message 2.
				JSONObject jsonObject=new JSONObject();
	    		try {
					jsonObject.put("path", FileHelper.SYSTEM_FIRMWARE_PATH);
					jsonObject.put("filename", "com.minolio.com.ssg");
					jsonObject.put("file_type", 1);
					jsonObject.put("file_size",new File(FileHelper.SYSTEM_FIRMWARE_PATH).length());
					jsonObject.put("md5",FileHelper.getFileMD5(new File(FileHelper.SYSTEM_FIRMWARE_PATH)));
					Log.i("json_info", jsonObject.toString());
					device.setDeviceFirmware(jsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
				
			case 3:
				hideProgressDialog();
				// Only an arg1 of 3 counts as success. Any other value, including the 0 sent by
				// transmissionSuccess and by I/O failures, shows the failure toast.
				if(msg.arg1==3){
					showToast(getResources().getString(R.string.update_success));
					finish();					
				}
				else {
					showToast(getResources().getString(R.string.update_failed));
				}
				break;
			}

		};
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAliasListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		deviceManager.setSystemFirmwareListener(this);
		pathTextview = (TextView)findViewById(R.id.new_firmwave);
		deviceText = (TextView)findViewById(R.id.device_firmwave);
		initHeaderView();
		showProgressDialog(getResources().getString(R.string.get_local_version));
		device.getAliasParam();
	}

	@Override
	protected void initHeaderView() {
		backItem = (TextView) findViewById(R.id.back_item);
		titleItem = (TextView) findViewById(R.id.title_item);
		functionItem = (TextView) findViewById(R.id.fun_item);
		backItem.setText(R.string.back);
		functionItem.setVisibility(View.GONE);
		backItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		
		// Handles only request 1001 with RESULT_OK. The shown name is the last '/' segment of the
		// URI path, so "/sdcard/fw/dbell.bin" gives "dbell.bin".
		if (resultCode == Activity.RESULT_OK && requestCode==1001) {
            Uri uri = data.getData();
            filePath = uri.getPath().toString();
            Log.i("file_path", filePath);
            pathTextview.setText(filePath);
            String []temp=filePath.split("/");
            String fileName="";
            if (temp.length>0) {
				fileName = temp[temp.length-1];
			}
            phoneText.setText(fileName);
            
        }
	}

	public void sureUpdate(View view){
		
		showProgressDialog(getResources().getString(R.string.download_firmware));
		// Points networkPath at the binary, so the thread saves the bytes to a file instead of
		// reading them as text.
		networkPath = SERVER+FIRMWARE_FILE;
		new downloadThread().start();
	}
	
	private class downloadThread extends Thread {
		@Override
		public void run() {
			try {
				Log.i("networkPath", networkPath);
				// When external storage is not mounted, nothing is fetched and no message is
				// posted.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					URL url = new URL(networkPath);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					conn.getContentLength();
					// 通过流来读取网络文件
					InputStream is = conn.getInputStream();
					if(!networkPath.contains(FIRMWARE_VERSION_FILE)){
					//创建文件
					File firmwareFile = new File(FileHelper.SYSTEM_FIRMWARE_PATH);
					FileOutputStream fos = new FileOutputStream(firmwareFile);
					int count = 0;
					byte buf[] = new byte[1024];
					// Copies in 1024-byte chunks until read returns -1 at end of stream, then
					// posts message 2 and leaves the loop.
					do {
						int numread = is.read(buf);
						count += numread;
						if (numread <= 0) {
							mHandler.sendEmptyMessage(2);
							break;
						} else {
							fos.write(buf, 0, numread);
						}
					} while (true);// 循环读取
					fos.close();
					}else{
						// The version file is read as UTF-8 text and handed to the UI thread as
						// message 1.
						String versionString = getTxtString(is,"utf-8");
						Log.i("network_system_version", versionString);
						Message message = mHandler.obtainMessage(1,versionString);
						mHandler.sendMessage(message);						
					}
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(3);
			}
		}
	}
	
	/**
	 * Reads the stream line by line and adds "\n" after each line. A one-line reply "V1.2" comes
	 * back as "V1.2\n", and an empty stream gives an empty string.
	 */
	private String getTxtString(InputStream inputStream, String code){
		InputStreamReader inputStreamReader = null;
		try {
			inputStreamReader = new InputStreamReader(inputStream, code);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuffer sb = new StringBuffer("");
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	@Override
	public void aliasGetParamsResult(long userid, String params) {
		// Replies for other devices are ignored by comparing user ids.
		if(userid==device.getUserid()){
			try {
				JSONObject obj=new JSONObject(params);
				Log.i("local_system_version", obj.getString("sys_ver"));
				Message msg = mHandler.obtainMessage(0, obj.getString("sys_ver"));
				mHandler.sendMessage(msg);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAliasParamsResult(long userid, long nType, int nResult) {
		
	}

	@Override
	public void suretransmission(long UserID, long nType, int nResult) {
		Log.i("trans_info2", String.valueOf(nResult));
		// nResult becomes arg1 of message 3, where only 3 counts as success.
		Message message = mHandler.obtainMessage(3, nResult, 0);
		mHandler.sendMessage(message);		
		
	}

	@Override
	public void transmissionSuccess(long UserID, long nType, int nResult) {
		Log.i("trans_info1", String.valueOf(nResult));
		// A result of 9 sends the confirm step {"confirm":1} through systemUpgrade and posts
		// nothing here. Any other result posts message 3 with arg1 0.
		if(nResult==9){
			JSONObject jsonObject=new JSONObject();
			try {
				jsonObject.put("confirm", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			device.systemUpgrade(jsonObject.toString());			
		}else{
			Message message = mHandler.obtainMessage(3, 0, 0);
			mHandler.sendMessage(message);
		}
		
		
	}
}
