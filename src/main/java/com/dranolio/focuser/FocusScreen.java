/*
 * Drives the editing screen from the render loop. update redoes the layout when the view size
 * changes, runs one pending state step (a new picture or a slider change), resets state to Ready
 * and feeds queued pointers to onPointer. A touch either presses a toolbar control, whose release
 * runs onKeyDown on the UI thread, or drags the selection. The selection is kept in picture pixels
 * in originalRect; onZoom maps it to screen pixels in selectionRect, and compose redraws the edit
 * bitmap through the mask. Actions that need a permission set awaitingResult and resume through
 * startAction.
 */
package com.dranolio.focuser;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dranolio.framework.impl.AndroidFastRenderView;
import com.dranolio.framework.impl.OverlayRenderer;
import com.dranolio.framework.screen.Screen;
import com.dranolio.framework.screen.TouchPoints;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The editing screen: the picture with a sharp selection and the effect around it, and a toolbar
 * whose buttons carry their action codes (1 Blur, 2 Mosaic, 3 Blend, 4 Shape, 5 Gallery, 6 Camera,
 * 7 Photos, 8 Files, 9 Save, 10 Share, 11 Sound). onKeyDown runs an action.
 */
public class FocusScreen extends Screen implements FocusTouchListener.FocusCallback {

	/**
	 * Other code sets state to request work; update performs one step for it and then returns it
	 * to Ready.
	 */
	public enum ScreenState { Ready, Update, Slider }

	/**
	 * Indexed by code - 1, so code 3 gets "Blend".
	 */
	private static final String[] LABELS = { "Blur", "Mosaic", "Blend", "Shape", "Gallery", "Camera", "Photos", "Files", "Save", "Share", "Sound" };
	private static final int COLUMNS = 4;
	// Side of one cell in the icon and minis atlases; code n is cell n - 1.
	private static final int ATLAS_CELL = 48;
	// Handles in drawSelection's order as (column, row) of the selection: 0 left/top, 1 middle,
	// 2 right/bottom. The last, the centre, moves the selection.
	private static final int[][] HANDLES = { {0, 0}, {1, 0}, {2, 0}, {0, 1}, {2, 1}, {0, 2}, {1, 2}, {2, 2}, {1, 1} };
	/**
	 * MOVE is the index of the centre entry in HANDLES, so handleAt returns the same value for the
	 * centre handle and for a touch elsewhere inside the selection.
	 */
	private static final int MOVE = 8;

	public ScreenState state = ScreenState.Ready;
	public int blendLevel = 0;
	public int blurLevel = 10;
	/**
	 * applySlider copies this into blurLevel, so blurLevel only changes when a Slider step runs.
	 */
	public int blurSteps = 10;
	/**
	 * When set, the next blur step starts again from the original picture before blurring to
	 * blurSteps.
	 */
	public boolean blurReset = false;
	public int mosaicLevel = 4;
	public boolean saved = false;
	public boolean seekBarOpen = false;
	public boolean awaitingResult = false;

	private final AndroidFastRenderView renderView;
	private final OverlayRenderer overlay;
	private final List<CheckableButton> buttons = new ArrayList<CheckableButton>();
	private final List<BitmapLayer> minis = new ArrayList<BitmapLayer>();
	/**
	 * The screen rectangle the picture was fitted to; onTouchMove animates the view back to it.
	 */
	private final RectF fitRect = new RectF();
	/**
	 * The selection as it was at finger-down; drag always starts again from it, so rounding does
	 * not build up over many moves.
	 */
	private final Rect dragStart = new Rect();
	private boolean loaded = false;
	private boolean controlsVisible = true;
	/**
	 * -1 never equals a real view size, so the first update always runs layoutControls.
	 */
	private int layoutWidth = -1;
	private int layoutHeight = -1;
	private int toolbarTop;
	/**
	 * 0 means no control is held, since control codes start at 1.
	 */
	private int pressedCode = 0;
	/**
	 * -1 means no drag; otherwise an index into HANDLES, with MOVE for the whole selection.
	 */
	private int dragHandle = -1;
	private int downX, downY;

	public FocusScreen(MainActivity activity) {
		super(activity);
		renderView = activity.renderView;
		overlay = activity.assetLoader;
		activity.touchListener.setCallback(this);
	}

