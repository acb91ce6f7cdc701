/*
 * Handles picking a photo from a camera app or the gallery and decoding it upright.
 * createImageIntent must run first, because it stores the capture time and the camera output URI
 * in static fields. getImageUri, given the result intent, records whether the image came from the
 * camera. getImageRotation then uses that flag to choose a MediaStore query by date and size or a
 * query on the URI, falling back to EXIF. The static state holds one pick at a time for all
 * callers.
 */
package com.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.android.toolbox.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoUtils {
	private static final String TAG = "PhotoUtils";
	private static final String DEFAULT_CAMERA_FILENAME = "camera.jpg";
	/**
	 * Set by getImageUri and read by getImageRotation, so getImageUri must run before the rotation
	 * lookup.
	 */
	private static boolean selectedImageFromCamera;
	private static Uri outputFileUri;
	/**
	 * Milliseconds when the chooser was built; getImageRotation turns it into seconds for the
	 * DATE_ADDED filter.
	 */
	private static long captureTime;
	
	private PhotoUtils() {
	}
	
	public static Intent createImageIntent(Context context) {
		captureTime = new Date().getTime();
		
		// this will return application cache dir e.g. /mnt/sdcard/Android/data/packageName/cache/
		final File root = context.getExternalCacheDir();
		root.mkdirs();
		
		final File sdImageMainDirectory = new File(root, DEFAULT_CAMERA_FILENAME);
		// Every camera intent gets this same file URI, so each capture overwrites camera.jpg in
		// the external cache directory.
		outputFileUri = Uri.fromFile(sdImageMainDirectory);

		// Camera.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// Builds one explicit intent per camera activity found, so each appears as its own entry
		// beside the gallery in the chooser.
		for (ResolveInfo res : listCam) {
		    final String packageName = res.activityInfo.packageName;
		    final Intent intent = new Intent(captureIntent);
		    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
		    intent.setPackage(packageName);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		    cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
		return chooserIntent;
	}
	
	public static Uri getImageUri(Intent data) {
		Log.i(TAG, "Received data " + data);
		final boolean isCamera;
		// A null result counts as a camera capture, since a camera app writing to EXTRA_OUTPUT may
		// return no data. A non-null result with no action counts as a gallery pick.
		if(data == null) {
		    isCamera = true;
		} else {
			final String action = data.getAction();
			Log.i(TAG, "Action: " + action);
			if(action == null) {
			    isCamera = false;
			} else {
			    isCamera = action.equals("inline-data") || action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
			}
		}
		Log.i(TAG, "isCamera ? " + isCamera);
		
		selectedImageFromCamera = isCamera;
		
		final Uri selectedImageUri;
		if (isCamera) {
		    // Camera results come from the file URI saved by createImageIntent, not from the
		    // intent.
		    selectedImageUri = outputFileUri;
		} else {
		    selectedImageUri = data == null ? null : data.getData();
		}
		Log.i(TAG, "selectedImageUri: " + selectedImageUri);
		
		return selectedImageUri;
	}
	
	/**
	 * Gets image rotation by image <code>uri</code>. If no OS media indexer knows about the image,
	 * the rotation is read from the EXIF data of the file at the path of <code>selectedImageUri</code>.
	 * This situation might occur when user use non original OS camera.
	 * 
	 * @param context context used to get <code>selectedImageUri</code> media indexer information 
	 * @param selectedImageUri URI of image for which to get rotation
	 * @return rotation in degrees
	 */
	public static int getImageRotation(Context context, Uri selectedImageUri) {
		// -1 means no orientation has been found yet, and it triggers the EXIF fallback below.
		int rotation = -1;
		final File selectFile = new File(selectedImageUri.getPath());
		long selectFileSize = selectFile.length();
		
		final Cursor cursor;
		if(selectedImageFromCamera) {
			final String[] orientationColumn = new String[] { MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE };
	        // Selects images added no earlier than one second before capture, newest first. For
	        // example, a captureTime of 5,500 ms gives a lower bound of 4 seconds.
	        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, orientationColumn,
	              MediaStore.Images.Media.DATE_ADDED + ">=?", new String[] { String.valueOf( (captureTime / 1000) - 1) }, MediaStore.Images.Media.DATE_ADDED + " desc");
		
		} else {
			final String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
			cursor = context.getContentResolver().query(selectedImageUri, orientationColumn, null, null, null);							
		}
		if(cursor != null && cursor.getCount() != 0) {
			final int orientationNo = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
			final int sizeNo = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            // For camera queries, rows whose SIZE differs from the local file length are skipped,
            // so the newest size match wins. The URI query has no SIZE column, so its first row is
            // used.
            while(cursor.moveToNext()) {
            	if(sizeNo != -1) {
            		if(cursor.getLong(sizeNo) != selectFileSize) {
              	      continue;
            		}
            	}
              	rotation = cursor.getInt(orientationNo);
            	break;
            }
		}
		if(cursor != null) {
			cursor.close();
		}
		
        // Reached when the cursor was null or empty or no row matched; EXIF is then read from the
        // URI's path.
        if(rotation == -1) {
        	int orientation = getExifOrientationAttribute(selectedImageUri.getPath());
        	rotation = rotationFromOrientation(orientation);
        }
        Log.i(TAG, " => " + rotation);
        return rotation;
	}
	
	private static int getExifOrientationAttribute(String filepath) {
		Log.i(TAG, "getExifOrientationAttribute");
		// ORIENTATION_NORMAL stays when the tag is absent or the file can't be opened, and it maps
		// to 0 degrees.
		int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
			final ExifInterface exifInterface = new ExifInterface(filepath);
			exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return exifOrientation;

    }

	/**
	 * Decodes image from URI and fixes rotation.
	 * 
	 * @param context context used to read the image
	 * @param selectedImage URI of the image
	 * @return decoded and rotated bitmap
	 */
	public static Bitmap decodeSmall(Context context, Uri selectedImage) {
		
		// Rotation is looked up from the source URI, then applied to the already shrunk bitmap, so
		// rotating handles at most about 1,200,000 pixels.
		final int rotation = getImageRotation(context, selectedImage);
		
		Bitmap bitmap = BitmapUtils.decodeSmall(context, selectedImage);
		// Passing true frees the unrotated decode whenever the rotation is not zero.
		bitmap = BitmapUtils.rotate(bitmap, rotation, true);

		return bitmap;
	}
	
    private static int rotationFromOrientation(int orientation) {
    	int rotation = 0;
    	
    	// Only the three pure-rotation EXIF values map to an angle; mirrored or unknown
    	// orientations give 0.
    	switch(orientation) {
	    	case ExifInterface.ORIENTATION_ROTATE_180:
	    		rotation = 180;
	    		break;
	    	case ExifInterface.ORIENTATION_ROTATE_90:
	    		rotation = 90;
	    		break;
	    	case ExifInterface.ORIENTATION_ROTATE_270:
	    		rotation = 270;
	    		break;
	    	case ExifInterface.ORIENTATION_NORMAL:
	    	default:
	    		rotation = 0;
    	}
    	
    	return rotation;
    }
}
