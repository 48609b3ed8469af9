package com.torrotix.commons.net;

import com.torrotix.commons.util.ObjectPool;
import com.torrotix.commons.util.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A socket server that spawns a new thread for each connection from a pool of threads. 
 * There are minimum and maximum values for the number of threads in that pool which may be 
 * configured using the following accessor methods:
 * <ul>
 * <li> <code>setMinThreadCount(int minThreadCount)</code>
 * <li> <code>setMaxThreadCount(int maxThreadCount)</code>
 * </ul>
 *
 * <p>
 * The application layer protocol that is implemented can be configured by passing a 
 * factory for <code>ConnectionHandler</code> instances.
 *
 * <ul>
 * <li> <code>setConnectionHandlerFactory(ConnectionHandlerFactory connHandlerFactory)</code>
 * </ul>
 *
 * <p>
 * The <code>ThreadedServer</code> may be configured to bind to a particular address using 
 * either a <code>java.net.InetAddress</code> or a java.net.ServerSocket from the client:
 * <ul>
 * <li> <code>setInetAddress(InetAddress bindAddr, int port)</code>
 * <li> <code>setServerSocket(ServerSocket serverSocket)</code>
 * </ul>
 *
 * <p>
 * Alternatively, if no <code>ServerSocket</code> is specified,
 * the <code>ThreadedServer</code> will create a <code>ServerSocket</code> to bind to the
 * address and port configured by <code>setInetAddress(InetAddress bindAddr, int port)</code>.
 *
 * <p>
 * Once the above parameters are configured, the <code>ThreadedServer</code> may be
 * launch by calling <code>start()</code>. Clients that connect to the 
 * <code>ThreadedServer</code> will cause new <code>ConnectionHandler</code> instances 
 * to be created which do the actual work of handling the request.  For example:
 *
 * <pre>
 * public class ApplicationServer extends ThreadedServer
 * {
 * 
 *     public
 *     ApplicationServer()
 *     {
 *         setConnectionHandlerFactory(new AppConnectionHandlerFactory());
 *     }
 * 
 * 
 *     public static void
 *     main(String[] args) throws IOException
 *     {
 *         new ApplicationServer().start();
 *     }
 * 
 * 
 *     public
 *     class AppConnectionHandlerFactory
 *     implements ConnectionHandlerFactory
 *     {
 *          public AppConnectionHandlerFactory() {}
 * 
 * 
 *          public ConnectionHandler
 *          createNewConnectionHandler(ThreadedServer threadedServer)
 *          {
 *              return new ChargenHandler(threadedServer);
 *          }
 *     }
 * 
 * 
 *     public
 *     class ChargenHandler
 *     extends ConnectionHandlerBase
 *     {
 *          public ChargenHandler(ThreadedServer threadedServer)
 *          {
 *              super(threadedServer);
 *          }
 * 
 * 
 *          public void handleConnection(InputStream in, OutputStream out) throws IOException
 *          {
 *              Random rand = new Random();
 *              for (int i = 0; i < 10; i++)
 *              {
 *                  out.write((byte)((rand.nextInt() % 78) + 32));
 *              }
 *              out.write((byte)'\n');
 *              out.flush();
 *          }
 *      }
 * }
 * </pre>
 */
public class ThreadedServer
{
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(ThreadedServer.class.getName());

    /**
     * Prefix for the system properties read below, such as
     * com.torrotix.commons.net.ThreadedServer.MAX_THREAD_COUNT. They are read once when the class
     * loads. When a property is unset, the defaults are 1, 5 and 300 (5 * 60). These values only
     * seed the per-instance fields.
     */
    private static String className = ThreadedServer.class.getName();
    
    
    /**
     * MIN_THREAD_COUNT
     * get the <code>minThreadCount</code> from <code>System.getProperty()</code>
     */
    private static int MIN_THREAD_COUNT = Integer.getInteger(className + ".MIN_THREAD_COUNT", 1).intValue();


    /**
     * MAX_THREAD_COUNT
     * get the <code>maxThreadCount</code> from <code>System.getProperty()</code>
     */
    private static int MAX_THREAD_COUNT = Integer.getInteger(className + ".MAX_THREAD_COUNT", 5).intValue();


