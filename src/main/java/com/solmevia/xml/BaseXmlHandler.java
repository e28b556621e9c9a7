/*
 * SAX handler base that gathers character data only inside item elements and hands each event to
 * subclass hooks. Every start tag clears textBuffer, so it holds only text read since the latest
 * opening tag. inItem is set when an item starts and cleared when it ends, before onElementEnd
 * runs. Subclasses implement onDocumentStart, onElementStart and onElementEnd and read textBuffer
 * when an element ends.
 */
package com.solmevia.xml;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseXmlHandler extends DefaultHandler{
	protected StringBuffer textBuffer = new StringBuffer();
	protected boolean inItem = false;
	
	private Context context = null;
	public void setContext(Context ctx){
		this.context = ctx;
	}
	
	@Override
	public void startDocument() throws SAXException {
		this.onDocumentStart();
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
		
		// Cleared on every start tag, so the text of a nested element replaces whatever its parent
		// had gathered.
		textBuffer.setLength(0); //reset
		if (strippedName.equals("item")) { 
			inItem = true; 
		}
		
		this.onElementStart(nsURI, strippedName, tagName, attributes);
	}

	public void endElement(String nsURI, String strippedName, String tagName) 
			throws SAXException {

		// Cleared before the hook is called, so onElementEnd for the item itself already sees
		// inItem as false.
		if (strippedName.equals("item")) {
			inItem = false;
		}
		else if (strippedName.equals("result")) {
		}
		
		this.onElementEnd(nsURI, strippedName, tagName);
	}

	@Override
	public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
			throws SAXException {
		
	}
	
	public void characters(char ch[], int start, int length) {
		
		// Text outside an item is dropped; a parser may deliver one element's text in several
		// calls, so chunks are appended.
		if (this.inItem) {
			textBuffer.append(ch, start, length);
		}
	}
	
	public abstract void onDocumentStart();
	
	public abstract void onElementEnd(String nsURI, String strippedName, String tagName);
	
	public abstract void onElementStart(String nsURI, String strippedName, String tagName, Attributes attributes);

	
}
