/*
 * A LinearLayout of dot ImageViews, one per screen, added through addIndicator. setCurrentScreen
 * gives the child at the given index the selected drawable and gives every other child the default
 * drawable. Clicking a dot reads its index tag and asks the linked ScrollScreen to snap to that
 * screen, so setScrollScreen must be called before any dot is clicked.
 */
package com.minolio.icam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minolio.icam.R;

/**
 * 一个简单的指示器（指示几个屏幕）
 */
public class SimpleScreenIndicatorWidget extends LinearLayout implements ScrollScreen.ScreenIndicator {

	private ScrollScreen scrollScreen;

	public SimpleScreenIndicatorWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 添加一个指示点
	 */
	public void addIndicator(int screenIndex) {
		ImageView slidePot = new ImageView(getContext());
		slidePot.setPadding(5, 5, 5, 5);
		slidePot.setTag(screenIndex); // 设置指示点的tag以便转换
		addView(slidePot);
		slidePot.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// The index comes from the dot's tag, while setCurrentScreen matches by child
				// position, so the highlight only lines up with clicks if dots are added in screen
				// order starting at 0.
				int index = (Integer) view.getTag();
				scrollScreen.snapToScreen(index);
			}
		});
	}

	/**
	 * 当前显示在屏幕上的屏幕，对应高亮改变
	 */
	public void setCurrentScreen(int index) {
		int count = getChildCount();
		// An index below 0 or at least the child count highlights nothing. For example, with 3
		// dots and index 1, child 1 is selected and children 0 and 2 are set to default.
		for (int i = 0; i < count; i++) {
			// The cast requires every child to be an ImageView, which holds as long as
			// addIndicator adds all of them.
			ImageView slidePot = (ImageView) getChildAt(i);
			if (i == index) {
				slidePot.setBackgroundResource(R.drawable.screen_pot_selected); // 设置成高亮
			} else {
				slidePot.setBackgroundResource(R.drawable.screen_pot_default);// 设置成低亮
			}
		}
	}

	/**
	 * 设置关联的屏幕
	 */
	public void setScrollScreen(ScrollScreen scrollScreen) {
		this.scrollScreen = scrollScreen;
	}
}
