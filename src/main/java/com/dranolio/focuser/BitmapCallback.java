/*
 * Receives a decoded bitmap together with the MIME type read from its header.
 */
package com.dranolio.focuser;

import android.graphics.Bitmap;

public interface BitmapCallback {
	void onBitmapReady(Bitmap bitmap, String mimeType);
}