    /**
     * CLEAN_UP_INTERVAL
     */
    private static int CLEAN_UP_INTERVAL = Integer.getInteger(className + ".CLEAN_UP_INTERVAL", 5 * 60).intValue();
    
    
    /**
     * threadPool
     */
    protected ThreadPool threadPool = null;


    /**
     * handlerPool
     */
    protected HandlerPool handlerPool = null;


    /**
     * listener
     */
    protected Listener listener = null;


    /**
     * serverSocket
     */
    protected ServerSocket serverSocket = null;


    /**
     * listenerThread
     */
    protected Thread listenerThread = null;


    /**
     * bindAddr
     */
    protected InetAddress bindAddr = null;


    /**
     * port
     */
    protected int port = 0;


    /**
     * connHandlerFactory
     */
    protected ConnectionHandlerFactory connHandlerFactory = null;


    /**
     * cleanUpInterval
     */
    protected int cleanUpInterval = CLEAN_UP_INTERVAL;


    /**
     * minThreadCount
     */
    protected int minThreadCount = MIN_THREAD_COUNT;
    
    
    /**
     * maxThreadCount
     */
    protected int maxThreadCount = MAX_THREAD_COUNT;
    
    
    /**
     * shuttingdown
     */
    protected boolean shuttingdown = false;


    /**
     * shutdown
     */
    protected boolean shutdown = false;


    /**
     * isRunning
     */
    protected boolean isRunning = false;


    /**
     * closeSocketsWhenDone
     */
    protected boolean closeSocketsWhenDone = true;


    /**
     * Instantiate a threaded server without a ConnectionHandlerFactory.  Note that a ServerSocket
     * should be set before calling 'start()' on this <code>ThreadedServer</code>.
     *
     * @see com.torrotix.commons.net.ConnectionHandlerFactory
     * @see #setServerSocket(ServerSocket)
     */
    public ThreadedServer()
    {
        // Delegates with a null socket and a null factory. Before start(), call setInetAddress or
        // setServerSocket, and supply a factory or override createNewConnectionHandler.
        this((ServerSocket)null);
    }


    /**
     * Instantiate a threaded server with a given <code>ConnectionHandlerFactory</code>.  Note that
     * a ServerSocket should be set before calling 'start()' on this <code>ThreadedServer</code>.
     *
     * @see com.torrotix.commons.net.ConnectionHandlerFactory
     * @see #setServerSocket(ServerSocket)
     */
    public ThreadedServer(ConnectionHandlerFactory connHandlerFactory)
    {
    	// serverSocket and bindAddr stay null here, so start() throws IllegalStateException until
    	// one of them is set.
    	this.connHandlerFactory = connHandlerFactory;
    }


    /**
     * Instantiate a threaded server with no <code>ConnectionHandlerFactory</code>
     * to listen on a given address and port.
     *
     * @see com.torrotix.commons.net.ConnectionHandlerFactory
     */
    public ThreadedServer(InetAddress bindAddr, int port)
    {
    	this(null, bindAddr, port);
    }


    /**
     * Instantiate a threaded server listening to the given server socket.
     */
    public ThreadedServer(ServerSocket serverSocket)
    {
    	this(null, serverSocket);
    }


    /**
     * Instantiate a threaded server with a given <code>ConnectionHandlerFactory</code>
     * to listen on a given address and port.  By default, the minimum and maximum
     * threads servicing the connections are specified by MIN_THREAD_COUNT and
     * MAX_THREAD_COUNT.
     *
     * @see com.torrotix.commons.net.ConnectionHandlerFactory
     */
    public 
    ThreadedServer(ConnectionHandlerFactory connHandlerFactory, InetAddress bindAddr, int port)
    {
        // A port of 0 lets bind in start() pick a free port. getPort() then reports the port that
        // was chosen.
        this.connHandlerFactory = connHandlerFactory;
        this.bindAddr = bindAddr;
        this.port = port;
    }


