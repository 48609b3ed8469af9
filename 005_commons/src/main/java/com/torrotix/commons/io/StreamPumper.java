package com.torrotix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pump bytes from an InputStream to an OutputStream
 */
public class StreamPumper {
    /** Size of the internal read buffer */
    private static final int SIZE = 128;

    
    /**
     * Pump bytes from an inputStream to an outputStream until no more will come.
     * 
     * @param inputStream  the inputStream to pump from
     * @param outputStream the outputStream to pump to
     * @throws IOException
     */
    public static void pump(InputStream inputStream, OutputStream outputStream)
                   throws IOException {
        // A null outputStream means the input is read and discarded.
        boolean shouldWrite = (outputStream != null);

        byte[] buf = new byte[SIZE];

        int length = 0;
        // Stops at -1 or a zero-length read; there is no trailing read here, unlike
        // pumpWithBufferSize.
        while ((length = inputStream.read(buf)) > 0) {
            
            if (shouldWrite) {
                outputStream.write(buf, 0, length);
            }
        }

        if (shouldWrite) {
            outputStream.flush();
        }
    }

    
    /**
     * Pump bytes from an inputStream to an outputStream until no more will come.
     * 
     * @param inputStream  the inputStream to pump from
     * @param outputStream the outputStream to pump to
     * @param bufferSize   the size of the internal buffer
     * @throws IOException
     */
    public static void pumpWithBufferSize(InputStream inputStream, OutputStream outputStream, 
                                          int bufferSize)
                   throws IOException {
        boolean shouldWrite = (outputStream != null);

        // bufferSize must be positive; with zero, read returns 0 at once and nothing is pumped.
        byte[] buf = new byte[bufferSize];

        int length = 0;
        while ((length = inputStream.read(buf)) > 0) {
            
            if (shouldWrite) {
                outputStream.write(buf, 0, length);
            }
        }

        // One more read after the loop, so data following a zero-length read is still copied.
        if (shouldWrite && (length = inputStream.read(buf)) > 0) {
            outputStream.write(buf, 0, length);
        }

        if (shouldWrite) {
            outputStream.flush();
        }
    }


    /**
     * Pump a given numbers of bytes from an inputStream to an outputStream.
     * This function should not be called on certain streams, such as a socket, 
     * as it will read past the end of the stream, and return
     * a partial packet that will have likely been sent previously 
     * (when the stream is empty, it will just hang on a read call).
     * 
     * @param inputStream  the inputStream to pump from
     * @param outputStream the outputStream to pump to
     * @param bytesToPump  the total number of bytes to pump
     * @throws IOException
     */
    public static void pump( InputStream inputStream, OutputStream outputStream, long bytesToPump)
                   throws IOException {
        boolean shouldWrite = (outputStream != null);

        byte[] buf = new byte[SIZE];

        int length = 0;
        long bytesRead = 0;
        while (bytesRead < bytesToPump) {
            // Reads are capped at the remaining count, so no byte past bytesToPump is consumed;
            // e.g. 300 bytes are taken as 128, 128, then 44.
            if ((bytesToPump - bytesRead) > SIZE) {
                length = inputStream.read(buf);
                bytesRead += length;
            }
            else {
                // The cast is exact because the remainder is at most SIZE here.
                length = inputStream.read(buf, 0, (int)(bytesToPump - bytesRead));
                bytesRead += length;
            }
            
            // End of stream or an empty read ends the loop before bytesToPump is reached.
            if (length <= 0) {
                break;
            }
            
            if (shouldWrite) {
                outputStream.write(buf, 0, length);
            }
        }

        // if fewer bytes than requested arrived, try one more read
        if (bytesRead < bytesToPump) {
            if ((bytesToPump - bytesRead) > SIZE) {
                length = inputStream.read(buf);
                bytesRead += length;
            }
            else {
                length = inputStream.read(buf, 0, (int)(bytesToPump - bytesRead));
                bytesRead += length;
            }
            // The extra read's data is written only if some arrived.
            if (length > 0 && shouldWrite) {
                outputStream.write(buf, 0, length);
            }
        }

        if (shouldWrite) {
            outputStream.flush();
        }
    }
    
    
    /**
     * Private constructor since this is a utility class.
     */
    private StreamPumper() {
        // do nothing
    }
}
