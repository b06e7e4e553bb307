package com.brabelia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A buffer of bytes of any size, written at any position and read back as a stream: the first
 * pages are kept in memory, the rest go to a temporary file that is deleted when the program
 * ends.
 */
public class UtilPagedTempBuffer {

    /**
     * 32 memory pages of 32768 bytes keep the first 1,048,576 bytes in memory.
     */
    public static final int PAGE_SIZE = 32768;
    /** How many pages stay in memory before the rest go to the file. */
    static final int MEMORY_PAGES = 32;

    /**
     * Pages are created whole, so gaps left by writing further on read back as zeros.
     */
    private List pages = new ArrayList();
    private RandomAccessFile file;
    private File fileName;
    private long size;

    public UtilPagedTempBuffer() {
    }

    /**
     * Writes len bytes of b from off at the given position, growing the buffer as needed.
     */
    public void write(long pos, byte[] b, int off, int len) throws UtilException {
        while (len > 0) {
            int page = (int)(pos / PAGE_SIZE);
            int inPage = (int)(pos % PAGE_SIZE);
            // A write never crosses a page. At pos 32760 with len 20, 8 bytes go to page 0 and the
            // other 12 start page 1.
            int n = Math.min(len, PAGE_SIZE - inPage);
            if (page < MEMORY_PAGES) {
                // Adds every page up to this one, so pages.get(page) is always in range.
                while (pages.size() <= page) {
                    pages.add(new byte[PAGE_SIZE]);
                }
                System.arraycopy(b, off, (byte[])pages.get(page), inPage, n);
            } else {
                try {
                    // The file holds only bytes past the memory pages, so position 1,048,576 is
                    // file offset 0.
                    getFile().seek(pos - (long)MEMORY_PAGES * PAGE_SIZE);
                    file.write(b, off, n);
                } catch (IOException e) {
                    throw new UtilException(UtilByteOrderedDataReader.ERR_IO);
                }
            }
            pos += n;
            off += n;
            len -= n;
            // size is the highest position written, so rewriting earlier bytes never shrinks it.
            size = Math.max(size, pos);
        }
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns a stream of the bytes from the first to the size.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            private long pos;

            public int read() throws IOException {
                byte[] b = new byte[1];
                // Masked to 0..255 so that byte FF is not taken for end of stream.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // size is read on each call, so bytes written after the stream was made are seen.
                if (pos >= size) {
                    return -1;
                }
                int page = (int)(pos / PAGE_SIZE);
                // A read stops at the end of a page or at size, so it may return fewer bytes than
                // len.
                int n = (int)Math.min(len, Math.min(size - pos, PAGE_SIZE - pos % PAGE_SIZE));
                if (page < MEMORY_PAGES) {
                    System.arraycopy((byte[])pages.get(page), (int)(pos % PAGE_SIZE), b, off, n);
                } else {
                    file.seek(pos - (long)MEMORY_PAGES * PAGE_SIZE);
                    file.readFully(b, off, n);
                }
                pos += n;
                return n;
            }
        };
    }

    private RandomAccessFile getFile() throws IOException {
        if (file == null) {
            // Made only on the first write past the memory pages, and deleted when the JVM exits,
            // not when the buffer is dropped.
            fileName = File.createTempFile("ddt", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
            fileName.deleteOnExit();
            file = new RandomAccessFile(fileName, "rw"); //$NON-NLS-1$
        }
        return file;
    }
}
