/*
 * Drives MainActivity under Robolectric in the order the tests rely on: start fixes the shadow
 * storage root before the activity exists, settle alternates looper idles with short sleeps so the
 * loader's background thread can finish, and touch sends a one-finger gesture and then runs one
 * screen update by hand. controls reads FocusScreen's private buttons and minis lists by
 * reflection, so tap hits each control where it is drawn; open chains start with a gallery result.
 */
package com.dranolio.focuser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the start command: starts MainActivity as Android does,
 * runs the main looper (and the loader's thread) until a condition holds, touches and draws the
 * render view.
 */
final class Host {

	/**
	 * One fixed folder under java.io.tmpdir, so every start in a run gives the shadow environment
	 * the same root.
	 */
	private static final Path STORAGE = new File(System.getProperty("java.io.tmpdir"), "focuser-storage").toPath();

	static MainActivity start(Intent intent) {
		// On a device the public Pictures folder lies in external storage, where the FileProvider
		// looks for it; the FileProvider keeps the first root it finds for the whole run
		ShadowEnvironment.setExternalStorageDirectory(STORAGE);
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
		// setup takes the activity through create, start and resume, and the idle after it runs
		// whatever those steps posted to the main looper.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Runs the main looper until done holds, waiting for background threads in between. */
	static boolean settle(BooleanSupplier done) {
		// At most 250 rounds with 20 ms sleeps, so about five seconds plus idle time. A timeout
		// returns false rather than throwing, so callers that ignore the result fail later on
		// their own asserts.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return false;
	}

	/** One finger: down at the first point, moves through the rest, up at the last. */
	static void touch(MainActivity activity, int... xy) {
		long down = SystemClock.uptimeMillis();
		// xy holds x,y pairs, so last is the index of the final x: for 6 values, pairs start at 0,
		// 2 and 4 and last is 4. Fewer than 2 values make xy[last] throw.
		int last = xy.length - 2;
		for (int i = 0; i <= last; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// All events share one down time, which makes them one gesture; pair i is stamped down
			// + i*10 ms, so 6 values give moves at +20 and +40.
			activity.renderView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0));
		}
		// The up event repeats the last point at down + length*10 ms, which is later than every
		// move.
		activity.renderView.dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length * 10, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		// Robolectric's surface is never valid, so the render thread would only spin: its loop's
		// update runs here instead.
		activity.renderView.stop();
		// update(0) and onZoom(0) do one frame's work of the stopped loop, so what the gesture
		// changed is applied before the looper idles.
		activity.getScreen().update(0);
		activity.getScreen().onZoom(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the toolbar control with this action code, as the user sees it drawn. */
	static void tap(MainActivity activity, int code) {
		// A code with no control gives null here, and bounds.centerX() then throws.
		Rect bounds = controls(activity).get(code);
		touch(activity, bounds.centerX(), bounds.centerY());
	}

	/** The toolbar's controls by action code. */
	static Map<Integer, Rect> controls(MainActivity activity) {
		// The TreeMap keeps the codes sorted, and ToolbarTest compares them in that order as a
		// list.
		Map<Integer, Rect> controls = new TreeMap<>();
		try {
			// Entries of CheckableButton are keyed by index with their bounds. Any other entry is
			// cast to BitmapLayer and keyed by level with dst. A code in minis replaces the same
			// code from buttons.
			for (String name : new String[] {"buttons", "minis"}) {
				Field field = FocusScreen.class.getDeclaredField(name);
				field.setAccessible(true);
				for (Object control : (List<?>) field.get(activity.getScreen())) {
					if (control instanceof CheckableButton)
						controls.put(((CheckableButton) control).index, ((CheckableButton) control).bounds);
					else
						controls.put(((BitmapLayer) control).level, ((BitmapLayer) control).dst);
				}
			}
		} catch (ReflectiveOperationException e) {
			// A renamed or retyped field fails the test as an assertion, not as a checked
			// exception.
			throw new AssertionError(e);
		}
		return controls;
	}

	/** A JPEG of black and white stripes, 8 px wide. */
	static File picture(int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint black = new Paint();
		// A new Paint is opaque black, so columns 0-8 come out black and 8-16 stay white,
		// repeating every 16 px.
		for (int x = 0; x < width; x += 16)
			canvas.drawRect(x, 0, x + 8, height, black);
		// Each call makes a new temp file, which nothing here deletes.
		File file = File.createTempFile("picture", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** Opens the picture as the gallery returns it, and waits until it shows. */
	static MainActivity open(File picture) {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// Request code 5 is the gallery picker's, as ToolbarTest shows when it taps control 5; the
		// result carries a plain file URI.
		activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		settle(() -> activity.image != null && activity.getScreen() instanceof FocusScreen);
		return activity;
	}

	/** What the render view shows. */
	static Bitmap draw(View view) {
		// The view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
