/*
 * Stores each key's encoded image as a file in one folder and decodes it downsampled by a power of
 * two to fit the pixel constraint.
 */
package android.httpimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images kept as files in a folder (the app's cache folder), one per key, decoded within the
 * pixel constraint.
 */
public class FileSystemPersistence extends PersistedBitmapCache {

	private final File mDir;

	public FileSystemPersistence(File dir) {
		mDir = dir;
		mDir.mkdirs();
	}

	private File fileFor(String key) {
		// The name is the hex hash plus the key length: "abc" (hash 96354) becomes "17862_3", and
		// keys that match on both share one file.
		return new File(mDir, Integer.toHexString(key.hashCode()) + "_" + key.length());
	}

	@Override
	public Bitmap loadData(String key) {
		String path = fileFor(key).getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// For example, 4000x3000 under 1,000,000 gives 12M, then 3M, then 750k at sample 4; the
		// long cast stops int overflow.
		while ((long) (options.outWidth / sample) * (options.outHeight / sample) > getDecodingPixelConstraint()) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public void storeData(String key, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileFor(key));
			out.write(data);
		} catch (IOException e) {
			// Removes the partial file so a later load returns null instead of a truncated image.
			fileFor(key).delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
