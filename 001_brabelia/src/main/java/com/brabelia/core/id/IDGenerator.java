package com.brabelia.core.id;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates ObjectIDs through the factory registered for each protocol; the default protocol is
 * <code>mmuuid</code>.
 */
public class IDGenerator {

    /**
     * A shared instance. The constructor is public, so other generators can exist, each with its
     * own factory map.
     */
    private static final IDGenerator INSTANCE = new IDGenerator();

    private final Map factories = new HashMap();
    private final ObjectIDFactory defaultFactory;

    public static IDGenerator getInstance() {
        return INSTANCE;
    }

    public IDGenerator() {
        defaultFactory = new ObjectIDFactory() {
            public String getProtocol() {
                return UUID.PROTOCOL;
            }

            public ObjectID create() {
                // Random (version 4) UUIDs from java.util.UUID.
                return new UUID(java.util.UUID.randomUUID());
            }
        };
        // Registered under "mmuuid", so getFactory(UUID.PROTOCOL) returns the default factory.
        factories.put(defaultFactory.getProtocol(), defaultFactory);
    }

    /**
     * @return the factory for the protocol, or null if none is registered for it
     */
    public ObjectIDFactory getFactory(String protocol) {
        return (ObjectIDFactory)factories.get(protocol);
    }

    /**
     * @return a new ID of the default protocol
     */
    public ObjectID create() {
        return defaultFactory.create();
    }
}
