/*
 * A RelativeLayout that lets the user pan and pinch-zoom its first child while the drawing view's
 * active tool is PANZOOM. onInterceptTouchEvent claims touches from the children in that tool, and
 * onTouchEvent sets the mode from finger down and up actions. It then passes each event to the pan
 * detector, whose onScroll calls scrollBy, and to the scale detector, whose onScale updates
 * zoomScale. scrollTo clamps the scroll against the displayed image size, and applyScale copies
 * zoomScale onto the child. Both touch handlers use drawingView, which is only set in
 * onFinishInflate.
 */
package com.sydadex.fastfield.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.utility.ImageUtils;

public class PanZoomView extends RelativeLayout {

	private static final float MIN_ZOOM = 0.5f;
	private static final float MAX_ZOOM = 3f;
	private static final float DRAG_VIEW_REMAINING_LIMIT_DP = 100f;
	private float zoomScale = 1f;
	/**
	 * Zero means there is no previous factor; onScale sets it back to zero instead of scaling when
	 * the sign of the new factor differs from the last one.
	 */
	private float lastScaleFactor = 0f;
	private Mode mode = Mode.NONE;
	private float dragViewRemainingPixelLimit;
	/**
	 * True only from the first finger down until a second finger goes down or the last finger
	 * lifts; scrollTo ignores every call outside that span.
	 */
	private boolean isScrolling;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
    DrawingView drawingView;
    ImageView imageView;
	
	private enum Mode{
		NONE,
		PAN,
		ZOOM
	};

	public PanZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PanZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PanZoomView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, mPanListener);
	    // In pixels, so the clamp bounds in scrollTo are pulled in by this many pixels on each
	    // side.
	    dragViewRemainingPixelLimit = ImageUtils.convertDpToPixel(DRAG_VIEW_REMAINING_LIMIT_DP);
		mScaleGestureDetector = new ScaleGestureDetector(context, mScaleListener);
	}

	@Override
	public void scrollTo(int x, int y) {
		// we rely on the fact the View.scrollBy calls scrollTo.
		if (getChildCount() > 0) {
			float scrollPosX = x;
			float scrollPosY = y;
			if (isScrolling) {
				Point imageMeasurements = ImageUtils.getDisplayedImageSize(imageView);
				final int imageHeight = imageMeasurements.y;
				final int imageWidth = imageMeasurements.x;
				float childViewScale = this.getChildAt(0).getScaleX();

				// Example: view width 1000, displayed image width 400, child scale 2 and a 100 px
				// limit give maxX = 500 + 400 - 100 = 800 and minX = -800.
				float minX = -(getWidth() / 2f + imageWidth * childViewScale / 2f - dragViewRemainingPixelLimit);
				float maxX = getWidth() / 2f + imageWidth * childViewScale / 2f - dragViewRemainingPixelLimit;
				float minY = -(getHeight() / 2f + imageHeight * childViewScale / 2f - dragViewRemainingPixelLimit);
				float maxY = getHeight() / 2f + imageHeight * childViewScale / 2f - dragViewRemainingPixelLimit;

				// don't scroll if the image edges creep beyond the minimum remaining pixel limit
				if (scrollPosX < minX) {
					// The int casts truncate toward zero, so a bound of -800.7 becomes -800.
					scrollPosX = (int) minX;
				}
				if (scrollPosX > maxX) {
					scrollPosX = (int) maxX;
				}
				if (scrollPosY < minY) {
					scrollPosY = (int) minY;
				}
				if (scrollPosY > maxY) {
					scrollPosY = (int) maxY;
				}

				// only scroll when the position actually changes
				if (scrollPosX != getScrollX() || scrollPosY != getScrollY()) {
					super.scrollTo((int) scrollPosX, (int) scrollPosY);
				}
			}
		}
	}

	/**
	 * Runs only while the mode is ZOOM, after the scale detector has updated zoomScale, and sets
	 * the same factor on both axes.
	 */
	private void applyScale() {
		// scale the first child
		View child = getChildAt(0);

		child.setScaleX(zoomScale);
		child.setScaleY(zoomScale);
	}

	private GestureDetector.SimpleOnGestureListener mPanListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return mode.equals(Mode.PAN);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mode.equals(Mode.PAN)) {
				// The distances are truncated to whole pixels on each event, so a move of 0.9 px
				// scrolls nothing.
				scrollBy((int) distanceX, (int) distanceY);
			}
			return true;
		}

	};

	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
			return mode.equals(Mode.ZOOM);
		}

		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			if (mode.equals(Mode.ZOOM)) {
				float scaleFactor = scaleGestureDetector.getScaleFactor();
				if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
					// Example: zoomScale 2.8 times a factor of 1.2 gives 3.36, which the next line
					// clamps to MAX_ZOOM 3.
					zoomScale *= scaleFactor;
					zoomScale = Math.max(MIN_ZOOM, Math.min(zoomScale, MAX_ZOOM));
					lastScaleFactor = scaleFactor;
				} else {
					lastScaleFactor = 0;
				}
			}

			return true;
		}

	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// if the active tool is pan, intercept the touch events
        if (drawingView.getActiveTool().equals(DrawingTool.PANZOOM)) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// With any other tool the event is still consumed but no gesture is processed and the mode
		// stays unchanged.
		if (!drawingView.getActiveTool().equals(DrawingTool.PANZOOM)) return true;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// 2nd or later finger down
			mode = Mode.ZOOM;
			isScrolling = false;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// up event for one of n > 1 fingers
			mode = Mode.NONE;
			break;

		case MotionEvent.ACTION_DOWN:
			// 1st finger down
			mode = Mode.PAN;
			isScrolling = true;
			break;

		case MotionEvent.ACTION_UP:
			// up event for last finger down
			isScrolling = false;
			mode = Mode.NONE;
			break;
		}

		// Process pan gesture
		mGestureDetector.onTouchEvent(event);

		// Process scale gesture last
		mScaleGestureDetector.onTouchEvent(event);

		if (mode.equals(Mode.ZOOM)) {
			applyScale();
		}

		return true;
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups happen here because the children only exist once inflation has finished.
        imageView = findViewById(R.id.imageView);
        drawingView = findViewById(R.id.draw_view);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
