/*
 * A news item that also holds a stream URL string, stored and returned as is.
 */
package com.norderio.observers.models;

public class VideoNewsItem extends NewsItem{
	
	protected String mStreamUrl;

	public String getStreamUrl() {
		return mStreamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.mStreamUrl = streamUrl;
	}
}
