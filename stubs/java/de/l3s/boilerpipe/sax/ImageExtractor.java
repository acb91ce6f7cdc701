/* Stand-in: the article extractor of the modified boilerpipe the app was written against, which
 * boilerpipe 1.1.0 lacks, built on 1.1.0: the extractor marks the main content, HTMLHighlighter
 * gives it as HTML, and the images are those of that HTML (of the whole page when it has none). */
package de.l3s.boilerpipe.sax;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Article;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.document.TextDocument;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class ImageExtractor {

	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);

	private boolean mBodyOnly = false;
	private boolean mOutputHighlightOnly = false;
	private Article mArticle;

	/** Without it, the HTML content is given as a whole page around the main content. */
	public void setBodyOnly(boolean bodyOnly) {
		mBodyOnly = bodyOnly;
	}

	/** With it, the HTML content holds the main content alone. */
	public void setOutputHighlightOnly(boolean outputHighlightOnly) {
		mOutputHighlightOnly = outputHighlightOnly;
	}

	public void process(URL url, BoilerpipeExtractor extractor)
			throws IOException, BoilerpipeProcessingException, SAXException {
		HTMLDocument page = HTMLFetcher.fetch(url);
		TextDocument doc = new BoilerpipeSAXInput(page.toInputSource()).getTextDocument();
		extractor.process(doc);

		HTMLHighlighter highlighter = HTMLHighlighter.newExtractingInstance();
		highlighter.setOutputHighlightOnly(mOutputHighlightOnly);
		String html = highlighter.process(doc, page.toInputSource());
		if (!mBodyOnly) {
			html = "<html><body>" + html + "</body></html>";
		}

		List<Image> images = findImages(url, html);
		if (images.isEmpty()) {
			images = findImages(url, new String(page.getData(), page.getCharset()));
		}
		mArticle = new Article(url.toString(), doc.getTitle(), doc.getContent(), html, images);
	}

	private static List<Image> findImages(URL base, String html) throws IOException {
		List<Image> images = new ArrayList<Image>();
		Matcher m = IMG_SRC.matcher(html);
		while (m.find()) {
			images.add(new Image(new URL(base, m.group(1)).toString()));
		}
		return images;
	}

	/** @return the article of the last page processed */
	public Article getArticle() {
		return mArticle;
	}
}
