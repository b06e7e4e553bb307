/*
 * Starts and runs a command shell over an embedded query engine and a model workspace. main parses
 * the arguments and builds one MMShell. It then runs a script file, a single command or an
 * interactive loop on standard input, and closes the shell in every case. The constructor needs
 * the mmshell.dir and query.home system properties. It sets up the logger streams, the keystore
 * and password under query home, the admin, VDB and database connection contexts, model and XSD
 * support and the command table, and opens a VDB if one is named. Known VDB paths are kept in
 * memory and mirrored to a text file in the VDB context's config directory.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.common.util.crypto.CryptoException;
import com.brabelia.common.util.crypto.CryptoFactory;
import com.brabelia.common.util.crypto.CryptoUtil;
import com.brabelia.common.util.crypto.PasswordCryptoFactory;
import com.brabelia.common.util.crypto.keymanage.KeystoreCreator;
import com.brabelia.core.classloader.URLClassLoaderRegistry;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.util.ClassUtil;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.internal.core.ModelEditorImpl;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.tools.toolshell.CommandImpl;
import com.brabelia.tools.toolshell.CommentCommand;
import com.brabelia.tools.toolshell.ExitCommand;
import com.brabelia.tools.toolshell.HelpCommand;
import com.brabelia.tools.toolshell.ScriptFileCommand;
import com.brabelia.tools.toolshell.ToolShell;
import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;
import com.brabelia.tools.toolshell.log.Logger;
import com.brabelia.tools.toolshell.log.ShellLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.xsd.impl.XSDSchemaImpl;

/**
 * This class is the main class of the MMShell.
 */
public class MMShell extends ToolShell {
    
    /**
     * System property naming the query home directory, which holds mm.properties and
     * lib/metamatrixpki.keystore; the constructor throws when it is unset.
     */
    public static final String QUERY_HOME = "query.home"; //$NON-NLS-1$

    /**
     * Required system property naming the shell directory; the log files and the default lib
     * folder are placed under it.
     */
    public final static String MMSHELL_DIR = "mmshell.dir"; //$NON-NLS-1$
    private static final String LIB_FOLDER = "lib"; //$NON-NLS-1$
    /**
     * Optional system property overriding the folder handed to URLClassLoaderRegistry; when unset,
     * <shell dir>/lib is used.
     */
    public final static String LIB_PROP = "mmshell.lib"; //$NON-NLS-1$

    /**
     * Created in the shell directory only when the constructor gets no stream; FileOutputStream
     * truncates whatever an earlier run left there.
     */
    private final static String LOG_FILE_NAME = "mmshell.log"; //$NON-NLS-1$
    private final static String COMMAND_FILE_NAME = "mmcommand.log"; //$NON-NLS-1$
    /**
     * Holds one canonical VDB path per line and lives in the VDB context's config directory.
     */
    private final static String KNOWN_VDBS_FILE = "knownVdbs.txt"; //$NON-NLS-1$
    /**
     * Optional system property overriding the folder passed to ConfigurationBuilder; when unset,
     * the VDB context's config directory is used.
     */
    public final static String PLUGINS_PROP = "mmshell.plugins"; //$NON-NLS-1$

    /**
     * Prompt used while the VDB context has a null or empty VDB name.
     */
    private static final String DEFAULT_PROMPT = "NO-VDB"; //$NON-NLS-1$

    static {
        // flag the shutdown hook as installed
        System.setProperty("shutdownHookInstalled", String.valueOf(Boolean.TRUE)); //$NON-NLS-1$
    }

