/*
 * Draws a vertical picker. The adapter's items are stacked itemHeight apart around the view's
 * centre, with the current item between two lines, and shifted by offset while a drag is under
 * way. onTouchEvent passes each move's delta to scroll, which turns the built-up offset into steps
 * of currentItem through setCurrentItem, so the changing listeners fire once per item passed. A
 * gesture's first move starts the scroll listeners' calls and its up or cancel ends them. On
 * release the leftover offset is dropped without animation, so the wheel snaps to the current
 * item.
 */
package com.minolio.icam.component.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮视图: shows visibleItems items of a WheelAdapter around the current one, which sits in the
 * middle band. A vertical drag turns the wheel; each item passing the band changes the current
 * item (OnWheelChangedListener), and a drag starts and ends a scroll (OnWheelScrollListener).
 */
public class WheelView extends View {

	private WheelAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private boolean cyclic;
	private int itemHeight;
	/**
	 * Pixel shift of the drawn items from their rest positions; scroll keeps it under half a slot,
	 * and touch up resets it to 0.
	 */
	private float offset;
	/**
	 * Y of the previous touch event, so each move scrolls by the distance since the last one.
	 */
	private float lastY;
	/**
	 * True from a gesture's first move to its up or cancel, so each scroll listener call happens
	 * once per gesture.
	 */
	private boolean scrolling;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint();
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = 18 * getResources().getDisplayMetrics().scaledDensity;
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFF3366CC);
		linePaint.setStrokeWidth(2);
		// One slot is twice the text size: 18 sp at scaledDensity 2 gives 36 px text and 72 px
		// slots, used by both onMeasure and onDraw.
		itemHeight = (int) (textSize * 2);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// A new adapter starts with no drag; currentItem is left unchanged.
		offset = 0;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Makes index current (wrapped round on a cyclic wheel, else ignored out of range). */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// The double modulo keeps negatives in range: with 10 items, -1 becomes (-1 % 10 + 10)
			// % 10 = 9.
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int len = adapter == null ? 0 : adapter.getMaximumLength();
		// Fits the longest item, taken as at least 4 characters, plus two spare, in widths of "0":
		// length 6 at 10 px per digit gives 80 px plus padding.
		int width = (int) (textPaint.measureText("0") * (Math.max(len, 4) + 2)) + getPaddingLeft() + getPaddingRight();
		// Shows exactly visibleItems slots: 5 slots of 72 px give 360 px plus padding.
		int height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Moves from a slot's centre down to the baseline, so the glyphs sit vertically centred in
		// the slot.
		float toBaseline = -(fm.ascent + fm.descent) / 2;
		// One extra slot is drawn beyond each edge, so items sliding in during a drag already
		// show; with 5 visible, i runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text != null) {
				textPaint.setColor(i == 0 ? 0xFF000000 : 0xFF888888);
				canvas.drawText(text, getWidth() / 2f, centerY + i * itemHeight + offset + toBaseline, textPaint);
			}
		}
	}

	/** Moves the wheel by dy pixels; every half item passed makes the next item current. */
	private void scroll(float dy) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		offset += dy;
		// Each crossing of half a slot advances one item and pulls offset back a full slot. With
		// 72 px slots, a drag of -40 makes the next item current and leaves offset at 32.
		while (count > 0 && Math.abs(offset) >= itemHeight / 2f) {
			// Dragging up (negative offset) moves to the following item; dragging down moves to
			// the previous one.
			int step = offset < 0 ? 1 : -1;
			int next = currentItem + step;
			// At the first or last item of a non-cyclic wheel, the drag is absorbed and offset is
			// cleared.
			if (!cyclic && (next < 0 || next >= count)) {
				offset = 0;
				break;
			}
			setCurrentItem(next);
			offset += step * itemHeight;
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the vertical drag away from the wheel.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingStarted(this);
				}
			}
			scroll(event.getY() - lastY);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingFinished(this);
				}
			}
			break;
		}
		// Returning true for every action, ACTION_DOWN included, claims the gesture so the later
		// moves arrive here.
		return true;
	}
}
