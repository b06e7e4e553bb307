/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds a request frame and sends it over the connection's socket.
 */
public class DRDAByteOrderedDataWriter extends UtilByteOrderedDataWriter {

    private DRDACommunication comm;
    private ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public DRDAByteOrderedDataWriter(DRDACommunication comm, UtilTransliterator transliterator) {
        this.comm = comm;
        out = frame;
        setTransliterator(transliterator);
    }

    public void setToBigEndian() {
        interpretAsBigEndian = true;
    }

    /**
     * Writes a string as a SMALL length and its bytes in the given code page, or in the DDM code
     * page when none is given.
     */
    public void writeString(String s, UtilTransliterator codePage) throws UtilException {
        byte[] b = (codePage == null ? transliterator : codePage).encode(s);
        writeInt16(b.length);
        writeBytes(b, 0, b.length);
    }

    /**
     * Writes bytes as an INT length and the bytes.
     */
    public void writeLongBytes(byte[] b) throws UtilException {
        writeInt32(b.length);
        writeBytes(b, 0, b.length);
    }

    /**
     * Sends what has been written as one frame, after the given bytes (null: none).
     */
    public void send(byte[] prefix) throws UtilException {
        try {
            OutputStream socketOut = comm.socket.getOutputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (prefix != null) {
                b.write(prefix);
            }
            int n = frame.size();
            b.write(new byte[] {(byte)(n >> 24), (byte)(n >> 16), (byte)(n >> 8), (byte)n});
            frame.writeTo(b);
            frame.reset();
            socketOut.write(b.toByteArray());
            socketOut.flush();
        } catch (IOException e) {
            frame.reset();
            throw new UtilException(1002);
        }
    }

    public void close() throws UtilException {
        frame.reset();
    }
}
