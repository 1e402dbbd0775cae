/*
 * Routes touches on the render view into one of two modes, chosen on each ACTION_DOWN by asking
 * the active screen whether the point is inside it. Inside, or whenever more than one pointer is
 * down, the gesture and scale detectors pan, pinch-zoom and fling renderView.imageRect directly.
 * Outside, each event becomes pooled TouchPoint records queued in pendingPointers, which the
 * render side collects with drainPointers. After a fling, a repeating settle check polls the image
 * position every 40 ms and reports onSettled to the callback once movement stops or a new touch
 * halts it.
 */
package com.dranolio.focuser;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dranolio.framework.impl.AndroidFastRenderView;
import com.dranolio.framework.impl.ObjectPool;
import com.dranolio.framework.screen.TouchPoints;

import java.util.ArrayList;
import java.util.List;

public class FocusTouchListener implements View.OnTouchListener {

	/**
	 * onFling is called when a fling starts, and only when a callback is set. onSettled is called
	 * when the settle check finds the image no longer moving or the scroller stopped.
	 */
	interface FocusCallback {
		void onFling();

		void onSettled();
	}

	/**
	 * Image left/top from the previous settle check, compared as ints to detect that movement has
	 * ended.
	 */
	private int lastX = 0;
	private int lastY = 0;
	private FocusCallback callback;
	private MainActivity activity;
	/**
	 * Set by stopScrolling on a new touch so the pending settle check reports settled instead of
	 * reposting itself.
	 */
	private boolean stopped = false;
	private AndroidFastRenderView renderView;
	/**
	 * Keeps its value until the next ACTION_DOWN, so every event of one touch sequence goes to the
	 * same mode.
	 */
	private boolean gestureActive = false;
	private Runnable settleChecker;
	/**
	 * True while a pinch runs, which stops onScroll from panning at the same time.
	 */
	private boolean scaling = false;
	private boolean justDown = false;
	/**
	 * Written by onTouch and swapped out by drainPointers, both under the activePointers lock.
	 */
	private final List<TouchPoints.TouchPoint> pendingPointers;
	private final List<TouchPoints.TouchPoint> activePointers = new ArrayList<TouchPoints.TouchPoint>();
	private final ObjectPool<TouchPoints.TouchPoint> pointerPool;

	//класс для детекта жестов
	GestureDetectorCompat gestureDetector;
	ScaleGestureDetector scaleDetector;
	/**
	 * Smallest width or height in pixels the image may be pinched down to.
	 */
	public final int minSize = 32;

	final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		private float startSpanX;
		private float startSpanY;
		private float startSpanLength;
		private float startWidth;
		private float focusRatioX;
		private float focusRatioY;

		// Clearing scaling lets single-finger panning resume, and any running fling is stopped.
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			scaling = false;
			renderView.scroller.forceFinished(true);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaling = true;

			startSpanX = ScaleGestureCompat.getSpanX(detector);
			startSpanY = ScaleGestureCompat.getSpanY(detector);
			// The scale factor is always this length compared with the current span, so it is
			// cumulative from the start of the pinch.
			startSpanLength = (float) Math.hypot(startSpanX, startSpanY);
			startWidth = renderView.imageRect.width();

			float fx = detector.getFocusX();
			float fy = detector.getFocusY();
			// The scale is displayed pixels per source pixel, so the focus ratios hold the touched
			// point in source pixels. With a source width of 1000, a shown width of 500 (scale
			// 0.5), left at 100 and the focus at 300, focusRatioX is 400.
			float scale = renderView.imageRect.width()
					/ (renderView.srcRect.width() * 1.00f);
			focusRatioX = (fx - renderView.imageRect.left) / scale;
			focusRatioY = (fy - renderView.imageRect.top) / scale;

