/*
 * Checks how InformixColumn turns a type specification string, or a native type with a datetime
 * qualifier, into a JDBC type, type name, precision, scale and display size. buildTypeInfo parses
 * text such as DECIMAL(10,2), while analyzeTypeInfo works from nativeType and qualifier fields
 * already set, which assertDatetime sets by hand. A test reuses one column object for several
 * specifications, so each call's results are checked against what that call left.
 */
package com.brabelia.jdbc.informix;

import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.Test;

/**
 * The Informix type rules: type specifications and datetime qualifiers.
 */
public class InformixColumnTest {

    @Test
    public void buildsTypesFromSpecifications() throws Exception {
        InformixColumn c = new InformixColumn();
        c.buildTypeInfo("DECIMAL(10,2)"); //$NON-NLS-1$
        assertEquals(2562, c.qualifier);
        assertEquals(Types.DECIMAL, c.getType());
        assertEquals(10, c.precision);
        assertEquals(2, c.scale);
        assertEquals(13, c.displaySize);
        // The second number in a varchar specification does not change the precision, which stays
        // at the first number, 30.
        c.buildTypeInfo("varchar(30,5)"); //$NON-NLS-1$
        assertEquals(Types.VARCHAR, c.getType());
        assertEquals(30, c.precision);
        c.buildTypeInfo("serial8"); //$NON-NLS-1$
        assertEquals(Types.BIGINT, c.getType());
        // serial8 maps to BIGINT and marks the column as auto-incrementing.
        assertEquals(true, c.isAutoIncrement);
        c.buildTypeInfo("clob"); //$NON-NLS-1$
        assertEquals(Types.CLOB, c.getType());
    }

    @Test
    public void buildsDateAndDatetimeTypes() throws Exception {
        InformixColumn c = new InformixColumn();
        c.buildTypeInfo("date"); //$NON-NLS-1$
        assertEquals(Types.DATE, c.getType());
        assertEquals("date", c.typeName); //$NON-NLS-1$
        c.buildTypeInfo("DATETIME YEAR TO FRACTION(3)"); //$NON-NLS-1$
        assertEquals(0x110D, c.qualifier);
        assertEquals(Types.TIMESTAMP, c.getType());
        // The type name is kept in lower case whatever case the specification used.
        assertEquals("datetime year to fraction(3)", c.typeName); //$NON-NLS-1$
        c.buildTypeInfo("datetime hour to second"); //$NON-NLS-1$
        assertEquals(Types.TIME, c.getType());
        assertEquals("datetime hour to second", c.typeName); //$NON-NLS-1$
    }

    @Test
    public void buildsNationalCharacterTypesWithTheirLength() throws Exception {
        InformixColumn c = new InformixColumn();
        c.buildTypeInfo("nchar(10)"); //$NON-NLS-1$
        assertEquals(Types.CHAR, c.getType());
        // National character types keep their own type names but map to the plain CHAR and VARCHAR
        // JDBC types.
        assertEquals("nchar", c.typeName); //$NON-NLS-1$
        assertEquals(10, c.precision);
        c.buildTypeInfo("nvarchar(20,4)"); //$NON-NLS-1$
        assertEquals(Types.VARCHAR, c.getType());
        assertEquals("nvarchar", c.typeName); //$NON-NLS-1$
        assertEquals(20, c.precision);
    }

    @Test
    public void buildsABareCharOfLengthOne() throws Exception {
        InformixColumn c = new InformixColumn();
        c.buildTypeInfo("char"); //$NON-NLS-1$
        assertEquals(Types.CHAR, c.getType());
        // A char with no length gets length 1.
        assertEquals(1, c.precision);
    }

    @Test
    public void mapsDatetimeQualifiers() throws Exception {
        // Each expected precision is the character count of the value written out: yyyy-mm-dd is
        // 10, yyyy-mm-dd hh:mm:ss.fff is 23, hh:mm:ss is 8 and mm-dd is 5. A range from year to
        // day maps to DATE, one from hour to second maps to TIME, and month to day is reported as
        // TIMESTAMP.
        assertDatetime(0x0804, Types.DATE, "datetime year to day", 10, 0); //$NON-NLS-1$
        assertDatetime(0x110D, Types.TIMESTAMP, "datetime year to fraction(3)", 23, 3); //$NON-NLS-1$
        assertDatetime(0x066A, Types.TIME, "datetime hour to second", 8, 0); //$NON-NLS-1$
        assertDatetime(0x0424, Types.TIMESTAMP, "datetime month to day", 5, 0); //$NON-NLS-1$
    }

    private static void assertDatetime(int qualifier, int type, String name, int precision, int scale) throws Exception {
        InformixColumn c = new InformixColumn();
        c.nativeType = 10;
        c.qualifier = qualifier;
        c.analyzeTypeInfo();
        assertEquals(type, c.getType());
        assertEquals(name, c.typeName);
        assertEquals(precision, c.precision);
        assertEquals(scale, c.scale);
    }
}
