/*
 * A SAX handler base that pushes each element's local name on start, pops it on end, and collects
 * character data into mSb from the latest start onward; subclasses call super to keep the stack
 * right.
 */
package com.android.toolbox.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * A SAX handler that keeps the stack of open elements and the text of the current one in mSb.
 * After super.endElement the ended element is off the stack, so getParentNodeName() names the
 * element that holds it.
 */
public class ParentTrackingBaseDefaultHandler extends DefaultHandler {

	protected String TAG = ParentTrackingBaseDefaultHandler.class.getSimpleName();

	protected StringBuilder mSb = new StringBuilder();

	private final ArrayList<String> mNodes = new ArrayList<String>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mNodes.add(localName);
		// Cleared at every start but not at end, so for <a>x<b>y</b>z</a> mSb holds "yz" when a
		// ends.
		mSb.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mSb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// An unmatched end is ignored.
		if (!mNodes.isEmpty()) {
			mNodes.remove(mNodes.size() - 1);
		}
	}

	/** @return the innermost open element, or "" at the top */
	public String getParentNodeName() {
		return mNodes.isEmpty() ? "" : mNodes.get(mNodes.size() - 1);
	}
}
