/*
 * Tests a socket server that hands each accepted connection to a handler made by a factory,
 * talking to it only over the loopback address. The exchange helper sends a text, half-closes the
 * socket so the handler sees end of input, then collects the reply until the server closes its
 * side. The tests cover the start, shutdown and restart cycle, a failed bind, a throwing handler
 * on a one-thread server, and the echo server program started through its main method.
 */
package com.torrotix.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ThreadedServerTest {

    private static String exchange(int port, String text) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            socket.getOutputStream().write(text.getBytes("UTF-8"));
            // Shutting down output sends end of stream, which ends the handler's read loop;
            // without it, client and handler would each wait for the other.
            socket.shutdownOutput();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // The loop ends only when the server closes the connection after the handler returns.
            for (int b = in.read(); b != -1; b = in.read()) {
                answer.write(b);
            }
            return answer.toString("UTF-8");
        }
        finally {
            socket.close();
        }
    }

    @Test
    public void pooledServerStartsShutsDownAndRestarts() throws Exception {
        // Port 0 lets the system choose a free port, so the tests read the real one from getPort()
        // after start.
        ThreadedServer server = new ThreadedServer(new ConnectionHandlerFactory() {
            public ConnectionHandler createNewConnectionHandler(ThreadedServer threadedServer) {
                return new ConnectionHandlerBase(threadedServer) {
                    public void handleConnection(InputStream in, OutputStream out) throws IOException {
                        for (int b = in.read(); b != -1; b = in.read()) {
                            out.write(Character.toUpperCase(b));
                        }
                    }
                };
            }
        }, InetAddress.getLoopbackAddress(), 0);
        // Two rounds check that the same instance can be started again after a full shutdown.
        for (int round = 0; round < 2; round++) {
            server.start();
            assertTrue(server.isRunning());
            try {
                // Starting an already running server must throw IllegalStateException.
                server.start();
                fail("started twice");
            }
            catch (IllegalStateException expected) {
            }
            assertEquals("ABC", exchange(server.getPort(), "abc"));
            assertEquals("DEF", exchange(server.getPort(), "def"));
            server.shutdown();
            // Once waitForShutdown returns, both shutdown flags are expected true and the server
            // no longer running.
            server.waitForShutdown();
            assertTrue(server.isShutdown() && server.isShutdownComplete());
            assertFalse(server.isRunning());
        }
        // Keeps a loopback port bound so that the server's bind on that port must fail with
        // IOException.
        ServerSocket taken = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        server.setInetAddress(InetAddress.getLoopbackAddress(), taken.getLocalPort());
        try {
            server.start();
            fail("bound a port in use");
        }
        catch (IOException expected) {
        }
        // After the port is released the same instance must start and serve, so a failed start
        // leaves the server usable.
        taken.close();
        server.start();
        assertEquals("GHI", exchange(server.getPort(), "ghi"));
        server.shutdown();
        try {
            // A server built with no arguments has no address and must refuse to start with
            // IllegalStateException.
            new ThreadedServer().start();
            fail("started without an address");
        }
        catch (IllegalStateException expected) {
        }
    }

    /**
     * The timeout turns a hang into a failure: if the thread used by the throwing handler were
     * never returned, the second exchange would block.
     */
    @Test(timeout = 20000)
    public void handlerThatThrowsIsCheckedBackIn() throws Exception {
        ThreadedServer server = new ThreadedServer(new ConnectionHandlerFactory() {
            public ConnectionHandler createNewConnectionHandler(ThreadedServer threadedServer) {
                return new ConnectionHandlerBase2(threadedServer) {
                    public void handleConnection(InputStream in, OutputStream out) throws IOException {
                        int b = in.read();
                        if (b == '!') {
                            // The unchecked exception ends the connection with nothing written, so
                            // the client reads an empty answer.
                            throw new IllegalStateException("refused");
                        }
                        out.write(b);
                    }
                };
            }
        }, InetAddress.getLoopbackAddress(), 0);
        // With a single thread, the second exchange can only be served once the first connection's
        // thread is available again.
        server.setMaxThreadCount(1);
        server.start();
        try {
            assertEquals("", exchange(server.getPort(), "!"));
            assertEquals("a", exchange(server.getPort(), "a"));
        }
        finally {
            server.shutdown();
        }
    }

    @Test
    public void echoServerProgramEchoesWhatAClientSends() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        Thread program = new Thread() {
            public void run() {
                try {
                    EchoServer.main(new String[] {"127.0.0.1", Integer.toString(port)});
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // Daemon, so this thread does not keep the JVM alive if main never returns.
        program.setDaemon(true);
        program.start();
        // The program binds its port asynchronously, so refused connections are retried every 100
        // ms: attempts 0 to 50 give 51 tries, about 5 seconds, before the last refusal is
        // rethrown.
        for (int tries = 0; ; tries++) {
            try {
                assertEquals("hello echo", exchange(port, "hello echo"));
                break;
            }
            catch (ConnectException notYet) {
                if (tries == 50) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }
}
