/*
 * STAND-IN. The DRDA protocol can't be had here (see PLAN.md, "Database wire protocols and
 * servers"). The stand-in requests of this package carry the DB2 driver's requests over the
 * socket that DRDACommunication opens to the stand-in database server
 * (com.brabelia.standin.StandInServer, whose DRDAProtocol answers them). Their framing is their
 * own, shared with DRDAProtocol: big-endian numbers; the login is LOGIN_MAGIC and a frame; every
 * other request and every reply is one frame, an INT32 length and that many bytes. A request
 * frame is a SMALL command and its arguments, a reply frame a sequence of items, each a SMALL tag
 * and its body. Strings are a SMALL (or, for SQL text and values, an INT) length and their bytes:
 * names and states in the DDM code page (CCSID 500), SQL text in the client's single-byte code
 * page, character values in the server's, CLOB values in UTF-16 (CCSID 1200).
 */
package com.brabelia.jdbc.db2.drda;

/**
 * The constants of the DB2 driver's protocol layer.
 */
public class DRDAConstants {

    /** The package collection that the packageCollection property names by default. */
    public static final String DEFAULT_COLLECTION_ID_PROP = "NULLID"; //$NON-NLS-1$

    /** The bytes that open a login. */
    public static final byte[] LOGIN_MAGIC = {'D', 'R', 'D', 'A'};

    /** Commands. */
    public static final int LOGIN = 1;
    public static final int EXECUTE = 2;
    public static final int FETCH = 3;
    public static final int CLOSE = 4;
    public static final int COMMIT = 5;
    public static final int ROLLBACK = 6;

    /** EXECUTE flags. */
    public static final int CHAIN_COMMIT = 1;
    public static final int OPEN_QUERY = 2;
    public static final int HOLD_CURSOR = 4;

    /** Reply tags. */
    public static final int DONE = 0;
    public static final int DESCRIBE = 1;
    public static final int ROW = 2;
    public static final int END_BLOCK = 3;
    public static final int ERROR = 4;
    public static final int SERVER = 5;

    /** The SQL code of a login whose security mechanism the server does not support. */
    public static final int SECMEC_NOT_SUPPORTED = -30082;
    /** The CCSID of character data that holds bytes (FOR BIT DATA). */
    public static final int BIT_DATA_CCSID = 65535;
}
