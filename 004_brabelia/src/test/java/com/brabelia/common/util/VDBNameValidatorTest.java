/*
 * Checks VDBNameValidator.isValid against two fixed lists, accepted names and refused names,
 * passing each name as the assertion message so a failure shows which one.
 */
package com.brabelia.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VDBNameValidatorTest {

    @Test
    public void testNames() {
        String[] valid = {"Sales", "Sales2", "my_vdb", "Q"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        for (int i = 0; i < valid.length; i++) {
            assertTrue(valid[i], VDBNameValidator.isValid(valid[i]));
        }
        // Refused cases cover null, empty, a leading digit or underscore, and a space, dot,
        // hyphen, at sign, semicolon or slash in the name.
        String[] invalid = {null, "", "2Sales", "_vdb", "My Sales", "Sales.vdb", "a-b", "Sales@x", "a;b", "dir/Sales"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
        for (int i = 0; i < invalid.length; i++) {
            assertFalse(invalid[i], VDBNameValidator.isValid(invalid[i]));
        }
    }
}