    /**
     * Command line interface to the MMShell.
     *  
     */
    public static void main(String[] args) {
        String scriptFileName = null;
        String[] command = null;
        String vdbName = null;
        int verbosity = 0;
        // These defaults are used only when parsing succeeds, because every parse failure ends the
        // JVM in waitForExit.
        boolean interactive = false;
        try {
            ArgReader reader = new ArgReader(args);
            // A help request wins over every other option and exits with status 0 before any shell
            // is built.
            if (reader.requestedHelp()) {
                printUsage();
                System.exit(0);
            }
            scriptFileName = reader.getScriptFile();
            command = reader.getCommand();
            vdbName = reader.getVdb();
            verbosity = reader.getLogLevel();
            // Interactive only when neither a script file nor a command is given.
            interactive = (reader.getMode() == ArgReader.MODE_INTERACTIVE);
        } catch (Exception e) {
            // A bad argument prints usage, then exits with status 1 once standard input yields a
            // byte or ends.
            printUsage();
            waitForExit();
        }
        MMShell shell = null;
        try {
            // Passing null streams makes the constructor open mmshell.log and mmcommand.log
            // itself.
            shell = new MMShell(vdbName, null, null, interactive, verbosity);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            // waitForExit never returns, so shell is non-null for the code below.
            waitForExit();
        }
        try {
            // A script file takes priority over a single command, and a single command takes
            // priority over reading standard input.
            if (scriptFileName != null) {
                shell.runCommandFile(scriptFileName);
            } else if (command != null) {
                shell.runSingleCommand(command);
            } else {
                shell.acceptCommands(new InputStreamReader(System.in), false);
            }
        } catch (Exception err) {
            // Errors from the run go through the shell's logger instead of escaping main, and
            // close still runs afterwards.
            shell.printlnException(err);
        } finally {
            try {
                shell.close();
            } catch (Exception err) {
                shell.printlnException(err);
            }
        }
    }

