/*
 * Abstract base for an app screen bound to the MainActivity it is given, declaring lifecycle,
 * update/render and input callbacks. FocusTouchListener calls isInside to pick its touch mode and
 * onDoubleTap for some multi-pointer events.
 */
package com.dranolio.framework.screen;

import android.graphics.Canvas;

import com.dranolio.focuser.MainActivity;

public abstract class Screen {

	protected final MainActivity activity;
	
	public Screen(MainActivity activity) {
		
		this.activity = activity;
	}

	public abstract void update(float deltaTime);
	public abstract void render(Canvas canvas);
	public abstract void pause();
	public abstract void resume();
	public abstract void dispose();
	public abstract void onKeyDown(int keyCode);
	public abstract boolean onBackPressed();
	public abstract void onTouchDown(int x, int y);
	public abstract void onTouchUp(int x, int y);
	public abstract void onTouchMove(int x, int y);
	public abstract void onDoubleTap(int x, int y);
	public abstract void onZoom(float scale);
	public abstract boolean isInside(int x, int y);
}
