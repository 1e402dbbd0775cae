/*
 * Draws a source rectangle of a bitmap into its own destination rectangle with a filtered,
 * anti-aliased paint, and can add a red diagonal on top. It also tracks opacity through the
 * paint's alpha, a lock flag and a one-step diagonal offset.
 */
package com.dranolio.focuser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapLayer {
	Paint paint;
	Bitmap bitmap;
	Rect dst,src,scratch;
	public static int SHIFT=5;
	public boolean showCross=false;
	public int level=0;
	private boolean shifted=false;
	public boolean locked=false;
	
	public BitmapLayer(Bitmap bitmap,Rect dst,Rect src,int level) {
		this.bitmap = bitmap;
		// The constructor copies both rectangles into new ones, so shifting dst never moves the
		// caller's Rect.
		this.dst = new Rect();
		this.src = new Rect();
		this.level=level;
		this.scratch = new Rect();

		this.dst.set(dst);
		this.src.set(src);
		
		paint = new Paint();   
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);    
		
		
	}
	
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, src,dst, paint);
		
		if (showCross) {
			// For a 100x100 dst centred at (50,50), the offset is 28, so the line runs from
			// (78,22) to (22,78).
			int angleDivX=(int)(dst.width()*0.28f);
			int angleDivY=(int)(dst.height()*0.28f);
			int sx=dst.centerX()+angleDivX;
			int sy=dst.centerY()-angleDivY;
			int ex=dst.centerX()-angleDivX;
			int ey=dst.centerY()+angleDivY;	

			// setColor also sets alpha from RED, so the alpha is saved and restored to keep a
			// translucent layer translucent.
			int curAlpha=paint.getAlpha();
			paint.setColor(Color.RED);
			paint.setAlpha(curAlpha);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(2);
			canvas.drawLine(sx,sy, ex, ey, paint);
		}
	}

	/**
	 * A layer counts as settled only when it is fully opaque and unlocked.
	 */
	public boolean isSettled() {
		return paint.getAlpha()==255&&!locked;
	}
	public void shift() {
		// The flag lets repeated calls move dst by SHIFT only once; unshift undoes exactly that
		// one step.
		if(shifted) return;
		shifted=true;
		dst.offset(SHIFT, SHIFT);
}
	public void unshift() {
		if(shifted) {
			shifted=false;
			dst.offset(-SHIFT, -SHIFT);
		}
	}
public void unlock() {
	locked=false;
}
	public void lock() {
		locked=true;
	}

	public boolean isShifted() {
		return shifted;
	}

	public void setOpaque() {
		paint.setAlpha(255);
	}

	public void setTranslucent() {
		paint.setAlpha(64);
	}

}
