package com.brabelia.dqp.tools.mmshell;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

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
        VdbCommandsTest shell = new VdbCommandsTest();
        shell.temp = temp;
        shell.copyHome();
        String url = "jdbc:h2:" + new File(temp.getRoot(), "docs").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        String text = "ab".repeat(75000) + "END"; //$NON-NLS-1$ //$NON-NLS-2$
        try (Connection conn = DriverManager.getConnection(url, "sa", "secret")) { //$NON-NLS-1$ //$NON-NLS-2$
            conn.createStatement().execute("create table DOCS(ID int primary key, BODY clob)"); //$NON-NLS-1$
            PreparedStatement insert = conn.prepareStatement("insert into DOCS values (1, ?)"); //$NON-NLS-1$
            insert.setString(1, text);
            insert.execute();
        }
        shell.writeSourceVdb("Docs", url); //$NON-NLS-1$
        String out = shell.run("open Docs\nimport Src\nselect ID, BODY from Src.DOCS;\nexit\n"); //$NON-NLS-1$
        assertTrue(out.length() > 2000 ? out.substring(0, 2000) : out, out.contains("Docs> ID\tBODY\t\n1\t" + text + "\t\n")); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
