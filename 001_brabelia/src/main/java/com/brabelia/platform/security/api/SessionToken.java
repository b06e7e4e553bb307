package com.brabelia.platform.security.api;

import java.io.Serializable;

/**
 * What a client holds for the session it signed in to.
 */
public class SessionToken implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction with no setter, so a token names one session for its whole life.
     */
    private final BrabeLiaSessionID sessionID;

    public SessionToken(BrabeLiaSessionID sessionID) {
        this.sessionID = sessionID;
    }

    public BrabeLiaSessionID getSessionID() {
        return sessionID;
    }
}
