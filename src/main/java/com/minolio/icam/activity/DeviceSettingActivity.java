/*
 * Shows the settings menu for one device, found in the shared DeviceManager by the "did" extra; if
 * no device matches, the screen closes at once. Each row opens its own settings screen and passes
 * the same device id on as "did". The restore row first asks for confirmation. It then reboots the
 * device in a background task, waits five seconds, destroys the device, resets the model's
 * credentials, hands the device to updateDevice and posts a message that closes this screen on the
 * main thread. The language row is shown only for device types 4, 0 and 3.
 */
package com.minolio.icam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;

/**
 * 设备设置页面
 */
public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayout wifiSettingBtn;
    private FrameLayout ftpSettingBtn;
    private FrameLayout userSettingBtn;
    private FrameLayout alarmSettingBtn;
    private FrameLayout mailSettingBtn;
    private FrameLayout sdcardSettingBtn;
    private FrameLayout timeSettingBtn;
    private FrameLayout restoreFactory;
    private FrameLayout updateFirmware;
    private FrameLayout apSettingBtn;
    private FrameLayout smartAlarmSettingBtn;
    private FrameLayout ddnsSettingBtn;
    private FrameLayout aliasSettingBtn;
    private FrameLayout languageSettingBtn;
    private FrameLayout setting_onvif;
    private FrameLayout setting_led;


    /**
     * Set once in onCreate and never replaced; every click case reads its model id, and the
     * restore task changes and saves its model.
     */
    private Device device;
    private DeviceManager deviceManager;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting_screen);
        // 获取设备管理器
        deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
        // The same key is used when this screen opens child screens, so every child screen is
        // keyed on the same device id.
        String did = getIntent().getStringExtra("did");
        //根据did查找对应的设备
        device = deviceManager.getDevice(did);
        //如果设备不存在，则关闭
        if (device == null) {
            // finish() does not stop onCreate, so the return is needed; without it initSettingView
            // would call methods on a null device.
            finish();
            return;
        }
        // Runs only after the device is known, because the language row's visibility depends on
        // the device type.
        initSettingView();

    }

    private void initSettingView() {
        //先初始化，然后根据不同类型的设备，显示不同的设置
        initHeaderView();
        hideFunction();
        setTitleText(getResources().getString(R.string.setting));
        wifiSettingBtn = (FrameLayout) findViewById(R.id.setting_wifi);
        ftpSettingBtn = (FrameLayout) findViewById(R.id.setting_ftp);
        userSettingBtn = (FrameLayout) findViewById(R.id.setting_user);
        alarmSettingBtn = (FrameLayout) findViewById(R.id.setting_alerm);
        mailSettingBtn = (FrameLayout) findViewById(R.id.setting_mail);
        sdcardSettingBtn = (FrameLayout) findViewById(R.id.setting_sdcard);
        timeSettingBtn = (FrameLayout) findViewById(R.id.setting_time);
        setting_onvif = (FrameLayout) findViewById(R.id.setting_onvif);
        setting_led = (FrameLayout) findViewById(R.id.setting_led);
        updateFirmware = (FrameLayout) findViewById(R.id.update_firmware);
        restoreFactory = (FrameLayout) findViewById(R.id.restore_factory);
        apSettingBtn = (FrameLayout) findViewById(R.id.setting_ap);
        smartAlarmSettingBtn = (FrameLayout) findViewById(R.id.setting_smart_alarm);
        ddnsSettingBtn = (FrameLayout) findViewById(R.id.setting_ddns);
        aliasSettingBtn = (FrameLayout) findViewById(R.id.setting_camera_alias);
        languageSettingBtn = (FrameLayout) findViewById(R.id.setting_language);
        //仅设备类型为4、0、3时显示语言设置
        if (device.getDeviceModel().getDeviceType() == 4 ||
                device.getDeviceModel().getDeviceType() == 0 ||
                device.getDeviceModel().getDeviceType() == 3) {
            languageSettingBtn.setVisibility(View.VISIBLE);
        } else {
            // Any other type, for example 1 or 2, lands here; a GONE view takes no clicks, so its
            // listener set below never fires.
            languageSettingBtn.setVisibility(View.GONE);
        }
        // All rows share this activity as listener, and onClick tells them apart by view id.
        wifiSettingBtn.setOnClickListener(this);
        ftpSettingBtn.setOnClickListener(this);
        userSettingBtn.setOnClickListener(this);
        alarmSettingBtn.setOnClickListener(this);
        mailSettingBtn.setOnClickListener(this);
        sdcardSettingBtn.setOnClickListener(this);
        timeSettingBtn.setOnClickListener(this);
        apSettingBtn.setOnClickListener(this);
        smartAlarmSettingBtn.setOnClickListener(this);
        ddnsSettingBtn.setOnClickListener(this);
        aliasSettingBtn.setOnClickListener(this);
        languageSettingBtn.setOnClickListener(this);
        setting_onvif.setOnClickListener(this);
        setting_led.setOnClickListener(this);
        updateFirmware.setOnClickListener(this);
        restoreFactory.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        // Each navigation case builds an explicit intent and passes the current device id under
        // "did", the same key onCreate read. Only the restore case does more than open a screen.
        switch (view.getId()) {

            case R.id.setting_wifi://Wi-Fi设置
                Intent wifi_intent = new Intent(DeviceSettingActivity.this, SettingWifiActivity.class);
                wifi_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(wifi_intent);
                break;
            case R.id.setting_ftp://ftp设置
                Intent ftp_intent = new Intent(DeviceSettingActivity.this, SettingFtpActivity.class);
                ftp_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(ftp_intent);
                break;
            case R.id.setting_user://用户名设置
                Intent user_intent = new Intent(DeviceSettingActivity.this, SettingUserActivity.class);
                user_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(user_intent);
                break;
            case R.id.setting_alerm://报警设置
                Intent alarm_intent = new Intent(DeviceSettingActivity.this, SettingAlarmActivity.class);
                alarm_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(alarm_intent);
                break;
            case R.id.setting_mail://邮箱设置
                Intent mail_intent = new Intent(DeviceSettingActivity.this, SettingMailActivity.class);
                mail_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(mail_intent);
                break;
            case R.id.setting_sdcard://sd卡设置
                Intent sdcard_intent = new Intent(DeviceSettingActivity.this, SettingSdcardActivity.class);
                sdcard_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(sdcard_intent);
                break;
            case R.id.setting_time://时间设置
                Intent time_intent = new Intent(DeviceSettingActivity.this, SettingDateActivity.class);
                time_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(time_intent);
                break;
            case R.id.setting_ap://AP热点信息
                Intent ap_intent = new Intent(DeviceSettingActivity.this, NetworkInfoActivity.class);
                ap_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(ap_intent);
                break;
            case R.id.setting_smart_alarm://智能警报
                Intent smartalarm_intent = new Intent(DeviceSettingActivity.this, SettingSmartAlarmActivity.class);
                smartalarm_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(smartalarm_intent);
                break;
            case R.id.setting_ddns://DDNS设置
                Intent ddns_intent = new Intent(DeviceSettingActivity.this, SettingDDNSActivity.class);
                ddns_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(ddns_intent);
                break;
            case R.id.setting_camera_alias://设备别名
                Intent alias_intent = new Intent(DeviceSettingActivity.this, SettingAliasActivity.class);
                alias_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(alias_intent);
                break;
            case R.id.setting_language://门铃语言设置
                Intent language_intent = new Intent(DeviceSettingActivity.this, DoorbellLanguageSettingActivity.class);
                language_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(language_intent);
                break;

            case R.id.setting_onvif://onvif设置
                Intent onvif_intent = new Intent(DeviceSettingActivity.this, SettingOnvifActivity.class);
                onvif_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(onvif_intent);
                break;
            case R.id.setting_led://LED设置
                Intent led_intent = new Intent(DeviceSettingActivity.this, SettingLedActivity.class);
                led_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(led_intent);
                break;
            case R.id.update_firmware://升级固件
                Intent update_intent = new Intent(DeviceSettingActivity.this, UpdateActivity.class);
                update_intent.putExtra("did", device.getDeviceModel().getDevID());
                startActivity(update_intent);
                break;
            case R.id.restore_factory://恢复出厂设置
                // Nothing changes until the positive button is pressed; the negative button has a
                // null listener, so it only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingActivity.this);
                builder.setTitle(R.string.restore_dialog_title).setMessage(R.string.restore_dialog_message)
                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress dialog is shown on the main thread before the task
                                // starts. It is not hidden here; the screen is closed through
                                // freshHandler instead.
                                showProgressDialog(getStringText(R.string.restore_factorting));
                                // The work runs off the main thread because it blocks for five
                                // seconds and calls into the device; on the main thread this would
                                // freeze the UI.
                                new AsyncTask<Void, Void, Void>() {

                                    protected Void doInBackground(Void... params) {
                                        // A reboot is requested first, and the 5000 ms sleep
                                        // separates that request from destroyDevice below.
                                        device.reboot();
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {

                                            // An interrupted sleep is only logged; the task then
                                            // goes straight on to destroyDevice.
                                            e.printStackTrace();
                                        }
                                        device.destroyDevice();
                                        System.out.println("销毁设备-----------------");

                                        // These three lines write type, id and name back with
                                        // their current values, so those fields keep what they
                                        // had.
                                        device.getDeviceModel().setDeviceType(device.getDeviceModel().getDeviceType());
                                        device.getDeviceModel().setDevID(device.getDeviceModel().getDevID());
                                        device.getDeviceModel().setDevName(device.getDeviceModel().getDevName());
                                        // Only the username and password are given new values
                                        // before updateDevice receives the device.
                                        device.getDeviceModel().setUsername("admin");
                                        device.getDeviceModel().setPassword("");
                                        deviceManager.updateDevice(device);
                                        // The handler was created on the main thread, so message 0
                                        // moves finish() off this background thread and onto the
                                        // UI thread.
                                        freshHandler.sendEmptyMessage(0);
                                        return null;

                                    }

                                }.execute();

                            }
                        }).setNegativeButton(R.string.str_cancel, null);
                // With cancel disabled, the back key and outside taps do not close the dialog; the
                // user must choose OK or cancel.
                builder.setCancelable(false);
                builder.show();
                break;
        }
    }

    /**
     * A Handler built without a Looper binds to the thread that runs the field initializer, which
     * is the activity's main thread. Only message 0 is acted on, and it closes the screen.
     */
    private Handler freshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                finish();
            }
        }
    };
}
