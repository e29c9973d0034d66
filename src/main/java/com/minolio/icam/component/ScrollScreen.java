/*
 * A horizontal pager that lays its children side by side, each as large as itself, and shows one
 * at a time by scrolling its own content. onInterceptTouchEvent takes over a gesture once it moves
 * sideways past the touch slop. onTouchEvent then follows the finger and, on release, picks a
 * screen by fling speed or by which screen is mostly shown. snapToScreen animates there with the
 * Scroller, which computeScroll plays out frame by frame. currentScreen is the state that layout,
 * touch handling and the indicator share.
 */
package com.minolio.icam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 滑动屏幕: its children are screens side by side, each as wide as this view. A drag or fling
 * turns to the next or previous screen; the screen indicator is told the current one.
 */
public class ScrollScreen extends ViewGroup {

	/** What shows which screen is current (e.g. SimpleScreenIndicatorWidget). */
	public interface ScreenIndicator {
		void setCurrentScreen(int index);
	}

	/**
	 * Fling speed in pixels per second that turns a screen however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private ScreenIndicator screenIndicator;
	private int currentScreen;
	private int touchSlop;
	private float downX, lastX;
	private boolean dragging;

	public ScrollScreen(Context context) {
		this(context, null);
	}

	public ScrollScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScreenIndicator(ScreenIndicator indicator) {
		screenIndicator = indicator;
		if (indicator != null) {
			indicator.setCurrentScreen(currentScreen);
		}
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/** Scrolls to screen which (kept within the screens there are) and tells the indicator. */
	public void snapToScreen(int which) {
		// Clamped to 0..childCount-1; with no children it becomes 0.
		which = Math.max(0, Math.min(which, getChildCount() - 1));
		int dx = which * getWidth() - getScrollX();
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		// Two milliseconds per pixel, capped at half a second: 240 pixels take 480 ms, and
		// anything from 250 pixels up takes 500.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 500));
		invalidate();
		// currentScreen and the indicator change at once, before the animation ends.
		currentScreen = which;
		if (screenIndicator != null) {
			screenIndicator.setCurrentScreen(which);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Keeps the view redrawing, and so computeScroll being called, until the Scroller
			// reports the end.
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is measured to exactly this view's size, whatever its own layout params ask
		// for.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + width, b - t);
				left += width;
			}
		}
		// When no animation is running, the scroll is put back on the current screen, so a width
		// change keeps the same screen in view.
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A touch during a snap animation is taken at once, so the user can catch the page
			// mid-move.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal travel is measured; a vertical move of any size leaves the events
			// with the children.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a running snap where it is, so the drag continues from the visible position.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
				scrollTo(scroller.getCurrX(), 0);
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			// The finger's move is applied in reverse to the scroll and kept between the first and
			// last screens.
			int to = Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x)));
			scrollTo(to, 0);
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float vx = velocityTracker.getXVelocity();
			// A positive velocity means the finger is moving right, which brings in the screen to
			// the left.
			if (vx > SNAP_VELOCITY && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (vx < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else if (getWidth() > 0) {
				// Otherwise the screen covering the middle of the view wins: with width 480 and
				// scroll 700, (700 + 240) / 480 = 1.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		// Returns true for every event so the rest of the gesture keeps coming here.
		return true;
	}
}
