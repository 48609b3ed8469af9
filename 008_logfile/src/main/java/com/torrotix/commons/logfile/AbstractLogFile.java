package com.torrotix.commons.logfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for the plain and zipped logs. setFile derives the readable, writeable and finished state
 * from what is already on disk.
 */
public abstract class AbstractLogFile 
implements ILogFile {
    private boolean isReadable;
    private boolean isWriteable;
    private boolean isFinished;

    protected void setReadable(boolean readable) {
        this.isReadable = readable;
    }

    public boolean isReadable() {
        return isReadable;
    }

    protected void setWriteable(boolean writeable) {
        this.isWriteable = writeable;
    }

    public boolean isWriteable() {
        return isWriteable;
    }

    protected void setFinished(boolean finished) {
        this.isFinished = finished;
    }

    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Reads bytes from the stream up to and including a newline (0x0A) or the end of the stream,
     * whichever comes first.
     * 
     * @param ins the stream to read from
     * @return the line decoded as UTF-8, or null if no bytes were left
     * @throws IOException
     */

    protected String readLine(InputStream ins) throws IOException {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        int b = 0;
        for (b = ins.read(); b != -1; b = ins.read()) {
            // The newline byte is kept before the break, so each returned line ends with "\n".
            // Only a last line with no newline comes back without one.
            outs.write(b);
            if (b == 0x0A) {
                break;
            }
        }
        // An empty buffer means the stream was already at its end. Callers stop reading on the
        // null this returns.
        if (outs.size() > 0) {
            return new String(outs.toByteArray(), "UTF-8");
        }
        else {
            return null;
        }
    }

    // A file representing the directory containing the contents 
    // (log files/directories) of the log file.
    private File logDir;

    protected void setLogDir(File logDir) {
        if (logDir == null) {
            throw new IllegalArgumentException("The parameter logDir must be non-null!");
        }
        if (!logDir.isAbsolute()) {
            throw new IllegalArgumentException("The parameter logDir must specify an absolute path!");
        }
        this.logDir = logDir;
    }

    public File getLogDir() {
        return logDir;
    }

    // This is the output/log file we use for both plain an zipped 
    // log file formats.
    private File logFile;
    private File runningFlag;

    protected void setFile(File file) 
    throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("The parameter file must be non-null.");
        }
        if (file.isAbsolute()) {
            throw new IllegalArgumentException("The parameter file must be a relative file.");
        }
        // This resolves against logDir, so setLogDir must run before setFile.
        this.logFile = new File(getLogDir(), file.getPath());
        // The running flag sits next to the log, e.g. "out.log" gets "out.log.running".
        setRunningFlag(
                new File(
                        getLogDir(), 
                        new StringBuffer().append(file.getPath()).append(".running").toString()));
        // An existing file is opened read-only and a missing one write-only. Finished just means
        // no running flag exists, which is also true before the first write.
        setReadable(logFile.exists());
        setWriteable(!isReadable());
        setFinished(!getRunningFlag().exists());
    }


    public File getFile() {
        return logFile;
    }

    public File getRunningFlag() {
        return runningFlag;
    }

    public void setRunningFlag(File runningFlag) {
        this.runningFlag = runningFlag;
    }
}
