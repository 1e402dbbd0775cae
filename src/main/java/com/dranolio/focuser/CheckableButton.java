/*
 * Draws a button in one of two ways. drawLabel stretches a background bitmap, adds an optional
 * icon cut out by sourceRect, and writes a centred white label. drawMark draws the icon and a red
 * strike line when marked is true. press and release shift bounds down-right by the shared static
 * offset and back again, and the pressed flag keeps repeated calls from moving it twice. Both draw
 * methods share one Paint, so colour and stroke settings made in one stay set for the next.
 */
package com.dranolio.focuser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class CheckableButton {

	Rect bounds;
	Rect sourceRect;
	Bitmap icon;
	Bitmap background;
	String label;
	public int index = 0;
	public boolean marked = true;
	/**
	 * Shared by every button; changing it while a button is pressed makes release move that button
	 * back by a different amount.
	 */
	public static int offset = 5;
	
	/**
	 * Scratch rectangle that first holds the icon's destination and is then overwritten with the
	 * first character's text bounds.
	 */
	Rect textBounds;
	Paint paint;
	boolean pressed = false;
	
	public CheckableButton(Bitmap icon, Bitmap background, Rect bounds, Rect sourceRect, int index, String label) {
		
		this.bounds = bounds;
		this.sourceRect = sourceRect;
		this.icon = icon;
		this.background = background;
		this.index = index;
		this.label = label;
		this.textBounds = new Rect();
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);
		paint.setAlpha(255);
	}
	
	public void drawLabel(Canvas canvas) {
		
		canvas.drawBitmap(background, null, bounds, paint);
		
		if(icon != null) {
			
			// Keeps the icon's aspect ratio. For example, a 60x30 source gives a ratio of 2, so a
			// button 100 high gets an icon 70 high and 140 wide, with spacing 15, placed 45 px
			// from the left edge.
			float ratio =  sourceRect.width() / ((sourceRect.height() * 1.0f));		
			int iconSize = (int)(bounds.height() * 0.7f);
			int spacing = (bounds.height() - iconSize) / 2;
			
			textBounds.set(spacing * 3, spacing, (int)(iconSize * ratio) + spacing * 3, iconSize + spacing);
			
			textBounds.offset(bounds.left, bounds.top);
			
			canvas.drawBitmap(icon, sourceRect, textBounds, paint);
			
			int x;
			int y;
			
			paint.setStrokeWidth(2);
			paint.setTextSize(bounds.height() * 0.34f);
			paint.setColor(Color.WHITE);
			paint.setAlpha(255);
			
			// The label is centred in the space between the icon's right edge and the button's
			// right edge.
			x = textBounds.right + (bounds.right - textBounds.right) / 2;
			
			// Only the first character is measured for vertical centring, so label must hold at
			// least one character; the baseline sits half that height below centerY.
			paint.getTextBounds(label, 0, 1, textBounds);
			
			y = (bounds.centerY() + textBounds.height() / 2);
			
			canvas.drawText(label, x, y, paint);
		} else {
			
			paint.setStrokeWidth(2);
			paint.setTextSize(bounds.height() * 0.34f);
			paint.setColor(Color.WHITE);
			paint.setAlpha(255);
			
			int x = (bounds.left + bounds.right) / 2;
			
			paint.getTextBounds(label, 0, 1, textBounds);
			
			int y = (bounds.centerY() + textBounds.height() / 2);
			
			canvas.drawText(label, x, y, paint);
		}
	}
	
	public void drawMark(Canvas canvas) {

		canvas.drawBitmap(icon, sourceRect, bounds, paint);
		
		if(marked) {
			int left, top, right, bottom;
			
			// left lies right of centre and right lies left of it, so the line runs from
			// upper-right to lower-left across 56% of the button each way.
			left = bounds.centerX() + (int)(bounds.width() * 0.28f);
			top = bounds.centerY() - (int)(bounds.height() * 0.28f);
			right = bounds.centerX() - (int)(bounds.width() * 0.28f);
			bottom = bounds.centerY() + (int)(bounds.height() * 0.28f);
			
			paint.setColor(Color.RED);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(2);
			
			canvas.drawLine(left, top, right, bottom, paint);
		}
	}
	
	public void press() {
		
		// This guard keeps the offset from being applied twice.
		if(pressed) return;
		
		pressed = true;
		bounds.offset(offset, offset);
	}
	
	public void release() {
		
		if(!pressed) return;
		
		pressed = false;
		bounds.offset(-offset, -offset);
	}
}
