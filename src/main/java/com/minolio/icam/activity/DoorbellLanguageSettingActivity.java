/*
 * Lets the user pick the doorbell prompt language for one device found by the "did" extra. On open
 * it registers as the DeviceManager's language listener, asks the device for its current language
 * and shows a progress dialog. A delayed message 2 hides that dialog after five seconds if no
 * reply arrives. Listener callbacks turn results into freshHandler messages, and the handler
 * updates the check marks or closes the screen. Tapping a row stores a code in language;
 * function() sends it as JSON, and a success result closes the screen. Codes: 0 jingyin, 1 en, 2
 * es, 3 ar, 4 fr.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.DoorBellLanguageListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellLanguageSettingActivity extends BaseActivity implements View.OnClickListener,DoorBellLanguageListener{
        private FrameLayout ch_view;
        private FrameLayout en_view;
        private FrameLayout jingyin_view;
        private FrameLayout fr_view;
        private FrameLayout es_view;
        private FrameLayout ar_view;
        private ImageView ch_item;
        private ImageView en_item;
        private ImageView jingyin_item;
        private ImageView fr_item;
        private ImageView es_item;
        private ImageView ar_item;
        /**
         * The code that function() sends. It starts at 0 and is overwritten by the device's reply
         * or by a row tap, whichever comes last.
         */
        private int language = 0;
        private Device device;
		private DeviceManager deviceManager;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.doorbell_language_setting_screen);
                initView();
                deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
        		// Registered before getDoorBellLanguage is called so the reply can reach this
        		// activity; onDestroy clears it again.
        		deviceManager.setDoorBellLanguageListener(this);
        		String did = getIntent().getStringExtra("did");
        		device = deviceManager.getDevice(did);
        		if (device == null) {
        			finish();
        			return;
        		}
        		device.getDoorBellLanguage();
        		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
        		// A fallback only. If the reply comes first, message 0 hides the dialog, and this
        		// later message 2 just calls hideProgressDialog again.
        		freshHandler.sendEmptyMessageDelayed(2, 5000);
        }
        
        
        private void initView(){
                initHeaderView();
                setTitleText(getResources().getString(R.string.setting_doorbell_language_lable));
                setBackText(getResources().getString(R.string.back));
                
                ch_view = (FrameLayout)findViewById(R.id.ch_view);
                en_view = (FrameLayout)findViewById(R.id.en_view);
                jingyin_view = (FrameLayout)findViewById(R.id.jingyin_view);
                fr_view = (FrameLayout)findViewById(R.id.fr_view);
                es_view = (FrameLayout)findViewById(R.id.es_view);
                ar_view = (FrameLayout)findViewById(R.id.ar_view);
                ch_item = (ImageView)findViewById(R.id.ch_item);
                en_item = (ImageView)findViewById(R.id.en_item);
                jingyin_item = (ImageView)findViewById(R.id.jingyin_item);
                fr_item = (ImageView)findViewById(R.id.fr_item);
                es_item = (ImageView)findViewById(R.id.es_item);
                ar_item = (ImageView)findViewById(R.id.ar_item);
                
                ch_view.setOnClickListener(this);
                en_view.setOnClickListener(this);
                jingyin_view.setOnClickListener(this);
                fr_view.setOnClickListener(this);
                es_view.setOnClickListener(this);
                ar_view.setOnClickListener(this);
        }
        
        protected void onDestroy() {
        		super.onDestroy();
        		// Clearing the listener and any queued messages keeps late replies and the pending
        		// timeout from reaching a destroyed activity.
        		deviceManager.setDoorBellLanguageListener(null);
        		freshHandler.removeCallbacksAndMessages(null);
        }
          
        @Override
        protected void function() {
            super.function();
            showProgressDialog(getResources().getString(R.string.setting_commit_lable));
            JSONObject obj = new JSONObject();
            try {
				obj.put("language", language);
				device.setDoorBellLanguage(obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} 
        }


		@Override
		public void onClick(View view) {
			// Each case stores the code and moves the check mark. The mapping must match the
			// branches in freshHandler, where the same codes select the same rows.
			switch (view.getId()) {
	                    case R.id.jingyin_view:
	                            language = 0;
	                            imgSetNull();
	                            jingyin_item.setImageResource(R.drawable.select_ok);
	                            break;
	                    case R.id.en_view:
	                            language = 1;
	                            imgSetNull();
	                            en_item.setImageResource(R.drawable.select_ok);
	                            break;
	                    case R.id.fr_view:
	                            language = 4;
	                            imgSetNull();
	                            fr_item.setImageResource(R.drawable.select_ok);
	                            break;    
	                    case R.id.es_view:
	                            language = 2;
	                            imgSetNull();
	                            es_item.setImageResource(R.drawable.select_ok);
	                            break;  
	                    case R.id.ar_view:
	                            language = 3;
	                            imgSetNull();
	                            ar_item.setImageResource(R.drawable.select_ok);
	                            break;        
	
	            }
			
		}
		/**
		 * Clears the five check images so that only one mark shows after the caller sets its row.
		 */
		private void imgSetNull(){
	            jingyin_item.setImageBitmap(null);
	            en_item.setImageBitmap(null);
	            fr_item.setImageBitmap(null);
	            es_item.setImageBitmap(null);
	            ar_item.setImageBitmap(null);
		}

		@Override
		public void languageGetParamsResult(long userid, String params) {
			// Replies for other devices are ignored by comparing userid with this device's userid.
			if (userid == device.getUserid()) {
				try {
					JSONObject param = new JSONObject(params);
					language = param.getInt("language");
					// Message 0 carries the code in arg1; for example, a reply of {"language":2}
					// gives arg1 2 and checks the es row. A reply without the key throws in
					// getInt, so no message is sent and only the timeout hides the dialog.
					Message msg = freshHandler.obtainMessage(0, language,
							language);
					freshHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();			
				}
			}
		}


		@Override
		public void setLanguageParamsResult(long userid, long nType, int nResult) {
			if (userid == device.getUserid()) {
				// Message 1 carries nResult in arg1. The handler treats 1 as success and does not
				// read arg2.
				Message msg = freshHandler.obtainMessage(1, nResult, 1);
				freshHandler.sendMessage(msg);
			}
		}
		
		private Handler freshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					hideProgressDialog();
					// On success the screen closes. Any other nResult leaves it open with the same
					// selection, so the user can try again.
					if (msg.arg1 == 1) {
						showToast(getResources().getString(R.string.alias_setting_success));
						finish();
					} else {
						showToast(getResources().getString(R.string.alias_setting_failes));
					}
				}else if(msg.what == 0){
					if(msg.arg1 == 0){
						imgSetNull();
						jingyin_item.setImageResource(R.drawable.select_ok);
					}else if(msg.arg1 == 1){
						imgSetNull();
						en_item.setImageResource(R.drawable.select_ok);
					}else if(msg.arg1 == 2){
						imgSetNull();
						es_item.setImageResource(R.drawable.select_ok);
					}else if(msg.arg1 == 3){
						imgSetNull();
						ar_item.setImageResource(R.drawable.select_ok);
					}else if(msg.arg1 == 4){
						imgSetNull();
						fr_item.setImageResource(R.drawable.select_ok);
					}
                    hideProgressDialog();
				}else if (msg.what == 2) {
					hideProgressDialog();
				}
			}
		};
}
