package com.brisanor.android.cmn.parsers;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * BaseParser: This class should be the super class
 * 				which contains the common functionalities
 * 				or functions declared in IParser class.
 */
public class BaseParser implements IParser {

	private static final Logger logger = LoggerFactory.getLogger(BaseParser.class);
	
	/**
	 * Stays null when the factory throws, so callers of getParser must handle a missing parser.
	 */
	private XmlPullParser mParser;
	
	//////////////////////////////////////////////////////////////////////////////////
	// XmlParser
	//
	
	/**
	 * This function would return the XmlPullParser if having instantiated it
	 * 
	 * @return
	 * 		XmlPullParser or null
	 */
	public XmlPullParser getParser() {
		return mParser;
	}
	
	/**
	 * Default Constructor
	 */
	public BaseParser() {
		// Every subclass gets its own namespace-aware parser here, before its own constructor body
		// runs.
		instantiateParser();
	}
	
	@Override
	public IEntry parse(InputStream input) {
		// Base parse yields no entry; subclasses override it to read their own document.
		return null;
	}

	/**
	 * The parser's next event. A document that ends inside an element throws here, where the
	 * parser itself would give END_DOCUMENT again on every call and keep the read loops turning.
	 */
	protected int next(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.next();
		if (type == XmlPullParser.END_DOCUMENT) {
			throw new XmlPullParserException("Unexpected end of document");
		}
		return type;
	}

	protected void showLog(String message) {
		logger.info(message);
	}
	
	/**
	 * This method would instantiate a XmlPullParser
	 */
	private void instantiateParser() {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, the require calls in subclasses match on local names, passing a
			// null namespace.
			factory.setNamespaceAware(true);

			mParser = factory.newPullParser();
		} 
		catch (XmlPullParserException e) {
			showLog("Instantiate Parser Exception " + e.toString());
		}
	}
}
