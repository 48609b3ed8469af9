/*
 * Exercises the stream helpers: StreamPumper's synchronous copies, AsynchronousStreamPumper on its
 * own thread, and a StreamBuffer fed by BufferOutputStream instances on one thread and read on
 * others. The data is a fixed byte pattern, so any lost, repeated or reordered byte changes the
 * arrays that are compared.
 */
package com.torrotix.commons.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class StreamsTest {

    /**
     * Fills n bytes with i*7 cut to a byte, a pattern that repeats only every 256 bytes; for
     * example, index 37 gives 259, which is stored as 3.
     */
    private static byte[] bytes(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    @Test
    public void pumpCopiesAllOrACountedPrefix() throws Exception {
        byte[] data = bytes(1000);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        StreamPumper.pump(new ByteArrayInputStream(data), all);
        assertArrayEquals(data, all.toByteArray());

        ByteArrayOutputStream sized = new ByteArrayOutputStream();
        // A 7-byte buffer forces many short rounds (1000 bytes need 143), which covers the chunk
        // boundaries.
        StreamPumper.pumpWithBufferSize(new ByteArrayInputStream(data), sized, 7);
        assertArrayEquals(data, sized.toByteArray());

        InputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        // With a count, the pump stops after 300 bytes and leaves the other 700 unread in the
        // input.
        StreamPumper.pump(in, part, 300L);
        assertEquals(300, part.size());
        assertEquals(700, in.available());
    }

    @Test
    public void asynchronousPumperDrainsAndCloses() throws Exception {
        byte[] data = bytes(500);
        final boolean[] closed = {false};
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The third argument true makes the pumper close the output when it is done, which the
        // overridden close records.
        AsynchronousStreamPumper pumper =
            new AsynchronousStreamPumper(new ByteArrayInputStream(data), out, true);
        pumper.start();
        // The time limit keeps a stuck pumper from hanging the test; the array check then fails
        // instead.
        pumper.join(10000);
        assertArrayEquals(data, out.toByteArray());
        assertTrue(closed[0]);

        InputStream in = new ByteArrayInputStream(data);
        // With a null output the pumper only drains the input, as the zero available() afterwards
        // shows.
        AsynchronousStreamPumper drain = new AsynchronousStreamPumper(in, null);
        drain.start();
        drain.join(10000);
        assertEquals(0, in.available());
    }

    @Test
    public void bufferPassesBytesToAReaderUntilTheLastFeederCloses() throws Exception {
        final StreamBuffer buffer = new StreamBuffer(4);
        // Both feeders are registered before the writer starts, so the first close at byte 600
        // cannot end the stream for the reader.
        final BufferOutputStream first = new BufferOutputStream(buffer);
        final BufferOutputStream second = new BufferOutputStream(buffer);
        final byte[] data = bytes(1000);
        Thread writer = new Thread() {
            @Override
            public void run() {
                first.write(data, 0, 600);
                first.close();
                // 399 bytes plus the single-byte write make up bytes 600 to 999, covering both
                // write overloads.
                second.write(data, 600, 399);
                second.write(data[999]);
                second.close();
            }
        };
        writer.start();

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // The first byte goes through the single-byte read and the rest through the array read,
        // until END_OF_FILE.
        read.write(buffer.read());
        byte[] chunk = new byte[64];
        int n;
        while ((n = buffer.read(chunk, 0, chunk.length)) != StreamBuffer.END_OF_FILE) {
            read.write(chunk, 0, n);
        }
        writer.join();
        assertArrayEquals(data, read.toByteArray());
        assertTrue(buffer.isClosed());
        // Once the end is reached, further reads keep returning END_OF_FILE.
        assertEquals(StreamBuffer.END_OF_FILE, buffer.read());

        // Every reader blocked on an empty buffer sees the end once the last feeder closes.
        final StreamBuffer empty = new StreamBuffer();
        // One open feeder keeps the empty buffer from reporting the end, so both reads block.
        BufferOutputStream feeder = new BufferOutputStream(empty);
        final int[] results = {0, 0};
        Thread[] readers = new Thread[2];
        for (int i = 0; i < readers.length; i++) {
            final int index = i;
            readers[i] = new Thread(() -> results[index] = empty.read());
            // Daemon readers cannot keep the JVM alive if the end never reaches them.
            readers[i].setDaemon(true);
            readers[i].start();
        }
        for (Thread reader : readers) {
            // Waiting until each reader is WAITING makes sure both are blocked inside read before
            // the feeder closes. The test then covers waking waiters rather than reading a buffer
            // that is already closed.
            while (reader.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        feeder.close();
        for (Thread reader : readers) {
            // A reader that is never woken leaves its 0 in results and fails the final check.
            reader.join(5000);
        }
        assertArrayEquals(new int[] {StreamBuffer.END_OF_FILE, StreamBuffer.END_OF_FILE}, results);
    }
}
