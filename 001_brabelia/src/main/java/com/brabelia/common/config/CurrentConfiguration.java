package com.brabelia.common.config;

import com.brabelia.common.config.api.ComponentObject;
import com.brabelia.common.config.api.Configuration;
import com.brabelia.common.config.api.ServiceComponentDefn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The configuration the server runs with, read from a properties resource on the class path
 * (system property <code>brabelia.config</code>, by default the shipped
 * <code>com/brabelia/common/config/server.properties</code>). A line
 * <code>&lt;service&gt;.service.&lt;name&gt;=value</code> is a property of the service's
 * definition, <code>&lt;service&gt;.resource.&lt;name&gt;=value</code> one of its resources;
 * <code>${p}</code> in a value stands for the system property p (kept as it is when p is not set).
 */
public final class CurrentConfiguration {

    public static final String CONFIG_PROPERTY = "brabelia.config"; //$NON-NLS-1$
    private static final String DEFAULT_CONFIG = "com/brabelia/common/config/server.properties"; //$NON-NLS-1$
    private static final String SERVICE = ".service."; //$NON-NLS-1$
    private static final String RESOURCE = ".resource."; //$NON-NLS-1$
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

    /**
     * Parsed properties. They are null until the first load and after reset, and are guarded by
     * the class lock.
     */
    private static Properties current;

    private CurrentConfiguration() {
    }

    /**
     * Makes the next call read the configuration again.
     */
    public static synchronized void reset() {
        current = null;
    }

    /**
     * The returned Configuration holds the properties loaded now, so a later reset does not change
     * it. Substitution runs again on each lookup.
     */
    public static Configuration getConfiguration() throws IOException {
        final Properties props = load();
        return new Configuration() {
            public ServiceComponentDefn getServiceComponentDefn(String name) {
                Properties serviceProps = select(props, name + SERVICE);
                // A service with no ".service." line at all counts as absent.
                return serviceProps.isEmpty() ? null : new ServiceDefn(name, serviceProps);
            }
        };
    }

    /**
     * @return the resource properties of the named service; empty if it has none
     */
    public static Properties getResourceProperties(String name) throws IOException {
        return select(load(), name + RESOURCE);
    }

    /**
     * Synchronized with reset, so only one thread reads the resource and the cache is replaced
     * whole.
     */
    private static synchronized Properties load() throws IOException {
        if (current == null) {
            String resource = System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG);
            InputStream in = CurrentConfiguration.class.getClassLoader().getResourceAsStream(resource);
            if (in == null) {
                // The message holds only the name of the resource that was not found.
                throw new IOException(resource);
            }
            Properties props = new Properties();
            try {
                props.load(in);
            } finally {
                in.close();
            }
            // The properties are cached only after a successful read. A failed read leaves current
            // null, so the next call tries again.
            current = props;
        }
        return current;
    }

    private static Properties select(Properties props, String prefix) {
        Properties result = new Properties();
        for (Iterator iter = props.stringPropertyNames().iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            if (key.startsWith(prefix)) {
                // The prefix is cut off. With prefix "DirectoryService.resource.", the key
                // "DirectoryService.resource.metadata.jdbc.url" becomes "metadata.jdbc.url".
                result.setProperty(key.substring(prefix.length()), substitute(props.getProperty(key)));
            }
        }
        return result;
    }

    private static String substitute(String value) {
        Matcher m = VARIABLE.matcher(value);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            // An unset property keeps the "${p}" text itself. quoteReplacement keeps "$" and "\"
            // in the value from being read as group references.
            m.appendReplacement(result, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group(0))));
        }
        m.appendTail(result);
        return result.toString();
    }

    private static class ServiceDefn implements ServiceComponentDefn, ComponentObject {
        private final String name;
        private final Properties props;

        ServiceDefn(String name, Properties props) {
            this.name = name;
            this.props = props;
        }

        public String getName() {
            return name;
        }

        public Properties getProperties() {
            // Returns a copy, so callers cannot change the definition's own properties.
            Properties copy = new Properties();
            copy.putAll(props);
            return copy;
        }
    }
}
