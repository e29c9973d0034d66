/*
 * Shows the help pages in a ScrollScreen that pages sideways, with one indicator dot per page; the
 * two widgets are linked both ways, so paging moves the dot and the indicator knows its screen.
 */
package com.minolio.icam.activity;

import android.os.Bundle;

import com.minolio.icam.R;
import com.minolio.icam.component.ScrollScreen;
import com.minolio.icam.component.SimpleScreenIndicatorWidget;

/**
 * 软件帮助: the help pages of soft_help_screen, paged sideways, with a pot per page under them.
 */
public class SoftHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_help_screen);
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(getResources().getString(R.string.about_help));
		ScrollScreen scrollScreen = (ScrollScreen) findViewById(R.id.help_scroll_screen);
		SimpleScreenIndicatorWidget indicator = (SimpleScreenIndicatorWidget) findViewById(R.id.help_indicator);
		// One indicator per child page of the layout, so a page added to soft_help_screen gets its
		// dot without code changes.
		for (int i = 0; i < scrollScreen.getChildCount(); i++) {
			indicator.addIndicator(i);
		}
		indicator.setScrollScreen(scrollScreen);
		scrollScreen.setScreenIndicator(indicator);
	}
}
