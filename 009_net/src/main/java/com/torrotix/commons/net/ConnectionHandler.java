package com.torrotix.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The part of a <code>ThreadedServer</code> server that does the actual work of handling a
 * connection. Different servers have different requirements for how they are connected and
 * I/O streams are probably the common denominator so implementing classes should implement rather
 * than override.<br><br>
 * 连接的输入输出数据流处理器，即连接发生后的数据处理。
 * see: ConnectionHandlerFactory
 */
public interface ConnectionHandler extends Runnable
{
    /**
     * @param s
     * Sets the <code>Socket</code> object that is used to retrieve input and output streams to
     * be given to implemented versions of 'handleConnection(InputStream, OutputStream)'.
     */
    void setSocket(Socket s);


    /**
     * @return
     * The <code>Socket</code> used when 'handleConnection' is invoked.
     */
    Socket getSocket();


    /**
     * This method calls 'handleConnection(InputStream, OutputStream)' with streams retrieved from
     * the given socket.
     *
     * @param socket
     * The <code>Socket</code> to handle via implemented versions of 'handleConnection(InputStream, OutputStream)'.
     *
     * @throws IOException
     * If unable to handle socket.
     */
    void handleConnection(Socket socket) throws IOException;


    /**
     * The <code>ThreadedServer</code> passes all socket I/O to the implemented classes for
     * handling.
     *
     * @param in
     * An <code>InputStream</code> gotten from the <code>Socket</code> that implementing classes
     * can use to read data from.
     *
     * @param out
     * An <code>OutputStream</code> gotten from the <code>Socket</code> that implementing classes
     * can use to write data to.
     *
     * @throws IOException
     * If unable to handle the connection.
     */
    void handleConnection(InputStream in, OutputStream out) throws IOException;


    /**
     * Called by the handler pool when it expires this handler. Nothing really special should
     * be done here.
     */
    void expire();

    /**
     * A <code>ConnectionHandler</code> is valid if it is suitable for reuse.  If the
     * <code>ConnectionHandler</code> encoutered an error and can no longer be used then this test
     * should return false.
     * @return
     * true if this handler may be reused.
     * @see com.torrotix.commons.util.ObjectPool
     */
    boolean isValid();
}
