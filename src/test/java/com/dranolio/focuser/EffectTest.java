/*
 * Robolectric tests of the effects. Most open a picture through Host and compare pixels of the
 * edit bitmap with the original: a matching pixel is sharp, and a differing one carries the blur,
 * mosaic or blended edge. The others build a bare activity and test the blurs,
 * ManagedBitmap.refresh, the overlay's mask, rounded box and mosaic on small synthetic bitmaps.
 * Seek bar changes are sent straight to its change listener.
 */
package com.dranolio.focuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.dranolio.framework.impl.ManagedBitmap;
import com.dranolio.framework.impl.OverlayRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 4 to 8: a sharp selection with blur, mosaic or a blended edge around it, as an oval or a
 * rectangle; and the blurs, copies, mask and mosaic they rest on. The 200x100 picture's
 * selection starts at (50, 25, 150, 75).
 */
@RunWith(RobolectricTestRunner.class)
public class EffectTest {

	/**
	 * Set by open or by building a bare activity, and read by sharp.
	 */
	private MainActivity activity;

	private FocusScreen open() throws Exception {
		return open(200, 100);
	}

	private FocusScreen open(int width, int height) throws Exception {
		activity = Host.open(Host.picture(width, height));
		return (FocusScreen) activity.getScreen();
	}

	private boolean sharp(int x, int y) {
		// A pixel counts as sharp when the edit bitmap still holds the original value there.
		return activity.editBitmap.getPixel(x, y) == activity.image.original.getPixel(x, y);
	}

	private void seek(int value) {
		SeekBar bar = activity.seekBarLayout.findViewById(R.id.seekbar);
		// Calls the listener as the user's own change (fromUser true), without moving the bar.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
	}

	@Test
	public void aLoadedPictureIsSharpInsideAndBlurredOutside() throws Exception {
		FocusScreen screen = open();

		assertTrue(screen.blurLevel > 0);
		assertTrue(sharp(100, 50));
		// (52, 28) is inside the selection rectangle but near its corner, outside the oval, so it
		// is blurred.
		assertFalse(sharp(52, 28));
		assertFalse(sharp(10, 10));
		// The screen left edge is the picture left edge scaled by imageRect width over 200 and
		// offset by imageRect.left, within one pixel for rounding.
		assertEquals(activity.assetLoader.originalRect.left * activity.renderView.imageRect.width() / 200
				+ activity.renderView.imageRect.left, activity.assetLoader.selectionRect.left, 1);
	}

	@Test
	public void theSeekBarSetsTheBlurAndALowerValueStartsFromTheOriginal() throws Exception {
		FocusScreen screen = open();
		// Set beforehand, so the test can see a seek clear it.
		screen.saved = true;
		// The Shape button's place is taken before opening the seek bar hides the controls.
		Rect shape = Host.controls(activity).get(4);
		Host.tap(activity, 1);
		assertEquals(View.VISIBLE, activity.seekBarLayout.getVisibility());
		assertTrue(screen.seekBarOpen);
		// The controls are hidden: a touch there is no longer a button's
		assertTrue(screen.isInside(shape.centerX(), shape.centerY()));

		seek(25);
		int strong = activity.editBitmap.getPixel(3, 10);
		assertEquals(25, screen.blurLevel);
		assertFalse(screen.saved);

		// Going lower sets blurReset and restarts from the original, so at 0 the corner pixel is
		// sharp again, and it differs from the value at 25.
		seek(0);
		assertTrue(screen.blurReset);
		assertEquals(0, screen.blurLevel);
		assertTrue(sharp(3, 10));
		assertNotEquals(strong, activity.editBitmap.getPixel(3, 10));

		assertTrue(screen.onBackPressed());
		// Lets the posted hide of the seek bar run before its visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.seekBarLayout.getVisibility());
		assertFalse(screen.isInside(shape.centerX(), shape.centerY()));
		assertFalse(screen.onBackPressed());
	}

	@Test
	public void mosaicPutsTheOutsideInBlocks() throws Exception {
		FocusScreen screen = open();
		Host.tap(activity, 2);
		assertEquals(2, activity.mode);
		seek(9);

		// Block size 1 x (9 + 1) for a picture under 600 px: columns 0 to 9 are one block, over
		// a black and a white stripe
		for (int x = 1; x < 10; x++)
			assertEquals(activity.editBitmap.getPixel(0, 3), activity.editBitmap.getPixel(x, 3));
		// Column 10 starts the next block, over a stripe of the other colour.
		assertNotEquals(activity.editBitmap.getPixel(9, 3), activity.editBitmap.getPixel(10, 3));
		assertTrue(sharp(100, 50));
		assertEquals(9, screen.mosaicLevel);
	}

	@Test
	public void blendingSoftensTheEdge() throws Exception {
		// Selection (100, 50, 300, 150)
		FocusScreen screen = open(400, 200);
		assertTrue(sharp(103, 100));

		Host.tap(activity, 3);
		// The maximum is 200 / 32 - 1 = 6 - 1 = 5 for this 400x200 picture.
		assertEquals(200 / 32 - 1, ((SeekBar) activity.seekBarLayout.findViewById(R.id.seekbar)).getMax());
		seek(1);

		assertEquals(1, screen.blendLevel);
		// At level 1 the half-size mask widens the soft edge, so a point 3 px inside the left side
		// is no longer sharp, while the centre stays sharp.
		assertFalse(sharp(103, 100));
		assertTrue(sharp(200, 100));
	}

