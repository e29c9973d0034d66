/*
 * Shows the about screen. The layout is inflated, the fragment registers itself as click listener
 * on eight rows and an exit button, and onClick maps each view id to an action. Five rows open app
 * activities through explicit Intents, three open a web page through ACTION_VIEW wrapped in a
 * chooser, and the exit button defers to MainActivity. context is captured in onCreate and
 * mainActivity through setMainActivity, so both must be set before a click arrives.
 */
package com.minolio.icam.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.minolio.icam.R;
import com.minolio.icam.activity.FunctionIntroduceActivity;
import com.minolio.icam.activity.MailFeedbackActivity;
import com.minolio.icam.activity.SoftHelpActivity;
import com.minolio.icam.activity.SoftVersionActivity;
import com.minolio.icam.activity.SystemSetActivity;

public class AboutFragment extends Fragment implements View.OnClickListener{
	
	private Context context;
	/**
	 * This is only set by setMainActivity; the exit button dereferences it.
	 */
	private MainActivity mainActivity;
	
	
	/**
	 * These are the targets for the three browser rows. The privacy policy and licence rows
	 * currently open the same page.
	 */
	private final String ANSWER_INSTANTLY_URL = "http://support.vendor.example/"; // 官网
	private final String PRIVACY_POLICY_URL = "https://www.vendor.example/legal/"; // 隐私
	private final String EULA_URL = "https://www.vendor.example/legal/"; // 许可条约
	
	/**
	 * The framework recreates fragments through a public no-argument constructor, so this
	 * constructor must stay.
	 */
	public AboutFragment() {
		
	}
	
	public void setMainActivity(MainActivity mainActivity){
		this.mainActivity=mainActivity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host activity serves as the Context for the explicit Intents. onCreate runs before
		// onCreateView, so it is set before any listener exists.
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.about_screen, container, false);
		
		initView(view);
		
		return view;
	}

	/**
	 * The layout must contain all nine ids; a missing one returns null and the setOnClickListener
	 * call below fails.
	 */
	private void initView(View v) {
		LinearLayout system_set_layout = (LinearLayout) v.findViewById(R.id.system_set_layout);
		LinearLayout software_version_layout = (LinearLayout) v.findViewById(R.id.software_version_layout);
		LinearLayout new_features_layout = (LinearLayout) v.findViewById(R.id.new_features_layout);
		LinearLayout feedback_layout = (LinearLayout) v.findViewById(R.id.feedback_layout);
		LinearLayout help_layout = (LinearLayout) v.findViewById(R.id.help_layout);
		LinearLayout get_answer_instantiy_layout = (LinearLayout) v.findViewById(R.id.get_answer_instantiy_layout);
		LinearLayout privacy_policy_layout = (LinearLayout) v.findViewById(R.id.privacy_policy_layout);
		LinearLayout eula_layout = (LinearLayout) v.findViewById(R.id.eula_layout);
		Button exit_item = (Button) v.findViewById(R.id.exit_item);
		
		system_set_layout.setOnClickListener(this);
		software_version_layout.setOnClickListener(this);
		new_features_layout.setOnClickListener(this);
		feedback_layout.setOnClickListener(this);
		help_layout.setOnClickListener(this);
		get_answer_instantiy_layout.setOnClickListener(this);
		privacy_policy_layout.setOnClickListener(this);
		eula_layout.setOnClickListener(this);
		exit_item.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// One fresh Intent is built per click, made either explicit with a class or given an
		// action plus data.
		Intent intent = new Intent();
		
		// Ids not listed here fall through and do nothing.
		switch (v.getId()) {
		
		case R.id.system_set_layout:
			// 系统设置
			intent.setClass(context, SystemSetActivity.class);
			startActivity(intent);
			break;
		case R.id.software_version_layout:
			// 软件版本
			intent.setClass(context, SoftVersionActivity.class);
			startActivity(intent);
			break;
		case R.id.new_features_layout:
			// 新建特性
			intent.setClass(context, FunctionIntroduceActivity.class);
			startActivity(intent);
			break;
		case R.id.feedback_layout:
			// 邮件反馈
			intent.setClass(context, MailFeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.help_layout:
			// 软件帮助
			intent.setClass(context, SoftHelpActivity.class);
			startActivity(intent);
			break;
		case R.id.get_answer_instantiy_layout:
			// 访问官网
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(ANSWER_INSTANTLY_URL));
			// The chooser is titled with about_select_explorer and lets the user pick which app
			// opens the page.
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.about_select_explorer)));
			break;
		case R.id.privacy_policy_layout:
			// 隐私策略
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(PRIVACY_POLICY_URL));
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.about_select_explorer)));
			break;
		case R.id.eula_layout:
			// eul协议
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(EULA_URL));
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.about_select_explorer)));
			break;
		case R.id.exit_item:
			// Exit confirmation belongs to MainActivity, so this relies on setMainActivity having
			// been called.
			mainActivity.showSureDialog();
			break;
			
		}
	}

}
