package com.brabelia.core.id;

/**
 * An ObjectID that holds a 128-bit universally unique identifier; its string form is
 * <code>mmuuid:</code> followed by the standard form of the UUID.
 */
public class UUID implements ObjectID {

    public static final String PROTOCOL = "mmuuid"; //$NON-NLS-1$

    private final java.util.UUID uuid;

    public UUID(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public boolean equals(Object obj) {
        return obj instanceof UUID && ((UUID)obj).uuid.equals(uuid);
    }

    public int hashCode() {
        return uuid.hashCode();
    }

    public String toString() {
        return PROTOCOL + ":" + uuid; //$NON-NLS-1$
    }
}
