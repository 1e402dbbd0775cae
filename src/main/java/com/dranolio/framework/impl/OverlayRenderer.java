/*
 * Composites bitmaps for display, drawing into a target bitmap given by setTargetBitmap and onto
 * canvases passed in: asset bitmaps, boxes and labels, the selection outline with its handles, an
 * opaque selection mask and a mosaic effect. resize creates the mask bitmap and the compositing
 * modes, so it must run before renderMask, or before drawBitmapAt with drawOriginal false.
 * renderMask turns originalRect into a black shape, and drawBitmapAt then shows the original
 * inside that shape and the ARGB copy outside it. bitmapPaint is shared, so each method sets the
 * style, colour, alpha or filtering it needs before drawing.
 */
package com.dranolio.framework.impl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dranolio.focuser.MainActivity;
import com.dranolio.focuser.AppUtils;

import java.io.IOException;
import java.io.InputStream;

// Draws bitmaps, the selection overlay, the selection mask and the mosaic effect
public class OverlayRenderer {
	Bitmap targetBitmap;
	Canvas targetCanvas;
	Bitmap maskBitmap = null;
	Canvas maskCanvas = null;
	PorterDuffXfermode clearMode = null;
	PorterDuffXfermode dstOutMode = null;
	PorterDuffXfermode dstOverMode = null;
	AssetManager assets;
	BlurMaskFilter outerBlur = null;
	BlurMaskFilter normalBlur = null;
	DashPathEffect dashEffect = new DashPathEffect(new float[] { 4.f, 8.f }, 0);

	Paint bitmapPaint;
	Paint fillPaint;
	Paint strokePaint;
	Rect scaledRect;
	Rect dstRect;
	RectF tempRectF;
	float strokeWidth, handleSize;

	public boolean enabled = false;
	public boolean rectangular = false;
	public Rect selectionRect;
	public Rect originalRect;
	/**
	 * Source region of the mask. resize resets it to the full mask, and renderMask scales
	 * originalRect by the ratio of its width to the mask's width.
	 */
	public Rect maskSrcRect;
	public int strokeColor = 0xff00ff00;

	public OverlayRenderer(AssetManager assets, MainActivity activity) {
		this.assets = assets;
		selectionRect = new Rect();
		originalRect = new Rect();
		maskSrcRect = new Rect();
		tempRectF = new RectF();
		bitmapPaint = new Paint();
		strokePaint = new Paint();
		fillPaint = new Paint();
		scaledRect = new Rect();
		dstRect = new Rect();
		normalBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);
		fillPaint.setFilterBitmap(true);
		fillPaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		strokePaint.setAntiAlias(true);
		outerBlur = new BlurMaskFilter(2, BlurMaskFilter.Blur.OUTER);

