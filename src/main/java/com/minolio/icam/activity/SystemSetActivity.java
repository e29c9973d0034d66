/*
 * Shows and edits alarm settings kept in the "AlarmBellSet" shared preferences: three alarm
 * switches, a background push switch and a ring length. onCreate and initView read the stored
 * values once to fill the widgets. After that, every checkbox click or edit of the length field
 * writes the new value back and commits it at once. Tapping the bell layout opens
 * BellSettingActivity.
 */
package com.minolio.icam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.minolio.icam.R;

public class SystemSetActivity extends BaseActivity implements View.OnClickListener{

	private View bellSetLayout;
	private CheckBox setSoundItem,setVibrationItem,setDialogItem,set_push_sound;
	private EditText setPlayTime;
	/**
	 * One editor from share is reused for every write. Each change is committed right away, so
	 * nothing waits for the screen to close.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences share;
	/**
	 * The default of 30 holds only until onCreate replaces it with the stored value, which also
	 * falls back to 30 when the key is absent.
	 */
	private int alarm_bell_len=30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting_screen);
		// MODE_MULTI_PROCESS makes this call reload the file, so values written by another process
		// are seen.
		share  = getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		editor = share.edit();
		alarm_bell_len = share.getInt("alarm_bell_len", 30);
		initView();
	}
	
	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.system_set_str));
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		
		bellSetLayout = findViewById(R.id.system_set_layout);
		set_push_sound = (CheckBox)findViewById(R.id.set_push_sound);
		setSoundItem = (CheckBox)findViewById(R.id.set_onoff_sound);
		setVibrationItem = (CheckBox)findViewById(R.id.set_onoff_vibration);
		setDialogItem = (CheckBox)findViewById(R.id.set_onoff_dialog);
		setPlayTime = (EditText)findViewById(R.id.set_play_time_et);
		
		// The text is filled in before the watcher below is attached, so this setText does not
		// trigger a write.
		setPlayTime.setText(alarm_bell_len+"");
		
		
		// Each switch defaults to on when its key has never been stored.
		boolean sound_on_off = share.getBoolean(
				"alarm_bell_on_off", true);
		boolean vibration_on_off = share.getBoolean(
				"alarm_vibration_on_off", true);
		boolean dialog_on_off = share
				.getBoolean("alarm_dialog_on_off", true);
		boolean background_push = share
				.getBoolean("background_push", true);
		setSoundItem.setChecked(sound_on_off);
		setVibrationItem.setChecked(vibration_on_off);
		setDialogItem.setChecked(dialog_on_off);
		set_push_sound.setChecked(background_push);
		
		
		// The code listens for clicks, not check changes. By the time onClick runs, the checkbox
		// has already flipped, so isChecked gives the new state.
		bellSetLayout.setOnClickListener(this);
		set_push_sound.setOnClickListener(this);
		setSoundItem.setOnClickListener(this);
		setVibrationItem.setOnClickListener(this);
		setDialogItem.setOnClickListener(this);
		
	setPlayTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field stores 0 through the else branch. A value up to 120 is stored as
				// typed, so "45" stores 45. "150" is over the limit, so the field is reset to "0",
				// 0 is stored and a toast is shown.
				if (setPlayTime.getText().length()>0) {
				String str = setPlayTime.getText().toString().trim();
				int num = Integer.parseInt(str);
				if(num<=120){
					editor.putInt("alarm_bell_len", num);
					editor.commit();
				}else{
					// This setText fires afterTextChanged again with "0", which stores 0 once
					// more; the toast still appears only once.
					setPlayTime.setText("0");
					editor.putInt("alarm_bell_len", 0);
					editor.commit();
					showToast(getResources().getString(R.string.alarm_bell_len_toast));
				}
			}else{
				editor.putInt("alarm_bell_len", 0);
				editor.commit();
			}
		}
	});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.system_set_layout:
			Intent intent = new Intent(SystemSetActivity.this, BellSettingActivity.class);
			startActivity(intent);
			break;
		// Each case copies the checkbox's new state into its own key and commits before the break.
		case R.id.set_onoff_sound:
			if(setSoundItem.isChecked()){
				editor.putBoolean("alarm_bell_on_off", true);
			 }else{
				editor.putBoolean("alarm_bell_on_off", false);
			 }
			  editor.commit();
			break;
		case R.id.set_onoff_vibration:
			if(setVibrationItem.isChecked()){
				editor.putBoolean("alarm_vibration_on_off", true);
			}else{
				editor.putBoolean("alarm_vibration_on_off", false);
			}
			editor.commit();
			break;
		case R.id.set_onoff_dialog:
			if(setDialogItem.isChecked()){
				editor.putBoolean("alarm_dialog_on_off", true);
			}else{
				editor.putBoolean("alarm_dialog_on_off", false);
			}
			editor.commit();
			break;
		case R.id.set_push_sound:
			if (set_push_sound.isChecked()) {
				editor.putBoolean("background_push", true);
			} else {
				editor.putBoolean("background_push", false);
			}
			editor.commit();
			break;
		default:
			break;
		}
	}
}
