package com.brabelia.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An error of the driver utilities, told by a message number (1000 to 1999) whose text is in the
 * bundle "messages" of this package.
 */
public class UtilException extends Exception {

    private static final String BUNDLE_NAME = "com.brabelia.util.messages"; //$NON-NLS-1$

    private int number;

    public UtilException(int number) {
        // The text is looked up while constructing, so without the bundle on the class path the
        // constructor itself throws MissingResourceException.
        super(getText(number));
        this.number = number;
    }

    /**
     * Returns the message number.
     */
    public int getNumber() {
        return number;
    }

    private static String getText(int number) {
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        try {
            return bundle.getString(Integer.toString(number));
        } catch (MissingResourceException e) {
            // Numbers without text still get a message. For example, 1999 gives "No text is
            // defined for message number 1999."
            return MessageFormat.format(bundle.getString("unknownMessage"), new Object[] {Integer.toString(number)}); //$NON-NLS-1$
        }
    }
}
