/*
 * Holds a BLOB's length as the reader gave it and the temporary buffer holding its bytes; the
 * binary stream is the buffer's own input stream.
 */
package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseImplBlob;
import com.brabelia.util.UtilPagedTempBuffer;

import java.io.InputStream;

/**
 * A BLOB value read from the server, spooled to a temporary buffer.
 */
public class DB2ImplBlob extends BaseImplBlob {

    /**
     * Reported as given, not measured from the buffer.
     */
    private long length;
    private DB2ImplConnection implConn;
    private UtilPagedTempBuffer data;

    public DB2ImplBlob(long length, DB2ImplConnection implConn, UtilPagedTempBuffer data) {
        this.length = length;
        this.implConn = implConn;
        this.data = data;
    }

    public UtilPagedTempBuffer getData() {
        return data;
    }

    public long length() {
        return length;
    }

    public InputStream getBinaryStream() {
        return data.getInputStream();
    }
}