		strokeWidth = AppUtils.dpToPx(activity, 1.f);
		handleSize = AppUtils.dpToPx(activity, 8.f);
	}

	public void setTargetBitmap(Bitmap target) {
		targetBitmap = target;
		targetCanvas = new Canvas(target);
	}

	public ManagedBitmap loadBitmap(String assetName, Bitmap.Config bitmapConfig, boolean createCopy) {
		InputStream in = null;
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = bitmapConfig;

		try {
			in = assets.open(assetName);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			// decodeStream returns null instead of throwing for data it can't decode, so that case
			// becomes the same exception as a failed open.
			if (bitmap == null)
				throw new RuntimeException("Couldn't load bitmap from asset '" + assetName + "'");
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load bitmap from asset '" + assetName + "'");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The decoded bitmap's own config is passed on, and it may differ from the requested
		// inPreferredConfig.
		return new ManagedBitmap(bitmap, bitmap.getConfig(), createCopy);
	}

	public void clear(int clear_color) {
		// CLEAR mode makes every pixel transparent, so the colour argument has no effect on the
		// result.
		targetCanvas.drawColor(clear_color, PorterDuff.Mode.CLEAR);
	}

	public void drawRoundedBox(Canvas canvas, int x, int y, int width, int height, int borderColor, int fillColor, int alpha) {
		bitmapPaint.setStyle(Paint.Style.FILL);
		bitmapPaint.setColor(fillColor);
		// Alpha is set after the colour because setColor also replaces alpha; the border below
		// uses borderColor's own alpha, not this one.
		bitmapPaint.setAlpha(alpha);

		float left, right;
		left = x;
		right = x + width;
		float top, bottom;
		top = y;
		bottom = y + height;
		canvas.drawRoundRect(new RectF(left, top, right, bottom), 10, 10, bitmapPaint);

		bitmapPaint.setStyle(Paint.Style.STROKE);
		bitmapPaint.setColor(borderColor);
		bitmapPaint.setStrokeWidth(1);
		canvas.drawRoundRect(new RectF(left, top, right, bottom), 10, 10, bitmapPaint);
	}

	public void drawBitmapAt(ManagedBitmap source, int x, int y, boolean drawOriginal) {
		Bitmap dstBitmap = source.original;
		Bitmap srcBitmap = source.argbCopy;

		bitmapPaint.setAlpha(0xff);

		if(drawOriginal) {
			targetCanvas.drawBitmap(dstBitmap, x, y, bitmapPaint);
		} else {
			targetCanvas.drawBitmap(srcBitmap, x, y, bitmapPaint);

			// Cut the mask out of the copy, then fill the hole with the original behind it
			bitmapPaint.setXfermode(dstOutMode);
			// The mask is drawn at the origin rather than at x,y, at its own full size. DST_OUT
			// removes the copy wherever the mask is opaque, so the black shape from renderMask
			// becomes a hole.
			dstRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
			targetCanvas.drawBitmap(maskBitmap, maskSrcRect, dstRect, bitmapPaint);
			bitmapPaint.setXfermode(null);

			bitmapPaint.setXfermode(dstOverMode);
			// DST_OVER paints the original only behind what remains, so it shows through the hole
			// while the copy stays outside. After resize alone the mask is fully opaque, and the
			// original shows everywhere.
			targetCanvas.drawBitmap(dstBitmap, x, y, bitmapPaint);
			bitmapPaint.setXfermode(null);
		}
	}

	public void drawLabel(Canvas canvas, String text, int x, int y, int color, int size) {
		bitmapPaint.setColor(color);

		bitmapPaint.setStyle(Paint.Style.FILL);
		bitmapPaint.setTextSize(size);
        bitmapPaint.setTextAlign(Paint.Align.CENTER);
		bitmapPaint.setAntiAlias(true);

		canvas.drawText(text, x, y, bitmapPaint);
	}

	public void resize(int width, int height) {
		// A mask of the same size is reused without reallocating: it is refilled with opaque black
		// and its source region is reset.
		if(maskBitmap != null && width == maskBitmap.getWidth() && height == maskBitmap.getHeight()) {
			maskCanvas.drawARGB(0xff, 0, 0, 0);
			maskSrcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
			return;
		}

		if(maskBitmap != null) {
			maskBitmap.recycle();
		}

		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(maskBitmap);
		// The new mask is cleared and then filled with opaque black, so it covers everything until
		// renderMask runs.
		maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		maskCanvas.drawARGB(0xff, 0, 0, 0);
		maskSrcRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());

		if(clearMode == null) {
			clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		}

		if(dstOverMode == null) {
			dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
		}

		if(dstOutMode == null) {
			dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
		}
	}

	public void renderMask(boolean blur) {
		// Each call starts from a transparent mask, so only the newly drawn shape is opaque.
		maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.BLACK);

		// resize sets the two widths equal, giving 1. With 500 over 1000, a scale of 0.5 maps
		// originalRect (200,100,600,500) to (100,50,300,250).
		float scale = maskSrcRect.width() / (maskBitmap.getWidth() * 1.0f);
		if(scale != 1.0f) {
			int left = (int) (originalRect.left * scale);
			int top = (int) (originalRect.top * scale);
			int right = (int) (originalRect.width() * scale) + left;
			int bottom = (int) (originalRect.height() * scale) + top;

			scaledRect.set(left, top, right, bottom);
			tempRectF.set(scaledRect);
			if(blur) {
				// An 8px normal blur softens the shape's edge; it is removed afterwards because
				// fillPaint is reused.
				fillPaint.setMaskFilter(normalBlur);
			}

			if(rectangular) {
				maskCanvas.drawRect(tempRectF, fillPaint);
			} else {
				maskCanvas.drawOval(tempRectF, fillPaint);
			}

			if(blur) {
				fillPaint.setMaskFilter(null);
			}
		} else {
			scaledRect.set(originalRect);
			tempRectF.set(scaledRect);

			if(rectangular) {
				maskCanvas.drawRect(tempRectF, fillPaint);
			} else {
				maskCanvas.drawOval(tempRectF, fillPaint);
			}
		}
	}

	public void recycle() {
		if(maskBitmap != null) {
			maskBitmap.recycle();
		}
	}

	public void drawSelection(Canvas canvas) {
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		// A rectangular selection gets a solid outline; an oval one gets the oval plus a dashed
		// bounding box.
		if(rectangular) {
			canvas.drawRect(selectionRect, strokePaint);
		} else {
			tempRectF.set(selectionRect);
			canvas.drawOval(tempRectF, strokePaint);

			strokePaint.setPathEffect(dashEffect);
			canvas.drawRect(selectionRect, strokePaint);
			strokePaint.setPathEffect(null);
		}

		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(handleSize);

		// Eight resize handles around the selection plus one at its center
		float size = handleSize / 2;
		// Corner and side handles are pushed outward by half a handle so they sit just outside the
		// outline. The halves of width and height use integer division, so a width of 101 gives
		// 50.
		float[] points = {
				selectionRect.left - size, selectionRect.top - size, // 1
				selectionRect.left + selectionRect.width() / 2, selectionRect.top - size,
				selectionRect.right + size, selectionRect.top - size,
				selectionRect.left - size, selectionRect.top + selectionRect.height() / 2,
				selectionRect.right + size, selectionRect.top + selectionRect.height() / 2,
				selectionRect.left - size, selectionRect.bottom + size,
				selectionRect.left + selectionRect.width() / 2, selectionRect.bottom + size,
				selectionRect.right + size, selectionRect.bottom + size, // 8
				selectionRect.centerX(), selectionRect.centerY() };
		// With ROUND caps each point becomes a dot handleSize across. The dots are drawn twice:
		// first black with an OUTER blur, which leaves only a soft halo outside each dot, then in
		// strokeColor on top.
		strokePaint.setMaskFilter(outerBlur);
		strokePaint.setColor(Color.BLACK);
		canvas.drawPoints(points, strokePaint);

		strokePaint.setMaskFilter(null);
		strokePaint.setColor(strokeColor);
		canvas.drawPoints(points, strokePaint);
	}

	public void applyMosaic(ManagedBitmap bitmap, int factor) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap original = bitmap.getOriginal();
		Bitmap output = bitmap.getArgbCopy();

		// Factor 1 restores the output by copying the original unfiltered, which removes any
		// earlier mosaic.
		if(factor == 1) {
			Canvas canvas = new Canvas(output);
			bitmapPaint.setFilterBitmap(false);
			bitmapPaint.setAlpha(255);
			canvas.drawBitmap(original, 0, 0, bitmapPaint);
			bitmapPaint.setFilterBitmap(true);
			return;
		}

		// Block edge in pixels: a 4000x3000 bitmap gives a base of 10, so factor 2 makes 20 and
		// the original is shrunk to 200x150.
		int n = computeBlockSize(width, height) * factor;
		Bitmap mosaicBitmap = null;
		try {
			int mosaicWidth = (width / n);
			int mosaicHeight = (height / n);

			mosaicBitmap = Bitmap.createScaledBitmap(original, mosaicWidth, mosaicHeight, false);
			Canvas canvas = new Canvas(output);

			scaledRect.set(0, 0, mosaicWidth, mosaicHeight);
			dstRect.set(0, 0, width, height);

			bitmapPaint.setFilterBitmap(false);
			bitmapPaint.setAlpha(255);
			// Stretching the small bitmap back to full size with filtering off turns each of its
			// pixels into an n-by-n block; filtering is turned back on afterwards because
			// bitmapPaint is shared.
			canvas.drawBitmap(mosaicBitmap, scaledRect, dstRect, bitmapPaint);
			bitmapPaint.setFilterBitmap(true);

			mosaicBitmap.recycle();
		} catch(Exception e) {
			// Fall back to sampling pixel by pixel
			for(int y = 0; y < height; y++) {
				// Each pixel copies the top-left pixel of its block; with n at 20, row 47 samples
				// row 40.
				int maskY = y - (y % n);
				for(int x = 0; x < width; x++) {
					int maskX = x - (x % n);
					int pixel = original.getPixel(maskX, maskY);
					output.setPixel(x, y, pixel);
				}
			}
		}
	}

	private int computeBlockSize(int width, int height) {
		int maxDim = height > width ? height : width;
		// Rounds the longer side divided by 400 to the nearest whole number, with a floor of 1:
		// 1000 gives 3 (2.5 rounds up) and 100 gives 1.
		int n = (int) (maxDim / 400f + 0.5f);
		if(n < 1) {
			n = 1;
		}

		return n;
	}
}
