package com.brabelia.tools.toolshell.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads commands, as lists of words, from a Lexer. A read stops at a ';', at the end of a line or
 * at the end of the input; whether a command stopped at a line end goes on over the next line is
 * for the caller to decide (see CommandLoop).
 * <p>
 * A comment that begins a command becomes the command "--" followed by the comment's text, so
 * that the shell's comment command gets it; a comment after a command's first word is dropped.
 */
public class CommandIterator {

    public static final String COMMENT_WORD = "--"; //$NON-NLS-1$

    private final Lexer lexer;
    /**
     * Each read gives a new list, but readMore adds to the current one, so a list taken from
     * getCommandWords keeps growing while a command goes on over further lines.
     */
    private List words = new ArrayList();
    /**
     * Starts as END_OF_INPUT so that isLineEnd is false before the first read.
     */
    private int end = Lexer.END_OF_INPUT;

    public CommandIterator(Lexer lexer) {
        this.lexer = lexer;
    }

    /**
     * Reads the next command.
     * @return false when the input has ended and no word was read
     */
    public boolean read() throws IOException {
        // A list handed out earlier keeps its words.
        words = new ArrayList();
        return readMore();
    }

    /**
     * Reads on into the current command, adding the words up to the next stop.
     * @return false when the input has ended and the command has no words
     */
    public boolean readMore() throws IOException {
        for (;;) {
            int token = lexer.next();
            if (token == Lexer.WORD) {
                words.add(lexer.getText());
            } else if (token == Lexer.COMMENT) {
                // Only a comment at the start of a command becomes one; a comment on a line that
                // continues a command is dropped too, because words is not empty then.
                if (words.isEmpty()) {
                    words.add(COMMENT_WORD);
                    // An empty comment gives the command ["--"] alone.
                    if (lexer.getText().length() > 0) {
                        words.add(lexer.getText());
                    }
                }
            } else {
                end = token;
                // True also with no words, for a blank line or a lone ';'; false only at the end
                // of input with no words, so a last command without ';' or line end still runs.
                return token != Lexer.END_OF_INPUT || !words.isEmpty();
            }
        }
    }

    /**
     * The words of the current command, as typed (quotes kept).
     */
    public List getCommandWords() {
        return words;
    }

    /**
     * True when the last read stopped at the end of a line.
     */
    public boolean isLineEnd() {
        return end == Lexer.END_OF_LINE;
    }

    /**
     * True when the last read stopped at a line end inside a quoted part of a word.
     */
    public boolean isInQuote() {
        return lexer.isInQuote();
    }

    /**
     * Joins the remaining words with single spaces, e.g. into the SQL text of a command.
     */
    public static String wordsToString(Iterator iter) {
        // ["select", "'a  b'"] gives "select 'a  b'"; spacing inside a quoted part is kept,
        // because the lexer makes it one word.
        StringBuffer text = new StringBuffer();
        while (iter.hasNext()) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(iter.next());
        }
        return text.toString();
    }
}
