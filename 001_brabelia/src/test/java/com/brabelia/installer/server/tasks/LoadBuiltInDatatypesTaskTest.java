package com.brabelia.installer.server.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer's start: the built-in datatype models are shredded into a new repository in the
 * folder that the shipped configuration is pointed at.
 */
public class LoadBuiltInDatatypesTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void installsEachBuiltInModelOnce() throws Exception {
        String folder = temp.getRoot().getAbsolutePath();
        // Set before execute so the task builds its repository in the temporary folder, not the
        // configured one.
        System.setProperty("brabelia.repository.dir", folder); //$NON-NLS-1$
        long start = System.currentTimeMillis();
        new LoadBuiltInDatatypesTask().execute();
        // The task must finish well inside 45 seconds; a longer run means it sat out a timeout
        // instead of finishing its work.
        assertTrue("waited out a timeout", System.currentTimeMillis() - start < 45000); //$NON-NLS-1$

        // The repository is the H2 database stored as repository in that folder.
        Connection db = DriverManager.getConnection("jdbc:h2:" + folder + "/repository", "sa", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        try {
            Statement s = db.createStatement();
            // the answer comes before the transaction log is updated: give it a moment
            for (int i = 0; i < 50 && count(s, "SELECT COUNT(*) FROM DD_TXN_LOG WHERE TXN_STATE = 1") < 10; i++) { //$NON-NLS-1$
                // At most 50 polls of 100 ms, about 5 seconds, for the ten committed transactions.
                Thread.sleep(100);
            }
            // Exactly ten transactions in state 1, one per built-in model.
            assertEquals(10, count(s, "SELECT COUNT(*) FROM DD_TXN_LOG WHERE TXN_STATE = 1")); //$NON-NLS-1$
            List names = new ArrayList();
            // Ordered by transaction ID, so positions follow install order: 0, 6 and 7 are checked
            // in full, 9 only by name and the mmuuid: prefix.
            ResultSet rs = s.executeQuery("SELECT NAME, UUID_STRING FROM DD_MDL ORDER BY TXN_ID"); //$NON-NLS-1$
            while (rs.next()) {
                names.add(rs.getString(1) + ' ' + rs.getString(2));
            }
            assertEquals(10, names.size());
            assertEquals("MagicXMLSchema.xsd mmuuid:5b4f1a40-0b8f-4b6e-9a51-2001a0000002", names.get(0)); //$NON-NLS-1$
            assertEquals("XMLSchema.xsd mmuuid:5b4f1a40-0b8f-4b6e-9a51-2000a0000001", names.get(6)); //$NON-NLS-1$
            assertEquals("builtInDataTypes.xsd mmuuid:5b4f1a40-0b8f-4b6e-9a51-b0117a000001", names.get(7)); //$NON-NLS-1$
            assertTrue(((String)names.get(9)).startsWith("primitiveTypes.xmi mmuuid:")); //$NON-NLS-1$
            // every model has its elements, each with its detail row, and references between them
            assertEquals(0, count(s, "SELECT COUNT(*) FROM DD_MDL m WHERE NOT EXISTS (SELECT 1 FROM DD_INDEX i WHERE i.TXN_ID = m.TXN_ID)")); //$NON-NLS-1$
            rs = s.executeQuery("SELECT DETAIL_TBLE_NME, COUNT(*) FROM DD_INDEX GROUP BY DETAIL_TBLE_NME"); //$NON-NLS-1$
            List tables = new ArrayList();
            while (rs.next()) {
                tables.add(new Object[] {rs.getString(1), Integer.valueOf(rs.getInt(2))});
            }
            assertTrue(tables.size() > 10);
            for (int i = 0; i < tables.size(); i++) {
                Object[] table = (Object[])tables.get(i);
                // Each detail table holds exactly as many rows as DD_INDEX points at it; the table
                // name is the failure message.
                assertEquals((String)table[0], ((Integer)table[1]).intValue(), count(s, "SELECT COUNT(*) FROM " + table[0])); //$NON-NLS-1$
            }
            assertTrue(count(s, "SELECT COUNT(*) FROM DD_RELATIONSHIPS") > 2000); //$NON-NLS-1$
            assertEquals(0, count(s, "SELECT COUNT(*) FROM DD_RELATIONSHIPS r WHERE NOT EXISTS (SELECT 1 FROM DD_INDEX i WHERE i.UUID_STRING = r.REFEREE_UUID_STRING)")); //$NON-NLS-1$
            // An empty queue means no request was left pending after the install.
            assertEquals(0, count(s, "SELECT COUNT(*) FROM DD_SHREDQUEUE")); //$NON-NLS-1$
            // a built-in type keeps its base type, a type of the XML Schema model
            PreparedStatement base = db.prepareStatement("SELECT b.URI FROM DD_XSD_XSDSIMPLETYPEDEFINITION d JOIN DD_RELATIONSHIPS r ON r.REFERRER_UUID_STRING = d.UUID_STRING" //$NON-NLS-1$
                + " AND r.FTRE_ID = d.BASETYPEDEFINITION JOIN DD_XSD_XSDSIMPLETYPEDEFINITION b ON b.UUID_STRING = r.REFEREE_UUID_STRING WHERE d.URI = ?"); //$NON-NLS-1$
            base.setString(1, "http://www.brabelia.com/2005/XmlSchema/BuiltInDataTypes#char"); //$NON-NLS-1$
            rs = base.executeQuery();
            assertTrue(rs.next());
            assertEquals("http://www.w3.org/2001/XMLSchema#string", rs.getString(1)); //$NON-NLS-1$
        } finally {
            db.close();
        }
    }

    /**
     * Reads the first column of the first row; meant for COUNT queries, which return one row.
     */
    static int count(Statement s, String sql) throws Exception {
        ResultSet rs = s.executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }
}
