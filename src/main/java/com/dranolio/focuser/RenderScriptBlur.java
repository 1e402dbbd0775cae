/*
 * Blurs the activity's image with the RenderScript blur intrinsic and writes the result into the
 * image's ARGB copy. The constructor builds the script and two allocations shaped like that copy,
 * then loads the input once. Each setProgress reloads fresh input, blurs at the given radius into
 * the output allocation and copies the result back. stop releases all four RenderScript objects,
 * so no call may follow it.
 */
package com.dranolio.focuser;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.dranolio.framework.impl.ManagedBitmap;

public class RenderScriptBlur extends Task {

	 RenderScript renderScript = null;
     private ScriptIntrinsicBlur blurScript = null;
     private Allocation inputAllocation = null;
     private Allocation outputAllocation = null;

     private ManagedBitmap graphics;
     
     public RenderScriptBlur(MainActivity context) {
         renderScript = RenderScript.create(context.getApplicationContext());
         // U8_4 means four 8-bit channels per pixel, matching the ARGB copy the allocations are
         // built from.
         blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
         blurScript.setRadius(6);
         
         graphics = context.image;
         inputAllocation = Allocation.createFromBitmap(renderScript, context.image.getArgbCopy(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
         outputAllocation = Allocation.createFromBitmap(renderScript, context.image.getArgbCopy(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
         start();
     }

     /**
      * This also runs on every setProgress call, so each blur starts from a fresh ARGB copy of the
      * original and blurs never accumulate.
      */
     @Override
     public void start() {

         graphics.refresh();
         inputAllocation.copyFrom(graphics.getArgbCopy());
         blurScript.setInput(inputAllocation);
     }
     
	@Override
	public void setProgress(int progress) {

		// A radius of 0 or less is skipped, since the intrinsic accepts only a positive radius of
		// at most 25.
		if(progress < 1) return;
		
		start();
        blurScript.setRadius(progress);
        blurScript.forEach(outputAllocation);
        // The result goes into the ARGB copy, whose size the allocation was built from.
        outputAllocation.copyTo(graphics.getArgbCopy());
	}

	@Override
	public void stop() {

        inputAllocation.destroy();
        outputAllocation.destroy();
        blurScript.destroy();
        renderScript.destroy();
	}
}
