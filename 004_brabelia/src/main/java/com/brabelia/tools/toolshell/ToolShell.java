package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;
import com.brabelia.tools.toolshell.log.MuxingPrintStream;
import com.brabelia.tools.toolshell.log.ShellLogger;
import com.brabelia.tools.toolshell.parser.CommandIterator;
import com.brabelia.tools.toolshell.parser.CommandLoop;
import com.brabelia.tools.toolshell.parser.CommandProcessor;
import com.brabelia.tools.toolshell.parser.Lexer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Abstract class encapsulating the mechanics and various smaller details of a tool shell. It keeps track of all the context 
 * information for a shell as well as the various commands for the shell. This abstract class has basic handlers for
 * various printing methods. It is up to subclasses to implement just what commands can be executed and which
 * commands are available.
 */
public abstract class ToolShell {

    public static final String LINE_FEED = System.getProperty("line.separator"); //$NON-NLS-1$
    protected static final String DOUBLE_QUOTE_STR = "\""; //$NON-NLS-1$
    protected static final char CONTINUE_CHAR = '.';
    protected static final String PROMPT_STRING = "> "; //$NON-NLS-1$
    protected static final String SEMICOLON_STRING = ";"; //$NON-NLS-1$
    
    protected static final String ERROR = "ERROR: "; //$NON-NLS-1$
    // command name to command object map
    protected HashMap commands;
    
    protected List orderedCommands = new ArrayList();
    
    // context name to context object map
    protected HashMap contexts = new HashMap();
    
    private CommandIterator commandIterator;
    
    private File shellDirectory;
    
    private boolean interactive;
    protected int verbosity = 0;
    
    private ShellLogger shellLogger;
    
    private PrintStream printStreamForCommandOutput;
    
    private boolean seenContinuation = false;
    
    /**
     * Sets the level of verbosity.
     * 
     * @param verbosity The verbosity level.
     */
    protected void setVerbosity(int verbosity){
        this.verbosity = verbosity;
    }
    /**
     * Subclasses must implement this method. Implementation of this method should create instances of the commands and put 
     * them in the Hashmap using the putCommand method. A subclass should also set the context for the shell or the commands
     * may not function properly when executed.
     */
    protected abstract void initializeCommandList();
    

    /**
     * commands is created here and not at construction, so putCommand, findCommand and
     * isCommandComplete throw NullPointerException until this has run. Calling it again starts a
     * new map, but orderedCommands keeps the old entries and gains duplicates.
     */
    public void initializeCommands(){
        commands = new HashMap();
        initializeCommandList();
        Iterator iter = commands.values().iterator();
        while(iter.hasNext()){
            Command command = (Command)iter.next();
            // The shell is given to commands only after the whole list is registered. Command
            // constructors and initializeCommandList therefore cannot rely on it.
            command.setToolShell(this);
        }
    }

    /**
     * Adds a command/command object to the list of commands for this shell.
     */
    public void putCommand(Command command){
        // A second command with the same name replaces the first in the map, but both stay in
        // orderedCommands.
        commands.put(command.getCommandName(), command);
        orderedCommands.add(command);
    }
    
    /**
     * Gets the command prompt for this shell. This method must be implemented by the subclasses.
     * @return the command prompt as a String.
     */
    protected abstract String getPrompt();
    
    /**
     * Prints the command prompt, if we're running the tool shell interactively.
     */
    void printPrompt(){
        if(interactive){
            System.out.print(LINE_FEED + getPrompt() + PROMPT_STRING);
        }
    }
    
    /**
     * This function prints the appopriate continuation prompt to standard output.
     * @param inBlock true if we're in a statement block; false if we're at the top level.
     */
    void printContinuationPrompt(boolean inBlock) {
        if(interactive){
            StringBuffer p = new StringBuffer();
            
            // The explanation text is printed only before the first continuation prompt of the
            // shell's lifetime, and the flag is never reset.
            if(!seenContinuation){
                if ( inBlock ) {
                    p.append(ToolsPlugin.Util.getString("ToolShell.block_continuation_explanation")); //$NON-NLS-1$
                } else {
                    p.append(ToolsPlugin.Util.getString("ToolShell.continuation_explanation")); //$NON-NLS-1$
                }    
                seenContinuation = true;
            }
            
            String prompt = getPrompt();
            // One CONTINUE_CHAR per prompt character, so the continuation prompt lines up under
            // the normal one. For example, a prompt "sql" gives "...> ".
            for ( int i = 0; i < prompt.length(); ++i ) {
                p.append( CONTINUE_CHAR );
            }
            
            p.append( PROMPT_STRING );
            System.out.print( p.toString() );
        }
    }
    
