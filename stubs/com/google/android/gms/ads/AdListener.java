/*
 * Has only onAdClosed and onAdLoaded, fewer than the SDK's listener.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener (the real SDK can't be had here).
 */
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdLoaded() {
	}
}
