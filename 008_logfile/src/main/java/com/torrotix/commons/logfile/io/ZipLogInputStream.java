package com.torrotix.commons.logfile.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the numbered entries "prefix.0", "prefix.1", ... of a zip file one 
 * after the other as a single stream.  
 *
 */
public class ZipLogInputStream extends InputStream {
    private ZipFile zipFile;
    
    private String directoryPrefix;
    
    long currentIndex = 0;
    InputStream currentInputStream = null;
    
    public ZipLogInputStream(ZipFile zipFile, String directoryPrefix) {
        super();
        
        if (zipFile == null) {
            throw new IllegalArgumentException("The parameter zipFile must be "
                    + "non-null.");
        }
        
        this.zipFile = zipFile;
        this.directoryPrefix = directoryPrefix;
    }
    
    @Override
    public int read() throws IOException {
        InputStream ins = getCurrentInputStream();
        
        if (ins == null) {
            return -1;
        }
        
        int b = ins.read();
        
        // An exhausted entry is closed and the first byte of the next non-empty one is returned at
        // once, so callers see the entries as one continuous stream.
        while (b == -1) {
            // Close the current input stream and move to the next.
            currentInputStream.close();
            currentInputStream = null;
            
            ins = getCurrentInputStream();
            
            if (ins == null) {
                return -1;
            }
            
            b = ins.read();
        }
        
        return b;
    }
    
    /**
     * Entries must be numbered consecutively from 0, and the first missing index ends the stream.
     * The index advances only when an entry is found, so reads past the end look up the same name
     * again and keep returning -1.
     */
    private InputStream getCurrentInputStream() throws IOException {
        if (currentInputStream == null) {
            // Attempt to get the next InputStream.
            ZipEntry entry =
                    zipFile.getEntry(directoryPrefix + "." + currentIndex);
            
            if (entry != null) {
                // There is a next entry so there will be a current input stream.
                currentInputStream = zipFile.getInputStream(entry);
                currentIndex++;
            }
        }
        
        return currentInputStream;
    }
}
