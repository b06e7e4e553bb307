package com.brabelia.jdbc;

import com.brabelia.common.aop.AOP;
import com.brabelia.common.aop.ProxyFactory;
import com.brabelia.common.lob.ValueID;
import com.brabelia.core.log.Logger;
import com.brabelia.data.api.ValueChunk;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.RequestMessage;
import com.brabelia.dqp.message.ResultsMessage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/** 
  * An input stream over a LOB value that lazily requests data in chunks
  * from the server.
  */
public class StreamImpl extends InputStream {

    /**
     * Handle of the LOB on the server; set to null by close, so any later fetch has no value to
     * name.
     */
    private ValueID valueID;
    private MMStatement statement;
    /**
     * Request id taken from the statement when the stream is built; every chunk and length request
     * carries it, in both the request id and the message key.
     */
    private long requestID = -1;

    /** The default chunk size for transfer from the server */
    public static final int DEFAULT_CHUNK_SIZE = 100*1024;

    /**
     * Bytes of the chunk most recently fetched. For a character chunk this holds data only when
     * charBinary is set.
     */
    private byte[] buf;

    /**
     * Characters of the chunk most recently fetched when the server sends character data.
     */
    private char[] charBuf;

    /**
     * Element count of the current chunk, or 0 when the last fetch returned nothing. The bulk read
     * uses 0 to detect the end of data.
     */
    private int bufferLength;

    /**
     * The current position in the stream. The index into the current
     * chunk is <code>pos - offset</code>.
     */
    private int pos;

    /**
     * The number of bytes or characters received from the server so far.
     */
    private int count;

    /**
     * Set by close, and by any failed server request, so ensureOpen rejects all later reads.
     */
    private boolean isClosed = false;
    
    /**
     * Stream position of the first element of the current chunk. getValueChunk advances it by the
     * previous bufferLength before each fetch, so pos - offset indexes into buf.
     */
    private int offset;
    /**
     * Cached length; -1 means it has not been requested from the server yet.
     */
    private long length = -1;
    /**
     * When true, a character chunk is also turned into ASCII bytes in buf, so a character LOB can
     * be read through the byte methods.
     */
    private boolean charBinary;  //combination for clob binary backed
    
    /**
     * Set from the last chunk's isLast flag. Once true, further fetches return empty buffers
     * without contacting the server.
     */
    private boolean streamEnded;
	
	/* 
	 * Static factory to choose between creation as proxy
	 * or not proxy.
	 */
    public static StreamImpl newInstance(MMStatement statement,
                                            ValueID valueID, boolean charBinary) throws SQLException {
    	// With proxying on, the instance is built through ProxyFactory.
    	if (AOP.useproxy()) {
    		return (StreamImpl) ProxyFactory.extend(StreamImpl.class,
                                                    new Class[] { MMStatement.class,
                                                                  ValueID.class,
                                                                  Boolean.TYPE },
                                                    new Object[] { statement, valueID, new Boolean(charBinary) });
    	}
    	// Without proxying, a plain instance is returned.
    	return new StreamImpl(statement, valueID, charBinary);
    }
    
	/**
	 * Same as the three-argument factory with charBinary false, so character chunks are not copied
	 * into the byte buffer.
	 */
	public static StreamImpl newInstance(MMStatement statement,
															ValueID valueID) throws SQLException {
		return newInstance(statement, valueID, false);
	}

	/**
	 * Do not use this constructor. Use the corresponding newInstance call.
	 */
    public StreamImpl(MMStatement statement,ValueID valueID, boolean charBinary) throws SQLException {
        // Only references are stored here; no data is fetched until the first read, skip or length
        // call.
        this.statement = statement;
        this.valueID = valueID;
        // Captured once; later changes to the statement's current request do not affect this
        // stream.
        this.requestID = statement.getCurrentRequestID();
        this.charBinary = charBinary;
    }
    
    /**
	 * Do not use this constructor. Use the corresponding newInstance call.
	 */    
	public StreamImpl(MMStatement statement, ValueID valueID) throws SQLException {
		this(statement, valueID, false);
	}    
	
