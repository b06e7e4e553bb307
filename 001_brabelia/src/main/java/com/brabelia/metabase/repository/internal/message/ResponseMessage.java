package com.brabelia.metabase.repository.internal.message;

/**
 * The answer of the directory service to a request.
 */
public class ResponseMessage extends AbstractMessage {

    private static final long serialVersionUID = 1L;

    private final String xml;

    public ResponseMessage(String xml) {
        this.xml = xml;
    }

    public String getXmlMessageString() {
        return xml;
    }
}
