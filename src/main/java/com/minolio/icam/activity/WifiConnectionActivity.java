/*
 * Collects the Wi‑Fi password and an optional key for the connected network, then starts
 * WifiBindActivity with name, password, type and key. The SSID comes from WifiManager and cannot
 * be typed over. The password is prefilled from the "wlan" preferences, and the key can be filled
 * by scanning with CaptureActivity, whose result returns through onActivityResult with request
 * code 1. Pressing the config button stores the trimmed SSID and password pair before launching
 * the bind screen.
 */
package com.minolio.icam.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.minolio.icam.R;
import com.minolio.icam.zxingtwodimensioncode.CaptureActivity;

public class WifiConnectionActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {

    private EditText wifi_name;
    private EditText wifi_pwd;
    private EditText wifi_key_item;
    private CheckBox password_check;
    private Button config_btn;
    private WifiManager mWifiManager;
    private String mConnectedSsid;
    /**
     * Read from the launching intent, defaulting to 0, and passed unchanged to WifiBindActivity.
     */
    private int type;
    private SharedPreferences sPre;
    private SharedPreferences.Editor edit;
    /**
     * Holds the key sent to WifiBindActivity. It is overwritten by a scan result and again when
     * the config button is pressed.
     */
    private String key="";
    private Button scan_item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_connection_screen);
        sPre = getSharedPreferences("wlan", MODE_MULTI_PROCESS);
        edit = sPre.edit();
        type = getIntent().getIntExtra("type", 0);
        initViews();
        initNetWorkParam();
        // WifiBindActivity finishes and clears this collection once a device is saved.
        voiceConnectActivities.add(this);
    }

    // 参数初始化
    private void initNetWorkParam() {
        // 获取系统的 wifi 管理器
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (mWifiManager.isWifiEnabled()) {
            // 获取连接的 wifi 信息
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            // 获取连接的 wifi 热点的名字
            mConnectedSsid = wifiInfo.getSSID();
            int iLen = mConnectedSsid.length();
            // An empty SSID leaves both fields blank. The quote check below only applies to a
            // non-empty name.
            if(iLen==0)
                return;
            // A quoted UTF‑8 SSID such as "\"Cam\"" becomes Cam, which is the form shown and used
            // as the preferences key.
            if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\""))
                    mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
            wifi_name.setText(mConnectedSsid);
            String passwd = sPre.getString(mConnectedSsid, "");
            wifi_pwd.setText(passwd);
            // Puts the cursor after the prefilled password so typing continues at its end.
            wifi_pwd.setSelection(passwd.length());
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 1, the QR scan, is used. Its "result" extra becomes
        // both key and the key field's text.
        if (resultCode == RESULT_OK&&requestCode==1) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
            key = scanResult;
            wifi_key_item.setText(scanResult);
        }
    }

    private void initViews() {
        initHeaderView();
        hideFunction();
        setTitleText(getResources().getString(R.string.wifi_add));
        setBackText(getResources().getString(R.string.back));

        wifi_name = (EditText) findViewById(R.id.wifi_name_item);
        // A null key listener stops keyboard edits, so the name stays the detected SSID.
        wifi_name.setKeyListener(null);
        wifi_pwd = (EditText) findViewById(R.id.wifi_pwd_item);

        password_check = (CheckBox) findViewById(R.id.password_enable);
        password_check.setOnCheckedChangeListener(this);
        wifi_key_item = (EditText) findViewById(R.id.wifi_key_item);
        scan_item = (Button) findViewById(R.id.scan_item);
        scan_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WifiConnectionActivity.this, CaptureActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        
        config_btn = (Button) findViewById(R.id.config_btn);
        config_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(WifiConnectionActivity.this, WifiBindActivity.class);
                i.putExtra("wifi_name", wifi_name.getText().toString());
                i.putExtra("wifi_pwd", wifi_pwd.getText().toString());
                i.putExtra("type", type);
                String k = wifi_key_item.getText().toString(); 
                // An empty key field falls back to the fixed default string, so WifiBindActivity
                // always receives a non-empty key.
                if(TextUtils.isEmpty(k))
                    k = "0123456789012345";
                key = k;
                i.putExtra("key", key);
                // The saved pair is trimmed, while the intent carries the raw text. commit()
                // finishes writing before the next activity starts.
                edit.putString(wifi_name.getText().toString().trim(), wifi_pwd.getText().toString().trim());
                edit.commit();
                startActivity(i);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (v.getId() == R.id.password_enable) {
            // Unchecked shows the password as plain text, and checked masks it.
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
