package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener (the real SDK can't be had here): a() reports an ad closed,
 * b() an ad loaded.
 */
public abstract class AdListener {
	public void a() {
	}

	public void b() {
	}
}
