/*
 * Holds the fixed ObjectIDs of the built-in datatype models as constants. Each one is parsed from
 * its string form by UUID.stringToObject once, when the class is initialized, so every use shares
 * the same instance.
 */
package com.brabelia.modeler.core.types;

import com.brabelia.core.id.ObjectID;
import com.brabelia.core.id.UUID;

/**
 * The fixed IDs of the built-in datatype models.
 */
public final class DatatypeConstants {

    public static final ObjectID XML_SCHEMA_UUID_2001 = UUID.stringToObject("5b4f1a40-0b8f-4b6e-9a51-2001a0000001"); //$NON-NLS-1$
    public static final ObjectID XML_MAGIC_SCHEMA_UUID_2001 = UUID.stringToObject("5b4f1a40-0b8f-4b6e-9a51-2001a0000002"); //$NON-NLS-1$
    public static final ObjectID XML_SCHEMA_INSTANCE_UUID_2001 = UUID.stringToObject("5b4f1a40-0b8f-4b6e-9a51-2001a0000003"); //$NON-NLS-1$
    public static final ObjectID XML_SCHEMA_UUID_1999 = UUID.stringToObject("5b4f1a40-0b8f-4b6e-9a51-1999a0000001"); //$NON-NLS-1$
    public static final ObjectID XML_MAGIC_SCHEMA_UUID_1999 = UUID.stringToObject("5b4f1a40-0b8f-4b6e-9a51-1999a0000002"); //$NON-NLS-1$
    public static final ObjectID XML_SCHEMA_UUID_2000_10 = UUID.stringToObject("5b4f1a40-0b8f-4b6e-9a51-2000a0000001"); //$NON-NLS-1$
    public static final ObjectID XML_MAGIC_SCHEMA_UUID_2000_10 = UUID.stringToObject("5b4f1a40-0b8f-4b6e-9a51-2000a0000002"); //$NON-NLS-1$
    public static final ObjectID BUILTIN_DATATYPES_MODEL_UUID = UUID.stringToObject("5b4f1a40-0b8f-4b6e-9a51-b0117a000001"); //$NON-NLS-1$

    /**
     * The private constructor keeps the class from being instantiated; it only serves its static
     * constants.
     */
    private DatatypeConstants() {
    }
}
