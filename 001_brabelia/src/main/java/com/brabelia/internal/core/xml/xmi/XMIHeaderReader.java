package com.brabelia.internal.core.xml.xmi;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the header of an XMI file: the xmi:uuid of its first element that has one (the model's
 * root or its model annotation). Reading stops there.
 */
public final class XMIHeaderReader {

    private static final String XMI_URI = "http://www.omg.org/XMI"; //$NON-NLS-1$

    private XMIHeaderReader() {
    }

    public static XMIHeader readHeader(InputStream stream) throws IOException, SAXException {
        final String[] uuid = new String[1];
        // A marker thrown to stop parsing once a uuid is found. It is told apart from real errors
        // by identity.
        final SAXException found = new SAXException("found"); //$NON-NLS-1$
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Needed for getValue by namespace URI. Without it the xmi:uuid lookup returns null.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(stream, new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Elements without xmi:uuid store null, so the slot stays null until one is
                    // found.
                    uuid[0] = attributes.getValue(XMI_URI, "uuid"); //$NON-NLS-1$
                    if (uuid[0] != null) {
                        throw found;
                    }
                }
            });
        } catch (SAXException e) {
            if (e != found) {
                throw e;
            }
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
        // If no element has a uuid, the whole file has been parsed and the header's UUID is null.
        return new XMIHeader(uuid[0]);
    }
}
