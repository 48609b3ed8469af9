/*
 * Demonstrates a ThreadedServer that binds to an address and port given on the command line,
 * serves echo connections for about ten seconds and then shuts down. Its handlers come from an
 * override of createNewConnectionHandler rather than from a ConnectionHandlerFactory.
 */
package com.torrotix.commons.net;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class EchoServer
extends ThreadedServer
{
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(EchoServer.class.getName());
    
    
    public static void main (String[] args) throws Exception
    {
        if (args.length == 2)
        {
            InetAddress bindAddr = InetAddress.getByName(args[0]);
            int port = Integer.parseInt(args[1]);
            EchoServer server = new EchoServer(bindAddr, port);
            server.start();
            // An interrupt only shortens the wait, and shutdown still runs.
            try { Thread.sleep(10 * 1000); } catch (InterruptedException ie) {}
            server.shutdown();
        }
        else
        {
            printUsage();
        }
    }

    protected static void 
    printUsage()
    {
        System.out.println("Usage:");
        System.out.println("\tjava com.torrotix.commons.net.EchoServer <host> <port>");
    }


    public
    EchoServer()
    {
        super();
    }

    public
    EchoServer(InetAddress bindAddr, int port)
    {
        super(bindAddr, port);
    }


    /**
     * The handler pool calls this whenever it needs a new instance, so no factory has to be set.
     */
    protected ConnectionHandler
    createNewConnectionHandler()
    {
        log.debug("EchoServer createNewConnectionHandler()");
        return new EchoHandler(this);
    }
}
