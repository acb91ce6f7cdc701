/* Stand-in: an extracted article, a piece that the modified boilerpipe the app was written against
 * has and boilerpipe 1.1.0 lacks. It holds the page's link, title, main text, main content as HTML
 * and the images of the main content, main one first. */
package de.l3s.boilerpipe.document;

import java.util.List;

public class Article {

	private final String mOriginalLink;
	private final String mTitle;
	private final String mContent;
	private final String mHtmlContent;
	private final List<Image> mImages;
	private int mMainImage = 0;

	public Article(String originalLink, String title, String content, String htmlContent, List<Image> images) {
		mOriginalLink = originalLink;
		mTitle = title;
		mContent = content;
		mHtmlContent = htmlContent;
		mImages = images;
	}

	public String getOriginalLink() {
		return mOriginalLink;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContent() {
		return mContent;
	}

	public String getHtmlContent() {
		return mHtmlContent;
	}

	public List<Image> getImages() {
		return mImages;
	}

	/** @return the main image's URL, or null when the article has none */
	public String getMainImageUrl() {
		return mMainImage < mImages.size() ? mImages.get(mMainImage).getSrc() : null;
	}

	/** Makes the next image the main one. @return its URL, or null when there is none left */
	public String getNextImageUrl() {
		if (mMainImage < mImages.size()) {
			mMainImage++;
		}
		return getMainImageUrl();
	}
}
