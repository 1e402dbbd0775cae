/*
 * Returns the pinch span for each axis. Before Honeycomb the per-axis getters don't exist, so both
 * axes fall back to the combined span.
 */
package com.dranolio.focuser;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ScaleGestureCompat {
	public static float getSpanX(ScaleGestureDetector detector) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? detector.getCurrentSpanX() : detector.getCurrentSpan();
	}
	
	public static float getSpanY(ScaleGestureDetector detector) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? detector.getCurrentSpanY() : detector.getCurrentSpan();
	}
}
