package com.brabelia.dqp.tools.mmshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabelia.dqp.embedded.EmbeddedEngine;
import com.brabelia.jdbc.StreamedLob;

import java.io.File;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A select in MMShell of a source's CLOB column whose value is larger than one chunk: the engine
 * hands the value out by handle, and the shell's getString reads it in chunks (StreamImpl).
 */
public class LobSelectTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void selectOfAClobOfSeveralChunksPrintsTheWholeText() throws Exception {
        // The other test class supplies the helpers. Its rule field is replaced by this test's
        // folder, and copyHome is called by hand because that class's @Before does not run here.
        VdbCommandsTest shell = new VdbCommandsTest();
        shell.temp = temp;
        shell.copyHome();
        String url = "jdbc:h2:" + new File(temp.getRoot(), "docs").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        // The text is 150003 characters: 75000 times "ab" makes 150000, plus "END". The tail shows
        // that the last chunk was read as well as the first.
        String text = "ab".repeat(75000) + "END"; //$NON-NLS-1$ //$NON-NLS-2$
        try (Connection conn = DriverManager.getConnection(url, "sa", "secret")) { //$NON-NLS-1$ //$NON-NLS-2$
            conn.createStatement().execute("create table DOCS(ID int primary key, BODY clob)"); //$NON-NLS-1$
            PreparedStatement insert = conn.prepareStatement("insert into DOCS values (1, ?)"); //$NON-NLS-1$
            insert.setString(1, text);
            insert.execute();
        }
        shell.writeSourceVdb("Docs", url); //$NON-NLS-1$
        String out = shell.run("open Docs\nimport Src\nselect ID, BODY from Src.DOCS;\nexit\n"); //$NON-NLS-1$
        // On failure the message shows only the first 2000 characters, so the long text does not
        // flood the report.
        assertTrue(out.length() > 2000 ? out.substring(0, 2000) : out, out.contains("Docs> ID\tBODY\t\n1\t" + text + "\t\n")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A source whose table's name is also in a second schema: the VDB deploys with the table that
     * the import took, by default or from a path; a BLOB read as text and a CLOB of a prepared
     * statement come by handle; an unknown model is a group that does not exist.
     */
    @Test
    public void lobsByHandleForEveryGetterAndUnknownModelOnATableNamedInTwoSchemas() throws Exception {
        VdbCommandsTest shell = new VdbCommandsTest();
        shell.temp = temp;
        shell.copyHome();
        String url = "jdbc:h2:" + new File(temp.getRoot(), "parts").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        try (Connection conn = DriverManager.getConnection(url, "sa", "secret")) { //$NON-NLS-1$ //$NON-NLS-2$
            // The schema HR holds a second table named PART, so the import has two tables of that
            // name to choose from.
            conn.createStatement().execute("create table PART(DATA blob, NOTE clob); insert into PART values (X'616263', 'note'); " //$NON-NLS-1$
                                           + "create schema HR; create table HR.PART(X int); insert into HR.PART values (7)"); //$NON-NLS-1$
        }
        File vdb = shell.writeSourceVdb("Parts", url); //$NON-NLS-1$
        String out = shell.run("open Parts\nimport Src\nselect DATA from Src.PART;\nselect * from Nope.PART;\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains("Parts> DATA\t\nabc\t\n")); //$NON-NLS-1$
        assertTrue(out, out.contains("Group does not exist: ") && out.contains(VdbCommandsTest.text("ExtendedSelectCommand.next_steps"))); //$NON-NLS-1$ //$NON-NLS-2$

        // through the driver, as MMShell connects
        String version = EmbeddedEngine.getInstance().addVDB("Parts", Files.readAllBytes(vdb.toPath()), null).getVDBVersion(); //$NON-NLS-1$
        Class.forName("com.brabelia.jdbc.EmbeddedDriver"); //$NON-NLS-1$
        // The VDB was added to the engine just above; the driver connects to that deployment by
        // name.
        Connection conn = DriverManager.getConnection("jdbc:brabelia:Parts@mmrofile:mm.properties"); //$NON-NLS-1$
        ResultSet rs = conn.prepareStatement("select DATA, NOTE from Src.PART").executeQuery(); //$NON-NLS-1$
        assertTrue(rs.next());
        assertTrue(rs.getBlob(1) instanceof StreamedLob);
        Clob note = rs.getObject(2, Clob.class);
        assertTrue(note instanceof StreamedLob);
        assertEquals("note", note.getSubString(1, 4)); //$NON-NLS-1$
        conn.close();
        // This must come before the second shell run, which opens the same H2 file.
        EmbeddedEngine.getInstance().changeVDBStatus("Parts", version, EmbeddedEngine.STOPPED); // frees the source database //$NON-NLS-1$
        // The path takes HR's PART instead of the default one, so the result is its single column
        // X with 7.
        out = shell.run("open Parts\nimport Src path=/PARTS/HR\nselect * from Src.PART;\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains("Parts> X\t\n7\t\n")); //$NON-NLS-1$
    }
}
