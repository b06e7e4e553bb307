package com.brabelia.common.config.api;

/**
 * Identifies a component type, such as a connector type, by its full name.
 */
public class ComponentTypeID {

    private final String fullName;

    /**
     * fullName must not be null; equals and hashCode would throw NullPointerException.
     */
    public ComponentTypeID(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Equal by full name alone, so an ID built again from the same name finds the same type.
     * hashCode agrees.
     */
    public boolean equals(Object obj) {
        return (obj instanceof ComponentTypeID) && fullName.equals(((ComponentTypeID)obj).fullName);
    }

    public int hashCode() {
        return fullName.hashCode();
    }

    public String toString() {
        return fullName;
    }
}