    /**
     * Instantiate a threaded server with a given <code>ConnectionHandlerFactory</code>
     * listening on a given serverSocket.  By default, the minimum and maximum
     * threads servicing the connections are specified by MIN_THREAD_COUNT and
     * MAX_THREAD_COUNT.
     *
     * @see com.torrotix.commons.net.ConnectionHandlerFactory
     */
    public ThreadedServer(ConnectionHandlerFactory connHandlerFactory, ServerSocket serverSocket)
    {
    	this.connHandlerFactory = connHandlerFactory;
        // bindAddr and port are left unset here. getInetAddress() and getPort() read them from the
        // socket instead.
        this.serverSocket = serverSocket;
    }


    /**
     * Set the serverSocket for this Server.
     *
     * @throws IllegalStateException
     * If the ThreadedServer is already running.
     *
     * @see #isRunning
     */
    public void setServerSocket(ServerSocket serverSocket)
    {
        if (isRunning)
        {
            throw new IllegalStateException("Can not change this parameter when the server is" +
                                            " running.");
        }

        // serverSocket must be non-null. getInetAddress() returns null for an unbound socket, and
        // start() then names the listener thread with "*".
        this.serverSocket = serverSocket;
        this.bindAddr = serverSocket.getInetAddress();
        this.port = serverSocket.getLocalPort();
    }


    /**
     * Sets the interface and port that this Server will bind to.
     *
     * @throws IllegalStateException
     * If the ThreadedServer is already running.
     *
     * @see #isRunning
     */
    public void setInetAddress(InetAddress bindAddr, int port)
    {
        if (isRunning)
        {
            throw new IllegalStateException("Can not change this parameter when the server is" +
                                            " running.");
        }

        this.bindAddr = bindAddr;
        this.port = port;
        // Clearing the socket makes start() create and bind a new one from this address and port.
        this.serverSocket = null;
    }
    
    
    /**
     * Gets the interface that this Server is bound to.  If a serverSocket is set then the
     * address to which it is bound is returned.
     *
     * @see #setServerSocket(java.net.ServerSocket)
     */
    public InetAddress getInetAddress()
    {
        // Once start() has bound a socket, this returns the address actually bound.
        if (serverSocket != null)
        {
            return serverSocket.getInetAddress();
        }

        return bindAddr;
    }


    /**
     * Gets the port that this Server is bound to.  If a serverSocket is set then its
     * bound port is returned.
     *
     * @see #setServerSocket(java.net.ServerSocket)
     */
    public int getPort()
    {
        if (serverSocket != null)
        {
            return serverSocket.getLocalPort();
        }

        return port;
    }
    
    
    /**
     * Sets the minThreadCount for this Server.
     *
     * @throws IllegalStateException
     * If the ThreadedServer is already running.
     *
     * @see #isRunning
     */
    public void setMinThreadCount(int minThreadCount)
    {
        if (isRunning)
        {
            throw new IllegalStateException("Con not change this parameter when the server is" +
                                            " running.");
        }
        this.minThreadCount = minThreadCount;
    }


    /**
     * Gets the minThreadCount for this Server.
     *
     * @see #setMinThreadCount(int) 
     */
    public int getMinThreadCount()
    {
        return minThreadCount;
    }


    /**
     * Sets the maxThreadCount for this Server.
     *
     * @throws IllegalStateException
     * If the ThreadedServer is already running.
     *
     * @see #isRunning
     */
    public void setMaxThreadCount(int maxThreadCount)
    {
        if (isRunning)
        {
            throw new IllegalStateException("Con not change this parameter when the server is" +
                                            " running.");
        }
        this.maxThreadCount = maxThreadCount;
    }


    /**
     * Gets the maxThreadCount for this Server.
     * 
     * @see #setMaxThreadCount(int) 
     */
    public int getMaxThreadCount()
    {
        return maxThreadCount;
    }


    /**
     * Sets the ConnectionHandlerFactory for this Server.
     *
     * @throws IllegalStateException
     * If the ThreadedServer is already running.
     * 
     * @see #isRunning
     */
    public void setConnectionHandlerFactory(ConnectionHandlerFactory connHandlerFactory)
    {
        if (isRunning)
        {
            throw new IllegalStateException("Con not change this parameter when the server is" +
                                            " running.");
        }
        this.connHandlerFactory = connHandlerFactory;
    }


