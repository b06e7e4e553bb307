package com.brabelia.jdbc.base;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message texts of a driver component. Error numbers are unique by component only: each
 * driver has its own subclass beside its driver class (XLocalMessages for XDriver) whose texts
 * are in the bundle "messages" of its package. The numbers below, 6000 to 6999, are shared by all
 * components; their texts are in the bundle of this package.
 */
public class BaseLocalMessages {

	/** The connection could not be established; {0} is the cause. */
	public static final int ERR_CONNECTION_FAILED				= 6001;
	/** An unexpected exception; {0} is the exception. */
	public static final int ERR_UNEXPECTED_EXCEPTION			= 6002;
	/** The statement gave no result set. */
	public static final int ERR_NO_RESULT_SET					= 6004;
	/** The statement gave a result set where a count was expected. */
	public static final int ERR_RESULT_SET						= 6005;
	/** The statement, result set or connection is closed. */
	public static final int ERR_CLOSED							= 6006;
	/** The result set is not on a row. */
	public static final int ERR_NO_ROW							= 6007;
	/** No column {0} in the result set. */
	public static final int ERR_NO_COLUMN						= 6008;

    /**
     * Appended to the package name of a component, so the package com.brabelia.jdbc.db2 has its
     * texts in the bundle com.brabelia.jdbc.db2.messages.
     */
    private static final String BUNDLE = ".messages"; //$NON-NLS-1$
    private static final String UNKNOWN_MESSAGE = "unknownMessage"; //$NON-NLS-1$

    /**
     * Returns the text of a message number of this component, or of the numbers shared by all
     * components, with its {0}, {1}... replaced by the parameters.
     */
    public String getMessage(int number, String[] params) {
        // Bundle keys are the decimal numbers; for example, 6006 looks up the key "6006".
        String key = Integer.toString(number);
        // getClass() is the runtime subclass, so the component's own package is searched first. A
        // number it lacks falls back to the shared bundle of this package.
        String text = getText(getClass(), key);
        if (text == null) {
            text = getText(BaseLocalMessages.class, key);
        }
        if (text == null) {
            // A number found in neither bundle gives the unknownMessage text, with the number as
            // its only parameter in place of any given ones.
            text = getText(BaseLocalMessages.class, UNKNOWN_MESSAGE);
            params = new String[] {key};
        }
        return MessageFormat.format(text, (Object[])params);
    }

    private static String getText(Class component, String key) {
        try {
            // A missing bundle and a missing key both end as null, so the caller falls back the
            // same way for either.
            return ResourceBundle.getBundle(component.getPackage().getName() + BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