	public Logger getLogger() {
		return statement.getLogger();	
	}
    
    /**
     * Reads the next byte of data from this input stream. The value byte is
     * returned as an <code>int</code> in the range <code>0</code> to
     * <code>255</code>. If no byte is available because the end of the stream
     * has been reached, the value <code>-1</code> is returned.
     *
     * @return    the next byte of data, or <code>-1</code> if the end of the
     *          stream has been reached.
     */
    public int read() throws java.io.IOException {
        // Fast path: the next byte is already in the current chunk.
        this.ensureOpen();
		int currentPos = 0; 
        if (this.pos< this.count){
            currentPos = this.pos-this.offset;
            this.pos++;
            return (buf[currentPos++] & 0xff);
        }
        
        // fetch the next chunk from the server
        this.getValueChunk(this.valueID,this.count, DEFAULT_CHUNK_SIZE);
        // Uses buf.length and not bufferLength. After the last chunk, getValueChunk sets buf to an
        // empty array, so count stays the same and the check below returns -1.
        this.count+=this.buf.length; 
        
        // The index is computed after the fetch, because the fetch moved offset to the old count.
        currentPos = this.pos-this.offset;
        this.pos++;
        
        // pos has already been incremented. pos <= count means the fetched chunk contained the
        // byte that was requested.
        return (this.pos <= this.count) ? (buf[currentPos++] & 0xff) : -1;
    } 

    int read(byte[] b, int len) throws java.io.IOException{
        return this.read(b,0,len);
    }
    
    /**
     * Reads from the character buffer (bLob false), so it returns data only when the server sends
     * character chunks.
     */
    int read(char[] b, int off, int len) throws java.io.IOException{
        return this.read(b,off,len, false, b.length);
    }    
    /**
     * Reads up to <code>len</code> bytes of data into an array of bytes from
     * this input stream, requesting further chunks from the server as needed.
     *
     * @param   b     the buffer into which the data is read.
     * @param   off   the start offset of the data.
     * @param   len   the maximum number of bytes read.
     * @return  the total number of bytes read into the buffer, or
     *          <code>-1</code> if there is no more data because the end of
     *          the stream has been reached.
     */
    public int read(byte[] b, int off, int len) throws java.io.IOException {
        // bLob true selects buf as the source. A character LOB is readable here only when
        // charBinary is set.
        return this.read(b,off,len, true, b.length);
    }
    
    /**
     * Returns buf for byte reads and charBuf for character reads. The caller's array must have the
     * matching element type, or System.arraycopy throws ArrayStoreException.
     */
    private Object getBuffer(boolean bLob){
        return (bLob) ? this.buf : this.charBuf; 
    }
    
