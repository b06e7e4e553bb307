package com.brabelia.tools.toolshell.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits the text a shell reads into tokens: words, the ';' that ends a command, line ends,
 * comments, and the end of the input.
 * <p>
 * Words are separated by white space. A quoted part ('...' or "...") belongs to the word it is
 * in, quotes included, and may hold white space, ';' and line breaks, so SQL text passes through
 * as it was typed. A word that begins with "--" begins a comment, which runs to the end of its
 * line. The lexer returns each line end before it reads the next line, so a shell can prompt for
 * every line, also within a quoted part (see {@link #isInQuote()}).
 */
public class Lexer {

    public static final int WORD = 0;
    public static final int SEMICOLON = 1;
    public static final int END_OF_LINE = 2;
    public static final int COMMENT = 3;
    public static final int END_OF_INPUT = 4;

    /**
     * Neither -1 (end of input) nor a char, so -1 can be pushed back like any other value.
     */
    private static final int NONE = -2;

    private final Reader reader;
    private int pushedBack = NONE;
    private boolean atEnd;
    // a word whose line ended inside its quotes, and the quote character left open
    private StringBuffer word;
    private int quote;
    private String text;

    public Lexer(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads the next token; a WORD's or COMMENT's text is then given by {@link #getText()}.
     */
    public int next() throws IOException {
        int c;
        // A word is pending only after END_OF_LINE was returned inside a quote; it goes on with
        // the next line's first character, with no white space skipped.
        if (word == null) {
            c = read();
            // '\n' is a token, so it is not skipped; '\r' is skipped, so "\r\n" line ends work as
            // well.
            while (c != -1 && c != '\n' && Character.isWhitespace((char)c)) {
                c = read();
            }
            if (c == -1) {
                return END_OF_INPUT;
            }
            if (c == '\n') {
                return END_OF_LINE;
            }
            if (c == ';') {
                return SEMICOLON;
            }
            // Only "--" at the start of a word begins a comment; "a--b" is one word, and "-x" is a
            // word starting with '-'.
            if (c == '-') {
                int next = read();
                if (next == '-') {
                    text = readRestOfLine();
                    return COMMENT;
                }
                // The held '-' starts the word, and the next read() gives this char back.
                pushedBack = next;
            }
            word = new StringBuffer();
        } else {
            c = read();
        }
        // ';' and white space end a word only outside quotes.
        while (c != -1 && (quote != 0 || !(c == ';' || Character.isWhitespace((char)c)))) {
            // The '\n' inside a quote is added too, so the word keeps its line break.
            word.append((char)c);
            if (quote == 0) {
                if (c == '\'' || c == '"') {
                    quote = c;
                }
            } else if (c == quote) {
                quote = 0;
            } else if (c == '\n') {
                // The quoted part goes on on the next line; the word is finished by a later call.
                return END_OF_LINE;
            }
            c = read();
        }
        // The line end or ';' after the word is the next token.
        if (c == '\n' || c == ';') {
            // Other white space after a word is consumed here.
            pushedBack = c;
        }
        // At the end of input inside a quote, the word ends with its quote still open.
        text = word.toString();
        word = null;
        quote = 0;
        return WORD;
    }

    /**
     * The text of the last WORD, or of the last COMMENT without its "--", trimmed.
     */
    public String getText() {
        return text;
    }

    /**
     * True when the last line end came inside a quoted part of a word.
     */
    public boolean isInQuote() {
        return word != null;
    }

    private String readRestOfLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c = read();
        while (c != -1 && c != '\n') {
            line.append((char)c);
            c = read();
        }
        // May push back -1; the next token is then END_OF_INPUT.
        pushedBack = c;
        return line.toString().trim();
    }

    private int read() throws IOException {
        if (pushedBack != NONE) {
            int c = pushedBack;
            pushedBack = NONE;
            return c;
        }
        // Once the input has ended it is not read again: a console would wait for more.
        if (atEnd) {
            return -1;
        }
        int c = reader.read();
        // Set only once read() has given -1.
        atEnd = (c == -1);
        return c;
    }
}
