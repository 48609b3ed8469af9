/*
 * Supplies the shared lifecycle of a pooled connection handler whose subclasses only implement the
 * stream-level handleConnection(InputStream, OutputStream). The server's handler pool sets the
 * accepted socket with setSocket, and the thread pool then calls run. run passes that socket to
 * handleConnection(Socket), which opens its streams, hands them to the subclass, then flushes and
 * closes them. run finally closes the socket and checks this handler back into the server's
 * handlerPool, so setSocket must precede each run.
 */
package com.torrotix.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Abstract base class that implements a few common interface methods.
 * <code>ConnectionHandlerBase</code> also takes the responsibility of closing the
 * <code>Socket</code> once it is done handling the connection.
 * see: ConnectionHandler
 */
public abstract class ConnectionHandlerBase implements ConnectionHandler
{
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(ConnectionHandlerBase.class.getName());
    
    
    /**
     * socket
     */
    protected Socket socket = null;
    
    
    /**
     * threadedServer
     */
    protected ThreadedServer threadedServer = null;
    
    
    /**
     * Constructor
     * 
     * @param threadedServer
     */
    protected ConnectionHandlerBase(ThreadedServer threadedServer)
    {
        // Kept so that run can return this handler to the server's handlerPool once a connection
        // is finished.
        this.threadedServer = threadedServer;
    }
    
    
    /**
     * @see com.torrotix.commons.net.ConnectionHandler#setSocket(Socket)
     */
    public void setSocket(Socket s)
    {
        log.debug("Socket set on handler." + s);
        // This field is the only link between getHandler in the pool and the later run on a pool
        // thread.
        socket = s;
    }
    
    
    /**
     * @see com.torrotix.commons.net.ConnectionHandler#getSocket()
     */
    public Socket getSocket()
    {
        return socket;
    }
    
    
    /**
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        log.debug("ConnectionHandler being run.");
        try
        {
            // An IOException is logged and not rethrown, so one failed connection does not reach
            // the thread pool.
            handleConnection(socket);
        }
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                // The socket is closed here whether or not handling succeeded, so subclasses must
                // not rely on it staying open.
                socket.close();
            }
            catch (IOException ioe)
            {
                log.error(ioe.getMessage(), ioe);
            }

            // return this handler to the pool, also when handleConnection threw
            threadedServer.handlerPool.checkIn(this);
        }
    }
    
    
    /**
     * @see com.torrotix.commons.net.ConnectionHandler#handleConnection(java.net.Socket)
     */
    public void handleConnection(Socket socket) throws IOException
    {
        // Both streams are fetched before the try, so a failure here skips the stream cleanup,
        // while run still closes the socket.
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        
        try
        {
            handleConnection(in, out);
        }
        finally
        {
            try
            {
                // Each close and the flush sits in its own try, so one failure does not skip the
                // remaining steps; such errors are dropped silently.
                in.close();
            }
            catch (IOException ioe){}
            
            try
            {
                out.flush();
            }
            catch (IOException ioe){}
            
            try
            {
                out.close();
            }
            catch (IOException ioe){}
        }
    }
    
    
    /**
     * @see com.torrotix.commons.net.ConnectionHandler#handleConnection(java.io.InputStream, java.io.OutputStream)
     */
    public abstract void handleConnection(InputStream in, OutputStream out) throws IOException;
    
    
    /**
     * @see com.torrotix.commons.net.ConnectionHandler#expire()
     */
    public void expire()
    {
    }
    
    
    /**
     * @see com.torrotix.commons.net.ConnectionHandler#isValid()
     */
    public boolean isValid()
    {
        // A handler is always reported as reusable unless a subclass overrides this.
        return true;
    }
}
