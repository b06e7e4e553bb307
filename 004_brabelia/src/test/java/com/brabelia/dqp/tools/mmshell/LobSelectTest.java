package com.brabelia.dqp.tools.mmshell;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A select in MMShell of a CLOB larger than one chunk: the engine hands the value out by handle,
 * and the shell's getString reads it in chunks (StreamImpl).
 */
public class LobSelectTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void selectOfAClobOfSeveralChunksPrintsTheWholeText() throws Exception {
        VdbCommandsTest shell = new VdbCommandsTest();
        shell.temp = temp;
        shell.copyHome();
        String out = shell.run("open Docs\nselect cast(repeat('ab', 75000) || 'END' as clob) as doc, 1 as n;\nexit\n"); //$NON-NLS-1$
        assertTrue(out.length() + "", out.contains("Docs> doc\tn\t\n" + "ab".repeat(75000) + "END\t1\t\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