	@Test
	public void theRectangleKeepsItsCornerSharp() throws Exception {
		open();
		// (53, 28) lies inside the rectangle but outside the oval, so it is blurred.
		assertFalse(sharp(53, 28));

		Host.tap(activity, 4);

		assertTrue(activity.assetLoader.rectangular);
		assertTrue(sharp(53, 28));
		// x 48 is left of the selection's left edge at 50, so it stays blurred.
		assertFalse(sharp(48, 28));
	}

	@Test
	public void blursReachTheirRadiusAndKeepFlatPicturesFlat() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int blur = 0; blur < 2; blur++) {
			// A black 41x5 strip with one white column at x 20.
			Bitmap line = Bitmap.createBitmap(41, 5, Bitmap.Config.ARGB_8888);
			line.eraseColor(Color.BLACK);
			for (int y = 0; y < 5; y++)
				line.setPixel(20, y, Color.WHITE);
			activity.image = new ManagedBitmap(line, line.getConfig(), "", true);
			Task task = blur == 0 ? new StackBlur(activity.image) : new RenderScriptBlur(activity);
			task.setProgress(2);
			// Radius 2 carries some white two columns away, at x 22, while x 35 stays black.
			int blurred = activity.image.argbCopy.getPixel(22, 2);
			assertNotEquals(Color.BLACK, blurred);
			assertEquals(Color.BLACK, activity.image.argbCopy.getPixel(35, 2));
			// Each call blurs the original again, so the same radius gives the same picture
			task.setProgress(2);
			assertEquals(blurred, activity.image.argbCopy.getPixel(22, 2));

			// A flat colour must stay the same everywhere, edge pixels included, at radius 10.
			Bitmap flat = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
			flat.eraseColor(0xff336699);
			activity.image = new ManagedBitmap(flat, flat.getConfig(), "", true);
			task = blur == 0 ? new StackBlur(activity.image) : new RenderScriptBlur(activity);
			task.setProgress(10);
			assertEquals(0xff336699, activity.image.argbCopy.getPixel(0, 0));
			assertEquals(0xff336699, activity.image.argbCopy.getPixel(15, 29));
		}
	}

	@Test
	public void refreshRestoresTheOriginal() {
		Bitmap original = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		original.eraseColor(Color.BLUE);
		ManagedBitmap image = new ManagedBitmap(original, original.getConfig(), "", true);
		// The copy is painted red so refresh can be seen restoring the blue original.
		image.argbCopy.eraseColor(Color.RED);

		image.refresh();

		assertEquals(10, image.argbCopy.getWidth());
		assertEquals(Color.BLUE, image.argbCopy.getPixel(5, 5));
	}

	@Test
	public void theMaskScalesBackOntoTheSelection() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		OverlayRenderer overlay = activity.assetLoader;
		Bitmap original = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		original.eraseColor(Color.BLUE);
		ManagedBitmap image = new ManagedBitmap(original, original.getConfig(), "", true);
		image.argbCopy.eraseColor(Color.RED);
		Bitmap target = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		overlay.setTargetBitmap(target);
		overlay.resize(200, 100);
		overlay.rectangular = true;
		overlay.originalRect.set(40, 20, 120, 60);
		// A 100x50 mask stretched over the 200x100 target: points 5 px inside the rectangle (40,
		// 20, 120, 60) show the blue original, and points 5 px outside show the red copy.
		overlay.maskSrcRect.set(0, 0, 100, 50);

		overlay.renderMask(false);
		overlay.drawBitmapAt(image, 0, 0, false);

		assertEquals(Color.BLUE, target.getPixel(45, 25));
		assertEquals(Color.BLUE, target.getPixel(115, 55));
		assertEquals(Color.RED, target.getPixel(35, 25));
		assertEquals(Color.RED, target.getPixel(125, 55));
	}

	@Test
	public void aRoundedBoxIsFilledWithItsAlpha() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bitmap box = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);

		activity.assetLoader.drawRoundedBox(new Canvas(box), 0, 0, 40, 40, Color.WHITE, Color.BLACK, 0x80);

		// The fill takes the given alpha, 0x80, at the box's centre.
		assertEquals(0x80, Color.alpha(box.getPixel(20, 20)));
	}

	@Test
	public void mosaicBlocksGrowWithPictureSizeAndFactor() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bitmap original = Bitmap.createBitmap(1200, 6, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 1200; x++)
			for (int y = 0; y < 6; y++)
				original.setPixel(x, y, Color.rgb(x % 256, 0, 0));
		ManagedBitmap image = new ManagedBitmap(original, original.getConfig(), "", true);

		// 1200 px gives 3 px a block; factor 2 makes it 6
		activity.assetLoader.applyMosaic(image, 2);
		for (int x = 1; x < 6; x++)
			assertEquals(image.argbCopy.getPixel(0, 0), image.argbCopy.getPixel(x, 0));
		assertNotEquals(image.argbCopy.getPixel(5, 0), image.argbCopy.getPixel(6, 0));

		activity.assetLoader.applyMosaic(image, 1);
		// With factor 1 the blocks are 3 px wide, and pixel (7, 3) keeps its original value.
		assertEquals(original.getPixel(7, 3), image.argbCopy.getPixel(7, 3));
	}
}