    /**
     * Shared by the byte and char reads. The caller's array is typed Object, so its length is
     * passed in separately for the bounds check.
     */
    private int read(Object b, int off, int len, boolean bLob, int inputBufferLength) throws java.io.IOException {

        // start is recorded before ensureOpen, so the return value counts only elements this call
        // consumed.
        int start = this.pos;
        
        this.ensureOpen();
        if (b == null) {
            throw new  NullPointerException();
        } else if (off < 0 || off > inputBufferLength || len < 0 ||
                   off + len > inputBufferLength || off + len < 0) {
            // off + len < 0 catches int overflow, for example off = 10 and len =
            // Integer.MAX_VALUE.
            throw new  IndexOutOfBoundsException();
        } else if (len == 0) {
          return 0;
        }

        int remaining = len;
        
        while (remaining > 0){
            if (this.pos < this.count){
                if (remaining + this.pos <= this.count){
                    // read what is available
                    System.arraycopy(this.getBuffer(bLob),this.pos - offset, b, off, len);
                    off += len;
                    this.pos += len;
                    remaining-=len;
                }
                else{
                    // add what is remaining in the chunk
                    System.arraycopy(this.getBuffer(bLob),this.pos - offset, b, off, count - this.pos);
                    off += count - this.pos;
                    remaining -= count - this.pos;
                    this.pos += count - this.pos;
                }
            }
            else{
                //read it from the server
                this.getValueChunk(this.valueID,this.count, DEFAULT_CHUNK_SIZE);
                // An empty chunk means the server has nothing more to send. The loop stops, and
                // the result is a short count, or -1 if nothing was read.
                if (this.bufferLength == 0){
                	break;
                }
                // The fetch started at the old count, which is now offset, so pos - offset is 0
                // for the copy below.
                this.count+=this.bufferLength;
                if (remaining <= bufferLength){
                    System.arraycopy(this.getBuffer(bLob),this.pos - offset, b, off, remaining);
                    off += remaining;
                    this.pos += remaining;
                    remaining -=remaining;
                }
                else{
                    System.arraycopy(this.getBuffer(bLob),this.pos - offset, b, off, bufferLength);
            		off += bufferLength;
                    this.pos += bufferLength;
                    remaining -= bufferLength;
                }
            }
        }
        // Returns -1 only when nothing was transferred, which matches the InputStream
        // end-of-stream convention.
        return (this.pos - start) > 0 ? (this.pos - start) : -1;
    }    

    
    /**
     * Skips <code>n</code> bytes of input from this input stream,
     * requesting further chunks from the server as needed. It may skip
     * fewer bytes if the end of the stream is reached.
     * 
     * @param n the number of bytes to be skipped
     * @return the actual number of bytes skipped.
     */
    public long skip(long n) throws java.io.IOException {

        // Same chunk walk as the bulk read, but without copying. The result may fall short of n at
        // the end of the stream.
        int start = this.pos;
        
        this.ensureOpen();
        if (n <= 0) {
          return 0;
        }
        long remaining = n;

        while (remaining > 0){
            if (this.pos < this.count){
                if (remaining + this.pos <= this.count){
                    // read what is available
                    this.pos += n;
                    remaining-=n;
                }
                else{
                    // add what is remaining in the chunk
                    remaining -= count - this.pos;
                    this.pos += count - this.pos;
                }
            }
            else{
                //read it from the server
                this.getValueChunk(this.valueID,this.count, DEFAULT_CHUNK_SIZE);
                // Nothing more to fetch, so the skip ends early and returns only what was actually
                // skipped.
                if (this.bufferLength == 0){
                	break;
                }                                
                this.count+=this.bufferLength;
                if (remaining <= bufferLength){                    
                    this.pos += remaining;
                    remaining -= remaining;
                }
                else{                    
                    this.pos += bufferLength;
                    remaining -= bufferLength;
                }
            }
        }
        // Never negative; returns 0 if the stream was already at its end.
        return this.pos-start;
    }
    /**
     * Returns the number of bytes that can be read from this input
     * stream without blocking.  The value returned is
     * <code>count&nbsp;- pos</code>, which is the
     * number of bytes remaining to be read from the input buffer.
     *
     * @return  the number of bytes that can be read from the input stream
     *          without blocking.
     */
    public int available() throws java.io.IOException {
        this.ensureOpen();
        // Counts only data already fetched. A fresh stream reports 0 even when the LOB is not
        // empty.
        return (this.count -this.pos > 0) ? (this.count -this.pos) : 0;
    }
    
    /** 
     * Gets the length of the stream, by requesting it from 
     * the server in the first instance
     * @throws IOException if this stream is already closed. 
     * @return the stream length
     */
    protected long length() throws java.io.IOException {
        this.ensureOpen();
        // After the first call the length comes from the cache. reset clears the cache so it is
        // requested again.
        if (this.length != -1) return this.length;
        //we need to request it from the server
        this.length = getStreamLength(this.valueID);	
        return length;
    }
    
    /**
     * Closes this input stream and releases any system resources associated
     * with the stream
     * @exception IOException  if an I/O error occurs.
     */
    public void close() throws java.io.IOException {
        // Closing clears the buffers and positions but sends nothing to the server. Calling close
        // twice is harmless.
        this.valueID = null;
        this.isClosed = true;
        this.buf=null;
        this.charBuf=null;
        this.pos=0;
        this.count=0;
    }      
    