	@Override
	public void update(float deltaTime) {
		if (renderView.getWidth() != layoutWidth || renderView.getHeight() != layoutHeight)
			layoutControls();

		if (state == ScreenState.Update)
			showPicture();
		else if (state == ScreenState.Slider)
			applySlider();
		// Reset after a single step, so a requested Update or Slider runs once. A request made
		// after this line waits for the next update.
		state = ScreenState.Ready;

		// Pointers are handled after the state step, so a tap acts on the picture and layout just
		// prepared.
		List<TouchPoints.TouchPoint> points = activity.touchListener.drainPointers();
		for (int i = 0; i < points.size(); i++)
			onPointer(points.get(i));
	}

	public void refreshView() {
		// Runs the frame step at once with a zero time step, then asks the view to redraw.
		update(0);
		renderView.invalidate();
	}

	/**
	 * A new picture: a fresh blur task, a selection in its middle, the picture fitted above the
	 * toolbar and the effect composed around the selection.
	 */
	private void showPicture() {
		// The running task is stopped before loadTask is replaced, so two blur tasks never work on
		// the image together.
		activity.stopLoadTask();
		try {
			activity.loadTask = new RenderScriptBlur(activity);
		} catch (Throwable e) {
			// RenderScript can't be created on this device
			activity.loadTask = new StackBlur(activity.image);
		}
		int width = activity.image.getWidth();
		int height = activity.image.getHeight();
		// The selection starts as the middle half of the picture: a 200x100 picture gets (50, 25,
		// 150, 75).
		overlay.originalRect.set(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
		loaded = true;
		saved = false;
		// loaded is already true here, so the layout adds the editing buttons and fits the picture
		// before the effect is drawn.
		layoutControls();
		applyEffect();
		compose();
	}

	/**
	 * Lays the buttons out in rows at the bottom, above the banner, and fits the picture in the
	 * area above them.
	 */
	private void layoutControls() {
		layoutWidth = renderView.getWidth();
		layoutHeight = renderView.getHeight();
		View banner = activity.findViewById(R.id.adView);
		// When the banner view exists and is visible, its height is taken off the bottom so the
		// toolbar sits above it.
		int bottom = layoutHeight - (banner != null && banner.getVisibility() == View.VISIBLE ? banner.getHeight() : 0);
		boolean photos = AppUtils.isPackageInstalled(activity.getPackageManager(), "com.google.android.apps.photos");

		List<Integer> codes = new ArrayList<Integer>();
		for (int code = 1; code <= 11; code++) {
			// Before a picture is loaded, only the open codes 5 to 8 and sound 11 pass. Code 7
			// passes only when the package checked above is installed, so without it the list is
			// 5, 6, 8, 11.
			if ((loaded || (code >= 5 && code <= 8) || code == 11) && (code != 7 || photos))
				codes.add(code);
		}

		int cellWidth = layoutWidth / COLUMNS;
		int cellHeight = (int) AppUtils.dpToPx(activity, 48);
		int padding = (int) AppUtils.dpToPx(activity, 2);
		// The row count is the code count divided by COLUMNS, rounded up. Eleven codes give 3
		// rows, so toolbarTop is three cell heights above bottom.
		toolbarTop = bottom - ((codes.size() + COLUMNS - 1) / COLUMNS) * cellHeight;

		buttons.clear();
		minis.clear();
		for (int i = 0; i < codes.size(); i++) {
			int code = codes.get(i);
			Rect bounds = new Rect(0, 0, cellWidth, cellHeight);
			// Controls fill the rows left to right: the fifth control (i = 4) goes to column 0 of
			// the second row.
			bounds.offset((i % COLUMNS) * cellWidth, toolbarTop + (i / COLUMNS) * cellHeight);
			bounds.inset(padding, padding);
			// Atlas cells run left to right by code, so code 4 reads x 144 to 192 of the top row.
			Rect source = new Rect((code - 1) * ATLAS_CELL, 0, code * ATLAS_CELL, ATLAS_CELL);
			if (code <= 2 || code == 11) {
				// The minis and the sound icon are square
				int half = bounds.height() / 2;
				// The bounds shrink to a square of the inset cell height, centred in the cell.
				bounds.set(bounds.centerX() - half, bounds.top, bounds.centerX() + half, bounds.bottom);
			}
			if (code <= 2) {
				// Codes 1 and 2 become minis whose level is the code; controlAt and press match it
				// against codes, and render against activity.mode.
				minis.add(new BitmapLayer(ImageHolder.minis.original, bounds, source, code));
			} else {
				buttons.add(new CheckableButton(ImageHolder.icons.original, ImageHolder.buttonBackground.original, bounds, source, code, LABELS[code - 1]));
			}
		}

		if (loaded)
			fit();
	}

	private void fit() {
		int width = activity.image.getWidth();
		int height = activity.image.getHeight();
		// The scale is the smaller ratio, so the whole picture fits above the toolbar. A 200x100
		// picture in a 400-wide, 300-high area gets min(2, 3) = 2 and shows 400x200, with top (300
		// - 200) / 2 = 50.
		float scale = Math.min(layoutWidth / (float) width, toolbarTop / (float) height);
		float left = (layoutWidth - width * scale) / 2;
		float top = (toolbarTop - height * scale) / 2;

		fitRect.set(left, top, left + width * scale, top + height * scale);
		renderView.srcRect.set(0, 0, width, height);
		renderView.imageRect.set(fitRect);
		renderView.showBitmap = true;
		// The fitted rectangle changed, so the screen selection is mapped again.
		onZoom(0);
	}

	/**
	 * Fills the image's ARGB copy with the current mode's effect over the whole picture.
	 */
	private void applyEffect() {
		if (activity.mode == 2) {
			// The level is offset by one, so slider value 0 still gives a mosaic factor of 1.
			overlay.applyMosaic(activity.image, mosaicLevel + 1);
		} else {
			// The copy is restored to the original first, so the blur is applied to the picture
			// and not to an earlier effect.
			activity.image.refresh();
			activity.setTaskProgress(blurLevel);
		}
	}

	private void applySlider() {
		// In blending mode the effect copy stays as it is; only compose runs, using the new
		// blendLevel.
		if (!activity.blendingMode) {
			if (activity.seekMode == 0) {
				// A lower value can't be reached by blurring more, so it starts from the original
				if (blurReset)
					activity.image.refresh();
				blurLevel = blurSteps;
				activity.setTaskProgress(blurLevel);
			} else if (activity.seekMode == 1) {
				overlay.applyMosaic(activity.image, mosaicLevel + 1);
			}
		}
		compose();
	}

	/**
	 * Draws the picture into the edit bitmap: sharp inside the selection, the effect outside. The
	 * mask is rendered at 1/(blendLevel + 1) of the picture, so stretching it back widens its soft
	 * edge.
	 */
	private void compose() {
		// With blendLevel 1, a 200x100 picture gets a 100x50 mask; a larger level means a smaller
		// mask and a wider soft edge.
		int divisor = blendLevel + 1;
		overlay.maskSrcRect.set(0, 0, activity.image.getWidth() / divisor, activity.image.getHeight() / divisor);
		overlay.renderMask(true);
		overlay.clear(0);
		overlay.drawBitmapAt(activity.image, 0, 0, false);
	}

	private void onPointer(TouchPoints.TouchPoint point) {
		if (point.action == MotionEvent.ACTION_DOWN) {
			// Controls are tested first, so a button lying over the selection takes the touch.
			pressedCode = controlAt(point.x, point.y);
			if (pressedCode != 0) {
				press(pressedCode, true);
				if (activity.soundOn)
					ImageHolder.click.play();
			} else if (loaded) {
				dragHandle = handleAt(point.x, point.y);
				downX = point.x;
				downY = point.y;
				// Without this copy, drag would have no starting rectangle to reapply the finger
				// travel to.
				dragStart.set(overlay.originalRect);
			}
		} else if (point.action == MotionEvent.ACTION_MOVE) {
			if (dragHandle >= 0)
				drag(point.x - downX, point.y - downY);
		} else if (point.action == MotionEvent.ACTION_UP) {
			if (pressedCode != 0) {
				final int code = pressedCode;
				press(code, false);
				pressedCode = 0;
				// The action runs only if the finger is lifted on the same control; sliding off
				// cancels it.
				if (controlAt(point.x, point.y) == code) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// When an interstitial can be shown, the code goes to showInterstitial
							// and onKeyDown is not called here.
							if (activity.canShowAd())
								activity.showInterstitial(code);
							else
								onKeyDown(code);
						}
					});
				}
			} else if (dragHandle >= 0) {
				dragHandle = -1;
				// The edit bitmap is redrawn only at release; during the drag, onZoom updates just
				// the on-screen rectangle.
				compose();
				saved = false;
			}
		}
	}

	/**
	 * Moves the selection, or one side or corner of it, by the finger's travel since it went down,
	 * keeping it at least FocusTouchListener.minSize on screen.
	 */
	private void drag(int dx, int dy) {
		// Screen pixels per picture pixel. At scale 2, a 30 px finger move becomes round(30 / 2) =
		// 15 picture pixels.
		float scale = renderView.imageRect.width() / renderView.srcRect.width();
		int x = Math.round(dx / scale);
		int y = Math.round(dy / scale);
		// Rounded up, so the on-screen size never drops below minSize after scaling back.
		int min = (int) Math.ceil(activity.touchListener.minSize / scale);
		Rect rect = overlay.originalRect;
		rect.set(dragStart);

		if (dragHandle == MOVE) {
			// The whole rectangle is offset; its size is unchanged.
			rect.offset(x, y);
		} else {
			int[] handle = HANDLES[dragHandle];
			// The left edge may not pass right - min: with right 150 and min 10, left stays at or
			// below 140. The other three edges follow the same rule mirrored.
			if (handle[0] == 0)
				rect.left = Math.min(rect.left + x, rect.right - min);
			else if (handle[0] == 2)
				rect.right = Math.max(rect.right + x, rect.left + min);
			if (handle[1] == 0)
				rect.top = Math.min(rect.top + y, rect.bottom - min);
			else if (handle[1] == 2)
				rect.bottom = Math.max(rect.bottom + y, rect.top + min);
		}
		onZoom(0);
	}

	private int handleAt(int x, int y) {
		// Hit tests use the screen rectangle, since touch coordinates are in screen pixels.
		Rect rect = overlay.selectionRect;
		int[] xs = { rect.left, rect.centerX(), rect.right };
		int[] ys = { rect.top, rect.centerY(), rect.bottom };
		float reach = AppUtils.dpToPx(activity, 16);
		for (int i = 0; i < HANDLES.length; i++) {
			// Each handle reacts within a square 16 dp each way. The first match in HANDLES order
			// wins, so corners and sides come before the centre.
			if (Math.abs(x - xs[HANDLES[i][0]]) <= reach && Math.abs(y - ys[HANDLES[i][1]]) <= reach)
				return i;
		}
		return rect.contains(x, y) ? MOVE : -1;
	}

	private int controlAt(int x, int y) {
		if (controlsVisible) {
			// Hidden controls never match, so the method returns 0 and the touch falls through to
			// the picture.
			for (BitmapLayer mini : minis) {
				if (mini.dst.contains(x, y))
					return mini.level;
			}
			for (CheckableButton button : buttons) {
				if (button.bounds.contains(x, y))
					return button.index;
			}
		}
		return 0;
	}

	private void press(int code, boolean down) {
		for (BitmapLayer mini : minis) {
			if (mini.level == code) {
				// Every control carrying the code changes, minis and buttons alike.
				if (down)
					mini.shift();
				else
					mini.unshift();
			}
		}
		for (CheckableButton button : buttons) {
			if (button.index == code) {
				if (down)
					button.press();
				else
					button.release();
			}
		}
	}

	@Override
	public void render(Canvas canvas) {
		if (loaded)
			overlay.drawSelection(canvas);
		if (!controlsVisible)
			return;

		for (BitmapLayer mini : minis) {
			// Only the mini for the current mode is drawn opaque; the others are drawn
			// translucent.
			if (mini.level == activity.mode)
				mini.setOpaque();
			else
				mini.setTranslucent();
			mini.draw(canvas);
		}
		for (CheckableButton button : buttons) {
			if (button.index == 11) {
				// The sound button is marked while sound is off.
				button.marked = !activity.soundOn;
				button.drawMark(canvas);
			} else {
				button.drawLabel(canvas);
			}
		}
	}

	@Override
	public void onKeyDown(int keyCode) {
		switch (keyCode) {
			case 1:
			case 2:
				// Choosing the current mode again skips recomputing the effect and only opens the
				// seek bar.
				if (activity.mode != keyCode) {
					activity.mode = keyCode;
					applyEffect();
					compose();
					saved = false;
				}
				// Blur (code 1) gives seekMode 0 and mosaic (code 2) gives seekMode 1, matching
				// applySlider.
				activity.seekMode = keyCode - 1;
				activity.showSeekBar();
				break;
			case 3:
				activity.blendingMode = true;
				activity.showSeekBar();
				break;
			case 4:
				overlay.rectangular = !overlay.rectangular;
				compose();
				saved = false;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				// The open actions need read access, and save and share need write access. Without
				// the permission the action waits for startAction.
				if (askPermission(Manifest.permission.READ_EXTERNAL_STORAGE, keyCode))
					activity.onPickAction(keyCode);
				break;
			case 9:
				if (askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, keyCode))
					save();
				break;
			case 10:
				// Share calls save only when the picture is not yet saved; if that save fails,
				// nothing is shared.
				if (askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, keyCode) && (saved || save()))
					activity.shareImage();
				break;
			case 11:
				activity.toggleSound();
				break;
		}
		renderView.invalidate();
	}

	/**
	 * True when the permission is held; otherwise it is asked for with the action's code, and the
	 * action waits for startAction.
	 */
	private boolean askPermission(String permission, int code) {
		// requestPermissionIfNeeded is read as true when the permission is already held, so
		// awaitingResult is set only when a request went out.
		awaitingResult = !activity.requestPermissionIfNeeded(permission, code);
		return !awaitingResult;
	}

	/**
	 * Runs the action that waited for a permission; only the first call after the grant runs it.
	 */
	public void startAction(int code) {
		// The flag is cleared before onKeyDown runs, so a second result for the same request does
		// nothing.
		if (awaitingResult && code > 0) {
			awaitingResult = false;
			onKeyDown(code);
		}
	}

	public void onPermissionGranted(int code) {
		startAction(code);
	}

	public void resetToReady() {
		// Drops any pending state step and any action waiting for a permission.
		state = ScreenState.Ready;
		awaitingResult = false;
	}

	/**
	 * Saves the edit bitmap as a JPEG in the public Pictures folder, named as capturePhoto names
	 * its files.
	 */
	private boolean save() {
		File file = activity.newPictureFile();

		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Quality 95. The stream is closed in finally even when compress throws.
				activity.editBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			activity.showMessage(R.string.something_went_wrong);
			return false;
		}

		// Kept so that shareImage can send the file just written.
		activity.photoFile = file;
		saved = true;
		activity.showMessage(R.string.image_saved);
		return true;
	}

	public void setControlsVisible(boolean visible) {
		controlsVisible = visible;
		// postInvalidate can be called from any thread, unlike invalidate.
		renderView.postInvalidate();
	}

	private void closeSeekBar() {
		seekBarOpen = false;
		activity.hideSeekBar();
		setControlsVisible(true);
	}

	public void onLayoutChanged() {
		layoutControls();
		renderView.invalidate();
	}

	public boolean requestRedraw() {
		// Without a picture there is nothing to compose, and false tells the caller so.
		if (!loaded)
			return false;
		compose();
		renderView.invalidate();
		return true;
	}

	@Override
	public boolean onBackPressed() {
		// Back closes an open seek bar first; false leaves the key to the caller.
		if (!seekBarOpen)
			return false;
		closeSeekBar();
		return true;
	}

	@Override
	public void onZoom(float scale) {
		if (!loaded)
			return;
		RectF image = renderView.imageRect;
		// With imageRect starting at 0 and 400 wide over a 200-wide source, s is 2, and
		// originalRect.left 50 maps to screen x 100.
		float s = image.width() / renderView.srcRect.width();
		Rect rect = overlay.originalRect;
		overlay.selectionRect.set(Math.round(image.left + rect.left * s), Math.round(image.top + rect.top * s),
				Math.round(image.left + rect.right * s), Math.round(image.top + rect.bottom * s));
	}

	@Override
	public boolean isInside(int x, int y) {
		// True only where no control lies and, once a picture is loaded, no handle or selection
		// interior.
		return controlAt(x, y) == 0 && !(loaded && handleAt(x, y) >= 0);
	}

	@Override
	public void onTouchDown(int x, int y) {
		// Any touch on the view closes an open seek bar.
		if (seekBarOpen)
			closeSeekBar();
	}

	@Override
	public void onTouchUp(int x, int y) {
	}

	/**
	 * Comes from a double tap: the picture goes back to its fitted place.
	 */
	@Override
	public void onTouchMove(int x, int y) {
		if (loaded) {
			// Animates imageRect back to the rectangle fit() chose.
			renderView.animateTo(fitRect, 0.25f, null);
			renderView.invalidate();
		}
	}

	@Override
	public void onDoubleTap(int x, int y) {
	}

	@Override
	public void onFling() {
		renderView.invalidate();
	}

	@Override
	public void onSettled() {
		// The view's motion has ended, so the screen selection is mapped from the final imageRect.
		onZoom(0);
		renderView.invalidate();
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
}
