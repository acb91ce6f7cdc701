/* Stand-in: an image of an extracted article, a piece that the modified boilerpipe the app was
 * written against has and boilerpipe 1.1.0 lacks. */
package de.l3s.boilerpipe.document;

public class Image {

	private final String mSrc;

	public Image(String src) {
		mSrc = src;
	}

	/** @return the absolute URL of the image */
	public String getSrc() {
		return mSrc;
	}
}
