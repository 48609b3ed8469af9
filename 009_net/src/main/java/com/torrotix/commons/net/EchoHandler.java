/*
 * Echoes back the first chunk of bytes a client sends and prints it to standard output.
 */
package com.torrotix.commons.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class EchoHandler
extends ConnectionHandlerBase
{
    EchoHandler(ThreadedServer threadedServer)
    {
        super(threadedServer);
    }


    public void
    handleConnection(InputStream in, OutputStream out)
    throws IOException
    {
        BufferedInputStream is = new BufferedInputStream(in);
        BufferedOutputStream os = new BufferedOutputStream(out);
        byte[] buffer = new byte[256];
        // A single read returns at most 256 bytes, so only the first chunk is echoed; input
        // arriving after it is ignored.
        int count = is.read(buffer);
        // nothing to echo if the client closed without sending data
        if (count < 0)
        {
            return;
        }
        // The bytes are decoded with the platform default charset for printing only.
        System.out.println("read: " + new String(buffer, 0, count));
        os.write(buffer, 0, count);
        os.flush();
    }
}
