/*
 * Decodes an image path or content URI off the UI thread into a bitmap sized for the screen and
 * turned upright from its EXIF orientation. It then hands the bitmap and its MIME type to a
 * BitmapCallback. load stores the path and listener in fields and starts a DecodeTask. The task
 * reads the bounds, copies content URIs to a local file and points path at it, picks a sample
 * size, decodes, then rotates. The fields path, width, height and mimeType are written by the
 * background work and read back on delivery.
 */
package com.dranolio.focuser;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoader {

	MainActivity activity;
	BitmapCallback listener;
	String path = "";
	int width = 0;
	int height = 0;
	String mimeType = "";
	
	public ImageLoader(MainActivity activity) {
		this.activity = activity;
	}
	
	public void load(String path, BitmapCallback listener) {
		
		this.path = path;
		this.listener = listener;
		
		DecodeTask task = new DecodeTask();
		task.execute();
	}
	
	/**
	 * Finds the smallest whole divisor that brings the larger of the two edges within a cap taken
	 * from the screen's longer side, so the order of the arguments doesn't matter.
	 */
	private int calculateSampleSize(int shortEdge, int longEdge) {
		
		Point screenSize = AppUtils.getScreenSize(activity.getWindowManager().getDefaultDisplay());
		
		int maximumSize = screenSize.x > screenSize.y ? screenSize.x : screenSize.y;
		
		// The cap is clamped: above 1600 becomes 1600, below 800 becomes 800, and 800 to 1023
		// becomes 1024. For example, a 1920x1080 screen caps at 1600, and a 4000-pixel edge gives
		// 2000 at divisor 2 and 1333 at 3, so 3 is returned.
		if(maximumSize > 1600) maximumSize = 1600;
		else if(maximumSize < 800) maximumSize = 800;
		else if(maximumSize < 1024) maximumSize = 1024;
				
		int maxDim = shortEdge > longEdge ? shortEdge : longEdge;
		
		int sampleSize = 1;
		int sampledDim = maxDim;
		
		while(sampledDim > maximumSize) {
			sampleSize++;
			sampledDim = maxDim / sampleSize;
		}
		
		return sampleSize;
	}	
	
    /**
     * Failures are printed and the partial copy deleted, so it can't be decoded as the picture.
     * The stream is always closed if it was opened.
     */
    private void copyStream(InputStream inputStream, File localFile) {
    	try {
    		
            OutputStream out = new FileOutputStream(localFile);
            try {
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 only at the end of the stream; a zero-length read writes nothing
                // and the loop reads again.
                while ((len = inputStream.read(buf, 0, buf.length)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
		} catch (Exception e) { e.printStackTrace(); localFile.delete(); } 
    }
	
    @SuppressLint("NewApi")
    public class DecodeTask extends AsyncTask<Void, Void, Bitmap> {

    	@Override
		protected void onPreExecute() {
    		
		}
    	
		@Override
		protected Bitmap doInBackground(Void... voids) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the width, height and MIME type, without allocating any
			// pixels.
			options.inJustDecodeBounds = true;
			
			if(path.startsWith("content://")) {
				
				try {
					InputStream is = activity.getContentResolver().openInputStream(Uri.parse(path));
					BitmapFactory.decodeStream(is, null, options);
					is.close();
					
					height = options.outHeight;
					width = options.outWidth;
					mimeType = options.outMimeType;
					
		    		// The copy always goes to one of two fixed names in the app's external files
		    		// directory, so each content load overwrites the previous copy of the same
		    		// type.
		    		String fileName = mimeType.contains("png") ? "tempimg.png" : "tempimg.jpg";
		    		File internalCache = new File(activity.getExternalFilesDir(null), fileName);
		    		is  = activity.getContentResolver().openInputStream(Uri.parse(path));
		    		copyStream(is, internalCache);		    		
		    		if(is != null)
		    			is.close();
		    		
		    		// From here on path names the local copy, so decodeFile and ExifInterface
		    		// below can open it as a file.
		    		path = internalCache.getPath();
				} catch (Exception e) { e.printStackTrace(); }
				
			} else {
				
				BitmapFactory.decodeFile(path, options);
				
				height = options.outHeight;
				width = options.outWidth;
				mimeType = options.outMimeType;
			}

			// A zero height means no bounds were read, and the listener then receives null.
			if(height == 0) return null;
			
			options.inSampleSize = calculateSampleSize(height, width);
			
			// The quality and dither hints are set only from API 10 through 23.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
				options.inPreferQualityOverSpeed = true;
			
			options.inJustDecodeBounds = false;

			// JPEGs have no alpha channel, so they decode to RGB_565 at two bytes per pixel
			// instead of four.
			if(mimeType != null && (mimeType.contains("jpeg") || mimeType.contains("jpg"))) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
					options.inDither = true;
			}

			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if(bitmap == null) return null;
			
			Matrix matrix = readOrientationMatrix(path);
			
			if(matrix != null) {
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// createBitmap may return the same bitmap; only a distinct result replaces the
				// unrotated bitmap, which is then recycled.
				if(rotatedBitmap != null && rotatedBitmap != bitmap) {
					bitmap.recycle();
					bitmap = rotatedBitmap;
				}
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {			
			// Runs on the UI thread, and the listener receives null when decoding failed.
			deliver(bitmap);
		}
		
		protected void deliver(Bitmap bitmap) {
			if(listener != null)
				listener.onBitmapReady(bitmap, mimeType);
		}
    }
    
    /**
     * Maps the EXIF orientation tag to the transform that turns the stored pixels upright. A
     * normal orientation, an unrecognised value or an unreadable file each give null.
     */
    public Matrix readOrientationMatrix(String path) {
    	
    	boolean exifFound = false;
    	Matrix matrix = null;
    	
    	try {
	    	ExifInterface exifInterface = new ExifInterface(path);
	    	
	    	switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	    			ExifInterface.ORIENTATION_NORMAL)) {
	    	
	    		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
	    			matrix = new Matrix();
	    			matrix.setScale(-1, 1);
	    			exifFound = true;
	    		}
	    		
	    		break;
	    		
	    		case ExifInterface.ORIENTATION_ROTATE_180: {
	    			matrix = new Matrix();
	    			matrix.setRotate(180);
	    			exifFound = true;
	    		}
	    		
	    		break;
	    		
	    		// Rotating by 180 and then mirroring horizontally amounts to a vertical flip.
	    		case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
	    			matrix = new Matrix();
	    			matrix.setRotate(180);
	    			matrix.postScale(-1, 1);
	    			exifFound = true;
	    		}
	    		
	    		break;
	    		
	    		// Transpose and transverse are each a quarter-turn (90 or -90 degrees) followed by
	    		// a horizontal mirror.
	    		case ExifInterface.ORIENTATION_TRANSPOSE: {
	    			matrix = new Matrix();
	    			matrix.setRotate(90);
	    			matrix.postScale(-1, 1);
	    			exifFound = true;
	    		}
	    		
	    		break;
	    		
	    		case ExifInterface.ORIENTATION_ROTATE_90: {
	    			matrix = new Matrix();
	    			matrix.setRotate(90);
	    			exifFound = true;
	    		}
	    		
	    		break;
	    		
	    		case ExifInterface.ORIENTATION_TRANSVERSE: {
	    			matrix = new Matrix();
	    			matrix.setRotate(-90);
	    			matrix.postScale(-1, 1);
	    			exifFound = true;
	    		}
	    		
	    		break;
	    		
	    		case ExifInterface.ORIENTATION_ROTATE_270: {
	    			matrix = new Matrix();
	    			matrix.setRotate(-90);
	    			exifFound = true;
	    		}
	    		
	    		break;
	    	}
	    	
    	} catch (Exception e) { e.printStackTrace(); }
    	    	
    	return exifFound ? matrix : null;
    }
}
