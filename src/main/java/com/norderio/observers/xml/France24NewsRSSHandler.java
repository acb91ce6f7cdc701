/*
 * SAX handler that fills one NewsItem from the text of an item's title, description, pubDate and
 * link children, read from the inherited mSb. When the link closes, the item is keyed by the
 * link's hash in NewsManager's shared news map, or swapped for the instance already stored there.
 * mArticle holds the item being built and is public.
 */
package com.norderio.observers.xml;

import com.android.toolbox.Log;
import com.android.toolbox.xml.ParentTrackingBaseDefaultHandler;
import com.android.utils.StringUtility;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.models.NewsItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the RSS item feed. It builds one NewsItem per item element.
 */
public class France24NewsRSSHandler extends ParentTrackingBaseDefaultHandler implements DTD
{
	//----------------------------------------------------------------------
	// CLASS VARS
	//----------------------------------------------------------------------
	public			NewsItem 				mArticle	=	null;
	
	// ---------------------------------------------------------------------
	// CONSTRUCTOR
	// ---------------------------------------------------------------------
	public France24NewsRSSHandler() 
	{
		super();
		// TAG is inherited and used in the log line written when an item is added.
		TAG  = this.getClass().getSimpleName();
	}
	
	//----------------------------------------------------------------------
	// Overidden
	//----------------------------------------------------------------------
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{	
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equals(OLD_ITEM))
		{
			// Each item start drops the previous reference, so getArticle afterwards returns the
			// last item.
			mArticle = new NewsItem();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// Only forwards to the base class; no text is handled here.
		super.characters(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);

		// Only children of an item count, so channel-level title, description and pubDate are
		// ignored.
		if (localName.equals(OLD_TITLE) && getParentNodeName().equals(OLD_ITEM))
		{
			mArticle.setTitle(mSb.toString().trim());
		} else
		if (localName.equals(OLD_DESCRIPTION) && getParentNodeName().equals(OLD_ITEM))
		{
			// The description must be set before this call, because the image URL is taken from
			// it.
			mArticle.setDescription(mSb.toString().trim());
			mArticle.tryToSetImageUrlFromDescription();
		} else
		if (localName.equals(OLD_PUBDATE) && getParentNodeName().equals(OLD_ITEM))
		{
			// Parsed with an RFC 822 style pattern: day name, day, month name, year, time and
			// numeric zone.
			mArticle.setPublishDate(mSb.toString().trim(), "EEE, dd MMM yyyy HH:mm:ss Z");
		} else
		if (localName.equals(OLD_LINK))
		{
			// Only a link directly under item is used, so links elsewhere in the feed are skipped.
			if(getParentNodeName().equals(OLD_ITEM))
			{
				String link = mSb.toString().trim();
				// An empty link leaves the item unregistered and without an id.
				if (StringUtility.notEmpty(link))
				{
					mArticle.setLink(link);
					
					// The item is registered when its link ends. Fields parsed after that point go
					// to whichever instance mArticle then holds.
					long id = link.hashCode();
					// record it in the Hash
					if ( NewsManager.getInstance().getNews().containsKey(id) ) 
					{
						// Reusing the stored instance keeps its read state, but title or
						// description parsed before the link stay on the discarded object.
						mArticle = NewsManager.getInstance().getNewsById(id); // keep the flag read
					} else 
					{
						// The id is the link's int hash widened to long, so the same link gives
						// the same id on every parse.
						mArticle.setId(id);
						// This is NewsManager's map, so later getNewsById lookups see this
						// instance.
						NewsManager.getInstance().getNews().put(id, mArticle);
						Log.e(TAG, "adding news id " + id);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------
	// GETTERS / SETTERS
	// ---------------------------------------------------------------------
	public NewsItem getArticle()
	{
		return mArticle;
	}
}
