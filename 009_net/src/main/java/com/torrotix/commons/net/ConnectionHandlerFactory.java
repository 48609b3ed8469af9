package com.torrotix.commons.net;

/**
 * Instances that implement this interface supply the <code>ConnectionHandler</code> instances
 * kept in the server's <code>HandlerPool</code>, an <code>ObjectPool</code>.  The
 * 'createNewConnectionHandler' method is called when the pool needs a new instance.
 * see: ObjectPool
 */
public interface ConnectionHandlerFactory
{
    /**
     * This method is called when the pool needs a new instance.
     *
     * @param threadedServer - the parent server of the <code>ConnectionHandler</code>.
     *
     * @return A <code>ConnectionHandler</code> suitable for use in the <code>HandlerPool</code>.
     *
     * @see ThreadedServer
     * @see ConnectionHandler
     * @see com.torrotix.commons.util.ObjectPool
     */
    ConnectionHandler createNewConnectionHandler(ThreadedServer threadedServer);
}
