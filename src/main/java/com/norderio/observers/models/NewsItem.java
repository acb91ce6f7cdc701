/*
 * Models one feed entry, and its identity is only the numeric id: equals and hashCode compare
 * nothing else, and the id is often a link's hash. compareTo orders entries newest first by
 * publish date. For tweet entries, setLink decides whether the link itself is an image or needs
 * image extraction. UrlImageExtractor reads that flag, NewsItemAdapter clears it, and a cache hit
 * in UrlImageExtractor also clears it.
 */
package com.norderio.observers.models;

import android.text.TextUtils;

import com.android.toolbox.Log;
import com.android.utils.StringUtility;
import com.norderio.observers.France24;
import com.norderio.observers.xml.DTD;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class NewsItem
			implements DTD,
					   Comparable<NewsItem>{
		
	private static final String TAG = NewsItem.class.getSimpleName();

	protected String mTitle;

	protected long mId;

	protected String mDescription;
	
	protected Calendar mPublishDate;
	
	protected String mLink;
	
	protected String mLinkImage;
	
	protected String mCopyRight;
	
	/**
	 * 0.0 means no ratio is known, and setRatio(String) falls back to it when there is no image
	 * URL.
	 */
	protected double mRatio = 0.0;
	
	protected boolean mIsTweet = false;
	
	protected List<String> mContributors;

	protected String mAuthorImageLink;
	
	/**
	 * When true, getImageUrl returns the link itself instead of mLinkImage.
	 */
	private boolean isImage;
	protected boolean needImageExtraction;
	
	/**
	 * The attributes are ignored; the result is the same as the no-argument constructor, a
	 * non-tweet item.
	 */
	public NewsItem(Attributes attributes) {
		this();
	}
	
	public NewsItem(){
		this(false);
	}
	
	public NewsItem(boolean isTweet) {
		mContributors = new ArrayList<String>();
		mIsTweet = isTweet;
	}
	
	public long getId(){
		return mId;
	}
	
	public void setId(long id){
		mId = id;
	}

	/**
	 * The id is the link's 32-bit String hash widened to long, so two links with the same hash
	 * make equal items; a null url throws.
	 */
	public void setId(String url) {
		mId = url.hashCode();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XOR of its halves; for id 5 the result is 31 + 5 =
		// 36.
		result = prime * result + (int) (mId ^ (mId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a NewsItemAdapter never equals a plain NewsItem with the same id.
		if (getClass() != obj.getClass())
			return false;
		NewsItem other = (NewsItem) obj;
		if (mId != other.mId)
			return false;
		return true;
	}

	public Calendar getPublishDate(){
		return mPublishDate;
	}
	
	public Long getPublishDateInMillis(){
		// An undated item counts as 0, so compareTo puts it after all dated items.
		return (mPublishDate!=null)?mPublishDate.getTimeInMillis():0;
	}
	
	public String getFormattedPublishDate(){
		String output = "";
		if (mPublishDate != null){
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Output always uses the CET zone, not the device's default zone.
			df.setTimeZone(TimeZone.getTimeZone("CET"));
			output = df.format(mPublishDate.getTime());
		}
		return output;
	}
		
	public void setPublishDate(Calendar cal){
		mPublishDate = cal;
	}

	public void setPublishDate(String pubDate, String pattern) {
		Calendar cal = Calendar.getInstance();
		// English locale, so English month and day names parse whatever the device locale is.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern,Locale.ENGLISH);		
		try {
			Date date = dateFormat.parse(pubDate);
			cal.setTime(date);	
			mPublishDate = cal;
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public void setPublishDate(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		mPublishDate = cal;
	}

	public String getTitle() {
		return mTitle;	
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getCopyRight() {
		return mCopyRight;
	}

	public void setCopyRight(String copyRight) {
		mCopyRight = copyRight;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		
		if (link != null){
			// Only tweet links are inspected. The extension test ignores case, so a link ending in
			// ".JPG" marks the item as an image. The comparison with mLink must run before the
			// assignment below, so setting the same link again does not raise the extraction flag.
			if (isTweet()){
				String lowercaseLink = link.toLowerCase();
				boolean isImageLink = lowercaseLink.endsWith(".png") || 
						  lowercaseLink.endsWith(".jpg")||
						  lowercaseLink.endsWith(".jpeg");
			
				if (isImageLink){
					setIsImage(true);
				}else{
					if(TextUtils.isEmpty(getImageUrl()) && !link.equals(mLink)){
						setNeedImageExtraction(true);
					}
				}
			}
		}
		
		mLink = link;
	}
	
	public boolean hasLink(){
		return StringUtility.notEmpty(getLink());
	}
	
	public String getImageUrl(){
		// For image tweets the link is the image.
		return isImage()? getLink(): mLinkImage;
	}
	
	public void setImageUrl(String imageLink){
		mLinkImage = imageLink;
	}
	
	@Deprecated
	public void tryToSetImageUrlFromDescription(){
		List<String>urls = findImageUrlsFromHtmlDescription();
		if(urls != null && !urls.isEmpty()){
			// Only the first match is used, and the ratio is then recomputed from it.
			mLinkImage = urls.get(0);
			setRatio(mLinkImage);
		}
	}
	
	public double getRatio(){
		return mRatio;
	}
	
	private void setRatio(String url){
		// The ratio comes from getImageUrl, not from the argument, and is 0.0 when that is empty.
		String suspectedImageUrl = getImageUrl();
		if (StringUtility.notEmpty(suspectedImageUrl)){
			mRatio = France24.getImageRatioOnly(suspectedImageUrl);
		}else{
			mRatio = 0.0;
		}
	}

	
	public void setRatio(France24.IMAGERATIO imgRatio){
		mRatio = imgRatio.getValue();		
	}
	
	public void setRatioValue(double ratio){
		mRatio = ratio;
	}
	
	public boolean isTweet(){
		return mIsTweet;
	}
	
	@Override
	public String toString() {
		return "title:"+mTitle+" Description:" + mDescription;
	}
	
	@Deprecated
	private List<String> findImageUrlsFromHtmlDescription(){
		   // Matches from the text after "img src" up to an extension. For img src="/a/b.JPG",
		   // group 1 is "/a/b.JPG", and an absolute src keeps its scheme; the extension check
		   // ignores case.
		   Pattern pattern = Pattern.compile("(?<=img.src.).*?((?:https?:)?\\/.*?\\.(?i:jpg|png|jpeg|gif))");
		   // Needs a non-null description; Pattern.matcher throws on null.
		   Matcher matcher = pattern.matcher(getDescription());

		   List<String> listMatches = new ArrayList<String>();

		   while(matcher.find()){
			   String imageUrl = matcher.group(1);
			   Log.e(TAG, "found image url:" + imageUrl);
			    // Relative or scheme-less paths are resolved against the item's link and keep its
			    // scheme and host; if the link is not a valid URL, the path is kept as found.
			    if (imageUrl != null && imageUrl.length() > 0 &&
			    		!imageUrl.startsWith("http://") && 
			    		!imageUrl.startsWith("https://")){
			    	try {
						// Relative image path: resolve it against the article's URL
						URL articleUrl = new URL(getLink());
						imageUrl = new URL(articleUrl, imageUrl).toString();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
			    }
			    listMatches.add(imageUrl);
		   }

		   return listMatches;
		}
	
	public void addContributor(String contributor){
		mContributors.add(contributor);
	}
	
	public List<String> getContributors(){
		if (mCopyRight != null && !mContributors.contains(mCopyRight)){
			mContributors.add(mCopyRight);
		}
		return mContributors;
	}

	public String getFirstContributor(){
		return getContributors().size()>0? getContributors().get(0):null;
	}

	/**
	 * Author Image link
	 * @return
	 */
	public String getAuthorImageLink() {
		return mAuthorImageLink;
	}

	/**
	 * Author Image set link
	 * @param authorImageLink
	 */
	public void setAuthorImageLink(String authorImageLink) {
		this.mAuthorImageLink = authorImageLink;
	}

	
	@Override
	public int compareTo(NewsItem another) {
		// Descending order: 2000 ms against 1000 ms gives -1, so the newer item comes first. Equal
		// dates give 0 even when the ids differ.
		return (getPublishDateInMillis() < another.getPublishDateInMillis()) ? 1 : (getPublishDateInMillis() > another.getPublishDateInMillis()) ? -1 : 0;
	}

	
	public void setIsImage(boolean isImage) {
		this.isImage = isImage;
	}
	
	public boolean isImage(){
		return isImage;
	}

	public boolean needImageExtraction() {
		return needImageExtraction;
	}

	public void setNeedImageExtraction(boolean needImageExtraction) {
		this.needImageExtraction = needImageExtraction;
	}
	
}
