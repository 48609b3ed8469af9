package com.torrotix.commons.logfile.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple line buffered output stream that stages a specific number of lines 
 * of text prior to writing them to the underlying stream.  
 *
 */
public class LineBufferedOutputStream extends FilterOutputStream {
    
    /**
     * The number of lines, if encountered, that will result in the staged 
     * chunk being written to the underlying stream.
     */
    private short linesPerChunk = 100;
    
    /**
     * Used to stage characters that map to a specific number of lines in the 
     * output string.
     */
    private ByteArrayOutputStream chunk = new ByteArrayOutputStream();
    
    /**
     * A counter that indicates how many of the lines have been encountered.
     */
    private short lineCount = 0;
    
    /**
     * Constructor with the default number of lines per chunk.  The default is 
     * 100 lines per write.
     * 
     * @param outs The underlying output stream to write to.
     */
    public LineBufferedOutputStream(OutputStream outs) {
        super(outs);
    }
    
    /**
     * 
     * @param outs The underlying output stream to write to.
     * @param linesPerChunk The number of lines of text to stage prior to 
     * writing to the underlying output stream.
     * 
     * @throws IllegalArgumentException Thrown when linesPerChunk is < 1.
     */
    public LineBufferedOutputStream(OutputStream outs, short linesPerChunk) {
        // The delegating call must come first, so the default of 100 is set before the argument is
        // checked and then replaced.
        this(outs);
        
        if (linesPerChunk < 1) {
            throw new IllegalArgumentException("The parameter linesPerChunk "
                    + "must be >= 1.");
        }
        
        // Because the field is a short, the accepted range is 1 to 32767.
        this.linesPerChunk = linesPerChunk;
    }

    /**
     * Overridden method that stages the byte into the chunk and writes the 
     * chunk to the underlying output stream once enough lines are staged.
     * 
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException {
        // Every byte is staged first. The inherited array writes of FilterOutputStream pass each
        // byte through here, so nothing reaches the underlying stream without being staged.
        chunk.write(b);

        // Only '\n' ends a line, so a "\r\n" pair counts once and a lone '\r' never counts.
        if (b == '\n') {
            lineCount++;
            buildChunk();
        }
    }

    /**
     * If a chunk is ready it writes it to the underlying output stream.
     * 
     * @throws IOException Thrown when there are IO problems with the 
     * underlying stream.
     */
    private void buildChunk() throws IOException {
        buildChunk(false);
    }
    
    /**
     * If a chunk is ready it writes it to the underlying output stream.
     *
     * @param force  If this argument is true then the chunk is written 
     * regardless of the number of lines of data.  This is normally only used 
     * during a close.
     * 
     * @throws IOException Thrown when there are IO problems with the 
     * underlying stream.
     */
    private void buildChunk(boolean force) throws IOException {
        // The counter is reset on every write-out, so an equality test is enough. With the default
        // of 100, the staged bytes pass on right after the 100th newline. A trailing partial line
        // waits for close, and an empty stage is never written.
        if (chunk.size() > 0 && (force || lineCount == linesPerChunk)) {
            lineCount = 0;
            
            // Write the staged characters to the underlying stream and clear 
            // the chunk to reuse.
            out.write(chunk.toByteArray()); 
            // reset keeps the buffer's capacity, so later chunks reuse it.
            chunk.reset();
        }
    }
    
    /**
     * Calls the buildChunk() method with the parameter set to true, which 
     * forces the chunk to be written to the underlying stream, regardless of 
     * the number of lines of data in the chunk.  The underlying stream is not 
     * closed.
     * 
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        buildChunk(true);
    }
    
    /**
     * 
     * @return The number of lines staged before the chunk is written to the 
     * underlying output stream.  This is also the number of lines in the 
     * maximum sized chunk.
     */
    public short getLinesPerChunk() {
        return linesPerChunk;
    }
}
