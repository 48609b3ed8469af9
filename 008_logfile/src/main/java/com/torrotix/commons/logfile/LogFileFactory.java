/*
 * Chooses and builds the log file implementation for a path. The absolute-file overloads split the
 * path into its parent directory and file name, then delegate to the directory-plus-relative-file
 * overloads, where the mustExist check and the type choice happen. Names ending in ".zip", in any
 * letter case, yield a ZippedLogFile; all other names yield a PlainLogFile. The two-argument
 * overloads pass mustExist as false, so a missing file is accepted and becomes a new, writeable
 * log.
 */
package com.torrotix.commons.logfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LogFileFactory {

    public static ILogFile getInstance(File absFile)
    throws IOException {
        return LogFileFactory.getInstance(absFile, false);
    }

    /**
     * This will locate an existing log file on the local file system.
     */
    public static ILogFile getInstance(File absFile, boolean mustExist)
    throws IOException {
        if (absFile == null) {
            throw new IllegalArgumentException("The parameter absFile must be non-null.");
        }
        if (!absFile.isAbsolute()) {
            throw new IllegalArgumentException("The parameter absFile must be an absolute file.");
        }
        // The existence check is done here, before delegating, because the call below uses the
        // overload that passes mustExist as false.
        if (mustExist && !absFile.exists()) {
            throw new FileNotFoundException(
                    new StringBuffer()
                    .append("The file '")
                    .append(absFile.getPath())
                    .append("', was not found and the mustExist flag was set!")
                    .toString());
        }
        // For example, /logs/run.zip splits into the directory /logs and the relative file
        // run.zip.
        File logDir = absFile.getParentFile();
        File relFile = new File(absFile.getName());
        return LogFileFactory.getInstance(logDir, relFile);
    }

    public static ILogFile getInstance(File logDir, File relFile)
    throws IOException {
        return LogFileFactory.getInstance(logDir, relFile, false);
    }

    /**
     * This will create or locate an existing log file on the local file system.
     */
    public static ILogFile getInstance(File logDir, File relFile, boolean mustExist)
    throws IOException {
        if (logDir == null) {
            throw new IllegalArgumentException("The parameter logDir must be non-null.");
        }
        if (relFile == null) {
            throw new IllegalArgumentException("The parameter relFile must be non-null.");
        }
        if (relFile.isAbsolute()) {
            throw new IllegalArgumentException("The parameter relFile must be a relative File instance.");
        }
        if (mustExist) {
            File f = new File(logDir, relFile.getPath());
            if (!f.exists()) {
                throw new FileNotFoundException(
                        new StringBuffer()
                        .append("The file '")
                        .append(f.getPath())
                        .append("' could not be found and the mustExist flag was set!")
                        .toString());
            }
        }
        ILogFile logFile = null;
        // Upper-casing makes the suffix test case-insensitive, so run.Zip also opens as zipped,
        // while a name such as run.gz falls through to PlainLogFile.
        if (relFile.getPath().toUpperCase().endsWith(".ZIP")) {
            logFile = new ZippedLogFile(logDir, relFile);
        }
        else {
            logFile = new PlainLogFile(logDir, relFile);
        }
        return logFile;
    }
}
