package com.brabelia.metabase.repository.internal.message;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads and writes the XML of the directory service's messages.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Malformed XML throws JDOMException.
     */
    public static Document createDocumentFromString(String xml) throws JDOMException, IOException {
        return new SAXBuilder().build(new StringReader(xml));
    }

    /**
     * Null becomes an empty string. '&' is replaced first so the '&' of the other entities is not
     * escaped again: "a<b&c" gives "a&lt;b&amp;c". Apostrophes stay, so the result suits
     * double-quoted attributes and text.
     */
    static String escape(String text) {
        if (text == null) {
            return ""; //$NON-NLS-1$
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    }
}
