package com.brabelia.jdbc.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The connection properties that a driver knows, in the order its connection class lists them,
 * each with its description, default value, choices and whether it is required.
 */
public class BaseDriverPropertyInfos {

    /**
     * Kept in insertion order, and a name put twice is listed twice. putDefaults then applies only
     * the first default, since the second finds the name set.
     */
    private List infos = new ArrayList();

    /**
     * Adds a property; an empty default means the property has none.
     */
    public void put(String name, String description, String defaultValue, String[] choices, boolean required) {
        // defaultValue must not be null, because putDefaults and dumpDriverInfo take its length;
        // use "" for no default.
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        infos.add(info);
    }

    /**
     * Sets each property that has a default and is not set in the given properties to its default.
     */
    public void putDefaults(BaseConnectionProperties connProps) {
        for (Iterator i = infos.iterator(); i.hasNext();) {
            DriverPropertyInfo info = (DriverPropertyInfo)i.next();
            // Properties are looked up without regard to case, so "USER" given to connect counts
            // as set for "user".
            if (info.value.length() > 0 && connProps.get(info.name) == null) {
                connProps.put(info.name, info.value);
            }
        }
    }

    /**
     * Returns the properties, each with its value in the given properties or else its default.
     */
    public DriverPropertyInfo[] toArray(BaseConnectionProperties connProps) {
        DriverPropertyInfo[] result = new DriverPropertyInfo[infos.size()];
        for (int i = 0; i < result.length; i++) {
            DriverPropertyInfo info = (DriverPropertyInfo)infos.get(i);
            String value = connProps.get(info.name);
            // Each entry is a fresh object, so changing the result leaves this list alone; the
            // choices array is shared, though.
            result[i] = new DriverPropertyInfo(info.name, value == null ? info.value : value);
            result[i].description = info.description;
            result[i].choices = info.choices;
            result[i].required = info.required;
        }
        return result;
    }
}