    /**
     * Makes sure a keystore exists under query home, then initializes PasswordCryptoFactory with
     * the password stored in mm.properties. On a first start it generates a random key, writes the
     * derived password into mm.properties and only then creates the keystore. On later starts it
     * only reads the property back. It throws RuntimeException when query home is not a directory
     * or mm.properties cannot be read or written.
     */
    private static void initializeCrypto(String queryHome) throws CryptoException {
        File queryHomeDir = new File(queryHome);
        if (!(queryHomeDir.exists() && queryHomeDir.isDirectory())) {
            Object[] prams = new Object[] {queryHome};
            String msg = DQPToolsPlugin.UTIL.getString("MMShell.error_opening_query_home", prams); //$NON-NLS-1$
            throw new RuntimeException(msg);
        }
        // mm.properties must already exist, because it is read before it is rewritten.
        File queryPropertiesFile = new File(queryHomeDir, "mm.properties"); //$NON-NLS-1$
        String keyStorePath = new StringBuffer().append(LIB_FOLDER).append(File.separator).append("metamatrixpki.keystore").toString(); //$NON-NLS-1$
        File keystoreFile = new File(queryHomeDir, keyStorePath);
        // Only the keystore's presence decides whether setup runs, so deleting the keystore makes
        // the next start generate a fresh key and replace the password line.
        if (!keystoreFile.exists()) {
            SecureRandom gen = new SecureRandom();
            // The key is the decimal text of a random long, at most 20 characters counting a minus
            // sign.
            String dqpKey = new Long(gen.nextLong()).toString();
            //init jce here
            CryptoUtil.initJCEProvider();
            // mm.properties receives the value CryptoFactory.argle returns for the key, not the
            // key text itself.
            char[] pwd = CryptoFactory.argle(dqpKey.toCharArray());
            String pwdComment = DQPToolsPlugin.UTIL.getString("MMShell.keystore_password_property_constant"); //$NON-NLS-1$
            StringBuffer pwdBuf = new StringBuffer();
            String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
            pwdBuf.append("brabelia.security.password.PasswordKeyStore").append('=').append(pwd); //$NON-NLS-1$
            StringBuffer lineBuf = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(queryPropertiesFile));
                String aLine = null;
                int whtSpc = 0;
                // Copies mm.properties while dropping any earlier password comment or password
                // property line and folding each run of blank lines down to one.
                while ((aLine = reader.readLine()) != null) {
                    if (aLine.equals(pwdComment) || aLine.startsWith("brabelia.security.password.PasswordKeyStore")) { //$NON-NLS-1$
                        continue;
                    } else if (aLine.trim().length() != 0) {
                        whtSpc = 0;
                    } else {
                        whtSpc++;
                    }
                    // whtSpc counts consecutive blank lines, and only the first blank line of a
                    // run is kept; for lines "a", "", "", "b" the counts are 0, 1, 2, 0, giving
                    // "a", "", "b".
                    if (whtSpc <= 1) {
                        lineBuf.append(aLine).append(lineSeparator);
                    }
                }
                // The comment and password line are appended last, followed by one blank line, so
                // repeated setups still leave exactly one password entry.
                lineBuf.append(pwdComment).append(lineSeparator);
                lineBuf.append(pwdBuf.toString()).append(lineSeparator).append(lineSeparator);
            } catch (FileNotFoundException err) {
                Object[] prams = new Object[] {queryPropertiesFile.getName(), err.getMessage()};
                String msg = DQPToolsPlugin.UTIL.getString("MMShell.error_opening_props_file", prams); //$NON-NLS-1$
                throw new RuntimeException(msg);
            } catch (IOException err) {
                Object[] prams = new Object[] {queryPropertiesFile.getName(), err.getMessage()};
                String msg = DQPToolsPlugin.UTIL.getString("MMShell.error_reading_props_file", prams); //$NON-NLS-1$
                throw new RuntimeException(msg);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException err) {
                        ; // Ignore - did our best
                    }
                }
            }
            OutputStream stream = null;
            try {
                // The whole file is replaced by the rebuilt text, encoded with the platform
                // default charset.
                stream = new FileOutputStream(queryPropertiesFile);
                stream.write(lineBuf.toString().getBytes());
            } catch (FileNotFoundException err) {
                Object[] prams = new Object[] {queryPropertiesFile.getName(), err.getMessage()};
                String msg = DQPToolsPlugin.UTIL.getString("MMShell.error_opening_props_file", prams); //$NON-NLS-1$
                throw new RuntimeException(msg);
            } catch (IOException err) {
                Object[] prams = new Object[] {queryPropertiesFile.getName(), err.getMessage()};
                String msg = DQPToolsPlugin.UTIL.getString("MMShell.error_writing_props_file", prams); //$NON-NLS-1$
                throw new RuntimeException(msg);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException err) {
                        ; // Ignore - did our best
                    }
                }
            }
            // Made only once mm.properties holds its password, so that a start failing before here
            // leaves no keystore and the next start does all of this again.
            KeystoreCreator.createKeyStore(keystoreFile.getAbsolutePath(), dqpKey.toCharArray(), "encrypt", 45); //$NON-NLS-1$
        }
        // First and later starts both read the password back from the file, so the factory is
        // initialized from what mm.properties holds.
        Properties props = loadProperties(queryPropertiesFile);
        PasswordCryptoFactory.init(props.getProperty("brabelia.security.password.PasswordKeyStore").toCharArray()); //$NON-NLS-1$
    }

    /**
     * Loads a properties file into a new Properties object. Any IOException, including a missing
     * file, becomes a RuntimeException with a localized message, and the stream is closed in every
     * case.
     */
    private static Properties loadProperties(File dqpProperties) {
        Properties props = new Properties();
        InputStream stream = null;
        try {
            stream = new FileInputStream(dqpProperties);
            props.load(stream);
        } catch (IOException err) {
            Object[] prams = new Object[] {dqpProperties, err.getMessage()};
            String msg = DQPToolsPlugin.UTIL.getString("MMShell.error_opening_props_file", prams); //$NON-NLS-1$
            throw new RuntimeException(msg);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException err) {
                    ; // Ignore - did our best
                }
            }
        }
        return props;
    }
    /**
     * Print the help information for this method
     */
    private static void printUsage() {
        System.out.println(DQPToolsPlugin.UTIL.getString("MMShell.usage")); //$NON-NLS-1$
    }

    /**
     * Prints a message, blocks until standard input yields a byte or ends, then exits with status
     * 1; it never returns to its caller.
     */
    private static void waitForExit() {
        System.out.println(DQPToolsPlugin.UTIL.getString("MMShell.wait_for_exit")); //$NON-NLS-1$
        try {
            // Read failures are ignored, and the exit happens either way.
            System.in.read();
        } catch (Exception e) {
        }
        System.exit(1);
    }

    // known VDBs
    private ArrayList knownVdbs;

    /**
     * Set once in the constructor from getVDBContext; close and getKnownVdbsText use it.
     */
    private VDBContext context;

    /**
     * New Instance based upon property defaults.
     *  
     */
    public MMShell(String vdbName, PrintStream logOutput, PrintStream commandRecord, boolean interactive, int shellVerbosity)
        throws Exception {
        System.setProperty("brabelia.config.none", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        String mmshellDir = System.getProperty(MMSHELL_DIR);
        // A missing mmshell.dir fails before any file is opened.
        if (mmshellDir == null) {
            throw new RuntimeException(DQPToolsPlugin.UTIL.getString("MMShell.error_missing_mmshell_dir")); //$NON-NLS-1$
        }
        PrintStream commandStream = commandRecord;
        if (commandStream == null) {
            // A supplied stream is used as given; only a missing one is created here.
            commandStream = new PrintStream(new FileOutputStream(mmshellDir + File.separator + COMMAND_FILE_NAME));
        }
        PrintStream logStream = logOutput;
        if (logStream == null) {
            logStream = new PrintStream(new FileOutputStream(mmshellDir + File.separator + LOG_FILE_NAME));
        }
        // Registers four destinations on one logger: the log file, the command record, standard
        // output and standard error.
        ShellLogger shellLogger = new Logger();
        shellLogger.addDestination(ShellLogger.DEST.LOG, logStream);
        shellLogger.addDestination(ShellLogger.DEST.COMMAND, commandStream);
        shellLogger.addDestination(ShellLogger.DEST.STDOUT, System.out);
        shellLogger.addDestination(ShellLogger.DEST.STDERR, System.err);
        setLogger(shellLogger);
        setInteractive(interactive);
        setVerbosity(shellVerbosity);
        setShellDirectory(new File(mmshellDir));
        File workspacePath = null;
        String queryHome = System.getProperty(QUERY_HOME);
        if (queryHome == null) {
            throw new RuntimeException(DQPToolsPlugin.UTIL.getString("MMShell.error_missing_query_home")); //$NON-NLS-1$
        }
        // Runs before any context is configured, so a bad query home or unreadable mm.properties
        // aborts construction early.
        initializeCrypto(queryHome);
        // DQP Admin context
        final EmbeddedAdminContext dqpContext = getDQPAdminContext();
        dqpContext.setToolShell(this);
        dqpContext.setDQPHome(queryHome);
        // The admin context's URL uses the VDB name Admin; setQueryUrl shows the format.
        setQueryUrl(dqpContext, "Admin"); //$NON-NLS-1$
        dqpContext.setUseLazyConnections(true);
        dqpContext.setDriver("com.brabelia.jdbc.EmbeddedDriver"); //$NON-NLS-1$
        // VDB context
        context = getVDBContext();
        context.setToolShell(this);
        if (workspacePath != null) {
            context.setWorkspaceDirectory(workspacePath);
        }
        // set up ModelObject IDGenerator and Configuration
        ContainerImpl.setObjectIDFactory(IDGenerator.getInstance().getFactory("mmuuid")); //$NON-NLS-1$
        String pluginsFolder = System.getProperty(PLUGINS_PROP);
        if (pluginsFolder == null) {
            pluginsFolder = context.getConfigDirectory().getAbsolutePath();
        }
        // The second argument is true only when verbosity is exactly 3.
        ConfigurationBuilder.build(pluginsFolder, (shellVerbosity == 3));
        // initialize xsd access
        XSDSchemaImpl.getMagicSchemaForSchema("http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$
        XSDSchemaImpl.getSchemaForSchema("http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$
        XSDSchemaImpl.getSchemaInstance("http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ 
        // Set up URLClassLoaderRegistry for extension jar files.
        String libFolder = System.getProperty(LIB_PROP);
        if (libFolder == null) {
            libFolder = new File(getShellDirectory(), MMShell.LIB_FOLDER).getAbsolutePath();
        }
        URLClassLoaderRegistry.setBaseFolder(libFolder);
        // initialize static Model Editor
        ModelEditorImpl.setContainer((ContainerImpl)context.getContainer());
        DatabaseConnectionContext dcContext = getDatabaseConnectionContext();
        dcContext.setToolShell(this);
        dcContext.setUseLazyConnections(true);
        dcContext.setDriver("com.brabelia.jdbc.EmbeddedDriver"); //$NON-NLS-1$
        dcContext.setDQPHome(queryHome);
        // setup commands
        initializeCommands();
        // intitial VDB
        if (vdbName == null) {
            // With no VDB given, the shell prints a hint and, when the list is not empty, the
            // known VDB list.
            printHelp(DQPToolsPlugin.UTIL.getString("MMShell.noVdb")); //$NON-NLS-1$
            String knownVdbs = getKnownVdbsText();
            if (knownVdbs.length() > 0) {
                printlnVerbose(""); //$NON-NLS-1$
                printlnVerbose(knownVdbs);
            }
            // now that we bringing up the console, start the Admin context in
            // a separate thread so that it will be available when needed
            AsynchExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        // Any failure of the background admin start is dropped here, so the
                        // console keeps starting.
                        dqpContext.getAdmin();
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            // create the command
            OpenCommand open = OpenCommand.get();
            // make the Iterator
            ArrayList cmd = new ArrayList();
            // The list mirrors typed input: the command name comes first, and
            // OpenCommand.executeCommand skips it, then the VDB name follows.
            cmd.add(open.getCommandName());
            cmd.add(vdbName);
            // execute the command
            open.executeCommand(cmd.iterator());
        }
    }

    /**
     * Adds the VDB's canonical path once. A path already present leaves both the list and the file
     * untouched; otherwise the whole list is rewritten to disk.
     */
    public void addKnownVdb(File vdb) throws IOException {
        createKnownVdbsList();
        String path = vdb.getCanonicalPath();
        if (knownVdbs.contains(path)) {
            return;
        }
        knownVdbs.add(path);
        saveKnownVdbs();
    }

    public void close() throws Exception {
        // Closes the VDB context first, then the base ToolShell.
        context.close();
        super.close();
    }

    /**
     * Loads the list lazily on first use. Later calls return at once, even if the file has changed
     * since.
     */
    private void createKnownVdbsList() {
        if (knownVdbs == null) {
            knownVdbs = new ArrayList();
            File file = new File(getVDBContext().getConfigDirectory(), KNOWN_VDBS_FILE);
            if (file.exists()) {
                BufferedReader rdr = null;
                try {
                    rdr = new BufferedReader(new FileReader(file));
                    for (String line = rdr.readLine(); line != null; line = rdr.readLine()) {
                        String name = line.trim();
                        // Entries whose file no longer exists are skipped, so the next save also
                        // removes them from the file.
                        if (new File(name).exists()) {
                            knownVdbs.add(name);
                        }
                    }
                } catch (IOException err) {
                    // A read error keeps the lines read so far and only reports the exception.
                    printlnException(err);
                } finally {
                    if (rdr != null) {
                        try {
                            rdr.close();
                        } catch (IOException err) {
                            printlnException(err);
                        }
                    }
                }
            }
        }
    }

    /** 
     * @see com.brabelia.tools.toolshell.ToolShell#initializeCommandList()
     */
    protected void initializeCommandList() {
        // Replaces the base command table outright; putCommand then registers each command.
        commands = new HashMap();
        // Generic commands
        putCommand(new CommentCommand());
        putCommand(new HelpCommand());
        putCommand(new ScriptFileCommand());
        ExitCommand exitCommand = new ExitCommand();
        putCommand(exitCommand);
        // special-case for two exit commands
        commands.put(ExitCommand.QUIT_COMMAND_STRING, exitCommand);
        commands.put(ExitCommand.BYE_COMMAND_STRING, exitCommand);
        // extended command set
        putCommand(new ExtendedSelectCommand());
        putCommand(new ExtendedInsertCommand());
        putCommand(new ExtendedUpdateCommand());
        putCommand(new ExtendedDeleteCommand());
        // model commands
        putCommand(OpenCommand.get());
        putCommand(AddCommand.get());
        putCommand(new BrowseCommand());
        putCommand(ImportCommand.get());
        putCommand(RefreshCommand.get());
        putCommand(StatsCommand.get());
        putCommand(ListCommand.get());
        putCommand(new RemoveCommand());
        putCommand(new GetCommand());
        putCommand(new SetCommand());
        putCommand(new RenameCommand());
        putCommand(new PackageCommand());
    }

    public EmbeddedAdminContext getDQPAdminContext() {
        // The class name is the key passed to getContext.
        return (EmbeddedAdminContext)getContext(EmbeddedAdminContext.class.getName());
    }

    /**
     * Return a list of formatted VDB names
     */
    public String getKnownVdbsText() {
        createKnownVdbsList();
        StringBuffer text = new StringBuffer();
        // An empty list yields an empty string before formatting, and the constructor checks for
        // that to skip printing.
        if (!knownVdbs.isEmpty()) {
            text.append(DQPToolsPlugin.UTIL.getString("VDBContext.known_vdbs")); //$NON-NLS-1$
            for (Iterator iter = knownVdbs.iterator(); iter.hasNext();) {
                text.append("  "); //$NON-NLS-1$
                String name = (String)iter.next();
                text.append(name);
                // Marks the entry equal to the open VDB's file. File.equals compares path text, so
                // a stored canonical path matches only when getVDBFile returns the same text.
                if ((context.getVDBFile() != null) && context.getVDBFile().equals(new File(name))) {
                    text.append(" - ").append(DQPToolsPlugin.UTIL.getString("VDBContext.vdb_open")); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Newlines go between entries only, with none after the last.
                if (iter.hasNext()) {
                    text.append('\n');
                }
            }
        }
        return CommandImpl.format(text.toString());
    }

    protected String getPrompt() {
        VDBContext vdbContext = getVDBContext();
        String prompt = vdbContext.getVDBName();
        if (prompt == null || prompt.length() == 0) {
            return DEFAULT_PROMPT;
        }
        return prompt;
    }

    public VDBContext getVDBContext() {
        return (VDBContext)getContext(VDBContext.class.getName());
    }

    public void removeKnownVdb(File vdb) throws IOException {
        // Uses the same canonical form as addKnownVdb so the stored entry matches. The file is
        // rewritten even when nothing was removed.
        String path = vdb.getCanonicalPath();
        knownVdbs.remove(path);
        saveKnownVdbs();
    }

    public void runCommandFile(String fileName) throws IOException {
        super.runCommandFile(fileName);
    }

    public void runSingleCommand(String command) throws IOException {
        // Splits on whitespace, so "open /x/a.vdb" becomes [open, /x/a.vdb]; quotes do not keep an
        // argument containing spaces together.
        StringTokenizer iter = new StringTokenizer(command);
        String[] tokens = new String[iter.countTokens()];
        int ndx = 0;
        while (iter.hasMoreTokens()) {
            tokens[ndx] = iter.nextToken();
            ndx++;
        }
        runSingleCommand(tokens);
    }

    public void runSingleCommand(String[] commandArray) throws IOException {
        super.runSingleCommand(commandArray);
    }

    /**
     * Writes the list to a temp file, deletes the old file, then renames the temp file into place.
     * A failed delete or rename is reported rather than thrown, and in that case the temp file is
     * left behind.
     */
    private void saveKnownVdbs() throws IOException {
        File configFolder = getVDBContext().getConfigDirectory();
        File file = new File(configFolder, KNOWN_VDBS_FILE);
        // The temp file's name starts with the class's simple name and sits in the config folder,
        // next to the target file.
        File tmpFile = File.createTempFile(ClassUtil.getSimpleClassName(this), null, configFolder);
        PrintWriter wtr = null;
        try {
            wtr = new PrintWriter(new FileWriter(tmpFile));
            for (Iterator iter = knownVdbs.iterator(); iter.hasNext();) {
                wtr.println(iter.next());
            }
            // The writer is closed before the delete and rename so all data is flushed, and
            // nulling it keeps the finally block from closing it again.
            wtr.close();
            wtr = null;
            // remove the existing file
            if (file.exists() && !file.delete()) {
                printlnError(DQPToolsPlugin.UTIL.getString("MMShell.saveError")); //$NON-NLS-1$
            }
            // rename tmp file to real one
            if (!tmpFile.renameTo(file)) {
                printlnError(DQPToolsPlugin.UTIL.getString("MMShell.saveError")); //$NON-NLS-1$
                printlnError(DQPToolsPlugin.UTIL.getString("MMShell.renameError", tmpFile)); //$NON-NLS-1$
            }
        } catch (IOException err) {
            printlnException(err);
        } finally {
            if (wtr != null) {
                wtr.close();
            }
        }
    }
    
    /**
     * Points the database connection context at the given VDB; OpenCommand calls this after
     * opening a VDB.
     */
    public void setQueryURL(String vdb) {
        setQueryUrl(getDatabaseConnectionContext(), vdb);
    }

    /**
     * Used for both the admin and the database connection contexts, and each URL embeds that
     * context's own DQP properties.
     */
    private void setQueryUrl(DatabaseConnectionContext context, String vdb) {
        // With vdb "Sales" this gives jdbc:brabelia:Sales@mmrofile:<DQP
        // properties>;dqp.classpath= with an empty classpath value.
        context.setURL(new StringBuffer().append("jdbc:brabelia:") //$NON-NLS-1$
                                         .append(vdb)
                                         .append("@mmrofile:") //$NON-NLS-1$
                                         .append(context.getDQPProperties())
                                         .append(";dqp.classpath=") //$NON-NLS-1$
                                         .toString());

    }
}
