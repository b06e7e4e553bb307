package com.brabelia.tools.toolshell.log;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that writes everything printed on it to each of several streams, e.g. to a
 * shell's log and to standard output.
 */
public class MuxingPrintStream extends PrintStream {

    /**
     * The streams get every byte in array order; autoflush is on, so println and flush reach each
     * target right away instead of waiting in the PrintStream's buffer.
     */
    public MuxingPrintStream(final PrintStream[] streams) {
        super(new OutputStream() {
            public void write(int b) {
                for (int i = 0; i < streams.length; i++) {
                    streams[i].write(b);
                }
            }

            public void write(byte[] b, int off, int len) {
                for (int i = 0; i < streams.length; i++) {
                    streams[i].write(b, off, len);
                }
            }

            // PrintStream's flush ends here, so each target's own buffer is flushed as well.
            public void flush() {
                for (int i = 0; i < streams.length; i++) {
                    streams[i].flush();
                }
            }
        }, true);
    }
}
