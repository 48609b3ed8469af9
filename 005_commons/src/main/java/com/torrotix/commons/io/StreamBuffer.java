package com.torrotix.commons.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple asynchronous stream InputBuffer. Data is input to and output from an internal byte array buffer.
 * The buffer grows by the length of the incoming array plus one block size (or by one block size
 * for a single byte) each time the buffer is full.
 */
public class StreamBuffer {
    public static final int END_OF_FILE = -1;
    public static final int SIZE = 256;
    
    private int initialSize = SIZE;

    private byte[] buf = null;
    /**
     * Count of valid bytes at the start of buf; always at most buf.length.
     */
    private int size = 0;
    
    /**
     * Registered BufferOutputStream feeders; the buffer counts as closed once this is empty.
     */
    private List feederList;
    

    public StreamBuffer() {
        this(SIZE);
    }
    
    public StreamBuffer(int initialSize) {
        feederList = new ArrayList();
        
        this.initialSize = initialSize;
        buf = new byte[initialSize];
    }
    
    /**
     * Writes a number of bytes to a StreamBuffer to this BufferOutputStream.
     * @param data the data to be written
     * @param offset the start offset in the data
     * @param len the number of bytes to write
     * @exception IndexOutOfBoundsException if A bad value of the length argument is given 
     */
    public synchronized void write(byte[] data, int offset, int len) {
        if (data == null) {
            throw new NullPointerException();
        }
        if ((offset < 0) || (offset > data.length) || (len < 0) || (offset + len > data.length)) {
            throw new IndexOutOfBoundsException();
        }
        
        // Grows to old capacity plus len plus initialSize, e.g. length 256, size 200, len 100
        // gives 612.
        if (buf.length - size < len) {
            byte[] temp = new byte[buf.length + len + initialSize];
            System.arraycopy(buf, 0, temp, 0, size);
            buf = temp;
        }
        
        System.arraycopy(data, offset, buf, size, len);
        size = size + len;
        
        // Wakes one thread blocked in read.
        notify();
    }

    /**
    * Writes the specified byte to this data buffer to this BufferOutputStream.
    * @param b the data to be written
    */
    public synchronized void write(int b) {
        if (buf.length == size) {
            // Grows by initialSize, e.g. a full 256-byte buffer becomes 512.
            byte[] temp = new byte[size + initialSize];
            System.arraycopy(buf, 0, temp, 0, size);
            buf = temp;
        }
        buf[size++] = (byte)b;
        
        notify();
    }
    
    /**
     * Reads up to len bytes of data from the input buffer stream into an array of bytes.
     * @param data the buffer into which the data is read.
     * @param offset the start offset of the data.
     * @param len the maximum number of bytes read.
     * @return int the total number of bytes read into the buffer, 
     *         or StreamBuffer.END_OF_FILE if there is no more data because the end of the stream has been reached..
     * @exception IndexOutOfBoundsException If offset and length are not valid.
     * 
     */
    public synchronized int read(byte[] data, int offset, int len) {
        if (data == null) {
            throw new NullPointerException();
        }
        if ((offset < 0) || (offset > data.length) || (len < 0) || (offset + len > data.length)) {
            throw new IndexOutOfBoundsException();
        }

        int result = 0;
        
        // wait until a write occurs, or the writers are finished
        while (size == 0 && !isClosed()) {
            try {
                // An interrupt is printed and waiting resumes; only a write or a feeder removal
                // ends the wait.
                wait();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        // Partial read: the remaining size - len bytes move to the front of a new array of
        // buf.length - len, but at least initialSize; e.g. length 612, size 300, len 100 leaves
        // 200 bytes in a 512-byte array.
        if (len < size) {
            result = len;
            System.arraycopy(buf, 0, data, offset, result);
            
            int newSize = buf.length - result;
            if (newSize < initialSize) {
                newSize = initialSize;
            }
            byte[] temp = new byte[newSize];
            System.arraycopy(buf, len, temp, 0, size - len);
            buf = temp;
            size -= len;
        }
        else if (size > 0) {
            result = size;
            
            System.arraycopy(buf, 0, data, offset, result);
            // All content taken, so capacity resets to initialSize.
            buf = new byte[initialSize];
            size = 0;
        }
        else if (isClosed()) {
            result = END_OF_FILE;
        }
        
        return result;
    }
    
    /**
     * Reads the next byte from the input buffer stream. 
     * @return int the unsigned byte as an int, or StreamBuffer.END_OF_FILE if end of stream was reached.
     */
    public synchronized int read() {
        int result = 0;
        
        // wait until a write occurs, or the writers are finished
        while (size == 0 && !isClosed()) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        if (size > 0) {
            // The mask gives 0..255, so a 0xFF byte is not mistaken for END_OF_FILE.
            result = buf[0] & 0xFF;
            
            size--;
            // Shifts in place; capacity stays the same.
            System.arraycopy(buf, 1, buf, 0, size);
        }
        else if (isClosed()) {
            result = END_OF_FILE;
        }
        
        return result;
    }
    
    /**
     * Returns the count of bytes available in the input buffer.
     * @return int the count of bytes available in the input buffer
     */
    public synchronized int available() {
        return size;
    }

    /**
     * Determines if this stream is closed, which means,
     * there are no more output streams feeding it.
     */
    public synchronized boolean isClosed() {
        return feederList.isEmpty();
    }

    /**
     * A feeder added twice must be removed twice before the buffer reads as closed.
     */
    protected synchronized void addFeeder(BufferOutputStream feeder) {
        feederList.add(feeder);
    }
    
    protected synchronized void removeFeeder(BufferOutputStream feeder) {
        feederList.remove(feeder);
        // Wakes every waiting reader so each can see the closed state and return END_OF_FILE.
        notifyAll();
    }
}
