/*
 * Checks InformixDriver on its own, with no server: the text main prints, which URLs the driver
 * takes through DriverManager, and how getPropertyInfo merges URL settings, caller properties and
 * defaults into one ordered list.
 */
package com.brabelia.jdbc.informix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;

import org.junit.Test;

public class InformixDriverTest {

    @Test
    public void mainPrintsVersionAndProperties() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped for a buffer to capture what main prints, and the finally block
        // puts it back even if main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            InformixDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = bytes.toString();
        // The output opens with the driver name and version, then the URL form; each property line
        // gives the name, required or optional, a description and, where there are any, its
        // default and choices.
        assertTrue(text, text.startsWith("Brabelia Informix JDBC Driver 3.5\nURL: jdbc:brabelia:informix://host:port;")); //$NON-NLS-1$
        assertTrue(text, text.contains("  user                    required  Login ID\n")); //$NON-NLS-1$
        assertTrue(text, text.contains("  fetchBufferSize         optional  Fetch Buffer Size, default \"4096\"\n")); //$NON-NLS-1$
        assertTrue(text, text.contains("default \"Y4MD-\", choices \"\", \"DMY2\",")); //$NON-NLS-1$
        assertTrue(text, text.contains(", \"Y2MD/\"\n  useDelimitedIdentifier")); //$NON-NLS-1$
    }

    @Test
    public void registersAndAcceptsOnlyItsURLs() throws Exception {
        Class.forName(InformixDriver.class.getName());
        Driver driver = DriverManager.getDriver("jdbc:brabelia:informix://dbhost:1526"); //$NON-NLS-1$
        assertTrue(driver instanceof InformixDriver);
        assertEquals(3, driver.getMajorVersion());
        // URLs for the DB2 driver, or with another subprotocol, are rejected.
        assertFalse(driver.acceptsURL("jdbc:brabelia:db2://dbhost:50000")); //$NON-NLS-1$
        assertFalse(driver.acceptsURL("jdbc:brabelia:Sales@mm://localhost:31000")); //$NON-NLS-1$
        // For a URL that belongs to another driver, connect returns null instead of throwing, as
        // JDBC expects of a driver given a URL it does not accept.
        assertNull(driver.connect("jdbc:h2:mem:x", new Properties())); //$NON-NLS-1$
    }

    @Test
    public void propertyInfoMergesURLPropertiesAndDefaults() throws Exception {
        Properties info = new Properties();
        info.setProperty("user", "scott"); //$NON-NLS-1$ //$NON-NLS-2$
        info.setProperty("databaseName", "other"); //$NON-NLS-1$ //$NON-NLS-2$
        // The URL's databaseName=stores wins over the caller's databaseName=other, while user,
        // which the URL lacks, comes from the caller's properties; the URL key DBDATE fills the
        // entry named dbdate.
        DriverPropertyInfo[] infos = new InformixDriver().getPropertyInfo(
            "jdbc:brabelia:informix://dbhost:1526;databaseName=stores;DBDATE=DMY4", info); //$NON-NLS-1$
        assertEquals(10, infos.length);
        // The entries come in a fixed order; a property nobody set shows an empty value or its
        // default, such as useDelimitedIdentifier=true and fetchBufferSize=4096.
        String[] expected = {"serverName=dbhost", "portNumber=1526", "user=scott", "password=", "informixServer=", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            "databaseName=stores", "codePageOverride=", "dbdate=DMY4", "useDelimitedIdentifier=true", "fetchBufferSize=4096"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        for (int i = 0; i < infos.length; i++) {
            assertEquals(expected[i], infos[i].name + '=' + infos[i].value);
        }
        // user and informixServer are marked required and serverName is not; dbdate lists 33
        // choices.
        assertTrue(infos[2].required && infos[4].required && !infos[0].required);
        assertEquals(33, infos[7].choices.length);
    }
}
