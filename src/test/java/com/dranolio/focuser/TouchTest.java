/*
 * Opens a 200x100 striped picture through Host and drives the render view with synthetic
 * MotionEvents: one-finger drags through Host.touch, two-finger pinches built here, and a double
 * tap timed by hand. Results are read in picture pixels from assetLoader.originalRect and in
 * screen pixels from selectionRect and renderView.imageRect. Sharpness is judged by comparing
 * editBitmap pixels with the original.
 */
package com.dranolio.focuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Jobs 4 and 9 by touch: moving and resizing the selection, pan, pinch and double tap. The
 * 200x100 picture is fitted 1.6 times its size; its selection starts at (50, 25, 150, 75).
 */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

	private MainActivity activity;

	private Rect open() throws Exception {
		activity = Host.open(Host.picture(200, 100));
		// Every screen distance below assumes 1.6 screen pixels per picture pixel, so the fit is
		// checked first. The selection is returned as a copy, so later gestures don't change it.
		assertEquals(1.6f, activity.renderView.imageRect.width() / 200, 0.01f);
		return new Rect(activity.assetLoader.selectionRect);
	}

	private boolean sharp(int x, int y) {
		// Exact equality: a pixel counts as sharp only if composing left it untouched.
		return activity.editBitmap.getPixel(x, y) == activity.image.original.getPixel(x, y);
	}

	@Test
	public void draggingTheCentreMovesTheSharpRegion() throws Exception {
		Rect selection = open();
		assertTrue(sharp(60, 50));
		((FocusScreen) activity.getScreen()).saved = true;

		// A 40 px drag on screen is 40 / 1.6 = 25 picture pixels, so originalRect moves from (50,
		// 25, 150, 75) to (75, 25, 175, 75).
		Host.touch(activity, selection.centerX(), selection.centerY(), selection.centerX() + 20, selection.centerY(),
				selection.centerX() + 40, selection.centerY());

		assertEquals(new Rect(75, 25, 175, 75), activity.assetLoader.originalRect);
		assertEquals(selection.left + 40, activity.assetLoader.selectionRect.left, 1);
		// (60, 50) is now outside the selection and blurred, while (170, 50) is inside it.
		assertFalse(sharp(60, 50));
		assertTrue(sharp(170, 50));
		assertFalse(((FocusScreen) activity.getScreen()).saved);
	}

	@Test
	public void aCornerHandleResizesButNotBelowTheMinimum() throws Exception {
		Rect selection = open();
		FocusScreen screen = (FocusScreen) activity.getScreen();
		assertFalse(screen.isInside(selection.right, selection.bottom));
		assertFalse(screen.isInside(selection.centerX(), selection.centerY()));
		assertTrue(screen.isInside(selection.left - 40, selection.top));

		// Dragging the bottom-right corner by (32, 16) on screen is (20, 10) in the picture: the
		// right edge goes from 150 to 170 and the bottom from 75 to 85.
		Host.touch(activity, selection.right, selection.bottom, selection.right + 16, selection.bottom + 8, selection.right + 32, selection.bottom + 16);
		assertEquals(new Rect(50, 25, 170, 85), activity.assetLoader.originalRect);

		// The left side dragged past the right one stops minSize (32 px on screen, 20 here) short
		Rect grown = activity.assetLoader.selectionRect;
		// The left edge is dragged 300 px right, well past the right edge at 170, and stops at 170
		// - 20 = 150.
		Host.touch(activity, grown.left, grown.centerY(), grown.left + 150, grown.centerY(), grown.left + 300, grown.centerY());
		assertEquals(new Rect(150, 25, 170, 85), activity.assetLoader.originalRect);
		// One pixel is allowed for rounding between picture and screen.
		assertTrue(activity.assetLoader.selectionRect.width() >= activity.touchListener.minSize - 1);
	}

	@Test
	public void aPanMovesThePictureAndTheOutlineButKeeps64PixelsOnScreen() throws Exception {
		Rect selection = open();
		RectF fitted = new RectF(activity.renderView.imageRect);

		// The first step past the touch slop only starts the pan
		Host.touch(activity, 10, 100, 10, 130, 10, 160, 10, 180);
		// The moves reach 30, 60 and 80 px down; the first 30 is used up as slop, so the picture
		// moves 80 - 30 = 50.
		assertEquals(fitted.top + 50, activity.renderView.imageRect.top, 0.5f);
		assertEquals(fitted.left, activity.renderView.imageRect.left, 0.5f);
		assertEquals(selection.top + 50, activity.assetLoader.selectionRect.top, 1);

		// A pan that would leave less than 64 px of the picture on screen is dropped whole
		RectF panned = new RectF(activity.renderView.imageRect);
		Host.touch(activity, 10, 200, 10, 230, 10, 260, 10, 900);
		// Here the steps are 30 (slop), then 30 more, then a jump to 900. The jump is refused, so
		// only 30 px is applied.
		assertEquals(panned.top + 30, activity.renderView.imageRect.top, 0.5f);
	}

	@Test
	public void aFlingCarriesThePictureOnAndTheOutlineFollows() throws Exception {
		open();
		Host.touch(activity, 10, 100, 10, 130, 10, 160, 10, 190);
		float released = activity.renderView.imageRect.top;
		// Host.touch spaces the events 10 ms per index, so 90 px in a few tens of milliseconds is
		// fast enough to leave the scroller running.
		assertFalse(activity.renderView.scroller.isFinished());

		// A frame later, as the parent view draws it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		activity.renderView.computeScroll();
		Host.draw(activity.renderView);

		float top = activity.renderView.imageRect.top;
		assertTrue(top > released);
		// The selection's top is 25 picture px × 1.6 = 40 px below the picture's top, and it keeps
		// that offset through the fling.
		assertEquals(top + 40, activity.assetLoader.selectionRect.top, 1);
	}

	@Test
	public void aPinchZoomsAroundItsFocusAndKeeps64PixelsOnScreen() throws Exception {
		open();
		RectF fitted = new RectF(activity.renderView.imageRect);

		// Above the selection, on the picture; spans above the detector's minimum
		pinch(160, 70, 200, 300);
		assertEquals(1.5f * fitted.width(), activity.renderView.imageRect.width(), 2);
		// Spans going from 200 to 300 give a scale of 1.5 about focus y 70, so the top moves to 70
		// - 1.5 × (70 - top).
		assertEquals(70 - 1.5f * (70 - fitted.top), activity.renderView.imageRect.top, 2);

		// Zooming in around a point far below the picture would push it off the top
		activity.renderView.imageRect.set(fitted);
		// Spans going from 180 to 360 give a scale of 2. About y 460 that would push the picture
		// above the screen, so it is held with its bottom at 64.
		pinch(160, 460, 180, 360);
		assertEquals(2 * fitted.width(), activity.renderView.imageRect.width(), 2);
		assertEquals(64, activity.renderView.imageRect.bottom, 0.5f);
	}

	/**
	 * Two fingers on a horizontal line through (x, y): down 40 px closer than `from`, where the
	 * scale begins (past the detector's slop), then `to` apart.
	 */
	private void pinch(int x, int y, int from, int to) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		// The two fingers' distance for each event: down and pointer-down at from - 40, the moves
		// at from and then to, and pointer-up at to.
		int[][] steps = { {from - 40}, {from - 40}, {from}, {to}, {to} };
		// Pointer-down and pointer-up carry pointer index 1 in the action's index bits, meaning
		// the second finger.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = x - steps[i][0] / 2f;
			at[1].x = x + steps[i][0] / 2f;
			at[0].y = at[1].y = y;
			// Only the first down has a single pointer; every later event has both.
			int count = i == 0 ? 1 : 2;
			activity.renderView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The last finger lifts 200 ms after the start, after every other event.
		activity.renderView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aDoubleTapBringsThePictureBackToItsFittedPlace() throws Exception {
		open();
		RectF fitted = new RectF(activity.renderView.imageRect);
		Host.touch(activity, 10, 100, 10, 130, 10, 160, 10, 200);
		// The picture is panned first so that the double tap has something to undo.
		assertNotEquals(fitted.top, activity.renderView.imageRect.top, 1);

		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			activity.renderView.dispatchTouchEvent(MotionEvent.obtain(t + (i / 2) * 150, t + i * 75, actions[i], 10, 250, 0));
		// The return is animated, not applied at once.
		assertTrue(activity.renderView.animating);

		// The animation runs on real time, so the sleep lets it end, and the draw then applies its
		// final frame.
		Thread.sleep(300);
		Host.draw(activity.renderView);
		assertEquals(fitted, activity.renderView.imageRect);
	}
}
