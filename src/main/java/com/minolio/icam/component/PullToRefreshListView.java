/*
 * A ListView with its own header row that grows as the user drags down from the top of the list.
 * onTouchEvent tracks the drag, and setState sets the header's text and height, moving from idle
 * through pull and release to refreshing. Letting go in release starts a refresh, which lasts
 * until the caller calls onRefreshComplete. The first touch of each gesture and every scroll state
 * change are forwarded to the listener.
 */
package com.minolio.icam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.minolio.icam.R;

/**
 * 下拉刷新列表: pulling the list down from its top past a threshold and letting go calls
 * OnRefreshListener.onRefresh; the header shows "refreshing" until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onListViewTouch();

		void onScrollStateChanged(AbsListView view, int scrollState);
	}

	private static final int IDLE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private OnRefreshListener refreshListener;
	private TextView header;
	private int headerHeight;
	private int state = IDLE;
	private float startY;
	private boolean tracking;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 50 dp in pixels, for example 100 at density 2. A pull this long switches to release, and
		// this is the header's height while refreshing.
		headerHeight = (int) (50 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setTextColor(0xFF555555);
		// The header starts one pixel high, and setState never lets it drop below one pixel.
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		// Added as an unselectable header, so in this ListView the adapter's items start at
		// position 1.
		addHeaderView(header, null, false);
		// Calls super because this view is its own scroll listener; it only forwards
		// onScrollStateChanged.
		super.setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** Ends a refresh: the header folds away. */
	public void onRefreshComplete() {
		setState(IDLE, 1);
	}

	private void setState(int newState, int height) {
		state = newState;
		int text = newState == PULL ? R.string.pull_to_refresh : newState == RELEASE ? R.string.release_to_refresh
				: newState == REFRESHING ? R.string.refreshing : 0;
		header.setText(text == 0 ? "" : getResources().getString(text));
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
		lp.height = Math.max(1, height);
		header.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (refreshListener != null) {
				refreshListener.onListViewTouch();
			}
			// A pull is tracked from the press only when the header row is the first visible row;
			// otherwise tracking can start later in the move, once the list reaches its top.
			tracking = getFirstVisiblePosition() == 0;
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, moves go straight to the list and the header stays as it is.
			if (state == REFRESHING) {
				break;
			}
			if (!tracking && getFirstVisiblePosition() == 0) {
				tracking = true;
				startY = ev.getY();
			}
			// Half the finger's travel, so the header grows at half speed: at density 2 it reaches
			// its 100-pixel threshold after 200 pixels of drag. The cast comes before the
			// division, so the result rounds toward zero.
			int pull = (int) (ev.getY() - startY) / 2;
			if (tracking && pull > 0) {
				setState(pull >= headerHeight ? RELEASE : PULL, pull);
				// Keeps the list pinned to its first row and, by returning true, stops the list
				// from scrolling with the same move.
				setSelection(0);
				return true;
			} else if (state != IDLE) {
				setState(IDLE, 1);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			if (state == RELEASE || state == PULL) {
				if (state == RELEASE) {
					// Holds the header at full height with the refreshing text until
					// onRefreshComplete.
					setState(REFRESHING, headerHeight);
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else {
					setState(IDLE, 1);
				}
				// A pull is no tap: the list gets a cancel, so no item is clicked.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (refreshListener != null) {
			refreshListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
