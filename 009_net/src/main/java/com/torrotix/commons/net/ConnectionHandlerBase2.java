package com.torrotix.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Like ConnectionHandlerBase, but gives the implemented classes control of closing the socket.
 * ConnectionHandlerBase2 also takes the responsibility of closing the
 * Socket if the subclass doesn't.
 * see: ConnectionHandler
 */
public abstract class ConnectionHandlerBase2 implements ConnectionHandler
{
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(ConnectionHandlerBase2.class.getName());
    
    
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
    protected ConnectionHandlerBase2(ThreadedServer threadedServer)
    {
        this.threadedServer = threadedServer;
    }
    
    
    /**
     * @see com.torrotix.commons.net.ConnectionHandler#setSocket(Socket)
     */
    public void setSocket(Socket s)
    {
        log.debug("Socket set on handler." + s);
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
        // Works on a local copy because handleConnection2 may return null to take over the socket,
        // while the field still holds the old one.
        Socket socket = this.socket;
        try
        {
            // A null return means the subclass closed or kept the socket, so it is not closed
            // below. If handleConnection2 throws, the original socket is still held and gets
            // closed.
            socket = handleConnection2(socket);
        }
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ioe)
                {
                    log.error(ioe.getMessage(), ioe);
                }
            }

            // return this handler to the pool, also when handleConnection2 threw
            threadedServer.handlerPool.checkIn(this);
        }
    }
    
    
    /**
     * Implemented classes should, by default.
     *     return socket
     * They may also choose to close the socket and return null.
     */
    public Socket handleConnection2(Socket socket) throws IOException
    {
        // On the default path the streams are closed here and the same socket is returned, so
        // run() also closes it. Overrides that close the socket themselves should return null.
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
        
        return socket;
    }
    
    
    /**
     * This just calls handleConnection2(socket)
     */
    public void handleConnection(Socket socket) throws IOException
    {
        // The returned socket is discarded. Only run() uses it to decide whether to close.
        handleConnection2(socket);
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
        return true;
    }
}
