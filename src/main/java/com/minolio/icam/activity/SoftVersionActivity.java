/*
 * Shows this app's version name, read from its own package info, in the version screen's text.
 */
package com.minolio.icam.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.minolio.icam.R;

/**
 * 软件版本: the app's version name from the package manager.
 */
public class SoftVersionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_version_screen);
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(getResources().getString(R.string.about_version));
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup throws, the text is shown with an empty version instead of the screen
			// failing.
			version = "";
		}
		((TextView) findViewById(R.id.soft_version_tv)).setText(getResources().getString(R.string.about_version_text, version));
	}
}
