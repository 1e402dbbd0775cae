/*
 * Draws the current screen, with an optional bitmap behind it, onto a SurfaceView in one of two
 * modes. In the first, a background thread started by start() loops update, zoom and render on a
 * locked surface canvas. In the second, the View system calls onDraw, and setRenderEnabled chooses
 * between the two. attachActivity must run first, because it creates the holder, paint, rectangles
 * and scroller that every other method uses. imageRect is the shared destination of the bitmap:
 * computeScroll moves it during a fling, updateAnimation reshapes it during animateTo, and every
 * draw path reads it.
 */
package com.dranolio.framework.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.OverScroller;

import com.dranolio.focuser.MainActivity;
import com.dranolio.framework.screen.Screen;

public class AndroidFastRenderView extends SurfaceView implements Runnable {
	SurfaceHolder holder;
	Thread renderThread = null;
	/**
	 * Volatile because start and stop write it on the calling thread while run() reads it on the
	 * render thread; clearing it is what ends the loop.
	 */
	volatile boolean running = false;

	MainActivity activity = null;
	public Bitmap bitmap;

	Paint paint;
	/**
	 * srcRect picks the part of the bitmap to draw and imageRect is where it lands in view
	 * coordinates; they are drawn only while showBitmap is true, which then also needs a non-null
	 * bitmap.
	 */
	public Rect srcRect;
	public RectF imageRect;
	public Rect clipRect;
	public boolean showBitmap = false;

	public OverScroller scroller;

	public boolean animating;
	public long animationTime;
	private float startLeft, startWidth, startTop;
	private float targetLeft, targetWidth, targetTop;
	private float elapsed;
	private float duration = .25f;
	AnimationListener listener = null;

	public AndroidFastRenderView(Context context) {
		super(context);
	}

	public AndroidFastRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AndroidFastRenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void attachActivity(MainActivity activity) {
		this.activity = activity;

		holder = getHolder();
		paint = new Paint();
		paint.setFilterBitmap(true);
		srcRect = new Rect();
		imageRect = new RectF();
		clipRect = new Rect();

		scroller = new OverScroller(activity);
		// With rendering disabled, stop() has no thread to end yet, and setWillNotDraw(false) lets
		// the View system call onDraw.
		setRenderEnabled(false);
	}

	public void drawFrame() {
		if(!holder.getSurface().isValid()) {
			return;
		}

		Screen screen = activity.getScreen();
		Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.DKGRAY);

		if(showBitmap) {
			canvas.drawBitmap(bitmap, srcRect, imageRect, paint);
		}

		screen.render(canvas);
		holder.unlockCanvasAndPost(canvas);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		if(scroller != null && scroller.computeScrollOffset()) {
			int scrollX = scroller.getCurrX();
			int scrollY = scroller.getCurrY();
			// These are the far edges of the image at the fling position. For example, an image
			// 500px wide at scrollX -450 ends at 50, which is under 64 and stops the fling, as
			// does scrollX 1020 on a view 1080px wide.
			int imageEndX = scrollX + (int) imageRect.width();
			int imageEndY = scrollY + (int) imageRect.height();

			// Stop flinging once less than 64px of the image would remain on screen
			if((scrollX > getWidth() - 64) || (scrollY > getHeight() - 64) || (imageEndX < 64) || (imageEndY < 64)) {
				scroller.forceFinished(true);
			} else {
				imageRect.offsetTo(scrollX, scrollY);
			}

			invalidate();
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// onDraw and the render thread must not both draw, so a View redraw while the thread runs
		// shuts the thread down and skips this frame.
		if(running) {
			stop();
			return;
		}

		if(animating) {
			float deltaTime = (System.nanoTime() - animationTime) / 1000000000.0f;
			animationTime = System.nanoTime();
			updateAnimation(deltaTime);
			invalidate();
		}

		activity.screen.onZoom(0);

		canvas.drawColor(Color.DKGRAY);
		if(showBitmap) {
            canvas.drawBitmap(bitmap, srcRect, imageRect, paint);
        }

		activity.screen.render(canvas);
	}

