/*
 * Runs small /bin/sh scripts through Processes and checks exit-code failures, stream redirection,
 * discarding, recoding and string capture, then a capture on a NonPoolingExecutorService that must
 * terminate after shutdown.
 */
package com.torrotix.commons.util.processes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.NonPoolingExecutorService;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessesTest {

    /**
     * Starts a script with separate stdout and stderr pipes.
     */
    private static Process sh(String script) throws Exception {
        return new ProcessBuilder("/bin/sh", "-c", script).start();
    }

    @Test
    public void runsProcessesAndReportsFailure() throws Exception {
        Processes processes = new Processes();
        // A zero exit with output on both streams completes without error.
        processes.executeAndDiscardOutput(new ProcessBuilder("/bin/sh", "-c", "echo out; echo err >&2"));
        try {
            // Exit 3 gives a ProcessException carrying 3 whose message includes the stderr text.
            processes.executeAndDiscardOutput(
                new ProcessBuilder("/bin/sh", "-c", "echo out; echo broken >&2; exit 3"));
            fail();
        }
        catch (ProcessException e) {
            assertEquals(3, e.getExitCode());
            assertTrue(e.getMessage(), e.getMessage().contains("broken"));
        }

        Process p = sh("echo out; echo err >&2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // await blocks until stdout has been copied to out; stderr is read separately through the
        // error future.
        processes.redirectOutput(p, out).await();
        assertEquals("err\n", processes.getErrorStringFuture(p).get());
        assertEquals("out\n", out.toString("UTF-8"));
        assertEquals(0, p.waitFor());

        // Two octal-escaped bytes on stderr, read as UTF-8 and written as ISO-8859-1, come out as
        // the single byte the assertion expects; stdout is discarded first.
        p = sh("printf '\\303\\251' >&2");
        processes.discardOutput(p);
        out.reset();
        processes.redirectErrorWithRecoding(p, out, "UTF-8", "ISO-8859-1").await();
        assertEquals("[-23]", java.util.Arrays.toString(out.toByteArray()));

        p = sh("echo text");
        // stderr is drained before stdout is read as a string.
        processes.discardError(p).await();
        assertEquals("text\n", processes.getOutputString(p));
    }

    @Test
    public void runsJobsOnNonPoolingExecutor() throws Exception {
        // Daemon threads named from test run the jobs.
        ExecutorService pool = new NonPoolingExecutorService(
            new NamedThreadFactory("test", NamedThreadFactory.ThreadMode.DAEMON));
        Processes processes = new Processes(pool);
        Process p = sh("echo one");
        assertEquals("one\n", processes.getOutputStringFuture(p).get());
        // Once the only job has finished, shutdown must let the executor terminate within ten
        // seconds.
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(pool.isTerminated());
    }
}
