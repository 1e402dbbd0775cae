package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner: a plain View that the layout inflates. Loading reports
 * loaded to the listener.
 */
public class AdView extends View {
	private AdListener listener;
	boolean paused = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignores the request, fetches nothing and reports loaded at once.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null)
			listener.onAdLoaded();
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}
}
