package com.torrotix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Daemon thread that copies is to os in 128-byte reads, pausing 50 ms after each chunk; a null os
 * means the input is only drained.
 */
public class AsynchronousStreamPumper extends Thread {
    /** Size of the internal read buffer */
    private static final int SIZE = 128;
    /** Default sleep time milliseconds */
    private static final int SLEEP_TIME = 50; //0.05 seconds
    
    private InputStream is = null;
    private OutputStream os = null;
    
    private boolean closeOutputStream = false;
    

    /**
     * Constructor.
     * 
     * @param is      the inputStream to pump from
     * @param os      the outputStream to pump to
     */
    public AsynchronousStreamPumper(InputStream is, OutputStream os) {
        super();
        // As a daemon the thread does not keep the JVM alive, so pumping can stop mid-stream when
        // the JVM exits.
        setDaemon(true);
        this.is = is;
        this.os = os;
    }
    

    /**
     * Constructor.
     * 
     * @param is                 the inputStream to pump from
     * @param os                 the outputStream to pump to
     * @param closeOutputStream  if true, the os will be closed at the end of the stream
     */
    public AsynchronousStreamPumper(InputStream is, OutputStream os, boolean closeOutputStream) {
        super();
        setDaemon(true);
        this.is = is;
        this.os = os;
        this.closeOutputStream = closeOutputStream;
    }

    
    public void run() {
        boolean shouldWrite = (os != null);
        byte[] buf = new byte[SIZE];
        
        int length = 0;
        try {
            // Ends on end of stream (-1) or on a zero-length read.
            while ((length = is.read(buf)) > 0) {
                if (shouldWrite) {
                    os.write(buf, 0, length);
                }
                
                try {
                    // An interrupt during the pause ends the copy loop.
                    sleep(SLEEP_TIME);
                }
                catch (InterruptedException ie) {
                    break;
                }
            }
            
            // One further read after the loop, so data arriving after an interrupt or a
            // zero-length read still reaches os.
            if (shouldWrite && (length = is.read(buf)) > 0) {
                os.write(buf, 0, length);
            }
            
            if (shouldWrite) {
                os.flush();
            }
            
            // With closeOutputStream set, os must be non-null.
            if (closeOutputStream) {
                os.close();
            }
        }
        catch (IOException ioe) {
            // IO errors end the thread without rethrowing; os is then neither flushed nor closed.
            ioe.printStackTrace();
        }
    }
}
