package android.httpimage;

public abstract class PersistedBitmapCache implements BitmapCache {

    /**
     * Default size for loading bitmaps. Bitmaps will be decoded a smaller size to comply to this constraint. 
     * This is especially USEFUL FOR LIMITING OUT OF MEM ERRORS. 
     * Set to 800*600.
     */
    protected int mMaxNumOfPixelsConstraint = 480000;
    
	@Override
	public void setDecodingPixelConstraint(int maxNumOfPixels) {
		// Stored as given with no range check, so zero or negative limits pass straight through.
		mMaxNumOfPixelsConstraint = maxNumOfPixels;
	}
	
	@Override
	public int getDecodingPixelConstraint() {
		// Returns 480000 until the setter is called.
		return mMaxNumOfPixelsConstraint;
	}
	
}
