/*
 * Parses the response text into a W3C DOM Document with the platform DocumentBuilderFactory and
 * returns it from getSerializedResponse. Null input, or any parser, SAX or I/O failure, is
 * reported as a java.lang.Error with one fixed message.
 */
package com.brisanor.android.network.requests;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLResponseSerializer implements NetworkRequestResponseSerializer
{
	protected Document xmlDocument;

	@Override
	public Error processResponse(String serializedResponse)
	{
		Error error = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA sections into the adjacent text, so each run of text content
		// arrives as one node.
		dbf.setCoalescing(true);

		// Do not resolve external entities where the parser supports turning them off
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// Feature not supported by this parser
		}

		// A request without a body (e.g. 204) hands over null, which is not a document.
		if (serializedResponse == null)
		{
			return new Error("Failed to parse XML response");
		}

		try
		{
			// A byte order mark decoded as U+FEFF ahead of the prolog would make the parser reject
			// the document, so every occurrence is removed.
			String xmlString = serializedResponse.replace("\uFEFF", "");

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlString));

			// On failure xmlDocument keeps any earlier result, so callers check the returned error
			// first.
			xmlDocument = db.parse(is);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			error = new Error("Failed to parse XML response");
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			error = new Error("Failed to parse XML response");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			error = new Error("Failed to parse XML response");
		}

		return error;
	}

	@Override
	public Object getSerializedResponse()
	{
		return xmlDocument;
	}
}
