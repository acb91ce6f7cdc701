/*
 * SAX handler that builds NewsItem objects from the article feed and registers them in the
 * NewsManager singleton's news map. startElement opens a fresh item at each article element.
 * endElement copies the text gathered in the inherited buffer mSb into that item by element name,
 * and the closing article element decides whether the item is kept. Body and teaser HTML is
 * flattened by cleanText, which repeats trimHtml and trailing-anchor removal until the text stops
 * shrinking.
 */
package com.norderio.observers.xml;

import com.android.toolbox.xml.ParentTrackingBaseDefaultHandler;
import com.android.utils.StringUtility;
import com.norderio.observers.France24;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.models.NewsItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class France24NewsItemHandler extends ParentTrackingBaseDefaultHandler implements DTD
{
	//----------------------------------------------------------------------
	// CLASS VARS
	//----------------------------------------------------------------------
	public			NewsItem 				mArticle	=	null;
	
	// ---------------------------------------------------------------------
	// CONSTRUCTOR
	// ---------------------------------------------------------------------
	public France24NewsItemHandler() 
	{
		super();
		// Because getClass is used, a subclass logs under its own simple name.
		TAG  = this.getClass().getSimpleName();
	}
	
	//----------------------------------------------------------------------
	// Overidden
	//----------------------------------------------------------------------
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{	
		super.startElement(uri, localName, qName, attributes);

		if (localName.equals(ARTICLE))
		{
			mArticle = new NewsItem();
			// intro is reset for each article so a previous article's teaser cannot become this
			// one's fallback description.
			intro = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		super.characters(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);

		if (localName.equals(TITLE))
		{
			mArticle.setTitle(mSb.toString().trim());
		} else
		if (localName.equals(TEASER))
		{
			// The teaser is held aside and used only at article end, when the body gave no
			// description.
			intro = mSb.toString().trim();
		} else
		if (localName.equals(BODY))
		{
			String description = mSb.toString().trim();
			mArticle.setDescription(cleanText(description));
		} else
		if (localName.equals(DATE))
		{
			mArticle.setPublishDate(mSb.toString().trim(), "yyyyy-MM-dd H:m:s");
		} else
		if (localName.equals(CONTRIBUTOR))
		{
			mArticle.addContributor(mSb.toString().trim());
		} else
		if (localName.equals(IMAGE))
		{
			String imageUrl = mSb.toString().trim();
			// Keeps the path after the last "files/", so ".../files/a/b.jpg" gives "a/b.jpg", and
			// appends it to a fixed image-cache prefix. With no "files/" present, i is -1 and the
			// first five characters are dropped.
			int i = imageUrl.lastIndexOf("files/");
			imageUrl = imageUrl.substring(i + "files/".length());
			imageUrl = "http://observers.norderio.com/fr/files/imagecache/observers_520_220/" + imageUrl;
			mArticle.setImageUrl(imageUrl);
			mArticle.setRatio(France24.IMAGERATIO.R16_9);
			
		} else
		if (localName.equals(URL))
		{
			// Only a url directly under article becomes the link, so url elements nested
			// elsewhere, such as inside media, are ignored.
			if(getParentNodeName().equals(ARTICLE))
			{
				String link = mSb.toString().trim();
				if (StringUtility.notEmpty(link))
				{
					mArticle.setLink(link);
				}
			}
		} else 
		if (localName.equals(ARTICLE))
		{
			// Articles missing either the link or the image URL are not put in the map.
			if (	StringUtility.notEmpty(mArticle.getLink()) 
					&& StringUtility.notEmpty(mArticle.getImageUrl()) )
			{
				// The id is the link's String hash widened to long, so the same link gives the
				// same id on every parse.
				long id = mArticle.getLink().hashCode();
				// record it in the Hash
				if ( NewsManager.getInstance().getNews().containsKey(id) ) 
				{
					mArticle = NewsManager.getInstance().getNewsById(id); // keep the flag read
				} else 
				{
					mArticle.setId(id);
					NewsManager.getInstance().getNews().put(id, mArticle);
					// This fallback runs only for newly stored items, never for an instance
					// already in the map.
					if (StringUtility.isEmpty(mArticle.getDescription()))
					{
						if (!StringUtility.isEmpty(intro)) {
							mArticle.setDescription(cleanText(intro));
						}
					}
				}
			}
		}
	}
	
	public String intro;
	
	private String cleanText(String original)
	{
		int currentLength = 0;
		int lastLength = 0;
		
		// Empty div paragraphs become line breaks and other div tags are dropped. A single replace
		// pass turns three newlines into two, not one.
		String text = original.replace("<div>&nbsp;</div>", "\n");
		text = text.replace("<div>", "");
		text = text.replace("</div>", "\n");
		text = text.replace("\n\n", "\n");
		text = text.trim();
		
		StringBuilder buffer = new StringBuilder(text);
		
		do
		{
			lastLength = buffer.length();
			
			// clean nbsp
			trimHtml(buffer);
			
			// clean serialization issues
			int anchorStart = buffer.lastIndexOf("<a ");
			int anchorEnd = buffer.lastIndexOf("</a>");
			// Example: for "Text <a href=x>y</a>" (length 20), anchorStart is 5 and anchorEnd is
			// 16, which is above 0, so everything from index 5 on is cut, leaving "Text ". An
			// anchor at index 0 is never removed.
			if (anchorStart > 0 && anchorEnd > anchorStart && anchorEnd > buffer.length()-20)
			{
				buffer.delete(anchorStart, buffer.length());
			}
			
			currentLength = buffer.length();
			
		} while (currentLength < lastLength);
		
		
		return buffer.toString();
	}
	
	private void trimHtml(StringBuilder string)
	{
		String nbsp = "&nbsp";
		
		// Deletes from the last "&nbsp" to the end only while exactly one character follows it, as
		// in "&nbsp;".
		while (true)
		{
			int index = string.lastIndexOf(nbsp);
			// Example: "abc&nbsp;" has length 9 and the match is at index 3, which equals 9 - 5 -
			// 1, so it is cut to "abc" and the loop checks again.
			if (index != string.length() - nbsp.length() - 1){
				break;
			}
			
			string.delete(index, string.length());
		}
	}
	
	// ---------------------------------------------------------------------
	// GETTERS / SETTERS
	// ---------------------------------------------------------------------
	public NewsItem getArticle()
	{
		// Returns the item built for the last article, or the stored instance that replaced it at
		// article end.
		return mArticle;
	}
	
}
