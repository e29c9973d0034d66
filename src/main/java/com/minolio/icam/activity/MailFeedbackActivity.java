/*
 * Shows the mail feedback layout below a header that has the email title and a back label, with
 * the function button hidden.
 */
package com.minolio.icam.activity;

import android.os.Bundle;

import com.minolio.icam.R;

/**
 * 邮件反馈
 */
public class MailFeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_feedback_screen);
		
		initHeaderView();
		
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(getResources().getString(R.string.email_str));
	}

}
