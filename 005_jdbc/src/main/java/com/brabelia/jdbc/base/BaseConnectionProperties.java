package com.brabelia.jdbc.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The connection properties of a connection, merged from the driver's defaults, the properties
 * given to the driver and the URL. Names are matched without regard to case; a name keeps the
 * spelling it was last put with.
 */
public class BaseConnectionProperties {

    /** When "true", the protocol layers log what goes over the socket. */
    private static final String SOCKET_SNOOPING = "DDTDBG.SOCKETSNOOPING"; //$NON-NLS-1$

    private Properties properties = new Properties();
    /**
     * Maps each lower-cased name to the spelling it was last put with, which is its key in
     * properties.
     */
    private Map names = new HashMap();

    /**
     * Returns the value of a property, or null when it is not set.
     */
    public String get(String name) {
        // Locale.ENGLISH keeps the lower-casing the same under every default locale.
        String key = (String)names.get(name.toLowerCase(Locale.ENGLISH));
        return key == null ? null : properties.getProperty(key);
    }

    public void put(String name, String value) {
        // The entry under the old spelling is removed first: putting "User" and then "user" would
        // otherwise leave both keys in properties.
        String key = (String)names.put(name.toLowerCase(Locale.ENGLISH), name);
        if (key != null) {
            properties.remove(key);
        }
        properties.setProperty(name, value);
    }

    public boolean socketSnoopingEnabled() {
        return "true".equalsIgnoreCase(get(SOCKET_SNOOPING)); //$NON-NLS-1$
    }

    /**
     * Returns the properties under the names they were put with.
     */
    public Properties getProperties() {
        return properties;
    }
}
