/*
 * Lets the user view and edit a device's outgoing-mail settings. onCreate registers this activity
 * as the mail listener, shows a progress dialog and asks the device for its current parameters.
 * mailGetParamsResult parses the JSON reply into mailModel and posts message 0, so that
 * freshHandler fills the form on the UI thread. Two dropdown popups fill in server, port and
 * encryption choices. function() reads the form back into mailModel, serialises it as JSON and
 * sends it. setMailParamsResult then posts message 1, whose arg1 picks either a success toast and
 * finish or a failure toast.
 */
package com.minolio.icam.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.bean.MailModel;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.MailListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingMailActivity extends BaseActivity implements MailListener, View.OnClickListener {
	private DeviceManager deviceManager;
	private Device device;
	private EditText sendItem;
	private EditText smtpServerItem;
	private EditText smtpPortItem;
	private EditText smtpUserItem;
	private EditText smtpPasswdItem;
	/**
	 * Shows the encryption mode as text only; the value actually sent is mailModel's numeric ssl
	 * code, set by the SSL popup or by the fetched parameters.
	 */
	private EditText sslItem;
	private EditText receiverItem1;
	private EditText receiverItem2;
	private EditText receiverItem3;
	private EditText receiverItem4;
	private ImageButton smtpButton;
	private ImageButton sslButton;
	/**
	 * Holds the SMTP user and password rows, which are visible only while smtpCheck is ticked.
	 */
	private LinearLayout mailCheckView;
	private CheckBox smtpCheck;
	private PopupWindow smtpPopWindow = null;
	private PopupWindow sslPopWindow = null;
	/**
	 * Single working copy of the settings: filled from the device reply, then overwritten field by
	 * field in function() before sending.
	 */
	private MailModel mailModel = new MailModel();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_mail_screen);
		initViews();
		this.showProgressDialog(getResources().getString(R.string.mail_getparams));
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The listener is registered before the request is issued, so the reply cannot arrive
		// before anyone is listening.
		deviceManager.setMailListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		device.getMailParam();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener so later mail results are not delivered to this destroyed activity.
		deviceManager.setMailListener(null);
	}

	private void initViews() {
		initHeaderView();
		this.setTitleText(getResources().getString(R.string.setting_mail));
		this.setBackText(getResources().getString(R.string.back));

		sendItem = (EditText) this.findViewById(R.id.mail_edit_sender);
		smtpServerItem = (EditText) this.findViewById(R.id.mail_edit_smtp_server);
		smtpPortItem = (EditText) this.findViewById(R.id.mail_edit_smtp_port);
		smtpUserItem = (EditText) this.findViewById(R.id.mail_edit_smtp_user);
		smtpPasswdItem = (EditText) this.findViewById(R.id.mail_edit_smtp_pwd);
		sslItem = (EditText) this.findViewById(R.id.mail_edit_ssl);
		receiverItem1 = (EditText) this.findViewById(R.id.mail_edit_receiver1);
		receiverItem2 = (EditText) this.findViewById(R.id.mail_edit_receiver2);
		receiverItem3 = (EditText) this.findViewById(R.id.mail_edit_receiver3);
		receiverItem4 = (EditText) this.findViewById(R.id.mail_edit_receiver4);
		smtpButton = (ImageButton) this.findViewById(R.id.mail_img_smtp_down);
		sslButton = (ImageButton) this.findViewById(R.id.mail_img_ssl_down);
		mailCheckView = (LinearLayout) this.findViewById(R.id.mail_check_view);
		smtpCheck = (CheckBox) this.findViewById(R.id.mail_cbx_check);

		smtpButton.setOnClickListener(this);
		sslButton.setOnClickListener(this);
		smtpCheck.setOnClickListener(this);
		initSslPopWindow();
		// Both popups are built once here and reused on every open; their item views route clicks
		// back to onClick.
		initSmtpPopWindow();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mail_img_smtp_down) {
			// Shows the popup 255 px left of the button's left edge; the SSL popup below uses its
			// own offsets.
			smtpPopWindow.showAsDropDown(smtpButton, -255, 0);
		} else if (id == R.id.mail_img_ssl_down) {
			sslPopWindow.showAsDropDown(sslButton, -115, 4);
		} else if (id == R.id.mail_163) {
			setServerItem(R.string.mail_163, "25");
		} else if (id == R.id.mail_126) {
			setServerItem(R.string.mail_126, "25");
		} else if (id == R.id.mail_21cn) {
			setServerItem(R.string.mail_21cn, "25");
		} else if (id == R.id.mail_263) {
			setServerItem(R.string.mail_263, "25");
		} else if (id == R.id.mail_eyou) {
			setServerItem(R.string.mail_eyou, "25");
		} else if (id == R.id.mail_gmail) {
			// This preset uses port 465 while every other preset uses 25; picking a preset leaves
			// the SSL mode unchanged, so that is chosen separately.
			setServerItem(R.string.mail_gmail, "465");
		} else if (id == R.id.mail_sina) {
			setServerItem(R.string.mail_sina, "25");
		} else if (id == R.id.mail_qq) {
			setServerItem(R.string.mail_qq, "25");
		} else if (id == R.id.mail_sohu) {
			setServerItem(R.string.mail_sohu, "25");
		} else if (id == R.id.mail_yahoo) {
			setServerItem(R.string.mail_yahoo_com, "25");
		} else if (id == R.id.mail_tom) {
			setServerItem(R.string.mail_tom, "25");
		} else if (id == R.id.mail_yeah) {
			setServerItem(R.string.mail_yeah, "25");
		} else if (id == R.id.mail_ssl_ssl) {
			sslPopWindow.dismiss();
			sslItem.setText("SSL");
			mailModel.setSsl(1);
		} else if (id == R.id.mail_ssl_none) {
			sslPopWindow.dismiss();
			sslItem.setText("NONE");
			mailModel.setSsl(0);
		} else if (id == R.id.mail_ssl_tsl) {
			sslPopWindow.dismiss();
			sslItem.setText("TLS");
			mailModel.setSsl(2);
		} else if (id == R.id.mail_cbx_check) {
			if (smtpCheck.isChecked()) {
				this.mailCheckView.setVisibility(View.VISIBLE);
			} else {
				this.mailCheckView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * resid is a string resource, so setText(int) loads the server host from resources; the popup
	 * is dismissed before the fields change.
	 */
	private void setServerItem(int resid, String port) {
		smtpPopWindow.dismiss();
		smtpServerItem.setText(resid);
		smtpPortItem.setText(port);
	}

	private void initSslPopWindow() {

		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.settingmail_ssl_popwindow, null);
		TextView tvSsl = (TextView) layout.findViewById(R.id.mail_ssl_ssl);
		TextView tvNone = (TextView) layout.findViewById(R.id.mail_ssl_none);
		TextView tvTls = (TextView) layout.findViewById(R.id.mail_ssl_tsl);
		tvSsl.setOnClickListener(this);
		tvNone.setOnClickListener(this);
		tvTls.setOnClickListener(this);

		// Width is a fixed 160 px; ColorDrawable(0) is a fully transparent background, which
		// together with setOutsideTouchable lets a tap outside the popup close it.
		sslPopWindow = new PopupWindow(layout, 160, LayoutParams.WRAP_CONTENT);
		sslPopWindow.setFocusable(true);
		sslPopWindow.setOutsideTouchable(true);
		sslPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		sslPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				sslPopWindow.dismiss();
			}
		});
		// ACTION_OUTSIDE is reported only because outside touches are enabled above; returning
		// false leaves every touch to the popup's normal handling.
		sslPopWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					sslPopWindow.dismiss();
				}
				return false;
			}
		});

	}

	private void initSmtpPopWindow() {

		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.settingmail_smtp_popwindow, null);
		TextView mail_163 = (TextView) layout.findViewById(R.id.mail_163);
		TextView mail_126 = (TextView) layout.findViewById(R.id.mail_126);
		TextView mail_21cn = (TextView) layout.findViewById(R.id.mail_21cn);
		TextView mail_263 = (TextView) layout.findViewById(R.id.mail_263);
		TextView mail_eyou = (TextView) layout.findViewById(R.id.mail_eyou);
		TextView mail_gmail = (TextView) layout.findViewById(R.id.mail_gmail);
		TextView mail_sina = (TextView) layout.findViewById(R.id.mail_sina);
		TextView mail_qq = (TextView) layout.findViewById(R.id.mail_qq);
		TextView mail_sohu = (TextView) layout.findViewById(R.id.mail_sohu);
		TextView mail_yahoo = (TextView) layout.findViewById(R.id.mail_yahoo);
		TextView mail_tom = (TextView) layout.findViewById(R.id.mail_tom);
		TextView mail_yeah = (TextView) layout.findViewById(R.id.mail_yeah);
		// Same setup as the SSL popup, but a fixed 300 px wide to fit the provider list.
		smtpPopWindow = new PopupWindow(layout, 300, LayoutParams.WRAP_CONTENT);
		smtpPopWindow.setFocusable(true);
		smtpPopWindow.setOutsideTouchable(true);
		smtpPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		smtpPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				smtpPopWindow.dismiss();
			}
		});
		smtpPopWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					smtpPopWindow.dismiss();
				}
				return false;
			}
		});
		mail_163.setOnClickListener(this);
		mail_126.setOnClickListener(this);
		mail_21cn.setOnClickListener(this);
		mail_263.setOnClickListener(this);
		mail_eyou.setOnClickListener(this);
		mail_gmail.setOnClickListener(this);
		mail_sina.setOnClickListener(this);
		mail_qq.setOnClickListener(this);
		mail_sohu.setOnClickListener(this);
		mail_yahoo.setOnClickListener(this);
		mail_tom.setOnClickListener(this);
		mail_yeah.setOnClickListener(this);
	}

	@Override
	protected void function() {

		String sender = sendItem.getText().toString();
		String smtpServer = smtpServerItem.getText().toString();
		String smtpPort = smtpPortItem.getText().toString();
		String smtpUser = smtpUserItem.getText().toString();
		String smtpPwd = smtpPasswdItem.getText().toString();

		mailModel.setSender(sender);

		mailModel.setSmtpServer(smtpServer);
		// An empty port becomes 0; for example "465" is stored as 465 and "" as 0.
		if (!smtpPort.isEmpty()) {
			mailModel.setSmtpPort(Integer.parseInt(smtpPort));
		} else {
			mailModel.setSmtpPort(0);
		}

		mailModel.setSmtpUser(smtpUser);
		mailModel.setSmtpPasswd(smtpPwd);

		// Only the receiver addresses are trimmed; sender, server, user and password are sent
		// exactly as typed.
		mailModel.setReceiver1(receiverItem1.getText().toString().trim());
		mailModel.setReceiver2(receiverItem2.getText().toString().trim());
		mailModel.setReceiver3(receiverItem3.getText().toString().trim());
		mailModel.setReceiver4(receiverItem4.getText().toString().trim());
		// With authentication unticked, user and password go out empty even if text remains in the
		// hidden fields. On reload the handler ticks the box only when the user is non-empty, so
		// this state round-trips.
		if (!smtpCheck.isChecked()) {
			mailModel.setSmtpUser("");
			mailModel.setSmtpPasswd("");
		}

		// These key names match the ones mailGetParamsResult reads, so a fetched configuration can
		// be saved back with the same layout.
		JSONObject obj = new JSONObject();
		try {
			obj.put("server", mailModel.getSmtpServer());
			obj.put("user", mailModel.getSmtpUser());
			obj.put("pwd", mailModel.getSmtpPasswd());
			obj.put("sender", mailModel.getSender());
			obj.put("receiver1", mailModel.getReceiver1());
			obj.put("receiver2", mailModel.getReceiver2());
			obj.put("receiver3", mailModel.getReceiver3());
			obj.put("receiver4", mailModel.getReceiver4());
			obj.put("port", mailModel.getSmtpPort());
			obj.put("ssl", mailModel.getSsl());

			device.setMailParam(obj.toString());
		} catch (JSONException e) {
			// This toast covers only JSON building errors, and no result message is posted in that
			// case.
			showToast(getResources().getString(R.string.mail_setting_failed));
			e.printStackTrace();
		}
	}


	@Override
	public void mailGetParamsResult(long userid, String mailParams) {
		// The manager reports results for all devices through this listener, so replies for other
		// user ids are ignored.
		if (userid == device.getUserid()) {
			try {
				// Every key is read with a throwing getter. If any key is missing or has the wrong
				// type, the exception is printed and message 0 is never posted, so the progress
				// dialog stays up. Fields read before the failing key stay in mailModel.
				JSONObject obj = new JSONObject(mailParams);
				mailModel.setSender(obj.getString("sender"));
				mailModel.setSmtpServer(obj.getString("server"));
				mailModel.setSmtpPort(obj.getInt("port"));
				mailModel.setSmtpUser(obj.getString("user"));
				mailModel.setSmtpPasswd(obj.getString("pwd"));
				mailModel.setSmtpUpload(obj.getInt("smtpupload"));
				mailModel.setSsl(obj.getInt("ssl"));
				mailModel.setReceiver1(obj.getString("receiver1"));
				mailModel.setReceiver2(obj.getString("receiver2"));
				mailModel.setReceiver3(obj.getString("receiver3"));
				mailModel.setReceiver4(obj.getString("receiver4"));
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}


	@Override
	public void setMailParamsResult(long UserID, long nType, int nResult) {
		if (UserID == device.getUserid()) {
			// what 1 marks a save result and arg1 carries nResult, which the handler compares with
			// 1; the arg2 value is not read.
			Message msg = freshHandler.obtainMessage(1, nResult, 1);
			freshHandler.sendMessage(msg);
		}

	}

	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity, and handleMessage runs there. what 0 repaints the form from mailModel; any
	 * other what is treated as a save result.
	 */
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				sendItem.setText(mailModel.getSender());
				smtpServerItem.setText(mailModel.getSmtpServer());
				receiverItem1.setText(mailModel.getReceiver1());
				receiverItem2.setText(mailModel.getReceiver2());
				receiverItem3.setText(mailModel.getReceiver3());
				receiverItem4.setText(mailModel.getReceiver4());
				smtpPortItem.setText(String.valueOf(mailModel.getSmtpPort()));
				// Codes outside 0 to 2 leave the shown text unchanged.
				switch (mailModel.getSsl()) {
					case 0:
						sslItem.setText("NONE");
						break;
					case 1:
						sslItem.setText("SSL");
						break;
					case 2:
						sslItem.setText("TLS");
						break;
				}
				// 当SMTP服务器用户不为空，则勾选
				if (!TextUtils.isEmpty(mailModel.getSmtpUser())) {
					smtpCheck.setChecked(true);
					mailCheckView.setVisibility(View.VISIBLE);
					smtpUserItem.setText(mailModel.getSmtpUser());
					smtpPasswdItem.setText(mailModel.getSmtpPasswd());
				} else {
					// 如果用户为空，则不勾选。
					mailCheckView.setVisibility(View.GONE);
					smtpCheck.setChecked(false);
				}

			} else {
				// For example, nResult 1 shows success and closes the screen, while 0 or any other
				// value shows the failure toast and keeps the form open for another try.
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.mail_setting_success));
					SettingMailActivity.this.finish();
				} else {
					showToast(getResources().getString(R.string.mail_setting_failed));
				}

			}
		}
	};
}
