package com.brabelia.common.xa;

import com.brabelia.api.exception.BrabeLiaComponentException;

/**
 * Thrown when a transaction server cannot begin, complete or report a transaction.
 */
public class XATransactionException extends BrabeLiaComponentException {

    private static final long serialVersionUID = 1L;

    public XATransactionException(String message) {
        super(message);
    }

    /**
     * The cause comes first and the message second, in the order BrabeLiaComponentException takes
     * them.
     */
    public XATransactionException(Throwable e, String message) {
        super(e, message);
    }
}
