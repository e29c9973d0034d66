/*
 * Reuses SliderRelativeLayout's dragging with a different handle and with the left end turned on,
 * which routes through onLeftEnd to slideToLeft.
 */
package com.minolio.icam.component;

import android.content.Context;
import android.util.AttributeSet;

import com.minolio.icam.R;

/**
 * 门铃滑动布局: the child door_slider_icon is dragged from the middle; to the right end answers
 * (message 0), to the left end hangs up (message 1).
 */
public class MySliderRelativeLayout1 extends SliderRelativeLayout {

	public MySliderRelativeLayout1(Context context) {
		this(context, null);
	}

	public MySliderRelativeLayout1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** What a slide to the left end does: posts message 1 (hang up). */
	public void slideToLeft() {
		// Goes to the handler given by setMainHandler; with none set, the message is dropped.
		sendMessage(1);
	}

	@Override
	protected int getHandleId() {
		return R.id.door_slider_icon;
	}

	@Override
	protected boolean canSlideLeft() {
		return true;
	}

	@Override
	protected void onLeftEnd() {
		slideToLeft();
	}
}