			return true;
		}

		public boolean onScale(ScaleGestureDetector detector) {
			float currSpanX = ScaleGestureCompat.getSpanX(detector);
			float currSpanY = ScaleGestureCompat.getSpanY(detector);
			float fx = detector.getFocusX();
			float fy = detector.getFocusY();

			float currSpanLength = (float) Math.hypot(currSpanX, currSpanY);
			float scaleFactor = currSpanLength / startSpanLength;

			float ar = renderView.srcRect.height()
					/ (renderView.srcRect.width() * 1.00f);

			// Skips the frame if the new height or width would fall below minSize, leaving the
			// rect unchanged.
			if ((startWidth * scaleFactor * ar) < minSize) {
				return true;

			} else if ((startWidth * scaleFactor) < minSize) {
				return true;
			}

			float scale = (startWidth * scaleFactor)
					/ (renderView.srcRect.width() * 1.00f);

			// Places the rect so that the same source point stays under the fingers. In the
			// example above, pinching to factor 2 gives scale 1 and a left of 300 - 400 = -100.
			float srcX = fx - (focusRatioX * scale);
			float srcY = fy - (focusRatioY * scale);
			float newWidth = startWidth * scaleFactor;
			float newHeight = startWidth * scaleFactor * ar;

			renderView.imageRect.left = srcX;
			renderView.imageRect.top = srcY;
			renderView.imageRect.right = renderView.imageRect.left + newWidth;
			renderView.imageRect.bottom = renderView.imageRect.top + newHeight;

			//не даём изображению уйти за край экрана по горизонтали
			if (renderView.imageRect.left > renderView.getWidth() - 64) {
				renderView.imageRect.offset(
						-(renderView.imageRect.left - (renderView.getWidth() - 64)),
						0);
			} else if (renderView.imageRect.right < 64) {
				renderView.imageRect.offset(
						64 - renderView.imageRect.right,
						0);
			}

			//то же по вертикали
			if (renderView.imageRect.top > renderView.getHeight() - 64) {
				renderView.imageRect.offset(0,
						-(renderView.imageRect.top - (renderView.getHeight() - 64)));
			} else if (renderView.imageRect.bottom < 64) {
				renderView.imageRect.offset(
						0,
						64 - renderView.imageRect.bottom);
			}

			renderView.invalidate();
			startSpanX = currSpanX;
			startSpanY = currSpanY;

			return true;
		}

	};

	final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any fling, and justDown marks the next scroll event to be ignored.
			renderView.scroller.forceFinished(true);
			justDown = true;
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			renderView.scroller.forceFinished(true);
			// Stops a fling and passes the tap point to the view's onMove.
			renderView.onMove((int) e.getX(), (int) e.getY());
			return super.onDoubleTap(e);
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {

			// The first scroll event after each down is dropped without moving the image.
			if (justDown) {
				justDown = false;
				return true;
			}

			if (!scaling) {
				// distanceX and distanceY are the previous position minus the current one, so they
				// are subtracted to follow the finger.
				float left = renderView.imageRect.left - distanceX;
				float top = renderView.imageRect.top - distanceY;
				float right = renderView.imageRect.right - distanceX;
				float bottom = renderView.imageRect.bottom - distanceY;

				// A move that would leave less than 64 px of the image on screen is rejected
				// whole, not clamped.
				if (left > renderView.getWidth() - 64
						|| top > renderView.getHeight() - 64
						|| right < 64
						|| bottom < 64) {

					return true;
				}

				renderView.imageRect.left = left;
				renderView.imageRect.top = top;
				renderView.imageRect.right = right;
				renderView.imageRect.bottom = bottom;
				renderView.invalidate();
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			fling(velocityX, velocityY);
			return true;
		}

	};

	public FocusTouchListener(MainActivity activity) {

		// Supplies new TouchPoint objects to the pool when none are free for reuse.
		ObjectPool.Factory<TouchPoints.TouchPoint> factory = new ObjectPool.Factory<TouchPoints.TouchPoint>() {
			@Override
			public TouchPoints.TouchPoint create() {
				return new TouchPoints.TouchPoint();
			}
		};

		pendingPointers = new ArrayList<TouchPoints.TouchPoint>();
		this.activity = activity;
		this.renderView = this.activity.renderView;
		this.pointerPool = new ObjectPool<TouchPoints.TouchPoint>(factory, 100);

		// Registers this listener on the view, so constructing it is enough to receive touches.
		renderView.setOnTouchListener(this);

		// Posted once per fling, then reposts itself every 40 ms while the position keeps changing
		// and no new touch has set stopped.
		this.settleChecker = new Runnable() {
			@Override
			public void run() {
				int currX = (int) activity.renderView.imageRect.left;
				int currY = (int) activity.renderView.imageRect.top;

				if (currX == lastX && currY == lastY) {
					callback.onSettled();

				} else if (!stopped) {

					lastX = currX;
					lastY = currY;
					activity.renderView
							.postDelayed(
									settleChecker, 40);

				} else {
					callback.onSettled();
				}
			}
		};

		gestureDetector = new GestureDetectorCompat(activity, gestureListener);
		scaleDetector = new ScaleGestureDetector(activity, scaleListener);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		boolean handled = false;
		int action = MotionEventCompat.getActionMasked(event);

		// Every new touch cancels animation and fling, then picks the mode for the whole sequence
		// by hit-testing the screen.
		if (action == MotionEvent.ACTION_DOWN) {
			activity.renderView.animating = false;
			stopScrolling();
			gestureActive = hitTest((int) event.getX(), (int) event.getY());

		} else if (event.getPointerCount() > 1) {
			gestureActive = true;
		}

		if (gestureActive) {

			// When the view has its will-not-draw flag set, rendering is disabled, and a
			// multi-pointer event is also passed to the screen as a double tap.
			if (renderView.willNotDraw()) {
				renderView.setRenderEnabled(false);

				if (event.getPointerCount() > 1) {
					activity.screen.onDoubleTap((int) event.getX(),
							(int) event.getY());
				}
			}

			// The scale result is taken first so that both detectors always see the event; the
			// gesture detector is called on the left of the "or", so neither call is skipped.
			boolean scaled = scaleDetector.onTouchEvent(event);

			handled = gestureDetector.onTouchEvent(event) || scaled;

			if (action == MotionEvent.ACTION_DOWN) {
				renderView.onDown((int) event.getX(), (int) event.getY());
			} else if (action == MotionEvent.ACTION_UP) {
				renderView.onUp((int) event.getX(), (int) event.getY());
			}

		} else {

			// Raw mode always starts the render view and reports the event as handled.
			renderView.start();
			synchronized (activePointers) {

				// Reads the pointer index from the action bits; it is meaningful for POINTER_DOWN
				// and POINTER_UP, and is 0 for the other actions.
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				int pointerId = event.getPointerId(pointerIndex);

				switch (action) {

					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN: {
						TouchPoints.TouchPoint point = pointerPool.acquire();
						point.action = MotionEvent.ACTION_DOWN;
						point.pointerId = pointerId;
						point.x = (int) event.getX(pointerIndex);
						point.y = (int) event.getY(pointerIndex);
						pendingPointers.add(point);

						renderView.onDown((int) event.getX(), (int) event.getY());

					}
					break;
					case MotionEvent.ACTION_UP: {

						TouchPoints.TouchPoint point = pointerPool.acquire();
						point.action = MotionEvent.ACTION_UP;
						point.pointerId = pointerId;
						point.x = (int) event.getX(pointerIndex);
						point.y = (int) event.getY(pointerIndex);
						pendingPointers.add(point);
					}
					break;
					// A cancel or a secondary-pointer release is queued as ACTION_UP, so consumers
					// see every pointer released.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_POINTER_UP:
					{

						TouchPoints.TouchPoint point = pointerPool.acquire();
						point.action = MotionEvent.ACTION_UP;
						point.pointerId = pointerId;
						point.x = (int) event.getX(pointerIndex);
						point.y = (int) event.getY(pointerIndex);
						pendingPointers.add(point);
					}
					break;
					// A move carries all current pointers, so one record is queued per pointer.
					case MotionEvent.ACTION_MOVE: {

						int pointerCount = event.getPointerCount();
						for (int i = 0; i < pointerCount; i++) {
							pointerId = event.getPointerId(i);
							TouchPoints.TouchPoint point = pointerPool.acquire();
							point.action = MotionEvent.ACTION_MOVE;
							point.pointerId = pointerId;
							point.x = (int) event.getX(i);
							point.y = (int) event.getY(i);
							pendingPointers.add(point);
						}
					}
					break;
				}
			}
			handled = true;
		}

		return handled;
	}

	/**
	 * Releases the batch returned by the previous call back to the pool, then moves the pending
	 * records into the same list and returns it. Callers must be done with a returned list before
	 * calling again, because its records are reused.
	 */
	List<TouchPoints.TouchPoint> drainPointers() {
		synchronized (activePointers) {
			int len = activePointers.size();
			for (int i = 0; i < len; i++) {
				pointerPool.release(activePointers.get(i));
			}
			activePointers.clear();
			activePointers.addAll(pendingPointers);
			pendingPointers.clear();
			return activePointers;
		}
	}

	private boolean hitTest(int x, int y) {
		return activity.screen.isInside(x, y);
	}

	/**
	 * Starts the scroller from the current top-left corner and, if a callback is set, notifies it
	 * and begins settle polling.
	 */
	private void fling(float velocityX, float velocityY) {
		renderView.scroller.forceFinished(true);
		// The bounds keep at least 10 px of the image on screen. For a 500 px wide image in a 1080
		// px view, left ranges from -490 to 1070.
		renderView.scroller.fling((int) renderView.imageRect.left,
				(int) renderView.imageRect.top, (int) velocityX,
				(int) velocityY, -((int) renderView.imageRect.width() - 10),
				renderView.getWidth() - 10,
				-((int) renderView.imageRect.height() - 10),
				renderView.getHeight() - 10);

		if (callback != null) {
			callback.onFling();
			activity.renderView.post(this.settleChecker);
			// The settle check runs later on the UI thread, so clearing stopped here takes effect
			// before its first run.
			stopped = false;
		}
		ViewCompat.postInvalidateOnAnimation(renderView);
	}

	public void setCallback(FocusCallback callback) {
		this.callback = callback;
	}

	/**
	 * Called on every new touch so a running fling stops and the pending settle check ends with
	 * onSettled.
	 */
	private void stopScrolling() {
		renderView.scroller.forceFinished(true);
		stopped = true;
	}

}
