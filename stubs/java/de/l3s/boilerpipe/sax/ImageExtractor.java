/* Stand-in: the article extractor of the modified boilerpipe the app was written against, which
 * boilerpipe 1.1.0 lacks, built on 1.1.0: the extractor marks the main content, given as HTML
 * paragraphs, one for each of its text blocks, and the images are the <img> elements that fall in
 * content blocks, in page order. */
package de.l3s.boilerpipe.sax;

import android.text.TextUtils;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Article;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.document.TextBlock;
import de.l3s.boilerpipe.document.TextDocument;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ImageExtractor {

	private boolean mBodyOnly = false;
	private Article mArticle;

	/** Without it, the HTML content is given as a whole page around the main content. */
	public void setBodyOnly(boolean bodyOnly) {
		mBodyOnly = bodyOnly;
	}

	/** The HTML content always holds the main content alone, a paragraph for each of its blocks. */
	public void setOutputHighlightOnly(boolean outputHighlightOnly) {
	}

	public void process(URL url, BoilerpipeExtractor extractor)
			throws IOException, BoilerpipeProcessingException, SAXException {
		HTMLDocument page = HTMLFetcher.fetch(url);
		ImageCollector collector = new ImageCollector();
		new BoilerpipeHTMLParser(collector).parse(page.toInputSource());
		TextDocument doc = collector.toTextDocument();
		extractor.process(doc);

		StringBuilder paragraphs = new StringBuilder();
		// the content's text blocks, one a line (blocks that the extractor merged included)
		for (String block : doc.getContent().split("\n")) {
			paragraphs.append("<p>").append(TextUtils.htmlEncode(block)).append("</p>");
		}
		String html = paragraphs.toString();
		if (!mBodyOnly) {
			html = "<html><body>" + html + "</body></html>";
		}

		List<Image> images = new ArrayList<Image>();
		for (int i = 0; i < collector.mSources.size(); i++) {
			int block = collector.mBlocks.get(i);
			for (TextBlock tb : doc.getTextBlocks()) {
				if (tb.isContent() && tb.getOffsetBlocksStart() <= block && block <= tb.getOffsetBlocksEnd()) {
					images.add(new Image(new URL(url, collector.mSources.get(i)).toString()));
					break;
				}
			}
		}
		mArticle = new Article(url.toString(), doc.getTitle(), doc.getContent(), html, images);
	}

	/** Notes each image with the offset of the text block it falls in (the one being read). */
	private static class ImageCollector extends BoilerpipeHTMLContentHandler {

		final List<String> mSources = new ArrayList<String>();
		final List<Integer> mBlocks = new ArrayList<Integer>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if ("img".equalsIgnoreCase(localName) && atts.getValue("src") != null) {
				mSources.add(atts.getValue("src"));
				mBlocks.add(getTextBlocks().size());
			}
			super.startElement(uri, localName, qName, atts);
		}
	}

	/** @return the article of the last page processed */
	public Article getArticle() {
		return mArticle;
	}
}
