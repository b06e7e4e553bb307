/*
 * STAND-IN. The Sybase TDS wire protocol can't be had here (see PLAN.md, "Database wire protocols
 * and servers"). This class and the requests beside it carry the Sybase driver's requests over the
 * socket that the driver opens to the stand-in database server (com.brabelia.standin
 * .StandInServer, whose SybaseProtocol answers them), with only the members that the driver calls.
 * The framing is TDS-shaped but its own, shared with SybaseProtocol: every message goes in packets
 * of an 8-byte header (type, status LAST on the last packet, big-endian length with the header, 4
 * unused bytes) and a body; the login is a LOGIN packet, each later request a NORMAL packet holding
 * one token (LANGUAGE, OPTIONCMD, LOGOUT), each reply REPLY packets holding tokens (LOGINACK,
 * CAPABILITY, ENVCHANGE, EED, ROWFMT, ROW, DONE). Numbers are big-endian; the layout of each token
 * is told where SybaseTDSRequest reads it and SybaseProtocol writes it.
 */
package com.brabelia.jdbc.sybase.tds;

import com.brabelia.jdbc.base.BaseExceptions;
import com.brabelia.jdbc.sybase.SybaseConnection;
import com.brabelia.util.UtilByteOrderedDataReader;
import com.brabelia.util.UtilByteOrderedDataWriter;
import com.brabelia.util.UtilException;
import com.brabelia.util.UtilTransliterator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Stand-in for the TDS communication of a Sybase connection: the packet layer under its reader
 * and writer.
 */
public class SybaseTDSCommunication {

    /** Packet types. */
    public static final int LOGIN = 2;
    public static final int REPLY = 4;
    public static final int NORMAL = 15;
    /** The status of a message's last packet. */
    public static final int LAST = 1;
    public static final int HEADER_LENGTH = 8;
    /** The packet size when none is asked for. */
    public static final int DEFAULT_PACKET_SIZE = 512;
    /** The largest packet the 2-byte length can tell. */
    public static final int MAX_PACKET_SIZE = 0xFFFF;
    /** The character set of the login, until the server's is known. */
    public static final String LOGIN_CHARSET = "iso_1"; //$NON-NLS-1$

    public boolean supportsWideTables;
    public UtilTransliterator transliteratorForDefaultCharset;
    public UtilTransliterator transliteratorForCharData;
    public UtilTransliterator ucs2Transliterator;
    public BaseExceptions exceptions;

    int packetSize;
    /** The request whose reply is being read. */
    SybaseTDSRequest activeRequest;
    /** The connection, whose impl connection's database the server's ENVCHANGE sets. */
    SybaseConnection connection;

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int packetType = NORMAL;
    private int packetRemaining;

    public SybaseTDSCommunication(Socket socket, int replyBufferSize, int packetSize, int longDataCacheSize,
        boolean enableCancelTimeout, boolean socketSnooping, BaseExceptions exceptions, SybaseConnection connection,
        boolean isSSLConnection) throws java.sql.SQLException {
        this.socket = socket;
        this.connection = connection;
        this.exceptions = exceptions;
        this.packetSize = packetSize > 0 ? Math.min(packetSize, MAX_PACKET_SIZE) : DEFAULT_PACKET_SIZE;
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            transliteratorForDefaultCharset = UtilTransliterator.GetNewTransliterator(LOGIN_CHARSET);
        } catch (IOException e) {
            throw exceptions.getException(e);
        } catch (UtilException e) {
            throw exceptions.getException(e);
        }
        transliteratorForCharData = transliteratorForDefaultCharset;
    }

    /**
     * Returns a writer whose flush sends what was written as one message, in packets of the type
     * the request set.
     */
    public UtilByteOrderedDataWriter getWriter() {
        UtilByteOrderedDataWriter writer = new UtilByteOrderedDataWriter(new MessageOutputStream(), true);
        writer.setTransliterator(transliteratorForDefaultCharset);
        return writer;
    }

    /**
     * Returns a reader of the bodies of the reply packets.
     */
    public UtilByteOrderedDataReader createReader() {
        UtilByteOrderedDataReader reader = new UtilByteOrderedDataReader(new ReplyInputStream(), true);
        reader.setTransliterator(transliteratorForDefaultCharset);
        return reader;
    }

    public Socket getSocket() {
        return socket;
    }

    public void close() throws IOException {
        socket.close();
    }

    /**
     * Sets the type of the packets of the next message.
     */
    void setPacketType(int type) {
        packetType = type;
    }

    /**
     * Collects a message and sends it in packets at flush.
     */
    private class MessageOutputStream extends ByteArrayOutputStream {

        public void flush() throws IOException {
            byte[] message = toByteArray();
            reset();
            int off = 0;
            do {
                int len = Math.min(message.length - off, packetSize - HEADER_LENGTH);
                int total = len + HEADER_LENGTH;
                boolean last = off + len == message.length;
                out.write(new byte[] {(byte)packetType, (byte)(last ? LAST : 0), (byte)(total >> 8), (byte)total, 0, 0, 0, 0});
                out.write(message, off, len);
                off += len;
            } while (off < message.length);
            out.flush();
        }
    }

    /**
     * Reads the packet bodies of the replies as one stream.
     */
    private class ReplyInputStream extends InputStream {

        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            while (packetRemaining == 0) {
                byte[] header = new byte[HEADER_LENGTH];
                for (int n = 0; n < HEADER_LENGTH;) {
                    int read = in.read(header, n, HEADER_LENGTH - n);
                    if (read < 0) {
                        return -1;
                    }
                    n += read;
                }
                packetRemaining = ((header[2] & 0xff) << 8 | header[3] & 0xff) - HEADER_LENGTH;
            }
            int read = in.read(b, off, Math.min(len, packetRemaining));
            if (read > 0) {
                packetRemaining -= read;
            }
            return read;
        }
    }
}
