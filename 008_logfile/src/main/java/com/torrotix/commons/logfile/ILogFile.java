/*
 * Declares what every log file type offers: counting and fetching lines, reading the optional
 * post-processing line list, opening input or output streams, reporting readable, writeable and
 * finished state, and closing.
 */
package com.torrotix.commons.logfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ILogFile {

    abstract public void close()
    throws IOException;
    
    abstract public long getLineCount()
    throws IOException;
    
    abstract public List getPostProcessingLinesOfInterest()
    throws IOException;

    /**
     * Both implementations here treat min as inclusive and max as exclusive, and swap reversed
     * bounds.
     */
    abstract public String getLines(long min, long max)
    throws IOException;

    abstract public OutputStream getOutputStream()
    throws IOException;

    abstract public InputStream getInputStream()
    throws IOException;

    abstract public boolean isReadable()
    throws IOException;

    abstract public boolean isWriteable()
    throws IOException;

    abstract public boolean isFinished()
    throws IOException;

    abstract public File getFile();
}
