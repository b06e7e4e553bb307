package com.brabelia.modeler.noplugin.relational.data;

/**
 * A foreign key to be made on the table of the given name, over the columns added, referring to a
 * primary key.
 */
public class ForeignKeyData extends PrimaryKeyData {

    /**
     * Null until set. The generator uses only its table name, taking whatever primary key that
     * table has at that point.
     */
    private PrimaryKeyData uniqueKeyData;

    public ForeignKeyData( String name, String tableName, String nameInSource ) {
        super(name, tableName, nameInSource);
    }

    /**
     * @return the key that this key refers to, by its name and its table's name
     */
    public PrimaryKeyData getUniqueKeyData() {
        return uniqueKeyData;
    }

    public void setUniqueKeyData( PrimaryKeyData uniqueKeyData ) {
        this.uniqueKeyData = uniqueKeyData;
    }
}
