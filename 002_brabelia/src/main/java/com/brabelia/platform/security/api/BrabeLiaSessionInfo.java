package com.brabelia.platform.security.api;

import java.io.Serializable;

/**
 * What the session service knows of one session: who signed in, to which product and VDB, and the
 * session's state.
 */
public class BrabeLiaSessionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BrabeLiaSessionID sessionID;
    private final String userName;
    private final String productName;
    private final String[] productInfo;
    /**
     * The only field that can change after construction; setState takes any value unchecked.
     */
    private int state;

    public BrabeLiaSessionInfo(BrabeLiaSessionID sessionID, String userName, String productName,
                               String[] productInfo, int state) {
        this.sessionID = sessionID;
        this.userName = userName;
        this.productName = productName;
        // The array is kept, not copied, so a later change to it by the caller shows in
        // getProductInfo.
        this.productInfo = productInfo;
        this.state = state;
    }

    public BrabeLiaSessionID getSessionID() {
        return sessionID;
    }

    public String getUserName() {
        return userName;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * @return the VDB name and version signed in to, or null
     */
    public String[] getProductInfo() {
        return productInfo;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
