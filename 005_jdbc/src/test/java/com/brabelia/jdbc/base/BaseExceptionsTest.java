/*
 * Checks that BaseExceptions looks up each message text in the messages object it was built with,
 * and that it passes a utility error's own text and number through to the SQLException.
 */
package com.brabelia.jdbc.base;

import static org.junit.Assert.assertEquals;

import com.brabelia.jdbc.informix.InformixLocalMessages;
import com.brabelia.jdbc.oracle.OracleLocalMessages;
import com.brabelia.util.UtilException;

import java.sql.SQLException;

import org.junit.Test;

public class BaseExceptionsTest {

    @Test
    public void messagesAreLookedUpPerComponent() {
        BaseExceptions informix = new BaseExceptions(new InformixLocalMessages());
        // The string array fills the placeholder of the message text, so "interval" appears inside
        // the sentence checked next.
        SQLException e = informix.getException(InformixLocalMessages.UNSUPPORTED_TYPE_WITH_NAME, new String[] {"interval"}); //$NON-NLS-1$
        assertEquals("The interval data type is not supported.", e.getMessage()); //$NON-NLS-1$
        assertEquals("HY000", e.getSQLState()); //$NON-NLS-1$
        // With no state or vendor code given, the exception carries HY000 and the code 7001, as
        // asserted.
        assertEquals(7001, e.getErrorCode());
        // a shared number, with a state and a vendor code
        e = informix.getException(6001, new String[] {"refused"}, "08004", 911); //$NON-NLS-1$ //$NON-NLS-2$
        // The argument follows the colon of the shared text, and the given state and vendor code
        // take the place of HY000 and the message number.
        assertEquals("The connection could not be established: refused", e.getMessage()); //$NON-NLS-1$
        assertEquals("08004", e.getSQLState()); //$NON-NLS-1$
        assertEquals(911, e.getErrorCode());
        // 7049 is Oracle's: Informix has no text for it
        assertEquals("No text is defined for message number 7049.", //$NON-NLS-1$
            informix.getException(OracleLocalMessages.ERR_UNEXPECTED_NUM_OUT_VALUES).getMessage());
        // The same number has a text once the messages object is OracleLocalMessages, so the
        // lookup depends on that object and not on the number's range.
        assertEquals("The parameter does not have the number of output values asked for.", //$NON-NLS-1$
            new BaseExceptions(new OracleLocalMessages()).getException(OracleLocalMessages.ERR_UNEXPECTED_NUM_OUT_VALUES).getMessage());
    }

    @Test
    public void utilityErrorsKeepTheirTextAndNumber() {
        // The utility exception's text is kept and its number becomes the error code; the state
        // passed with it is not checked here.
        SQLException e = new BaseExceptions(new InformixLocalMessages()).getException(new UtilException(1030), "08001"); //$NON-NLS-1$
        assertEquals("The parameter value could not be sent to the server.", e.getMessage()); //$NON-NLS-1$
        assertEquals(1030, e.getErrorCode());
        // UtilException falls back to the unknownMessage pattern when its bundle has no entry for
        // the number, as for 1999.
        assertEquals("No text is defined for message number 1999.", new UtilException(1999).getMessage()); //$NON-NLS-1$
    }
}
