/*
 * An ImageView drawn through its own Matrix. fit sets the starting scale that shows the whole
 * picture in the view. Pinch and double tap go through zoomTo, which scales about the gesture's
 * focus, and drags translate the matrix. Every change ends in keepInside, which corrects the
 * position and applies the matrix to the view. Zoom is kept as a ratio to the fitted scale, so a
 * new picture or a new view size starts again fitted.
 */
package com.minolio.icam.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放图片: the picture starts fitted to the view; a pinch or a double tap zooms it (1 to 4
 * times the fitted size), a drag moves it, never past its edges.
 */
public class SuperImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix;
	private float fitScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public SuperImageView(Context context) {
		this(context, null);
	}

	public SuperImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		// MATRIX makes ImageView draw with setImageMatrix instead of its own scaling.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getZoom() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the press is what lets the detector go on to report scrolls and double
				// taps.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A picture zoomed in by more than a hair returns to fitted, and a fitted one goes
				// to twice its size; the 1.01 margin absorbs float rounding.
				zoomTo(getZoom() > 1.01f ? 1f : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx and dy are the last position minus the new one, so the picture moves by their
				// negation to follow the finger.
				matrix.postTranslate(-dx, -dy);
				keepInside();
				return true;
			}
		});
		// The view has no size yet, so this returns early; the real fit happens in onSizeChanged.
		fit();
	}

	/** The zoom against the fitted size: 1 when fitted. */
	public float getZoom() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Reads the horizontal scale only; the matrix always scales both axes alike.
		return values[Matrix.MSCALE_X] / fitScale;
	}

	private void zoomTo(float zoom, float focusX, float focusY) {
		zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
		// Scale factor relative to the current zoom: going from 1.5 to 2 scales by 1.33.
		float f = zoom / getZoom();
		matrix.postScale(f, f, focusX, focusY);
		keepInside();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Also called by ImageView's constructor, before matrix exists.
		if (matrix != null) {
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		// Skips drawables with no intrinsic size and views not yet laid out, leaving the matrix as
		// it was.
		if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// For example, a 1000x500 picture in a 500x500 view gets 0.5 and shows at 500x250.
		fitScale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
		matrix.setScale(fitScale, fitScale);
		keepInside();
	}

	/** Centres the picture where it is smaller than the view, else keeps the view covered. */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			// Smaller than the view: centred, so the example above has its top moved by (500 -
			// 250) / 2 - 0 = 125.
			return (size - (end - start)) / 2 - start;
		}
		// Larger than the view: a gap at the start or end is closed by moving that edge onto the
		// view's edge; otherwise nothing moves.
		return start > 0 ? -start : end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		// While a pinch is in progress the gesture detector gets no events, so a pinch does not
		// also pan.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(ev);
		}
		return true;
	}
}
