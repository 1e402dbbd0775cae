/*
 * Blurs a ManagedBitmap's original pixels into its ARGB copy with three rounds of separable box
 * blur. Calling blurPass twice with width and height swapped blurs the rows, then the columns, and
 * restores the original layout. The two pixel buffers are allocated once at the bitmap's size and
 * reused. Every setProgress starts again from the original, so blurs never stack.
 */
package com.dranolio.focuser;

import com.dranolio.framework.impl.ManagedBitmap;

public class StackBlur extends Task {

	private ManagedBitmap graphics = null;
	private int[] pixels, tempPixels;
		
	public StackBlur(ManagedBitmap original) {
		graphics = original;
		pixels = new int[original.getWidth() * original.getHeight()];
		tempPixels = new int[original.getWidth() * original.getHeight()];
	}
	
	// Box blur pass along the rows of src; the result is written transposed into dest.
    private void blurPass (int[] src, int[] dest, int width, int height, int radius) {
    	
    	// This is the window length. dv maps any channel sum to its average; for example, radius 2
    	// gives a window of 5, and dv[1275] = 255. No sum can exceed 255 times the window, so the
    	// table covers every case.
    	int heightIndex = radius * 2 + 1;
    	int widthIndex = width - 1;    	
    	
    	int offset;
        int srcIndex = 0;
        int destOffset;
        int sumAlpha, sumRed, sumGreen, sumBlue;    	
    	int[] dv = new int[256 * heightIndex];
    	
    	for (int i = 0; i < 256 * heightIndex; ++i)
    		dv[i] = (i / heightIndex);
    
    	for (int y = 0; y < height; ++y) {
    		
                destOffset = y;
                sumAlpha = sumRed = sumGreen = sumBlue = 0;
                
                // Seeds the window for x = 0. Positions past the left edge clamp to the first
                // pixel, which is then counted radius + 1 times.
                for(int i = -radius; i <= radius; ++i) {
                	
                	offset = i;
                	if( offset < 0 ) offset = 0;
                	else if(offset > widthIndex) offset = widthIndex;
                    
                    int p = src[srcIndex + offset];
                    sumAlpha += (p >> 24) & 0x000000FF;
                    sumRed += (p >> 16) & 0x000000FF;
                    sumGreen += (p >> 8) & 0x000000FF;
                    sumBlue += p & 0x000000FF;
                }
                
                for (int x = 0; x < width; ++x) {
                	
                    // Writing at y + x*height stores this row as a column.
                    dest[destOffset] = dv[sumAlpha] << 24 | dv[sumRed] << 16 | dv[sumGreen] << 8 | dv[sumBlue];
                    
                    // Slides the window by adding the pixel radius+1 ahead and dropping the one
                    // radius behind, both clamped to the row.
                    offset = x + radius + 1;
                        if(offset > widthIndex) offset = widthIndex;
                        
                    int outOffset = x - radius;
                        if(outOffset < 0) outOffset = 0;
                        
                    int nextPixel = src[srcIndex + offset];
                    int outPixel = src[srcIndex + outOffset];
                                     
                    // Alpha is shifted before masking because >> sign-extends. The other channels
                    // are masked first and their difference is then shifted, which keeps its sign.
                    sumAlpha += ((nextPixel >> 24) & 0xFF) - ((outPixel >> 24) & 0xFF);
                    sumRed += ( (((nextPixel) & 0xFF0000) - ((outPixel) & 0xFF0000)) >> 16 );
                    sumGreen += ( (((nextPixel) & 0xFF00) - (outPixel & 0xFF00)) >> 8 );
                    sumBlue += (nextPixel & 0xFF) - (outPixel & 0xFF);
                    
                    destOffset += height;
                }
            srcIndex += width;
        }
    }
    
    @Override
    public void setProgress(int progress) {
    	
        int width = graphics.getWidth();
        int height = graphics.getHeight();
        
        graphics.getOriginal().getPixels(pixels, 0, width, 0, 0, width, height);
    	
    	// Three box blurs in a row approximate a Gaussian. The first pass writes pixels into
    	// tempPixels and the second writes back, so the result ends up in pixels.
    	for(int i = 0; i < 3; i++) {
    		blurPass(pixels, tempPixels, width, height, progress);
    		blurPass(tempPixels, pixels, height, width, progress);
    	}
    	
    	graphics.getArgbCopy().setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
