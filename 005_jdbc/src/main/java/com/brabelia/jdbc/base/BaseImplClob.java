package com.brabelia.jdbc.base;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The value of a CLOB column as the driver holds it; a result set gives it as a java.sql.Clob.
 */
public abstract class BaseImplClob {

    /**
     * Returns the number of characters.
     */
    public abstract long length() throws SQLException;

    public abstract Reader getCharacterStream() throws SQLException;

    /**
     * Returns up to length characters from position pos, the first character being 1.
     */
    public String getSubString(long pos, int length) throws SQLException {
        // The reader is closed on every path.
        try (Reader in = getCharacterStream()) {
            in.skip(pos - 1);
            StringBuffer s = new StringBuffer();
            char[] c = new char[4096];
            int n;
            // Reads in chunks of up to 4096 characters, never more than are still wanted. It stops
            // at the end of the stream, so the result may be shorter. A length of 0 or less gives
            // "".
            while (s.length() < length && (n = in.read(c, 0, Math.min(c.length, length - s.length()))) > 0) {
                s.append(c, 0, n);
            }
            return s.toString();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e); //$NON-NLS-1$
        }
    }
}
