/*
 * Adds nothing to the parent's behaviour; it only supplies the two constructors so the view can be
 * inflated from layout XML under its own name.
 */
package com.minolio.icam.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The slider of the first ring screen: the same as MySliderRelativeLayout1 (right answers with
 * message 0, left hangs up with message 1).
 */
public class MySliderRelativeLayout extends MySliderRelativeLayout1 {

	public MySliderRelativeLayout(Context context) {
		this(context, null);
	}

	public MySliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