    /**
     * Accept commands from the command line.
     * @param reader A reader from a file or other stream. This method will read commands from this reader until it 
     * reaches the end of the reader.
     * @param printElapsed if true, will print the amount of time it takes for each command to execute.
     * @throws IOException if we encounter an exception while reading from the stream.
     */
    protected void acceptCommands(Reader reader, boolean printElapsed) throws IOException{
        CommandIterator iter = createCommandIterator(reader);
        CommandProcessor processor = new ToolShellCommandProcessor(this, true, printElapsed);
        // Each call makes a new iterator, and that iterator becomes the one returned by
        // getCommandIterator.
        CommandLoop loop = new CommandLoop(iter, processor, false);
        loop.process();
    }
    
    /**
     * Checks to see if this command is complete.
     * @param commandWords a List of words from a command.
     * @returns true if the words represent a complete command.
     */
    public boolean isCommandComplete(List commandWords) throws Exception {
        Command command = findCommand(commandWords);
        return command.isComplete(commandWords);
    }
    
    
    /**
     * Runs a ToolShell command file. Just opens a script file and runs it.
     * @throws IOException if there is an error with the file.
     * @param fileName the path to the script file.
     */
    protected void runCommandFile(String fileName) throws IOException {
        // The script is run as if the user had typed the script command, so it goes through the
        // normal lookup in findCommand.
        String commandString = ScriptFileCommand.SCRIPT_COMMAND_STRING + " " + fileName; //$NON-NLS-1$
        boolean running = true;
        Stopwatch stopwatch = new Stopwatch();
        printlnVerbose(commandString);
        
        List args = Arrays.asList( new Object[] { ScriptFileCommand.SCRIPT_COMMAND_STRING, fileName } );
        
        try{
            Command command = findCommand(args);
            stopwatch.start();
            // executeCommand returns false to signal that the shell should stop, and in that case
            // no elapsed time is printed. An exception skips stopwatch.stop and is reported
            // through printlnException instead of propagating.
            running = command.executeCommand(args.iterator());
            stopwatch.stop();
            if(running){
                printlnVerbose(ToolsPlugin.Util.getString("ToolShell.elapsed_time", stopwatch.getElapsedTime())); //$NON-NLS-1$
            }
        }catch(Throwable t){
            printlnException(t);
        }
    }
    
    /**
     * Runs a single command given as an array of words.
     * @param commandArray the words of the command; a trailing ";" on the last word is removed.
     */
    protected void runSingleCommand(String[] commandArray) throws IOException {
        // strip off ";" from last elemnt
        if(commandArray.length>0){
            int lastIndex = commandArray.length - 1;
            String lastWord = commandArray[lastIndex];
            if(lastWord.endsWith(SEMICOLON_STRING)){
                // Only one trailing ";" is removed, so "x;;" becomes "x;". The caller's array is
                // changed in place.
                commandArray[lastIndex] = lastWord.substring(0, lastWord.length() - 1);
            }
        }
        
        String commandString = "";   //$NON-NLS-1$
        for(int i = 0; i < commandArray.length - 1; i++){
            commandString += commandArray[i];
            commandString += " "; //$NON-NLS-1$
        }
        
        // An empty array reaches this line with index -1 and throws
        // ArrayIndexOutOfBoundsException. The length check above guards only the semicolon strip.
        commandString += commandArray[commandArray.length - 1];
        
        boolean running = true;
        Stopwatch stopwatch = new Stopwatch();
        
        // Joining the words with spaces and lexing them again gives the same word list as
        // interactive input, including quoting, instead of taking the array elements as words.
        Lexer lexer = new Lexer(new StringReader(commandString));
        CommandIterator commandIter = new CommandIterator(lexer);
        // Only the first command in the string is read. Any words after it are ignored.
        commandIter.read();
        List words = commandIter.getCommandWords();
        
        try{
            Command command = findCommand(words);
            stopwatch.start();
            running = command.executeCommand(words.iterator());
            stopwatch.stop();
            if(running){
                printlnVerbose(ToolsPlugin.Util.getString("ToolShell.elapsed_time", stopwatch.getElapsedTime())); //$NON-NLS-1$
            }
        }catch(Throwable t){
            printlnException(t);
        }
    }
    
