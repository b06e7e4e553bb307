package com.brabelia.internal.core.xml.xmi;

/**
 * What the start of an XMI file tells about its model.
 */
public class XMIHeader {

    private final String uuid;

    /**
     * Package-private, so only classes of this package create headers.
     */
    XMIHeader(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the model's xmi:uuid, such as "mmuuid:...", or null if it has none
     */
    public String getUUID() {
        return uuid;
    }
}
