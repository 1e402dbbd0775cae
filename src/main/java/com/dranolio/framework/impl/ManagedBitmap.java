/*
 * Pairs a source bitmap with a mutable ARGB_8888 working copy that other code draws effects into,
 * and falls back to smaller copies when a full copy can't be made. Both constructors and refresh()
 * go through updateCopy, which chooses between a full copy and a scaled redraw made by
 * createScaledCopy.
 */
package com.dranolio.framework.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class ManagedBitmap {
	public Bitmap original;
	public String label = "";
	public Bitmap argbCopy = null;
	Bitmap.Config config;
	private boolean copyPending = true;

	public ManagedBitmap(Bitmap bitmap, Bitmap.Config config, String label, boolean createCopy) {
		original = bitmap;
		this.config = config;
		this.label = label;

		// Without createCopy, argbCopy stays null until refresh() is called.
		if(createCopy) {
			updateCopy();
		}
	}

	public ManagedBitmap(Bitmap bitmap, Bitmap.Config config, boolean createCopy) {
		original = bitmap;
		this.config = config;
		if(createCopy) {
			updateCopy();
		}
	}

	public int getWidth() {
		return original.getWidth();
	}

	public Bitmap getOriginal() {
		return original;
	}

	public Bitmap getArgbCopy() {
		return argbCopy;
	}

	public void refresh() {
		updateCopy();
	}

	public int getHeight() {
		return original.getHeight();
	}

	public void recycle() {
		original.recycle();
		argbCopy.recycle();
	}

	private void updateCopy() {
		try {
			// copyPending stays true unless the copy comes back as RGB_565, so normally every
			// refresh makes a fresh full-size copy; after that case, later refreshes make
			// half-size copies.
			if(copyPending) {
                if(argbCopy != null) {
                    argbCopy.recycle();
                    argbCopy = null;
                }

                argbCopy = original.copy(Bitmap.Config.ARGB_8888, true);
                if(argbCopy.getConfig() == Bitmap.Config.RGB_565) {
                    createScaledCopy(1);
                    copyPending = false;
                }
            } else {
                createScaledCopy(2);
            }
		} catch(Exception e) {
			// Copying failed (e.g. out of memory); retry at a quarter of the size
			createScaledCopy(4);
		}
	}

	/**
	 * Draws the whole original, filtered, into a new bitmap with each dimension divided by factor;
	 * SRC mode overwrites pixels instead of blending. For example, factor 4 turns 4000x3000 into
	 * 1000x750.
	 */
	private void createScaledCopy(int factor) {
		if(argbCopy != null) {
			argbCopy.recycle();
			argbCopy = null;
		}

		argbCopy = Bitmap.createBitmap(original.getWidth() / factor, original.getHeight() / factor, Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		Rect srcRect = new Rect(0, 0, argbCopy.getWidth(), argbCopy.getHeight());
		Canvas canvas = new Canvas(argbCopy);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint.setFilterBitmap(true);

		canvas.drawBitmap(original, null, srcRect, paint);
	}
}
