package com.brabelia.modeler.noplugin.relational.data;

/**
 * What a relational model object is to be made of: its name and its name in the source.
 */
public abstract class RelationalEntityData {

    private final String name;
    private final String nameInSource;

    /**
     * A null nameInSource leaves the made object's name in source unset, so it reads null.
     */
    protected RelationalEntityData( String name, String nameInSource ) {
        this.name = name;
        this.nameInSource = nameInSource;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the name in source, or null if the object gets none
     */
    public String getNameInSource() {
        return nameInSource;
    }
}