	@Override
	public void run() {
		long startTime = System.nanoTime();

		while(running) {
			if(!holder.getSurface().isValid()) {
				// This loops straight back until the surface becomes valid; startTime is kept, so
				// the first drawn frame's delta includes that wait.
				continue;
			}

			float deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
			startTime = System.nanoTime();

			activity.screen.update(deltaTime);
			activity.screen.onZoom(deltaTime);

			Canvas canvas = holder.lockCanvas();
			if(canvas != null) {
				canvas.drawColor(Color.DKGRAY);
				if(showBitmap) {
                    canvas.drawBitmap(bitmap, srcRect, imageRect, paint);
                }
				activity.screen.render(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void onDown(int x, int y) {
		Screen screen = activity.getScreen();
		screen.onTouchDown(x, y);
	}

	public void onUp(int x, int y) {
		Screen screen = activity.getScreen();
		screen.onTouchUp(x, y);
	}

	public void onMove(int x, int y) {
		Screen screen = activity.getScreen();
		screen.onTouchMove(x, y);
	}

	public void start() {
		if(running) {
			return;
		}

		running = true;
		renderThread = new Thread(this);
		renderThread.start();
	}

	public void stop() {
		if(!running) {
			return;
		}

		running = false;

		// join() runs only for a thread that is runnable or already finished. An
		// InterruptedException loops back to check the state again; otherwise the loop exits after
		// one pass.
		while(true) {
			try {
				Thread.State state = renderThread.getState();
				if(state == Thread.State.RUNNABLE || state == Thread.State.TERMINATED) {
					renderThread.join();
				} else {
					// Thread is not running yet; retry later on the UI thread
					post(new Runnable() {
						@Override
						public void run() {
							stop();
						}
					});
				}

				break;
			} catch(InterruptedException e) {}
		}
	}

	/**
	 * Only the left, top and width of rect are used, and the height is derived in updateAnimation.
	 * Progress advances only inside onDraw, so the animation plays only while drawing goes through
	 * the View system.
	 */
	public void animateTo(RectF rect, float duration, AnimationListener listener) {
		startLeft = imageRect.left;
		startTop = imageRect.top;
		startWidth = imageRect.width();

		targetLeft = rect.left;
		targetTop = rect.top;
		targetWidth = rect.width();

		elapsed = 0;
		this.duration = duration;
		animating = true;
		animationTime = System.nanoTime();
		this.listener = listener;
	}

	private void updateAnimation(float deltaTime) {
		elapsed += deltaTime;
		float alpha = elapsed / duration;
		// At the end the listener is notified before imageRect takes its final value, and alpha is
		// clamped to 1 so a frame that overshoots still lands exactly on the target.
		if(alpha >= 1) {
			animating = false;
			if(listener != null) {
				listener.onAnimationEnd();
			}

			alpha = 1;
		}

		// Smoothstep easing
		float interpolation = alpha * alpha * (3 - 2 * alpha);
		// Alpha 0.25 moves 0.0625 * 2.5 = 0.15625 of the way, and alpha 0.5 moves exactly half;
		// the motion starts and ends at zero speed.
		float newLeft = startLeft + (targetLeft - startLeft) * interpolation;
		float newTop = startTop + (targetTop - startTop) * interpolation;
		float newWidth = startWidth + (targetWidth - startWidth) * interpolation;
		// The height follows the image's proportions: a 4000x3000 image gives 0.75, so a width of
		// 800 yields a height of 600.
		float aspectRatio = activity.image.getHeight() / (activity.image.getWidth() * 1.0f);
		float newHeight = newWidth * aspectRatio;

		imageRect.set(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
	}

	public void setRenderEnabled(boolean enabled) {
		if(!enabled) {
			stop();
		}

		// Passing true makes the View skip onDraw so that only the render thread draws; passing
		// false hands drawing back to onDraw. Starting the thread is left to start().
		setWillNotDraw(enabled);
	}

	public interface AnimationListener {
		void onAnimationEnd();
	}
}
