/*
 * Carries one transaction request from a client connection to the query engine, and brings the
 * answer back in the same object. The request type, fixed at construction, decides which fields
 * matter. Connection, user, VDB, thread, timeout, command, Xid and parameter describe the request;
 * txnRequired, mmXid, txnStatus, recoveredXids and exception hold the reply. Every field but the
 * type can be changed through a plain setter with no synchronization.
 */
package com.brabelia.dqp.message;

import com.brabelia.common.comm.api.Message;
import com.brabelia.query.sql.lang.Command;

import javax.transaction.xa.Xid;

/**
 * A transaction request of a client connection to the query engine, and the reply to it: the
 * processor writes its answer (flag, id, status, parameter, Xids or exception) into the message.
 */
public class TransactionMessage implements Message {

    private static final long serialVersionUID = 1L;

    /** Does the command need a transaction? Answered by isTxnRequired. */
    public static final int CHECK_NEED_TXN = 1;
    /** Local transactions of the client thread. */
    public static final int LOCAL_BEGIN = 2;
    public static final int LOCAL_COMMIT = 3;
    public static final int LOCAL_ROLLBACK = 4;
    public static final int LOCAL_SET_ROLLBACK_ONLY = 5;
    public static final int LOCAL_GET_STATUS = 6;
    /** XA requests on the message's Xid; the parameter carries the flags. */
    public static final int XA_START = 7;
    public static final int XA_COMMIT = 8;
    public static final int XA_ROLLBACK = 9;
    public static final int XA_FORGET = 10;
    public static final int XA_END = 11;
    public static final int XA_PREPARE = 12;
    public static final int XA_RECOVER = 13;
    public static final int XA_SET_TIMEOUT = 14;

    /**
     * The constructor stores any int as given; nothing checks that it is one of the constants
     * above, and it cannot change afterwards.
     */
    private final int requestType;
    private RequestID requestID;
    private String connectionID;
    private String userName;
    private String vdbName;
    private String vdbVersion;
    /**
     * Names the client thread, which matters for the LOCAL_ requests that act on that thread's
     * transaction.
     */
    private String threadIdentifier;
    /**
     * A plain int with no unit or range enforced here; it stays 0 unless set.
     */
    private int txnTimeout;
    /**
     * The command that a CHECK_NEED_TXN request asks about.
     */
    private Command command;
    private Xid xid;
    private int parameter;

    /**
     * Reply fields keep their Java defaults (false, null, 0) until the processor writes them. So a
     * txnStatus never set cannot be told apart from one set to 0, which is STATUS_ACTIVE in
     * javax.transaction.Status.
     */
    private boolean txnRequired;
    /**
     * A local transaction's id, held as a String, the type MMUserTransactionServer.begin returns.
     */
    private String mmXid;
    private int txnStatus;
    /**
     * The answer to XA_RECOVER. The getter and setter hand over the array itself, so changes to it
     * show through the message.
     */
    private Xid[] recoveredXids;
    /**
     * Null unless the processor stores a failure here, so it should be checked before the other
     * reply fields are trusted.
     */
    private Throwable exception;

    public TransactionMessage(int requestType) {
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }

    public RequestID getRequestID() {
        return requestID;
    }

    public void setRequestID(RequestID requestID) {
        this.requestID = requestID;
    }

    public String getConnectionID() {
        return connectionID;
    }

    /**
     * Sets who asks: the connection, its user and the VDB it is connected to.
     */
    public void setConnection(String connectionID, String userName, String vdbName, String vdbVersion) {
        this.connectionID = connectionID;
        this.userName = userName;
        this.vdbName = vdbName;
        this.vdbVersion = vdbVersion;
    }

    public String getUserName() {
        return userName;
    }

    public String getVdbName() {
        return vdbName;
    }

    public String getVdbVersion() {
        return vdbVersion;
    }

    public String getThreadIdentifier() {
        return threadIdentifier;
    }

    public void setThreadIdentifier(String threadIdentifier) {
        this.threadIdentifier = threadIdentifier;
    }

    public int getTxnTimeout() {
        return txnTimeout;
    }

    public void setTxnTimeout(int txnTimeout) {
        this.txnTimeout = txnTimeout;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Xid getXid() {
        return xid;
    }

    public void setXid(Xid xid) {
        this.xid = xid;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    public boolean isTxnRequired() {
        return txnRequired;
    }

    public void setTxnRequired(boolean txnRequired) {
        this.txnRequired = txnRequired;
    }

    public String getMMXid() {
        return mmXid;
    }

    public void setMMXid(String mmXid) {
        this.mmXid = mmXid;
    }

    public int getTxnStatus() {
        return txnStatus;
    }

    public void setTxnStatus(int txnStatus) {
        this.txnStatus = txnStatus;
    }

    public Xid[] getRecoveredXids() {
        return recoveredXids;
    }

    public void setRecoveredXids(Xid[] recoveredXids) {
        this.recoveredXids = recoveredXids;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
