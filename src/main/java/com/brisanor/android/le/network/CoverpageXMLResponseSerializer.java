/*
 * Adds a check for a server error element, run after the base XML parsing succeeds.
 */
package com.brisanor.android.le.network;

import com.brisanor.android.network.requests.XMLResponseSerializer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extension of XMLResponseSerializer that reports the server's error element as an error
 */
public class CoverpageXMLResponseSerializer extends XMLResponseSerializer
{
    @Override
    public Error processResponse(String xmlResponse)
    {
        // Base parsing runs first and fills xmlDocument, which the lookup below reads; its error
        // is returned unchanged.
        Error e = super.processResponse(xmlResponse);
        if (e != null)
            return e;

        // Searches every descendant of the root, and only the first error element's text becomes
        // the message.
        NodeList elements = super.xmlDocument.getDocumentElement().getElementsByTagName("error");
        if (elements != null && elements.getLength() > 0)
        {
            Element errorElement = (Element) elements.item(0);

            return new Error(errorElement.getTextContent());
        }

        return  null;
    }
}
