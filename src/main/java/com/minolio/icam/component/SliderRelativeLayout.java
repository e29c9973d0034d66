/*
 * A RelativeLayout with a draggable handle child. A press that lands on the handle is intercepted,
 * and later moves shift the handle with setTranslationX, kept within the layout. On release the
 * handle snaps back and, if it came within nine tenths of an end, the matching action runs.
 * Subclasses choose the handle and whether the left end counts through getHandleId, canSlideLeft
 * and onLeftEnd, and actions reach the caller as empty messages on the handler from
 * setMainHandler.
 */
package com.minolio.icam.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.minolio.icam.R;

/**
 * 滑动布局: the child slider_icon is a handle the user drags sideways. Dragging it (nearly) to
 * the right end posts message 0 to the main handler; it then springs back to its place.
 */
public class SliderRelativeLayout extends RelativeLayout {

	private Handler mainHandler;
	private View handle;
	private float downX;
	private boolean dragging;

	public SliderRelativeLayout(Context context) {
		this(context, null);
	}

	public SliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMainHandler(Handler handler) {
		mainHandler = handler;
	}

	/** What a slide to the right end does: posts message 0. */
	public void slideToRight() {
		sendMessage(0);
	}

	/** The id of the handle among the children. */
	protected int getHandleId() {
		return R.id.slider_icon;
	}

	/** Whether the handle may also be dragged to the left end (then onLeftEnd is called). */
	protected boolean canSlideLeft() {
		return false;
	}

	/**
	 * Does nothing by default; it is only called when canSlideLeft returns true.
	 */
	protected void onLeftEnd() {
	}

	protected void sendMessage(int what) {
		if (mainHandler != null) {
			mainHandler.sendEmptyMessage(what);
		}
	}

	private View getHandle() {
		if (handle == null) {
			// Looked up on each touch until found, then cached; while it is missing, no press
			// counts as on the handle.
			handle = findViewById(getHandleId());
		}
		return handle;
	}

	/** The handle's left edge in this layout's coordinates, before dragging. */
	private int handleLeft() {
		int x = 0;
		// Adds up each ancestor's left edge up to this layout, so the handle may sit inside nested
		// children; translation is not included.
		for (View v = handle; v != null && v != this; v = (View) v.getParent()) {
			x += v.getLeft();
		}
		return x;
	}

	private int handleTop() {
		int y = 0;
		for (View v = handle; v != null && v != this; v = (View) v.getParent()) {
			y += v.getTop();
		}
		return y;
	}

	private boolean onHandle(float x, float y) {
		if (getHandle() == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		int left = handleLeft(), top = handleTop();
		return x >= left && x <= left + handle.getWidth() && y >= top && y <= top + handle.getHeight();
	}

	/** Limits a drag to the room between the handle and this layout's edges. */
	private float clamp(float dx) {
		int left = handleLeft();
		// Room to the right end: the layout width minus the handle's left edge and width.
		int right = getWidth() - left - handle.getWidth();
		// For example, with width 600 and a handle at 250 that is 100 wide, dx is held to 0..250,
		// or to -250..250 when the left end counts.
		return Math.max(canSlideLeft() ? -left : 0, Math.min(right, dx));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a press on the handle is taken, so other presses stay with the children.
		return ev.getActionMasked() == MotionEvent.ACTION_DOWN && onHandle(ev.getX(), ev.getY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = onHandle(ev.getX(), ev.getY());
			downX = ev.getX();
			// A press off the handle falls to RelativeLayout's own handling, and the later moves
			// and release go there too.
			return dragging || super.onTouchEvent(ev);
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				handle.setTranslationX(clamp(ev.getX() - downX));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				float dx = clamp(ev.getX() - downX);
				// The handle springs back before the end test, whatever the outcome.
				handle.setTranslationX(0);
				int left = handleLeft();
				int right = getWidth() - left - handle.getWidth();
				// The end counts as reached at nine tenths of the way.
				if (right > 0 && dx * 10 >= right * 9) {
					slideToRight();
				} else if (canSlideLeft() && left > 0 && -dx * 10 >= left * 9) {
					onLeftEnd();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag only springs back and sends no message.
			if (dragging) {
				dragging = false;
				handle.setTranslationX(0);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
