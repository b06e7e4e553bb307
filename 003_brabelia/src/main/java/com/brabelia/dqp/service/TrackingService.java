package com.brabelia.dqp.service;

/**
 * The audit of the query engine's transactions.
 */
public interface TrackingService {

    /**
     * @return whether transaction steps are to be recorded
     */
    boolean willRecordTxn();

    /**
     * Records one step of a transaction.
     * @param txnPoint 1 begin (begin, start, recover), 2 finish (commit, rollback, forget), 4 end
     * (end, prepare)
     * @param cmdPoint the request: 1 begin, 2 commit, 3 rollback, 4 rollback-only, 5 start, 6 end,
     * 7 prepare, 8 commit, 9 forget, 10 recover, 11 rollback (the last seven XA)
     */
    void log(String txnID, short txnPoint, short cmdPoint, String connectionID, String userName, String vdbName, String vdbVersion);
}