    /**
     * Gets the ConnectionHandlerFactory for this Server.
     */
    public ConnectionHandlerFactory getConnectionHandlerFactory()
    {
        return connHandlerFactory;
    }


    /**
     * Starts up the server listener for incoming connection.
     *
     * @throws IllegalStateException
     * If the ThreadedServer is already running.
     *
     * @see #isRunning
     */
    public synchronized void start() throws IOException
    {
        // isRunning is set only at the very end. If binding throws, the server stays stopped and
        // its setters still work.
        if (isRunning)
        {
            throw new IllegalStateException("ThreadedServer is already running.");
        }


        // A socket closed by an earlier shutdown() is replaced by a new one.
        if (serverSocket == null || serverSocket.isClosed())
        {
            if (bindAddr == null)
            {
                throw new IllegalStateException("Bind Address is null.");
            }


            // Address reuse only takes effect if it is enabled before bind. A backlog of 0 asks
            // for the implementation's default queue length.
            serverSocket = new ServerSocket();
            try
            {
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(bindAddr, port), 0);
            }
            catch (IOException ioe)
            {
                // A socket that could not bind is closed and dropped, so a later start() binds anew.
                serverSocket.close();
                serverSocket = null;
                throw ioe;
            }
        }


        String threadPoolName = serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort();
        // The thread pool gets one more thread than the handler pool at each bound. With the
        // defaults that is 2 to 6 threads against 1 to 5 handlers. cleanUpInterval serves as both
        // the cleanup interval and the expiration time for both pools.
        threadPool = new ThreadPool(threadPoolName, minThreadCount + 1, maxThreadCount + 1,
                           cleanUpInterval, cleanUpInterval);
        threadPool.start();
        log.debug("ThreadPool created.");

        handlerPool = 
            new HandlerPool(this, minThreadCount, maxThreadCount, cleanUpInterval, cleanUpInterval);
        handlerPool.start();
        log.debug("ConnectionHandlerFactory initialized.");

        listener = new Listener();
        log.debug("Listener created.");


        String listenerThreadName = null;
        // bindAddr is null when the socket came in through a constructor, or when it was unbound
        // at the time it was passed to setServerSocket.
        if (bindAddr == null)
        {
            listenerThreadName = "*:" + port;
        }
        else
        {
            listenerThreadName = bindAddr + ":" + port;
        }

        listenerThread = new Thread(listener, listenerThreadName);
        listenerThread.start();
        log.debug("Listener started.");


