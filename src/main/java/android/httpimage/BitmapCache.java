/*
 * Interface for a bitmap store keyed by string: encoded bytes go in through storeData and come
 * back decoded within the pixel constraint.
 */
package android.httpimage;

import android.graphics.Bitmap;

/**
 * A store of bitmaps by key.
 */
public interface BitmapCache {

	/** Bitmaps are decoded at a smaller size so that none exceeds this many pixels. */
	void setDecodingPixelConstraint(int maxNumOfPixels);

	int getDecodingPixelConstraint();

	/** @return the bitmap stored under key, or null when there is none */
	Bitmap loadData(String key);

	/** Stores the encoded image under key. */
	void storeData(String key, byte[] data);
}
