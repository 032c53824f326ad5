/*
 * The shown matrix is baseMatrix, which fits the picture to the view, followed by suppMatrix,
 * which holds the user's zoom and pan. A new picture or view size rebuilds baseMatrix and clears
 * suppMatrix, while pinch, double tap and drag change suppMatrix. update joins the two, pulls the
 * picture back into place and sets the image matrix.
 */
package com.raltalix.digivents.components.imagezoom;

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
 * An ImageView whose picture zooms by pinch and by double tap (2x, or back to the whole picture),
 * and pans by dragging while zoomed. The whole picture is centred in the view; with fitToScreen a
 * picture smaller than the view is also enlarged to fill it.
 */
public class ImageViewTouch extends ImageView {
	/**
	 * Limit on suppMatrix's scale, so zoom is measured against the fitted picture, not its pixel
	 * size.
	 */
	private static final float MAX_ZOOM = 4f;

	private Matrix baseMatrix;
	private Matrix suppMatrix;
	private boolean fitToScreen;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseMatrix = new Matrix();
		suppMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getZoom() > 1f) {
					suppMatrix.reset();
					update();
				} else {
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are the old position minus the new, so they are negated to
				// follow the finger.
				suppMatrix.postTranslate(-distanceX, -distanceY);
				update();
				return true;
			}
		});
	}

	public void setFitToScreen(boolean fitToScreen) {
		this.fitToScreen = fitToScreen;
		resetMatrices();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may get here before the matrices exist.
		if (suppMatrix != null)
			resetMatrices();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrices();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// While a pinch runs, taps and drags are not passed on, so the picture does not also pan
		// or double-tap.
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		// Always consumed, so the view keeps getting the rest of each gesture.
		return true;
	}

	/** Shows a new picture or view size whole and unzoomed. */
	private void resetMatrices() {
		suppMatrix.reset();
		baseMatrix.reset();
		Drawable d = getDrawable();
		float vw = getWidth(), vh = getHeight();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
			float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
			// A 2000x1000 picture in a 1000x800 view scales by min(0.5, 0.8) = 0.5. Without
			// fitToScreen a 500x400 picture stays at 1, not 2.
			float scale = Math.min(vw / dw, vh / dh);
			if (!fitToScreen)
				scale = Math.min(scale, 1f);
			baseMatrix.setScale(scale, scale);
			baseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
		}
		update();
	}

	private float getZoom() {
		float[] v = new float[9];
		suppMatrix.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float x, float y) {
		float zoom = getZoom();
		// The new zoom is kept in 1 to MAX_ZOOM: at zoom 3 a factor of 2 becomes 4 / 3, ending at
		// 4.
		factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor)) / zoom;
		suppMatrix.postScale(factor, factor, x, y);
		update();
	}

	/** Keeps the picture centred where it is smaller than the view, and the view covered elsewhere. */
	private void update() {
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(suppMatrix);
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			m.mapRect(r);
			float dx = shift(r.left, r.right, getWidth());
			float dy = shift(r.top, r.bottom, getHeight());
			// The correction is also written into suppMatrix, so the next gesture starts from the
			// corrected place.
			suppMatrix.postTranslate(dx, dy);
			m.postTranslate(dx, dy);
		}
		setImageMatrix(m);
	}

	private static float shift(float start, float end, float size) {
		// Example: a 200-wide picture at left 10 in a 300-wide view moves by 40, to sit 50 from
		// each side; a wider one starting at 20 moves back by 20.
		if (end - start <= size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
