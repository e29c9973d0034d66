/*
 * Shows the SSID of the currently connected Wi‑Fi network with the password last saved for it, and
 * starts VoiceBindActivity with the name and password the user confirms. The "wlan" preferences
 * hold one password per SSID. initNetWorkParam reads them after initViews has bound the fields it
 * fills, and the config button writes them back before moving on. The activity also adds itself to
 * voiceConnectActivities, so the bind screen can close it later.
 */
package com.minolio.icam.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.minolio.icam.R;

public class VoiceConnectionActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private TextView wifi_name;
    private EditText wifi_pwd;
    private CheckBox password_check;
    private Button config_btn;
    private WifiManager mWifiManager;
    private String mConnectedSsid;

    private SharedPreferences sPre;
    private SharedPreferences.Editor edit;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voiceconnection_screen);
        // The "wlan" preferences map a trimmed SSID to the trimmed password last submitted for it.
        // An unknown SSID reads back as an empty string.
        sPre = getSharedPreferences("wlan", MODE_MULTI_PROCESS);
        edit = sPre.edit();
        initViews();
        initNetWorkParam();
        // WifiBindActivity finishes every activity in this collection after a device is saved, so
        // this screen does not stay on the back stack.
        voiceConnectActivities.add(this);
    }

    // 参数初始化
    private void initNetWorkParam() {
        // 获取系统的 wifi 管理器
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Nothing is prefilled when Wi‑Fi is off, and the name and password fields stay empty.
        if (mWifiManager.isWifiEnabled()) {
            // 获取连接的 wifi 信息
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            // 获取连接的 wifi 热点的名字
            mConnectedSsid = wifiInfo.getSSID();
            System.out.println("mConnectedSsid=======" + mConnectedSsid);
            // An empty SSID returns early, which also keeps the substring below from running on a
            // string that is too short.
            int iLen = mConnectedSsid.length();
            if (iLen==0)
                return;
            // Android reports UTF‑8 SSIDs wrapped in double quotes, so "\"Home\"" (length 6)
            // becomes Home through substring(1, 5). The stripped form is also the preferences key.
            if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\""))
                    mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
            wifi_name.setText(mConnectedSsid);
            String passwd = sPre.getString(mConnectedSsid, "");
            wifi_pwd.setText(passwd);
        }
    }

    private void initViews() {
        initHeaderView();
        hideFunction();
        setTitleText(getResources().getString(R.string.voiceconnection_title));
        setBackText(getResources().getString(R.string.back));

        // These lookups must run before initNetWorkParam, which writes into wifi_name and
        // wifi_pwd.
        wifi_name = (TextView) findViewById(R.id.wifi_name_item);
        wifi_pwd = (EditText) findViewById(R.id.wifi_pwd_item);

        password_check = (CheckBox) findViewById(R.id.password_enable);
        password_check.setOnCheckedChangeListener(this);

        config_btn = (Button) findViewById(R.id.config_btn);
        config_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(VoiceConnectionActivity.this, VoiceBindActivity.class);
                i.putExtra("wifi_name", wifi_name.getText().toString());
                i.putExtra("wifi_pwd", wifi_pwd.getText().toString());
                // The intent carries the untrimmed text, while the saved pair is trimmed on both
                // sides. commit() writes synchronously, so the pair is stored before the next
                // screen starts.
                edit.putString(wifi_name.getText().toString().trim(), wifi_pwd.getText().toString().trim());
                edit.commit();
                startActivity(i);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (v.getId() == R.id.password_enable) {
            // The logic is inverted: unchecking shows the password as plain text, and checking
            // masks it again.
            if (!isChecked) {
                wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            } else {
                wifi_pwd.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
            }
        }
    }
}
