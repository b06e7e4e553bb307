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

    /**
     * @param value the standard form of the UUID, with or without the <code>mmuuid:</code> prefix
     * @throws IllegalArgumentException if the value is not a UUID
     */
    public static UUID stringToObject(String value) {
        // Strips only the exact lower-case "mmuuid:" prefix. The value with or without the prefix
        // gives equal objects.
        String text = value.startsWith(PROTOCOL + ":") ? value.substring(PROTOCOL.length() + 1) : value; //$NON-NLS-1$
        return new UUID(java.util.UUID.fromString(text));
    }

    /**
     * @return the least significant 64 bits
     */
    public static long getPart1(UUID id) {
        // Part1 is the low half and part2 the high half, the reverse of java.util.UUID's order.
        return id.uuid.getLeastSignificantBits();
    }

    /**
     * @return the most significant 64 bits
     */
    public static long getPart2(UUID id) {
        return id.uuid.getMostSignificantBits();
    }

    public boolean equals(Object obj) {
        // Equality and the hash depend only on the held UUID value.
        return obj instanceof UUID && ((UUID)obj).uuid.equals(uuid);
    }

    public int hashCode() {
        return uuid.hashCode();
    }

    public String toString() {
        return PROTOCOL + ":" + uuid; //$NON-NLS-1$
    }
}