        // The listener's isShutdown() check synchronizes on this server. It therefore blocks until
        // start() returns and sees these values. Clearing the flag also lets a server that was
        // shut down be started again.
        this.shuttingdown = false;
        this.shutdown = false;
        this.isRunning = true;
    }


    /**
     * Determines if the server is running. This is initially set to false, then set to true once
     * <code>start()</code> is called and then set to false again when <code>shutdown()</code> is
     * called.
     */
    public synchronized boolean isRunning()
    {
        return isRunning;
    }
    
    
    /**
     * Shuts down operations of this Server: the thread pool, the handler pool and the
     * listener are shut down and the server socket is closed.
     */
    public synchronized void shutdown()
    {
        log.debug("ThreadedServer shutting down");
        // The flag is set before the listener closes the socket. That way the exception accept()
        // throws is treated as shutdown and not logged. start() must have run first, since the
        // pools are created there.
        this.shuttingdown = true;
        isRunning = false;

        // shutdown the pools
        threadPool.shutdown();
        handlerPool.shutdown();
        listener.shutdown();
    }


    /**
     * This is to be used as a thread join of the <code>ThreadedServer</code> if you want to wait
     * for the server to complete operations.
     */
    public void waitForShutdown() throws InterruptedException
    {
        // Returns once the listener loop has exited after shutdown(). Handlers still running on
        // the thread pool are not waited for. start() must have been called first.
        listenerThread.join();
    }
    
    
    /**
     * Returns true once <code>shutdown()</code> has been called, until <code>start()</code>
     * is invoked again. The listener stops accepting new connections once this is true.
     * @see #shutdown()
     */
    public synchronized boolean isShutdown()
    {
        return this.shuttingdown;
    }

    
    /**
     * Returns the value of the shutdown flag.
     * @see #isShutdown()
     * @see #shutdown()
     */
    public synchronized boolean isShutdownComplete()
    {
        return this.shutdown;
    }


    /**
     * When finalized, this server will attempt to shutdown. Note that open connections will not
     * get a chance to finish up their operations.
     * @see #waitForShutdown()
     * @see #shutdown()
     */
    protected void finalize() throws Throwable
    {
        shutdown();
    }


    /**
     * Gives control for creating new connection handlers to the class.
     */
    protected ConnectionHandler createNewConnectionHandler()
    {
    	// Subclasses may override this method instead of supplying a factory, as EchoServer does.
    	if (connHandlerFactory != null)
    	{
    		return connHandlerFactory.createNewConnectionHandler(this);
    	}

    	throw new IllegalStateException("ConnectionHandlerFactory is null.");
    }


    private class Listener
    implements Runnable
    {
        private Listener()
        throws IOException
        {
        }

        public void run()
        {
            ConnectionHandler handler = null;
            Socket socket = null;
            // isShutdown() is synchronized, which also makes the flag set by shutdown() visible to
            // this thread.
            while (!isShutdown())
            {
                try
                {
                    // accept() blocks. Closing serverSocket in shutdown() makes it throw, which
                    // ends the wait.
                    socket = serverSocket.accept();
                    log.debug("Accepted connection from " + socket.getInetAddress());

                    // Ownership of the socket passes to the handler. The handler's run() closes it
                    // and checks the handler back into handlerPool.
                    handler = handlerPool.getHandler(socket);
                    threadPool.run(handler);
                }
                catch (IOException ioe)
                {
                    // the server was probably shutting down
                    if (!isShutdown())
                    {
                        log.error(ioe.getMessage(), ioe);
                    }
                }
                catch (Throwable t)
                {
                    // Any other failure is logged and the loop keeps going, so one bad connection
                    // does not stop the listener thread.
                    log.error(t.getMessage(), t);
                }
            }
            synchronized (ThreadedServer.this)
            {
                shutdown = true;
            }
        }

        public void shutdown()
        {
            // Only closes the socket. The run loop exits on its next isShutdown() check.
            if (serverSocket != null)
            {
                try
                {
                    serverSocket.close();
                    log.debug("ThreadedServer socket closed.");
                }
                catch (IOException ioe)
                {
                    log.error("ThreadedServer socket NOT closed: " + ioe.getMessage());
                }
            }
        }

    }
    
    
    protected static class HandlerPool
    extends ObjectPool
    {
        private final ThreadedServer threadedServer;


        protected HandlerPool(ThreadedServer server, int minObjCount, int maxObjCount,
                              int cleanUpInterval, int expirationTime)
        {
            super(minObjCount, maxObjCount, cleanUpInterval, expirationTime);
            this.threadedServer = server;
        }


        ConnectionHandler getHandler(Socket socket)
        {
            // The socket is set before the handler reaches the thread pool, so run() finds it
            // already in place.
            ConnectionHandler handler = (ConnectionHandler)checkOut();
            handler.setSocket(socket);
            return handler;
        }



        protected final Object
        getNewInstance()
        {
            log.debug("HandlerPool getNewInstance()");
            // Goes through the server so that a subclass override of createNewConnectionHandler is
            // used.
            return threadedServer.createNewConnectionHandler();
        }


        protected final void
        expire(Object o)
        throws Exception
        {
            ConnectionHandler handler = (ConnectionHandler)o;
            handler.expire();
        }

        protected final boolean
        isObjectValid(Object o)
        throws Exception
        {
            ConnectionHandler handler = (ConnectionHandler)o;
            return handler.isValid();
        }
    }


    public boolean
    isCloseSocketsWhenDone()
    {
        return closeSocketsWhenDone;
    }


    public void
    setCloseSocketsWhenDone(boolean closeSocketsWhenDone)
    {
        this.closeSocketsWhenDone = closeSocketsWhenDone;
    }
}