    /**
     * Finds the command that matches the words. It will match the first command it finds as it processes.
     * the list of words.
     * @param words to find a command for
     * @return the Command instance that corresponds to the given list of words
     * @throws Exception if there is no such command for the given list of words.
     */
    public Command findCommand(List words) throws Exception {
        String commandString = ""; //$NON-NLS-1$
        Iterator iter = words.iterator();
        while(iter.hasNext()){
            commandString += " " + iter.next(); //$NON-NLS-1$
            // The lowercased, trimmed prefix grows one word per loop, so for ["Show", "Tables",
            // "x"] the lookups are "show", then "show tables", then "show tables x". The shortest
            // registered prefix wins, so a command whose name is a prefix of another hides the
            // longer one. Keys put by putCommand must already be lowercase with single spaces, or
            // they never match.
            commandString = commandString.toLowerCase().trim();
            Command command = (Command)commands.get(commandString);
            if(command != null){
                return command;
            }
        }
        
        // the 'help' might also be one of the synonyms
        if(words.size() == 1 && ToolShell.isHelpSynonym( (String)words.get(0) ) ) {
            Command helpCommand = (Command)commands.get( "help" ); //$NON-NLS-1$
            if( helpCommand != null) {
                return helpCommand;
            }
        }
        
        // commandString here holds every word joined, so the message shows the whole unmatched
        // input. On an empty list it is the empty string.
        throw new Exception(ToolsPlugin.Util.getString("ToolShell.invalid_command", commandString)); //$NON-NLS-1$
    }
    
    /**
     * Sets a context object and stores it in its internal collection of context objects.
     * @param contextType the type of the context to be created. It must be the fully qualified class name.
     * @param ctx the context instance for this shell
     */
    public void setContext(String contextType, CommandContext ctx){
        contexts.put(contextType, ctx);
    }
    
    /**
     * Gets the context object.
     * If a context object of the specified type has already been set, that object is returned; otherwise
     * the class is instantiated, stored and returned. But if instatiation
     * is not successful, an exception is thrown.
     * @param contextType the type of the context to retrieve. It must be the fully qualified classname.
     * @return an instance of the specific CommandContext class
     * @throws RuntimeException if the context type is invalid.
     */
    public CommandContext getContext(String contextType){
        CommandContext context = (CommandContext)contexts.get(contextType);
        if(context == null){
            try{
                // A missing context is created by reflection and cached. The class needs a public
                // no-argument constructor, and any failure is wrapped in a RuntimeException.
                context = (CommandContext)Class.forName(contextType).newInstance();
            }catch(Exception e){
                throw new RuntimeException(ToolsPlugin.Util.getString("ToolShell.invalid_context"), e); //$NON-NLS-1$
            }
            contexts.put(contextType, context);	
        }
        return context;
    }
    
    //
    // Create a new command iterator. Used in different parts of the interactive tool shell/
    //
    public CommandIterator createCommandIterator(Reader reader){
        commandIterator = new CommandIterator( new Lexer(reader) );
        return commandIterator;
    }
    
    //
    // Get the most recently created command iterator.
    //
    public CommandIterator getCommandIterator(){
        return commandIterator;
    }

    /**
     * Returns all the commands for this shell.
     * @return a List containing the instances of all the commands that are available for this shell, in the order they were added.
     */
    public List getAvailableCommands(){
        return orderedCommands;
    }
    
    
    /**
     * Print the given help information. It goes to standard output unless the
     * verbosity level is 1, and always to the log.
     * @param the helpMsg to print. 
     */
    public void printHelp(String helpMsg){
        // Verbosity 1 is the quiet level: help goes only to the log. Every other level also prints
        // it to standard output.
        if(this.verbosity!=1){
            shellLogger.logln(ShellLogger.DEST.STDOUT, helpMsg);
        }
        shellLogger.logln(ShellLogger.DEST.LOG, helpMsg);
    }
    
