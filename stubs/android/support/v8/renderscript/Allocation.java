/*
 * createFromBitmap ignores rs, mips and usage, and the pixels live in a Java int array.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for a RenderScript allocation: it holds a bitmap's pixels, copied in from a bitmap and
 * out to one.
 */
public class Allocation {
	public enum MipmapControl { MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE }

	public static final int USAGE_SCRIPT = 1;

	final int width;
	final int height;
	int[] pixels;

	Allocation(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
		Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
		allocation.copyFrom(bitmap);
		return allocation;
	}

	public void copyFrom(Bitmap bitmap) {
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void copyTo(Bitmap bitmap) {
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void destroy() {
		pixels = null;
	}
}
