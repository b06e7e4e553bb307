package com.brabelia.metabase.repository.internal.message;

import com.brabelia.common.comm.api.Message;

/**
 * A message of the repository's directory service, which can be written as XML.
 */
public abstract class AbstractMessage implements Message {

    private static final long serialVersionUID = 1L;

    /**
     * Values put into the XML go through MessageUtil.escape.
     */
    public abstract String getXmlMessageString();
}
