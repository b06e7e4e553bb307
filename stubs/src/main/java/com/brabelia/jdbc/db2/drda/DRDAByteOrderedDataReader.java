/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants).
 */
package com.brabelia.jdbc.db2.drda;

import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilPagedTempBuffer;
import com.brabelia.util.UtilTransliterator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a reply frame whole from the connection's socket (or from a buffer that holds one), then
 * gives its items.
 */
public class DRDAByteOrderedDataReader extends UtilByteOrderedDataReader {

    /** The length of the current reply and how much of it has been read. */
    public int currentPacketLength;
    public int numBytesReadFromCurrentPacket;
    /** Always false: a reply is never split over several frames here. */
    public boolean depacketizingExtendedPacket;

    private DRDACommunication comm;
    private byte[] frame;

    public DRDAByteOrderedDataReader(UtilTransliterator transliterator, DRDACommunication comm) {
        this.comm = comm;
        setTransliterator(transliterator);
    }

    /**
     * Makes a reader of the reply held in a buffer from the given position.
     */
    public DRDAByteOrderedDataReader(UtilPagedTempBuffer store, int readPtr, UtilTransliterator transliterator, DRDACommunication comm) throws UtilException {
        this(transliterator, comm);
        try {
            InputStream in = store.getInputStream();
            in.skipNBytes(readPtr);
            setFrame(in.readAllBytes());
        } catch (IOException e) {
            throw new UtilException(1002);
        }
    }

    /**
     * Reads the next reply frame from the socket.
     */
    public void readReply() throws UtilException {
        try {
            DataInputStream socketIn = new DataInputStream(comm.socket.getInputStream());
            byte[] b = new byte[socketIn.readInt()];
            socketIn.readFully(b);
            setFrame(b);
        } catch (IOException e) {
            throw new UtilException(1002);
        }
    }

    private void setFrame(byte[] b) {
        frame = b;
        currentPacketLength = b.length;
        numBytesReadFromCurrentPacket = 0;
        comm.currentlyRegisteredReader = this;
    }

    public void readBytes(byte[] b, int off, int len) throws UtilException {
        if (frame == null || len > currentPacketLength - numBytesReadFromCurrentPacket) {
            throw new UtilException(1001);
        }
        System.arraycopy(frame, numBytesReadFromCurrentPacket, b, off, len);
        numBytesReadFromCurrentPacket += len;
    }

    /**
     * Reads a string of a SMALL length in the given code page, or the DDM code page when none is
     * given.
     */
    public String readString(UtilTransliterator codePage) throws UtilException {
        int length = readInt16();
        return codePage == null ? readString(length) : codePage.decode(readLongBytes(length), 0, length);
    }

    public byte[] readLongBytes(int length) throws UtilException {
        byte[] b = new byte[length];
        readBytes(b, 0, length);
        return b;
    }

    public boolean atEndOfReply() {
        return numBytesReadFromCurrentPacket >= currentPacketLength;
    }

    /**
     * Drops what is left of the current reply.
     */
    public void empty() throws UtilException {
        numBytesReadFromCurrentPacket = currentPacketLength;
    }

    public void close() throws UtilException {
        frame = null;
        currentPacketLength = 0;
        numBytesReadFromCurrentPacket = 0;
    }
}
