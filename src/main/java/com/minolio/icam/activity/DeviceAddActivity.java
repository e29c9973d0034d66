/*
 * Lets the user fill in a device's name, ID, username, password and type, and save it. The form
 * can be prefilled from a model passed to the screen, a QR scan, the type picker, the Wi-Fi setup
 * screen, or a pick from a LAN search. CallBack_SearchDevice turns each JSON search reply into a
 * model in listData, with macMap dropping repeats. SearchRun shows those results 8 seconds after a
 * search starts. function() checks the form and saves through DeviceManager unless DeviceDao
 * already holds the ID. initSearchDevice in onCreate is paired with unInitSearchDevice in
 * onDestroy.
 */
package com.minolio.icam.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minolio.icam.R;
import com.minolio.icam.activity.adapter.SearchCameraAdapter;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.store.DeviceDao;
import com.minolio.icam.zxingtwodimensioncode.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAddActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Maps each MAC seen in search replies to its device ID, so only the first reply per MAC
	 * reaches listData. It is cleared together with listData on refresh.
	 */
	private Map<String,String> macMap = new HashMap<String,String>();
	/**
	 * Search results, shared with searchCameraAdapter, which is built on this same list. Once it
	 * is non-empty, the search button shows these results again instead of searching.
	 */
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	private EditText nameItem,didItem,usernameItem,passwdItem;
	private LinearLayout typeItem,scanItem,searchItem,deviceInfoLinear,voiceSearchItem,add_device_onekey_item,add_device_wifi_item;
	private SearchCameraAdapter searchCameraAdapter;
	private ImageView didHelpItem,uNameHelpItem,pwHelpItem;
	private TextView devType;
	/**
	 * Type code saved with the device. The branches below map it to an icon and label: 0 camera, 1
	 * wvr, 2 switch, 3 smart camera, 4 doorbell, 6 qj.
	 */
	private int deviceType = 0;
	private DeviceDao deviceDao;
	/**
	 * Model prefilled from the intent, the Wi-Fi result or a search pick. function() reuses it
	 * only while the ID field still holds its ID.
	 */
	private DeviceModel device;
	private DeviceManager deviceManager;
	/**
	 * One shared instance, so onDestroy can remove exactly the runnable that the search paths
	 * posted.
	 */
	private SearchRun searchRun = new SearchRun();
	/**
	 * The no-argument Handler is bound to the thread that builds the activity. SearchRun therefore
	 * runs there and can touch views. Messages are passed to the base class unchanged.
	 */
	private Handler updateHandler = new Handler(){			
			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
			}			
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews runs before initValue, because initValue writes into the fields that initViews
		// binds.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_add_screen);
		initViews();
		deviceDao = DeviceDao.getInstance(this);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.initSearchDevice(this);		
		initValue();	
	}
	
		@Override
	protected void onDestroy() {
		// Dropping a pending SearchRun keeps it from opening a dialog or toast after the screen is
		// gone.
		super.onDestroy();
		hideProgressDialog();
		updateHandler.removeCallbacks(searchRun);
		deviceManager.unInitSearchDevice();		
	}

		@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 1 QR scan, 2 type picker, 3 Wi-Fi setup. Results other than RESULT_OK are
		// ignored.
		if(resultCode == RESULT_OK){
			if(requestCode == 1){
		   	   didItem.setText(data.getExtras().getString("result"));
           }else if (requestCode == 2) {
        	   // The key is spelled "postion", as the picker sends it. Position 0 gives code 0 and
        	   // position 1 gives code 4. Other positions leave the type unchanged.
        	   if(data.getIntExtra("postion",0) == 0){
        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
        		   devType.setText(R.string.type_camera_str);
        		   deviceType = 0;
        	   }else if (data.getIntExtra("postion",0) == 1) {
        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
        		   devType.setText(R.string.type_doorbell_str);
        		   deviceType = 4;
        	   }               					
			}else if(requestCode == 3){	
	    	   // The form is shown and the search and one-key entries are hidden even when no
	    	   // model comes back.
	    	   deviceInfoLinear.setVisibility(View.VISIBLE);
	    	   deviceManager.initSearchDevice(this);
	    	   searchItem.setVisibility(View.GONE);
	    	   add_device_onekey_item.setVisibility(View.GONE);
	    	   DeviceModel model = (DeviceModel)data.getSerializableExtra("model");
	           if(model != null){
	        	   device = model;
	        	   nameItem.setText(model.getDevName());
	        	   didItem.setText(model.getDevID());
	        	   // The username is filled as "admin" and the password is cleared, so the user
	        	   // types the password.
	        	   usernameItem.setText("admin");
	        	   passwdItem.setText("");
	        	   deviceType = model.getDeviceType();
	        	   if(deviceType == 0){
	        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
	        		   devType.setText(R.string.type_camera_str);
	        	   }else if(deviceType == 1){
	        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
	        		   devType.setText(R.string.type_wvr_str);
	        	   }else if(deviceType == 2){
	        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
	        		   devType.setText(R.string.type_switch_str);
	        	   }else if(deviceType == 3){
	        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
	        		   devType.setText(R.string.type_smart_camera_str);
	        	   }else if(deviceType == 4){
	        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
	        		   devType.setText(R.string.type_doorbell_str);
	        	   }else if(deviceType == 5){
	        		   // A model of type 5 from this screen is stored as 6 and labelled with the
	        		   // qj icon and string. For example, model type 5 gives deviceType 6, and
	        		   // function() saves 6.
	        		   deviceType = 6;
	        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.qj), null, null, null);
	        		   devType.setText(R.string.type_qj_str);
	        	   }

	           }
	       }
		}
	}
    
	public void onClick(View v) {		
		int id = v.getId();
		if(id == R.id.device_search){		//自动搜索
			// The first tap shows an uncancelable progress dialog and starts a search. SearchRun
			// is posted 8000 ms later to show what arrived.
			if(listData.size()>0){
				showSearchCameraResult();
			}else{
				showUncancelableProgressDialog(getString(R.string.searching_tip));
				deviceManager.searchDevice();
		        updateHandler.postDelayed(searchRun, 8000);
			}
			
		}else if(id == R.id.scan_qr_code){
			Intent intent = new Intent(this,CaptureActivity.class);
			startActivityForResult(intent, 1);
		}else if(id == R.id.select_device_type){
			Intent intent = new Intent(this,DeviceTypeSelectActivity.class);
			intent.putExtra("select_pos", deviceType);
			startActivityForResult(intent, 2);
		}else if(id == R.id.add_device_onekey_item){		//wifi一键配置摄像机
			Intent intent = new Intent(this,WifiConnectionActivity.class);
			startActivityForResult(intent, 3);
		}else if(id == R.id.add_device_wifi_item) {
			Intent intent = new Intent(this,WifiConnectionActivity.class);
			startActivityForResult(intent, 3);
		} else if (id == R.id.yyy_search) {
			// The voice connection screen is opened without expecting a result.
			startActivity(new Intent(this, VoiceConnectionActivity.class));
		} else if (id == R.id.img_devId) {
			// Help icons open managed dialogs. Ids 2, 0 and 1 match the ID, username and password
			// cases in onCreateDialog.
			showDialog(2);
		} else if (id == R.id.img_username) {
			showDialog(0);
		} else if (id == R.id.img_pwd) {
			showDialog(1);
		}
	}
	
	/**
	 * Binds the form fields and registers this activity as click listener for the nine tappable
	 * items that onClick dispatches on.
	 */
	private void initViews(){		
		initHeaderView();
		setTitleText(getResources().getString(R.string.add_device_str));
		searchCameraAdapter = new SearchCameraAdapter(this,listData);
		
		nameItem = (EditText)findViewById(R.id.add_edit_camera_name);
		didItem = (EditText)findViewById(R.id.add_edit_camera_id);
		usernameItem = (EditText)findViewById(R.id.add_edit_camera_username);
		passwdItem = (EditText)findViewById(R.id.add_edit_camera_pwd);
		deviceInfoLinear = (LinearLayout)findViewById(R.id.device_info_linear);
		
		typeItem = (LinearLayout)findViewById(R.id.select_device_type);
		scanItem = (LinearLayout)findViewById(R.id.scan_qr_code);
		searchItem = (LinearLayout)findViewById(R.id.device_search);
		add_device_onekey_item = (LinearLayout)findViewById(R.id.add_device_onekey_item);
		voiceSearchItem = (LinearLayout)findViewById(R.id.yyy_search);
		add_device_wifi_item = (LinearLayout)findViewById(R.id.add_device_wifi_item);
		didHelpItem = (ImageView) findViewById(R.id.img_devId);
		uNameHelpItem = (ImageView) findViewById(R.id.img_username);
		pwHelpItem = (ImageView) findViewById(R.id.img_pwd);
		devType = (TextView)findViewById(R.id.add_edit_dev_type);
		
		typeItem.setOnClickListener(this);
		scanItem.setOnClickListener(this);
		searchItem.setOnClickListener(this);
		add_device_onekey_item.setOnClickListener(this);
		voiceSearchItem.setOnClickListener(this);
		add_device_wifi_item.setOnClickListener(this);
		didHelpItem.setOnClickListener(this);
		uNameHelpItem.setOnClickListener(this);
		pwHelpItem.setOnClickListener(this);
	}
	/**
	 * Prefills from a "model" extra on the launching intent. Unlike the request 3 path, section
	 * visibility is left as the layout sets it, and codes without a branch keep the layout's
	 * label.
	 */
	private void initValue(){
		DeviceModel model = (DeviceModel)getIntent().getSerializableExtra("model");
        if(model != null){
     	   device = model;
     	   nameItem.setText(model.getDevName());
     	   didItem.setText(model.getDevID());
     	   usernameItem.setText("admin");
     	   passwdItem.setText("");
     	   deviceType = model.getDeviceType();
     	   if(deviceType == 0){
     		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
     		   devType.setText(R.string.type_camera_str);
     	   }else if(deviceType == 1){
     		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
     		   devType.setText(R.string.type_wvr_str);
     	   }else if(deviceType == 2){
     		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
     		   devType.setText(R.string.type_switch_str);
     	   }else if(deviceType == 3){
     		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
     		   devType.setText(R.string.type_smart_camera_str);
     	   }else if(deviceType == 4){
     		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
     		   devType.setText(R.string.type_doorbell_str);
     	   }else if(deviceType == 6){
      		   deviceType = 6;
      		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.qj), null, null, null);
      		   devType.setText(R.string.type_qj_str);
      	   }

        }
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id through showDialog. Later calls with the same id
		// reuse the built dialog.
		Dialog dialog = new Dialog(this, R.style.custom_Dialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.tips_dialog_view, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView note_message = (TextView) view.findViewById(R.id.note_message);

		switch (id) {
		case 0:
			title.setText(R.string.dev_note_username);
			note_message.setText(R.string.dev_note_username_details);
			break;
		case 1:
			title.setText(R.string.dev_note_password);
			note_message.setText(R.string.dev_note_password_details);
			break;
		case 2:
			title.setText(R.string.dev_note_id);
			note_message.setText(R.string.dev_note_id_details);
			break;
		// An unknown id leaves the title and message as the layout has them.
		default:
			break;
		}

		dialog.setContentView(view);
		// A tap outside the dialog dismisses it.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	private void showSearchCameraResult(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.add_search_result));
 		// Back does not close the list. It closes through Refresh, Cancel or picking a row.
 		dialog.setCancelable(false);

		dialog.setPositiveButton(getResources().getString(R.string.refresh),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogInterface, int which) {            		            	
              	// Refresh starts a new search and empties both listData and macMap, so devices
              	// seen before are accepted again. SearchRun then reopens this dialog 8 s later.
              	showUncancelableProgressDialog(getString(R.string.searching_tip));
        		deviceManager.searchDevice();
        		macMap.clear();
        		listData.clear();
                updateHandler.postDelayed(searchRun, 8000);
            }
        });

		dialog.setNegativeButton(getResources().getString(R.string.str_cancel), null);		
		dialog.setAdapter(searchCameraAdapter,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking a row copies the model into the form, hides the search and one-key
				// entries, and sets the type label the same way as the other prefill paths.
				DeviceModel model = (DeviceModel)searchCameraAdapter.getItem(which);
				if(model != null){
					deviceInfoLinear.setVisibility(View.VISIBLE);
					searchItem.setVisibility(View.GONE);
					add_device_onekey_item.setVisibility(View.GONE);
					device = model;
		        	nameItem.setText(model.getDevName());
		        	didItem.setText(model.getDevID());
		        	usernameItem.setText("admin");
		        	passwdItem.setText("");
		        	deviceType = model.getDeviceType();
		        	if(deviceType == 0){
	        		   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_ipc), null, null, null);
	        		   devType.setText(R.string.type_camera_str);
		        	}else if(deviceType == 1){
		        	   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_wvr), null, null, null);
		        	   devType.setText(R.string.type_wvr_str);
		        	}else if(deviceType == 2){
		        	   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_icon_switch), null, null, null);
		        	   devType.setText(R.string.type_switch_str);
		        	}else if(deviceType == 3){
		        	   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_smart_icon_ipc), null, null, null);
		        	   devType.setText(R.string.type_smart_camera_str);
		        	}else if(deviceType == 4){
		        	   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.index_doorbell), null, null, null);
		        	   devType.setText(R.string.type_doorbell_str);
		        	}else if(deviceType == 6){
		        	   devType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.qj), null, null, null);
		        	   devType.setText(R.string.type_qj_str);
		        	}
				}				
			}			
		});
		dialog.show();
	}
	
	@Override
	protected void back() {
		super.back();
		
	}
       //保存摄像机信息
	@Override
	protected void function() {
		// Check order: name required, ID required, a digit within the first 8 ID characters, fewer
		// than 50 saved devices, then no saved device with the same ID. Each failure shows a toast
		// and keeps the screen open.
		String name = nameItem.getText().toString().trim();
		String did = didItem.getText().toString().trim();
		String username = usernameItem.getText().toString().trim();
		String password = passwdItem.getText().toString().trim();
		
		if(TextUtils.isEmpty(name)){
			showToast(getResources().getString(R.string.input_camera_name));
		}else if(!TextUtils.isEmpty(did)){
            String idPrefix;
			// Only the first 8 characters are checked for a digit. "ABCDEFGH123" gives "ABCDEFGH",
			// which has no digit, so it is refused. "ABC1" is checked whole and passes.
			if(did.length() > 8){
				idPrefix = did.substring(0, 8);
			} else {
				idPrefix = did;
			}
			boolean hasDigit = false;
			for(int i = 0; i < idPrefix.length(); i++){
				if (idPrefix.charAt(i) >= '0' && idPrefix.charAt(i) <= '9'){
					hasDigit = true;
					break;
				}
			}
			
			if(!hasDigit){
				showToast(getResources().getString(R.string.add_camer_invi));
				return;
			}
			
			// A size above 49 blocks the add, so at most 50 devices are allowed. With 50 saved,
			// the 51st is refused.
			if (deviceManager.getDeviceList().size() > 49) {
				showToast(getResources().getString(
						R.string.add_camer_no_add));
				return;
			}
			
			// A prefilled model is kept only while the entered ID equals the model's; it takes the
			// form's name, credentials and type. An edited ID builds a new model from the form.
			if(device != null && did.equals(device.getDevID())){
				device.setDevName(name);
				device.setUsername(username);
				device.setPassword(password);
				device.setDeviceType(deviceType);
			}else{
				device = new DeviceModel();
				device.setDevID(did);
				device.setDevName(name);
				device.setUsername(username);
			    device.setPassword(password);
			    device.setDeviceType(deviceType);
			}
			
			// The duplicate check is by ID in DeviceDao. On success, RESULT_OK tells the caller
			// that a device was added.
			if (!deviceDao.isExistDevice(device.getDevID())) {
				deviceManager.saveDevice(device);				
				setResult(RESULT_OK);
				finish();
			} else {
				// Refused: the next save builds its model from the form again.
				device = null;
				showToast(getResources().getString(R.string.input_camera_all_include));
			}

		} else {

			showToast(getResources().getString(R.string.input_camera_id));
		}

		

	}
	
	//局域网搜索摄像机
	public void CallBack_SearchDevice(String deviceInfo) {
		// Parses a JSON reply with the keys Mac, DeviceName, DeviceID, IP, Port and DeviceType. If
		// getString or getInt throws for a missing or mistyped key, the fields read so far keep
		// their values and the rest stay null or 0.
		String strMac = null;
		String strDeviceName = null;
		String strIP =null;
		String strDeviceID = null;
		int    port = 0;
		int    type = 0;
		try {
			JSONObject obj = new JSONObject(deviceInfo);
			strMac = obj.getString("Mac");
			strDeviceName = obj.getString("DeviceName");
			strDeviceID = obj.getString("DeviceID");
			strIP = obj.getString("IP");
			port= obj.getInt("Port");
			type= obj.getInt("DeviceType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A reply is kept only for a MAC not seen before and a non-empty ID. A reply that fails
		// before DeviceID is read is therefore dropped. The adapter is not notified here;
		// SearchRun does that.
		if (!macMap.containsKey(strMac)&&!TextUtils.isEmpty(strDeviceID)){
			macMap.put(strMac, strDeviceID);
			DeviceModel model = new DeviceModel();
			model.setDevID(strDeviceID);
			model.setDevName(strDeviceName);
			model.setDevIP(strIP);
			model.setPort(port);
			model.setDevMac(strMac);
			model.setDeviceType(type);
			listData.add(model);
		}
	}
	
	/**
	 * Runs 8 s after a search starts. It hides the progress dialog and refreshes the adapter, then
	 * shows a "none found" toast for an empty list or the results dialog otherwise.
	 */
	private class SearchRun implements Runnable{

		@Override
		public void run() {
			hideProgressDialog();
			searchCameraAdapter.notifyDataSetChanged();
			if(listData.size() == 0){
				Toast.makeText(DeviceAddActivity.this, getResources().getString(R.string.add_search_no), Toast.LENGTH_SHORT).show();			
			}else{
				showSearchCameraResult();
			}
		}		
	}
}
