package com.brabelia.common.xa;

/**
 * Local (user) transactions, each known by the id that begin hands out.
 */
public interface MMUserTransactionServer {

    /**
     * Begins a transaction that is rolled back instead of committed once timeout seconds have
     * passed (0: no timeout).
     * @return the id of the new transaction
     */
    String begin(int timeout) throws XATransactionException;

    /**
     * Commits the transaction; one that is marked rollback-only or has timed out is rolled back
     * and reported by an exception.
     */
    void commit(String txnID) throws XATransactionException;

    /**
     * Ends the transaction of this id without committing it.
     */
    void rollback(String txnID) throws XATransactionException;

    /**
     * Marks the transaction so that a later commit rolls it back and throws.
     */
    void setRollbackOnly(String txnID) throws XATransactionException;

    /**
     * @return a javax.transaction.Status value
     */
    int getStatus(String txnID) throws XATransactionException;
}
