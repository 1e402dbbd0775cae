/*
 * create ignores the context, and destroy only sets a flag.
 */
package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the RenderScript support library, which can't be had here: a context for the
 * allocations and the blur intrinsic, which run on the CPU.
 */
public class RenderScript {
	boolean destroyed = false;

	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	public void destroy() {
		destroyed = true;
	}
}