    private void ensureOpen() throws IOException {
        if (this.isClosed){
            throw new IOException(JDBCPlugin.Util.getString("StreamImpl._Unable_to_operate_on_already_closed_stream._2")); //$NON-NLS-1$
        }
    }        
    
    
    private void getValueChunk(ValueID valueID,int startPos, int size) throws java.io.IOException {
        // Moves offset past the previous chunk before fetching. This order keeps pos - offset
        // correct for the new buffer. Example: after chunks of 100 and 50, offset is 150.
        this.offset+=this.bufferLength;
        // Stays 0 if the server returns a null array, which the bulk read treats as end of data.
        this.bufferLength = 0; 
        // Empty arrays, not null, so read() can take buf.length and report end of stream.
        if (this.streamEnded){
            this.buf = new byte[0];
            this.charBuf = new char[0];
            return;            
        }
        try{
            RequestMessage request = new RequestMessage();
            request.setLobRequest(true);
            request.setValueID(valueID);
            request.setStartPosition(startPos);
            request.setChunkSize(size);
            request.setRequestID(new RequestID(this.requestID));
            // The message key pairs this request with the stream's request id.
            request.setMessageKey("LOB_" + Long.toString(this.requestID)); //$NON-NLS-1$
            ResultsMessage message = (ResultsMessage)this.statement.executeAsynchAndWait(request, false);
            if (message.getException() != null){
                // A server-side error is rethrown here and then wrapped below as an IOException.
                throw message.getException();	
            }
            ValueChunk chunk = message.getValueChunk();
            // Recorded before the data is examined, so the next call skips the server round trip
            // after the final chunk.
            this.streamEnded = chunk.isLast();
            if (!chunk.isBinary()){
                this.charBuf = message.getValueChunk().getChars();
                if (this.charBuf!=null){
                    this.bufferLength = this.charBuf.length;
                    if (this.charBinary){
                        // In character mode without charBinary, buf keeps the bytes of a previous
                        // chunk, so byte reads return that earlier data.
                        this.buf = new String(this.charBuf).getBytes("ASCII"); //$NON-NLS-1$
                    }
                }
            }else{
                this.buf = chunk.getBytes();
                if (this.buf!=null){
                    this.bufferLength = this.buf.length;
                }
            }
        }
        catch (Throwable t){
            t.printStackTrace();
            // Any failure closes the stream, so later calls fail fast in ensureOpen.
            this.isClosed = true;
            throw new IOException(JDBCPlugin.Util.getString("StreamImpl.Unable_to_read_data_from_stream", t.getMessage())); //$NON-NLS-1$
        }
    }
    
    
    private long getStreamLength(ValueID valueID) throws java.io.IOException {
        try{
            RequestMessage request = new RequestMessage();
            request.setLobRequest(true);
            request.setValueID(valueID);
            request.setRequestID(new RequestID(this.requestID));
            request.setMessageKey("LOB_" + Long.toString(this.requestID)); //$NON-NLS-1$
            
            ResultsMessage message = (ResultsMessage)this.statement.executeAsynchAndWait(request, false);
            if (message.getException() != null){
                throw message.getException();	
            }
            // Stored in the cache here as well as by the caller.
            this.length = message.getStreamLength();
        }
        catch (Throwable t){
            // A length failure also closes the stream.
            this.isClosed = true;
            throw new IOException(JDBCPlugin.Util.getString("StreamImpl.Unable_to_get_stream_length", t.getMessage())); //$NON-NLS-1$
        }        
        return this.length;
    }

    /**
     * Rewinds to position 0 by dropping every fetched chunk, so the next read asks the server
     * again from the start. Does nothing if nothing has been consumed.
     */
    public void reset() throws IOException{
        if (this.pos == 0){
            return;
        }
        this.offset = 0;
        this.length = -1;
        this.pos = 0;
        this.count = 0;
        this.bufferLength = 0;
        this.buf = null; 
        this.charBuf = null;
        this.streamEnded = false;        
    }
    
}
