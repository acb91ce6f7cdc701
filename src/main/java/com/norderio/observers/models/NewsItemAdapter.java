/*
 * Turns an extracted boilerpipe Article into a NewsItem. The article's original link serves as
 * both id and link, its HTML content as the description and its main image as the image URL. The
 * item is marked as needing no further extraction, and the article stays available.
 */
package com.norderio.observers.models;

import de.l3s.boilerpipe.document.Article;
import de.l3s.boilerpipe.document.Image;

import java.util.List;

public class NewsItemAdapter extends NewsItem{
	
	private Article mArticle;

	public NewsItemAdapter(Article article, boolean isTweet){
		super(isTweet);

		setId(article.getOriginalLink());
		setTitle(article.getTitle());
		setDescription(article.getHtmlContent());
		setImageUrl(article.getMainImageUrl());
		setLink(article.getOriginalLink());
		setNeedImageExtraction(false);
		mArticle = article;
	}
	
	public List<Image> getImages(){
		return mArticle != null? mArticle.getImages() : null;
	}
	
	public Article getArticle(){
		return mArticle;
	}

	/**
	 * 
	 * @return true if an article has been associated
	 */
	public boolean isExtracted() {
		return mArticle != null;
	}
}