    /**
     * Print the given line of 'verbose' information. It goes to standard output when
     * running interactively or when the verbosity level is not 1, and always to the log.
     * @param the object to print. This method will put a newline after the printed line.
     */
    public void printlnVerbose(String line){
        // When interactive, the text is shown even at verbosity 1. It always reaches the log.
        if(interactive || this.verbosity!=1){
            shellLogger.logln(ShellLogger.DEST.STDOUT, line);
        }
        shellLogger.logln(ShellLogger.DEST.LOG, line);
    }

    /**
     * Print the given line of 'verbose' information without a newline character.
     * It goes to standard output when running interactively or when the verbosity
     * level is not 1, and always to the log.
     * @param the object to print. No newline is added after the printed text.
     */
    public void printVerbose(String line){
        if(interactive || this.verbosity!=1){
            shellLogger.log(ShellLogger.DEST.STDOUT, line);
        }
        shellLogger.log(ShellLogger.DEST.LOG, line);
    }

    /**
     * Print the given error message to standard error and to the log, followed by a newline.
     * @param the error message to print.
     */
    public void printlnError(String error){
        shellLogger.logln(ShellLogger.DEST.STDERR, error);
        shellLogger.logln(ShellLogger.DEST.LOG, error);
    }

    /**
     * Print the exception information. Where it goes depends on the verbosity level
     * and on whether we're running interactively.
     * @param the exception given to this error. This will print a newline.
     */
    public void printlnException(Throwable error){
        if(error != null){
            // If the message is null, the class name is used so that the stderr line is never just
            // "ERROR: ".
            String errorMsg = error.getMessage();
            if (errorMsg != null){
                errorMsg = ERROR + errorMsg;
            } else {
                // this 'else' is just some defensive coding in case a message isn't set
                // on an exception.
                errorMsg = ERROR + error.getClass().getName();
            }
            
            // Verbosity levels are: 0 and 2 print one line to stderr and the trace to the log; 1
            // prints to the log and to stderr only when interactive; 3 prints the full trace to
            // both. Any other value prints nothing at all.
            switch (this.verbosity) {
                // Print a single line of information about the exception to standard error, and the 
                // exception itself to the log file.
                case 0:
                case 2:
                    shellLogger.logln(ShellLogger.DEST.STDERR, errorMsg);
                    shellLogger.logln(ShellLogger.DEST.LOG, error);
                    break;

                // The exception goes to the log file; the single line goes to standard
                // error only when running interactively.
                case 1:
                    shellLogger.logln(ShellLogger.DEST.LOG, error);
                    if (interactive) {
                        shellLogger.logln(ShellLogger.DEST.STDERR, errorMsg);
                    }                 
                    break;

                // For debug mode, print the full exception to the log and to
                // standard error.
                case 3:
                    shellLogger.logln(ShellLogger.DEST.LOG, error);
                    // Note that even tho we are printing the stack trace twice, each print goes to a different output stream
                    shellLogger.logln(ShellLogger.DEST.STDERR, error);
                    break;

                default:
                    break;
            }
        }
    } // end printlnException


    //
    // Print a sql exception in a manner appropriate for this tool shell
    //
 
    public void printlnSQLException(SQLException e){
        // SQLExceptions form a chain, and each linked exception is printed in turn until
        // getNextException returns null.
        while (e != null){
            printlnException(e);
            e = e.getNextException();
        }
    }
    
    public PrintStream getPrintStreamForCommandOutput(){
        // The stream is built once, on first use, from the interactive flag and logger set at that
        // moment. A later setInteractive or setLogger does not change it.
        if(printStreamForCommandOutput == null){            
            List outputStreams = new ArrayList();
            // The log stream is always included. Standard output is added only when interactive,
            // so in batch mode command output goes to the log alone.
            outputStreams.add(shellLogger.getDestination(ShellLogger.DEST.LOG));
            if(interactive){
                outputStreams.add(shellLogger.getDestination(ShellLogger.DEST.STDOUT));
            }
            PrintStream[] streams = new PrintStream[outputStreams.size()];
            for(int i = 0; i < outputStreams.size(); i++){
                streams[i] = (PrintStream)outputStreams.get(i);
            }
            printStreamForCommandOutput = new MuxingPrintStream( streams );
        }
        return printStreamForCommandOutput;
    }
    
    public boolean getPrintResults(){
        return true;
    }
    
