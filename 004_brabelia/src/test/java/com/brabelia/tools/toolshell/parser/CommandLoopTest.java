package com.brabelia.tools.toolshell.parser;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules by which typed commands and script lines become commands, through the Lexer,
 * CommandIterator and CommandLoop as ToolShell uses them. Events: "&gt;" a prompt, "..." a
 * continuation prompt, "'..." one inside quotes, else the command run (its words joined).
 */
public class CommandLoopTest {

    /** Runs the input; "xquery" commands are complete only at ';', "exit" stops the loop. */
    private static List run(String input) throws IOException {
        // Declared final so the anonymous processor can add to it.
        final List events = new ArrayList();
        CommandProcessor processor = new CommandProcessor() {
            public void prompt() {
                events.add(">"); //$NON-NLS-1$
            }
            public void continuationPrompt(boolean inBlock) {
                events.add(inBlock ? "'..." : "..."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            public boolean isComplete(List words) {
                // Only commands starting with "xquery" wait for ';'. Every other command is
                // complete at the end of its line.
                return !words.get(0).equals("xquery"); //$NON-NLS-1$
            }
            public void echo(List words) {
                events.add("echo"); //$NON-NLS-1$
            }
            public boolean process(List words) {
                events.add(CommandIterator.wordsToString(words.iterator()));
                // Returning false for "exit" ends the loop, so no later input is read or run.
                return !words.get(0).equals("exit"); //$NON-NLS-1$
            }
        };
        // The loop ends at end of input or when process returns false.
        new CommandLoop(new CommandIterator(new Lexer(new StringReader(input))), processor, false).process();
        return events;
    }

    /**
     * Words are joined with one space, so "open   Sales" and the tab in "select *\tfrom" collapse.
     * Inside quotes the two spaces of 'a;  b' stay. A blank line gives a prompt and no command.
     */
    @Test
    public void testWordsQuotesAndSemicolons() throws IOException {
        // two commands on one line; a blank line; a quoted ';' and spaces stay in one word
        assertEquals(Arrays.asList(new Object[] {">", "open Sales", "list", ">", ">", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                                 "select * from t where n = 'a;  b' and \"x y\"=1", ">"}), //$NON-NLS-1$ //$NON-NLS-2$
                     run("open   Sales; list\n\n  select *\tfrom t where n = 'a;  b' and \"x y\"=1\n")); //$NON-NLS-1$

        // a single command (runSingleCommand) reads only up to the first ';'
        CommandIterator iter = new CommandIterator(new Lexer(new StringReader("select 'x' ;select 2"))); //$NON-NLS-1$
        // read takes one command only. The quotes stay part of the word, and the space before ';'
        // adds no empty word.
        iter.read();
        assertEquals(Arrays.asList(new Object[] {"select", "'x'"}), iter.getCommandWords()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void testCommandOverSeveralLines() throws IOException {
        // incomplete until ';'; a quoted part that runs on over a line break
        assertEquals(Arrays.asList(new Object[] {">", "...", "...", "xquery for $x in y", ">", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                                 "'...", "select 'a\nb' from t", ">"}), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     run("xquery for $x\nin y\n;\nselect 'a\nb' from t\n")); //$NON-NLS-1$
        // the input ends: an unfinished command still runs
        assertEquals(Arrays.asList(new Object[] {">", "...", "xquery a b"}), run("xquery a\nb")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * "--" starts a comment only as a word of its own, so "a--b" stays one word while " --c" is
     * dropped. The "list" after exit never runs.
     */
    @Test
    public void testCommentsAndExit() throws IOException {
        // a comment line is the "--" command; a comment inside a command is dropped; exit stops
        assertEquals(Arrays.asList(new Object[] {">", "-- set up; don't run", ">", "list", ">", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                                 "...", "...", "xquery a b", ">", "a--b", ">", "exit"}), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                     run("  -- set up; don't run\nlist -- all of it\nxquery a\n-- skipped\nb;\na--b --c\nexit\nlist\n")); //$NON-NLS-1$
    }
}
