package com.brabelia.dqp.tools.mmshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brabelia.dqp.tools.DQPToolsPlugin;

/**
 * The VDB commands of MMShell, run as its users do, in a new JVM, on a temporary copy of the
 * shipped home folder.
 */
public class VdbCommandsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File home;
    File workspace;

    @Before
    public void copyHome() throws Exception {
        home = temp.newFolder("mmshell"); //$NON-NLS-1$
        workspace = new File(home, "tools/workspace"); //$NON-NLS-1$
        File from = new File("004_brabelia/src/main/mmshell"); //$NON-NLS-1$
        List command = Arrays.asList(new String[] {"cp", "-r", from.getPath() + "/.", home.getPath()}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals(0, new ProcessBuilder(command).start().waitFor());
    }

    /** Runs MMShell on the home folder with the input and arguments; returns what it printed. */
    String run( String input,
                String... args ) throws Exception {
        List command = new ArrayList();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
        command.add("-Dmmshell.dir=" + home); //$NON-NLS-1$
        command.add("-Dquery.home=" + new File(home, "mmquery")); //$NON-NLS-1$ //$NON-NLS-2$
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), MMShell.class.getName())); //$NON-NLS-1$ //$NON-NLS-2$
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out, process.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    static String text( String key,
                        Object... args ) {
        return DQPToolsPlugin.UTIL.getString(key, args);
    }

    String entry( File vdb,
                  String name ) throws Exception {
        try (ZipFile zip = new ZipFile(vdb)) {
            return zip.getEntry(name) == null ? null : new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void openCreatesDeploysAndRemembersAVdb() throws Exception {
        String out = run("open 1bad\nopen Sales\nselect 'up' as state;\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("MMShell.invalid_vdb", "1bad"))); //$NON-NLS-1$ //$NON-NLS-2$
        File vdb = new File(workspace, "Sales.vdb"); //$NON-NLS-1$
        assertTrue(out, out.contains("Sales> state\t\nup\t\n")); // deployed: the engine serves it //$NON-NLS-1$
        assertTrue(entry(vdb, "BrabeLia-VdbManifestModel.xmi").contains("ModelAnnotation")); // saved on exit //$NON-NLS-1$ //$NON-NLS-2$
        String known = Files.readString(new File(home, "tools/config/knownVdbs.txt").toPath()); //$NON-NLS-1$
        assertEquals(vdb.getCanonicalPath() + "\n", known); //$NON-NLS-1$

        // the next start lists it; -vdb opens it, as does open of the name or of the file's path
        out = run("exit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("VDBContext.known_vdbs") + "  " + vdb.getCanonicalPath())); //$NON-NLS-1$ //$NON-NLS-2$
        out = run("open Sales\nopen " + vdb.getPath() + "\nexit\n", "-vdb", "Sales"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        assertEquals(out, 3, out.split(text("VDBContext.using_vdb", vdb.getCanonicalPath())).length - 1); //$NON-NLS-1$
        assertFalse(out, out.contains("NO-VDB>")); //$NON-NLS-1$
    }

    @Test
    public void renameMovesTheVdbAndRedeploysItUnderItsNewName() throws Exception {
        String out = run("rename Other\nopen Sales\nrename tmp/Other\nrename Sales2\nselect 'up' as state;\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("MMShell.VDBNotOpen"))); //$NON-NLS-1$
        assertTrue(out, out.contains(text("RenameCommand.pathError"))); //$NON-NLS-1$
        assertTrue(out, out.contains("Sales2> state\t\nup\t\n")); //$NON-NLS-1$
        File vdb = new File(workspace, "Sales2.vdb"); //$NON-NLS-1$
        assertFalse(new File(workspace, "Sales.vdb").exists()); //$NON-NLS-1$
        assertTrue(entry(vdb, "ConfigurationInfo.def").contains("<vdb name=\"Sales2\" fileName=\"Sales2.vdb\"")); //$NON-NLS-1$ //$NON-NLS-2$
        String known = Files.readString(new File(home, "tools/config/knownVdbs.txt").toPath()); //$NON-NLS-1$
        assertEquals(vdb.getCanonicalPath() + "\n", known); //$NON-NLS-1$
        out = run("open Sales\nrename Sales2\nexit\n"); //$NON-NLS-1$
        assertTrue(out, out.contains(text("VDBContext.vdb_exists_already", "Sales2"))); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
