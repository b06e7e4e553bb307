/*
 * Tests the MMShell launcher end to end by starting it in a separate java process on a fresh copy
 * of the shipped home folder, writing commands to its standard input and checking the combined
 * output and the exit code. Before each test, copyHome gives the test its own home folder, with
 * the query home nested inside it as mmquery. run adds the two folder properties and hands off to
 * runWith, which launches the process, feeds it and records the exit code in a field that the test
 * reads after each call. Expected messages come from the tool's resource bundle through text.
 */
package com.brabelia.dqp.tools.mmshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brabelia.dqp.tools.DQPToolsPlugin;

/**
 * Starts MMShell as its users do, in a new JVM, on a temporary copy of the shipped home folder.
 */
public class MMShellTest {

    /**
     * A relative path, so it resolves against the working directory of the test JVM; the tests
     * must be started from the folder that holds 004_brabelia.
     */
    private static final File SHIPPED_HOME = new File("004_brabelia/src/main/mmshell"); //$NON-NLS-1$

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File home;
    private File queryHome;
    private int exitCode;

    @Before
    public void copyHome() throws IOException {
        // The rule gives each test a new, empty root, so the copy below never meets existing files
        // and Files.copy, which has no replace option, does not fail.
        home = temp.newFolder("mmshell"); //$NON-NLS-1$
        queryHome = new File(home, "mmquery"); //$NON-NLS-1$
        Path from = SHIPPED_HOME.toPath();
        // Files.walk yields the start folder first and every folder before its contents, so each
        // target directory exists before the files in it are copied; try-with-resources closes the
        // open directory handles.
        try (Stream files = Files.walk(from)) {
            for (Object o : (Iterable)files::iterator) {
                Path path = (Path)o;
                // For example, 004_brabelia/src/main/mmshell/mmquery/mm.properties becomes
                // home/mmquery/mm.properties; the start folder itself relativizes to an empty path
                // and resolves to home, which createDirectories accepts because it already exists.
                Path to = home.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
    }

    /** Runs MMShell with the home folder set, the given input and arguments; returns what it printed. */
    private String run(String input, String... args) throws Exception {
        // runWith is kept separate so a test can leave out either property and see how the start
        // fails.
        return runWith(new String[] {"-Dmmshell.dir=" + home, "-Dquery.home=" + queryHome}, input, args); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private String runWith(String[] properties, String input, String... args) throws Exception {
        List command = new ArrayList();
        // Runs the java executable and class path of the current JVM, so the child sees the same
        // classes, MMShell included.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
        command.addAll(Arrays.asList(properties));
        command.add("-cp"); //$NON-NLS-1$
        command.add(System.getProperty("java.class.path")); //$NON-NLS-1$
        command.add(MMShell.class.getName());
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts error messages into the returned text, and having only
        // one pipe to read means the child cannot block on an unread error stream.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing the stream after writing gives the child end of input once the given text has
        // been read.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only when the child closes its output, so waitFor then just
        // confirms the process ended; the exit code is kept for the calling test.
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exitCode = process.exitValue();
        return new String(output, StandardCharsets.UTF_8);
    }

    private static String text(String key) {
        return DQPToolsPlugin.UTIL.getString(key);
    }

    @Test
    public void startsInteractiveRunsShellCommandsAndKeepsItsKeystore() throws Exception {
        // quit ends the session, so the help after it is never run; the comment line and bogus
        // test how comments and unknown commands are handled.
        String out = run("help\nhelp open\n?\n-- a comment\nbogus\nquit\nhelp\n"); //$NON-NLS-1$
        assertEquals(out, 0, exitCode);
        assertTrue(out, out.startsWith(text("MMShell.noVdb") + "\n\nNO-VDB> ")); //$NON-NLS-1$ //$NON-NLS-2$
        // the command list, twice: for help and for ?; quit ends the shell before the last help
        String listLine = text("OpenCommand.argHelp"); //$NON-NLS-1$
        // Splitting yields one more piece than there are matches while output continues after the
        // last one, so 2 means the command list, whose open line is its argument help, spaces and
        // short help, was printed twice.
        assertEquals(out, 2, out.split(listLine + " +" + text("OpenCommand.shortHelp")).length - 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(out, out.contains(text("OpenCommand.longHelp"))); //$NON-NLS-1$
        assertTrue(out, out.contains("Unknown command: \"bogus\"")); //$NON-NLS-1$
        assertTrue(out, !out.contains("Unknown command: \"--")); //$NON-NLS-1$

        // the first start made the keystore and put its encoded password in mm.properties
        File keystore = new File(queryHome, "lib/metamatrixpki.keystore"); //$NON-NLS-1$
        File properties = new File(queryHome, "mm.properties"); //$NON-NLS-1$
        assertTrue(keystore.exists());
        byte[] keys = Files.readAllBytes(keystore.toPath());
        String props = Files.readString(properties.toPath());
        // (?s) lets .* cross lines; the file must end with the bundle's password comment line, the
        // PasswordKeyStore entry with a non-blank value, and an empty line.
        assertTrue(props, props.matches("(?s).*\n" + Pattern.quote(text("MMShell.keystore_password_property_constant")) //$NON-NLS-1$ //$NON-NLS-2$
                                        + "\nbrabelia.security.password.PasswordKeyStore=\\S+\n\n")); //$NON-NLS-1$
        assertTrue(props, props.contains("dqp.classpath=")); //$NON-NLS-1$

        // the second start reuses both
        out = run("bye\n"); //$NON-NLS-1$
        assertEquals(out, 0, exitCode);
        // Equal bytes and equal text show the second start reused the keystore and properties
        // instead of rewriting them.
        assertArrayEquals(keys, Files.readAllBytes(keystore.toPath()));
        assertEquals(props, Files.readString(properties.toPath()));
    }

    @Test
    public void aFirstStartWithoutItsPropertiesIsDoneAgainAtTheNext() throws Exception {
        File properties = new File(queryHome, "mm.properties"); //$NON-NLS-1$
        File saved = new File(temp.getRoot(), "mm.properties"); //$NON-NLS-1$
        // Without mm.properties the first start fails with exit code 1; only the first 20
        // characters of the message are compared.
        assertTrue(properties.renameTo(saved));
        String out = run("bye\n"); //$NON-NLS-1$
        assertEquals(out, 1, exitCode);
        assertTrue(out, out.startsWith(text("MMShell.error_opening_props_file").substring(0, 20))); //$NON-NLS-1$

        // Once the file is back, the next start does the first-start work: it creates the keystore
        // and adds the password entry.
        assertTrue(saved.renameTo(properties));
        out = run("bye\n"); //$NON-NLS-1$
        assertEquals(out, 0, exitCode);
        assertTrue(new File(queryHome, "lib/metamatrixpki.keystore").exists()); //$NON-NLS-1$
        assertTrue(Files.readString(properties.toPath()).contains("brabelia.security.password.PasswordKeyStore=")); //$NON-NLS-1$
    }

    @Test
    public void runsAScriptFileInOrderUntilExit() throws Exception {
        File script = temp.newFile("script.txt"); //$NON-NLS-1$
        // exit stops the script, so help list never runs; the order of the two help texts in the
        // output is checked below.
        Files.writeString(script.toPath(), "-- first\nhelp set\nhelp remove\nexit\nhelp list\n"); //$NON-NLS-1$
        String out = run("", "-script", script.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(out, 0, exitCode);
        int set = out.indexOf(text("SetCommand.longHelp").substring(0, 20)); //$NON-NLS-1$
        int remove = out.indexOf(text("RemoveCommand.longHelp").substring(0, 20)); //$NON-NLS-1$
        assertTrue(out, set > 0 && remove > set);
        assertTrue(out, !out.contains(text("ListCommand.longHelp").substring(0, 20))); //$NON-NLS-1$

        // The missing script's error text is the JDK FileNotFoundException message on Unix-like
        // systems.
        out = run("", "-script", new File(temp.getRoot(), "missing.txt").getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertTrue(out, out.contains("missing.txt (No such file or directory)")); //$NON-NLS-1$
    }

    @Test
    public void runsASingleCommandAndEnds() throws Exception {
        // The words after -command form one command, help rename; the help written to standard
        // input would print OpenCommand.shortHelp, which the assertion below shows never appears.
        String out = run("help\n", "-command", "help", "rename"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        assertEquals(out, 0, exitCode);
        assertTrue(out, out.contains(text("RenameCommand.longHelp").substring(0, 20))); //$NON-NLS-1$
        // the standard input is not read
        assertTrue(out, !out.contains(text("OpenCommand.shortHelp"))); //$NON-NLS-1$
    }

    @Test
    public void badArgumentsOrAMissingFolderStopTheStart() throws Exception {
        // The three cases follow the start's checks: an unknown option prints the usage, no
        // mmshell.dir is reported next, and with only mmshell.dir the missing query home is
        // reported.
        String out = run("\n", "-bogus"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(out, 1, exitCode);
        assertTrue(out, out.startsWith(text("MMShell.usage"))); //$NON-NLS-1$

        out = runWith(new String[0], "\n"); //$NON-NLS-1$
        assertEquals(out, 1, exitCode);
        assertTrue(out, out.startsWith(text("MMShell.error_missing_mmshell_dir"))); //$NON-NLS-1$

        out = runWith(new String[] {"-Dmmshell.dir=" + home}, "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(out, 1, exitCode);
        assertTrue(out, out.startsWith(text("MMShell.error_missing_query_home"))); //$NON-NLS-1$
    }
}
