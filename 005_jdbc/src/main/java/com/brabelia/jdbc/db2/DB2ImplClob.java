package com.brabelia.jdbc.db2;

import com.brabelia.jdbc.base.BaseImplClob;
import com.brabelia.util.UtilPagedTempBuffer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A CLOB value read from the server, spooled to a temporary buffer as UTF-16 (CCSID 1200), two
 * bytes a character.
 */
public class DB2ImplClob extends BaseImplClob {

    private DB2ImplConnection implConn;
    private UtilPagedTempBuffer data;
    /** Whether the value came from a long character column rather than a CLOB. */
    private boolean isEmulatedClob;

    public DB2ImplClob(DB2ImplConnection implConn, UtilPagedTempBuffer data) {
        this.implConn = implConn;
        this.data = data;
    }

    public UtilPagedTempBuffer getData() {
        return data;
    }

    public void setIsEmulatedClob(boolean isEmulatedClob) {
        this.isEmulatedClob = isEmulatedClob;
    }

    public boolean getIsEmulatedClob() {
        return isEmulatedClob;
    }

    public long length() {
        // Two bytes a character, so a 10-byte buffer holds 5 characters. A supplementary character
        // counts as two, matching Java's char length.
        return data.getSize() / 2;
    }

    public Reader getCharacterStream() {
        // Decoded as big-endian UTF-16, so a leading byte order mark would be read as a character.
        return new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_16BE);
    }
}
