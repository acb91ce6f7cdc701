/*
 * Shrinks an image read from a content URI to about 1,200,000 pixels, and rotates bitmaps onto a
 * new canvas. decodeSmall first reads only the bounds and picks a sample size. It then decodes
 * with that sample size and rescales to the exact pixel target. rotate recycles the source only
 * when asked, and PhotoUtils chains the two calls.
 */
package com.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;

import com.android.toolbox.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	
	private static final String TAG = "BitmapUtils";
    
    /**
     * Opens the URI twice, once for bounds and once for pixels, because a consumed stream can't be
     * rewound. Returns null on an IOException or when the image can't be decoded.
     */
    public static Bitmap decodeSmall(Context context, Uri selectedImage) {
    	ContentResolver resolver = context.getContentResolver();
		InputStream in = null;
		int scale = 1;
		try {
			in = resolver.openInputStream(selectedImage);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close ();

		    // Example for the loop below: 4000x3000 is 12,000,000 pixels. Scale 3 gives about
		    // 1,333,333, still over the limit, and scale 4 gives 750,000, so scale ends at 4.
		    int originWidth = options.outWidth;
		    int originHeight = options.outHeight;
		    
		    // The estimate width and height of decoded bitmap
		    while (originHeight * originWidth * (1 / Math.pow(scale, 2)) > 1200000) {
		        scale++;
		    }
		    
		    Log.d(TAG, "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);
		    
		    in = resolver.openInputStream(selectedImage);
		    Bitmap resizedBitmap;
		        if (scale > 1) {
		            // Steps back to the last sample size that still leaves more than 1,200,000
		            // pixels, so the exact rescale below only shrinks. The decoder may round the
		            // sample size, and the rescale corrects whatever size results.
		            scale--;
		            // scale to max possible inSampleSize that still yields an image
		            // larger than target
		            options = new BitmapFactory.Options();
		            options.inSampleSize = scale;
		            resizedBitmap = BitmapFactory.decodeStream(in, null, options);
		            // A file that can't be decoded gives null, as an unreadable one does.
		            if (resizedBitmap == null) {
		                in.close();
		                return null;
		            }

		            // resize to desired dimensions
		            int height = resizedBitmap.getHeight();
		            int width = resizedBitmap.getWidth();
		            Log.d(TAG, "1th scale operation dimenions - width: " + width + ", height: " + height);

		            // Solves x*y = 1,200,000 with x/y kept at the decoded aspect ratio. For a
		            // 1333x1000 decode the ratio is 1.333, y is about 949 and x about 1265, and
		            // the int casts truncate both.
		            double y = Math.sqrt(1200000 
		                    / (((double) width) / height));
		            double x = (y / height) * width;

		            Bitmap scaledBitmap = Bitmap.createScaledBitmap(resizedBitmap, (int) x, 
		                    (int) y, true);
		            // The intermediate decode is recycled once the scaled copy exists, and only
		            // the scaled bitmap is returned.
		            resizedBitmap.recycle();
		            resizedBitmap = scaledBitmap;

		            System.gc();
		        } else {
		            // Scale 1 means the image already fits within 1,200,000 pixels, so it is
		            // decoded at full size.
		            resizedBitmap = BitmapFactory.decodeStream(in);
		        }
		    in.close();
		    // Covers the full-size branch, whose decode also gives null for data it can't read.
		    if (resizedBitmap == null) {
		        return null;
		    }
		    Log.d(TAG, "bitmap size - width: " +resizedBitmap.getWidth() + ", height: " + 
		            resizedBitmap.getHeight());
		    
			return resizedBitmap;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
    }
    
    /**
     * Rotates Bitmap with given <code>degrees</code>.
     * 
     * @param bitmap original bitmap
     * @param degrees rotation degrees
     * @param recycleOriginal should original bitmap be recycled
     * @return new rotated bitmap if <code>degrees</code> is not 0 or original bitmap otherwise
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees, boolean recycleOriginal) {
    	Log.i(TAG, "Rotate by " + degrees);
    	// Negative angles are first mapped into 0..359, so -90 becomes 270 and -360 becomes 0.
    	// Only 90 and 270 swap the output width and height; other angles keep the source size.
    	if(degrees != 0) {
    		if(degrees < 0) {
    			degrees = 360 - (-degrees % 360);
    		}
    		degrees = degrees % 360;
    		
    		// resultant width/height
    		int width = bitmap.getWidth();
    		int height = bitmap.getHeight();
    		if(degrees == 90 || degrees == 270) {
    			width = bitmap.getHeight();
    			height = bitmap.getWidth();
    		}
    		
    		Bitmap rotatedBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
			Canvas canvas = new Canvas(rotatedBitmap);
			Matrix matrix = new Matrix();
			// Rotates about the source centre, then shifts by half the size difference to centre
			// the result. For example, 400x200 at 90 gives a 200x400 canvas and a shift of (-100,
			// 100).
			matrix.setRotate(degrees, bitmap.getWidth()/2, bitmap.getHeight()/2);
			matrix.postTranslate((width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2);
			canvas.drawBitmap(bitmap, matrix, null);
			// When recycleOriginal is true, the caller must not use the passed bitmap afterwards.
			if(recycleOriginal) {
				bitmap.recycle();
			}
			bitmap = rotatedBitmap;
    	}
    	return bitmap;
    }
}