    //
    // Print the given Properties, sorted by key, one "key=value" line each,
    // using printlnVerbose.
    // @param the properties to print.
    //
    public void printlnProperties(Properties properties){
        // The keys are copied into a TreeSet so the output is in sorted order. Every key must be a
        // String, or the cast and the ordering fail.
        Set keys = new TreeSet(properties.keySet());
        Iterator iter = keys.iterator();
        while(iter.hasNext()){
            String key = (String)iter.next();
            String value = properties.getProperty(key);
            printlnVerbose(key + "=" + value); //$NON-NLS-1$
        }
    }
    
    //
    // Get the directory relative to which this shell should process commands.
    // @returns the shell directory.
    //
    public File getShellDirectory(){
        return shellDirectory;
    }
    
    //
    // Set the directory relative to which this shell should process commands.
    // @param the shell directory.
    //
    public void setShellDirectory(File shellDirectory){
        this.shellDirectory = shellDirectory;
    }
    
    public DatabaseConnectionContext getDatabaseConnectionContext(){
        return (DatabaseConnectionContext)getContext(DatabaseConnectionContext.class.getName());
    }
    
    /**
     * Closes all the contexts of this shell.
     */
    public void close() throws Exception {
        // The contexts are closed in HashMap order. An exception from one context does not stop
        // the loop; the first one is thrown once all the contexts have been closed.
        Exception failure = null;
        Iterator iter = contexts.values().iterator();
        while(iter.hasNext()){
            CommandContext context = (CommandContext)iter.next();
            try {
                context.close();
            } catch (Exception e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
    
    public void setInteractive(boolean interactive){
        this.interactive = interactive;
    }
    
    public boolean getInteractive(){
        return this.interactive;
    }
    
    public boolean getDebug(){
        // Verbosity 3 is the debug level, the same one that prints full stack traces to stderr.
        return (verbosity == 3);
    }
    
    /**
     * Sets the event logger for this shell.
     */
    public void setLogger(ShellLogger shellLogger){
        this.shellLogger = shellLogger;
    }
    
    /**
     * Logs this command to the shell logger.
     */
    public void logCommand(List commandWords){
        // The log copy is prefixed with the prompt so it reads like the interactive session. The
        // COMMAND destination gets only the bare command text.
        String promptStr = LINE_FEED + getPrompt() + PROMPT_STRING;
        StringBuffer commandBuf = new StringBuffer();
        Iterator commandWordItr = commandWords.iterator();
        
        while(commandWordItr.hasNext()){
            String aCommandWord = (String)commandWordItr.next();
            commandBuf.append(aCommandWord);
            commandBuf.append(' ');
        }
        // This swaps the trailing space for ";", e.g. ["show", "tables"] becomes "show tables;".
        // On an empty list the buffer is empty and replace(-1, 0, ...) throws
        // StringIndexOutOfBoundsException.
        commandBuf.replace(commandBuf.length() - 1, commandBuf.length(), SEMICOLON_STRING);
        
        shellLogger.logln(ShellLogger.DEST.COMMAND, commandBuf.toString());
        shellLogger.logln(ShellLogger.DEST.LOG, promptStr + commandBuf.toString());
    }
    
    public String getSystemLineSeparator() {
        return LINE_FEED;
    }

    public static boolean isHelpSynonym(String possibleHelp) {
        // The word-style synonyms match regardless of case, while "?" and its forms are compared
        // exactly. A null argument throws NullPointerException.
        if( possibleHelp.equalsIgnoreCase( "help" ) || /* $NON-NLS-1$ */
            possibleHelp.equalsIgnoreCase( "-help" ) || /* $NON-NLS-1$ */
            possibleHelp.equalsIgnoreCase( "/help" ) || /* $NON-NLS-1$ */
            possibleHelp.equalsIgnoreCase( "h" ) || /* $NON-NLS-1$ */
            possibleHelp.equalsIgnoreCase( "-h" ) || /* $NON-NLS-1$ */
            possibleHelp.equalsIgnoreCase( "/h" ) || /* $NON-NLS-1$ */
            possibleHelp.equals( "?" ) || /* $NON-NLS-1$ */
            possibleHelp.equals( "-?" ) || /* $NON-NLS-1$ */
            possibleHelp.equals( "/?" ) ) { /* $NON-NLS-1$ */
            
            return true;
        }

        return false;
    }
} // end ToolShell
