/*
 * Checks that createValidName gives null for a name that is already valid, replaces a hyphen with
 * an underscore and puts an underscore before a leading digit.
 */
package com.brabelia.modeler.core.validation.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringNameValidatorTest {

    @Test
    public void createValidNameReplacesBadCharactersAndAFirstDigit() {
        StringNameValidator validator = new StringNameValidator();
        assertNull(validator.createValidName("Sales_2")); //$NON-NLS-1$
        assertEquals("sales_db", validator.createValidName("sales-db")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("_2020", validator.createValidName("2020")); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
