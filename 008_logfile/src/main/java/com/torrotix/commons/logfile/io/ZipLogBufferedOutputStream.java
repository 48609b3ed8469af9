package com.torrotix.commons.logfile.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes each byte array passed to write(byte[]) as its own numbered entry 
 * in the underlying zip stream.  
 *
 */
public class ZipLogBufferedOutputStream extends FilterOutputStream {
    ZipOutputStream outs;
    
    String internalChunkPrefix = "log_entry";
    
    int entryCount = 0;
    
    /**
     * Constructor with the default entry name prefix "log_entry".
     * 
     * @param outs The underlying zip output stream to write to.
     */
    public ZipLogBufferedOutputStream(ZipOutputStream outs) {
        super(outs);
        this.outs = outs;
    }
    
    /**
     * 
     * @param outs The underlying zip output stream to write to.
     * @param internalChunkPrefix The prefix of the names of the entries 
     * written to the zip stream.
     */
    public ZipLogBufferedOutputStream(ZipOutputStream outs, 
            String internalChunkPrefix) {
        this(outs);
        
        this.internalChunkPrefix = internalChunkPrefix;
    }

    /**
     * This method is not supported and clients should call other methods to 
     * handle their output data.
     * 
     * @throws IOException Always thrown, indicating this is not a valid 
     * paradigm.
     */
    @Override
    public void write(int b) throws IOException {
        throw new IOException("This method is not supported.");
    }
    
    /**
     * This method is not supported and clients should call other methods to 
     * handle their output data.
     * 
     * @throws IOException Always thrown, indicating this is not a valid 
     * paradigm.
     */
    @Override
    public void write (byte[] b, int off, int len) throws IOException {
        throw new IOException("The method is not supported.");
    }
    
    /**
     * This override is required because the inherited write(byte[]) delegates to the
     * three-argument write, which throws here. Each call becomes one whole entry, so callers must
     * pass complete chunks.
     */
    @Override
    public void write (byte[] b) throws IOException {
        // Locking on the zip stream keeps an entry's put, write and close together when threads
        // share it. It also keeps the counter increment under the same lock.
        synchronized (outs) {
            // Add the new entry.
            ZipEntry entry = new ZipEntry(internalChunkPrefix
                    + "." + Integer.toString(entryCount++));
            outs.putNextEntry(entry);
            outs.write(b);
            outs.closeEntry();
        }
    }
    
    @Override
    public void close() throws IOException {
        super.close();
        
        outs.close();
    }
    
    @Override
    public void flush() throws IOException {
        super.flush();
        
        outs.flush();
    }
}
