/*
 * Holds the element names of the article XML feed as string constants. France24NewsItemHandler
 * implements this interface so it can compare parsed local names against them without qualifying
 * them.
 */
package com.norderio.observers.xml;

public interface DTD 
{
	public static final String CONTRIBUTORS	 	= "contributors";
	public static final String CONTRIBUTOR		= "contributor";
	
	public static final String NID 				= "nid";

	//article : attribute
	public static final String ARTICLE			= "article";
	
	public static final String TYPE_ARTICLE		= "type_article";
	public static final String DATE				= "date";
	public static final String LANGUAGE			= "language";
	public static final String TITLE			= "title";
	public static final String SUBTITLE			= "subtitle";
	public static final String INTRO			= "intro";
	public static final String TEASER			= "teaser";
	public static final String BODY				= "body";
	public static final String COMMENTS			= "comments";
	public static final String MEDIA			= "media";
	public static final String IMAGE			= "image";
	public static final String URL				= "url";
		
	//article : old	
	public static final String OLD_ITEM 		= "item";	
	public static final String OLD_TITLE 		= "title";
	public static final String OLD_LANGUAGE 	= "language";
	public static final String OLD_DESCRIPTION	= "description";
	public static final String OLD_PUBDATE  	= "pubDate";
	public static final String OLD_LINK 		= "link";
	
	
}
