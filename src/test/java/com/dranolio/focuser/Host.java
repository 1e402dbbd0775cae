package com.dranolio.focuser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the start command: starts MainActivity as Android does,
 * runs the main looper (and the loader's thread) until a condition holds, touches and draws the
 * render view.
 */
final class Host {

	static MainActivity start(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle(() -> activity.getScreen() instanceof FocusScreen);
		return activity;
	}

	/** Runs the main looper until done holds, waiting for background threads in between. */
	static boolean settle(BooleanSupplier done) {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** One finger: down at the first point, moves through the rest, up at the last. */
	static void touch(MainActivity activity, int... xy) {
		long down = SystemClock.uptimeMillis();
		int last = xy.length - 2;
		for (int i = 0; i <= last; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			activity.renderView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0));
		}
		activity.renderView.dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length * 10, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		activity.getScreen().update(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the render view shows. */
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
