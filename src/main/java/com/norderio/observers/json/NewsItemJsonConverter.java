/*
 * Converts a NewsItem to and from a JSON object under the key names below, so fromJson rebuilds
 * what toJson wrote. Dates travel as epoch milliseconds and contributors as a JSON array of
 * strings.
 */
package com.norderio.observers.json;

import com.norderio.observers.models.NewsItem;

import java.util.Date;

import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONException;
import twitter4j.internal.org.json.JSONObject;

public class NewsItemJsonConverter {
	
	/**
	 * These keys are shared by both directions; renaming one leaves JSON written under the old
	 * name unreadable by fromJson.
	 */
	private static final String JSON_ID = "id";
	private static final String JSON_IS_TWEET = "isTweet";
	private static final String JSON_IS_IMAGE = "isImage";
	private static final String JSON_TITLE = "title";
	private static final String JSON_LINK = "link";	
	private static final String JSON_IMAGE_LINK = "imageLink";
	private static final String JSON_AUTHORS = "authors";
	private static final String JSON_AUTHOR_IMAGE_LINK = "authorImageLink";
	private static final String JSON_RATIO = "imageRatio";
	private static final String JSON_PUBLISH_DATE = "publishDate";	
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_NEED_IMAGE_EXTRACTION = "needImageExtraction";
	
	public NewsItemJsonConverter() {
	}
	
	public static JSONObject toJson(NewsItem newsItem) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_ID, newsItem.getId());
		json.put(JSON_IS_TWEET, newsItem.isTweet());
		json.put(JSON_IS_IMAGE, newsItem.isImage());
		json.put(JSON_TITLE, newsItem.getTitle());
		json.put(JSON_LINK, newsItem.getLink());
		json.put(JSON_IMAGE_LINK, newsItem.getImageUrl());
		// The contributor collection becomes a JSON array, which fromJson reads back entry by
		// entry, in order, through addContributor.
		json.put(JSON_AUTHORS, new JSONArray(newsItem.getContributors()));
		json.put(JSON_AUTHOR_IMAGE_LINK, newsItem.getAuthorImageLink());
		// The ratio goes in as is, and fromJson reads it with getString and then parseDouble, so a
		// numeric 1.5 comes back as the text 1.5 and then the double 1.5.
		json.put(JSON_RATIO, newsItem.getRatio());
		json.put(JSON_DESCRIPTION, newsItem.getDescription());
		json.put(JSON_PUBLISH_DATE, newsItem.getPublishDateInMillis());
		json.put(JSON_NEED_IMAGE_EXTRACTION, newsItem.needImageExtraction());
		
		return json;
	}
	
	/**
	 * toJson leaves out the null strings (link, image links, description), so those may be
	 * missing; every other key is mandatory and a missing one throws JSONException.
	 */
	public static NewsItem fromJson(JSONObject json) throws JSONException {
		// isTweet is read first because NewsItem takes it in its constructor.
		NewsItem newsItem = new NewsItem(json.getBoolean(JSON_IS_TWEET));
		newsItem.setId(json.getLong(JSON_ID));
		newsItem.setIsImage(json.getBoolean(JSON_IS_IMAGE));
		newsItem.setTitle(json.getString(JSON_TITLE));
		// opt yields null for an absent key, and the cast passes null through; a present value
		// that is not a string throws ClassCastException.
		newsItem.setLink((String) json.opt(JSON_LINK));
		newsItem.setImageUrl((String) json.opt(JSON_IMAGE_LINK));
		
		JSONArray authors = json.getJSONArray(JSON_AUTHORS);		
		for (int i = 0; i<authors.length(); i++) {
			newsItem.addContributor(authors.getString(i));
		}
		
		newsItem.setAuthorImageLink((String) json.opt(JSON_AUTHOR_IMAGE_LINK));
		newsItem.setRatioValue(Double.parseDouble(json.getString(JSON_RATIO)));
		newsItem.setDescription((String) json.opt(JSON_DESCRIPTION));
		// The milliseconds that toJson wrote from getPublishDateInMillis become a Date again.
		newsItem.setPublishDate(new Date(json.getLong(JSON_PUBLISH_DATE)));
		newsItem.setNeedImageExtraction(json.getBoolean(JSON_NEED_IMAGE_EXTRACTION));
		
		return newsItem;
	}
}
