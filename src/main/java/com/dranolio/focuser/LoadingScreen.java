/*
 * Loads the button bitmaps and click sound into ImageHolder on the first update, then asks the
 * activity to handle the incoming intent. The outcome comes back through onResult. On success it
 * loads the resolved image, or shows a toast and switches to a new FocusScreen if nothing
 * resolves; on failure it finishes the activity. The screen draws nothing and ignores touch and
 * key input.
 */
package com.dranolio.focuser;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dranolio.framework.impl.OverlayRenderer;
import com.dranolio.framework.screen.Screen;

public class LoadingScreen extends Screen {
	
	boolean assetsLoaded = false;

	public LoadingScreen(final MainActivity activity) {
		super(activity);
	}

	@Override
	public void update(float deltaTime) {

		// The flag makes loading and the intent hand-off happen once, even if update is called
		// repeatedly.
		if(!assetsLoaded) {
			
			OverlayRenderer overlayRenderer = activity.getAssetLoader();
			ImageHolder.icons = overlayRenderer.loadBitmap("image/buttons.png", Bitmap.Config.ARGB_4444, false);
			ImageHolder.minis = overlayRenderer.loadBitmap("image/minis.png", Bitmap.Config.ARGB_4444, false);
			ImageHolder.buttonBackground = overlayRenderer.loadBitmap("image/bar_on.png", Bitmap.Config.ARGB_4444, false);
			ImageHolder.click = new SoundEffect(activity, "audio/click.mp3");
			
			assetsLoaded = true;
			activity.handleIncomingIntent();
		}
	}
	
	public void onResult(boolean success) {

		if(success) {
			// pendingUri is replaced by its resolved form, and null means it could not be
			// resolved.
			activity.pendingUri = activity.resolveMediaUri(activity.pendingUri);
			
			if(activity.pendingUri != null) {
				activity.loadImage(activity.pendingUri);
			} else {
				activity.showToast(R.string.something_went_wrong);
					
				// The screen switch is posted to run on the UI thread through renderView. The new
				// screen gets one zero update and one zero zoom before the view is redrawn.
				activity.renderView.post(new Runnable() {
							
					@Override
					public void run() {
						activity.setScreen(new FocusScreen(activity));
						activity.getScreen().update(0f);
						activity.getScreen().onZoom(0f);
						activity.renderView.invalidate();
					}
				});
			}
		} else {
			// A failed result closes the activity.
			activity.finish();
		}
	}

	@Override
	public void render(Canvas canvas) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onZoom(float delta) {
	}

	@Override
	public boolean isInside(int x, int y) {
		return false;
	}

	@Override
	public void onKeyDown(int keyCode) {
	}

	@Override
	public void onDoubleTap(int x, int y) {
		
	}

	@Override
	public void onTouchDown(int x, int y) {
		
	}

	@Override
	public void onTouchMove(int x, int y) {
		
	}

	@Override
	public void onTouchUp(int x, int y) {
		
	}
}
