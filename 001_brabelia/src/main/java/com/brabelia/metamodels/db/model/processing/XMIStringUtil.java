package com.brabelia.metamodels.db.model.processing;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the parts of XMI attribute values: lists, hrefs ("doc.xmi#id") and prefixed names
 * ("ecore:EClass").
 */
final class XMIStringUtil {

    private XMIStringUtil() {
    }

    /**
     * @return the whitespace separated tokens of the value; empty for null
     */
    static List parseXmlListAttributeValue(String value) {
        List result = new ArrayList();
        if (value != null) {
            // StringTokenizer splits on space, tab, newline, carriage return and form feed, so
            // runs of whitespace give no empty tokens.
            StringTokenizer tokens = new StringTokenizer(value);
            while (tokens.hasMoreTokens()) {
                result.add(tokens.nextToken());
            }
        }
        return result;
    }

    /**
     * @return true if the value names another document before its '#'
     */
    static boolean isAttributeValueAHref(String value) {
        // A '#' at position 0 ("#id") is a local reference, not an href.
        return value != null && value.indexOf('#') > 0;
    }

    /**
     * @return the document part of an href, or null if it has none
     */
    static String getUriFromHrefAttributeValue(String value) {
        // A null value throws NullPointerException here, unlike isAttributeValueAHref.
        // "doc.xmi#abc" gives "doc.xmi".
        int index = value.indexOf('#');
        return index > 0 ? value.substring(0, index) : null;
    }

    /**
     * @return the ID after the '#' of an href (the whole value if it has no '#')
     */
    static String getLocalXmiIdFromHrefAttributeValue(String value) {
        // With no '#', indexOf gives -1, so the substring starts at 0. "doc.xmi#abc" gives "abc".
        return value.substring(value.indexOf('#') + 1);
    }

    /**
     * @return the prefix before the ':' of the value, or null if it has none
     */
    static String getPrefixFromAttributeValue(String value) {
        // "ecore:EClass" gives "ecore"; ":x", with nothing before the colon, gives null.
        int index = value.indexOf(':');
        return index > 0 ? value.substring(0, index) : null;
    }

    static String getLocalNameFromPrefixedAttributeValue(String value) {
        // With no ':' the whole value is returned; "ecore:EClass" gives "EClass".
        return value.substring(value.indexOf(':') + 1);
    }
}
