/*
 * Server end of a named pipe whose operations run in native methods. A caller binds once to a name
 * and access mode, then calls accept repeatedly, and each call returns a connected TcPipe. Every
 * native call gets prefix plus the bound name as its path. The shared counter index hands out a
 * fresh number for the bind and for each accept, and close sets the closed flag that accept
 * checks.
 */
package com.teamcenter.io;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ServerTcPipe
{
    private long handle = -1L;

    private long event = -1L;

    private String name = null;

    private boolean canRead = true;

    private boolean canWrite = true;

    private static String prefix = null;

    private int acceptTimeout = 0;

    /**
     * Counter shared by bind and accept: after one bind takes 0, successive accepts take 1, 2, 3
     * and so on.
     */
    private AtomicLong index = new AtomicLong (0L);

    private AtomicBoolean closed = new AtomicBoolean (false);

    /**
     * Calling TcPipe.getNamePrefix first initializes TcPipe, whose static block loads the native
     * library, so the native init call that follows can be linked.
     */
    static
    {
        prefix = TcPipe.getNamePrefix ();

        init ();
    }

    public ServerTcPipe ()
    {
    }

    public ServerTcPipe (String name, boolean canRead, boolean canWrite) throws BindException
    {
        bind (name, canRead, canWrite);
    }

    private static native void init ();

    private native void closePipe (String path) throws TcPipeException;

    private native void bindPipe (String path, long index, boolean canRead, boolean canWrite, boolean serverAccess) throws BindException;

    private native TcPipe acceptPipe (String prefix, String name, long index, boolean canRead, boolean canWrite, int timeout) throws TcPipeException;

    public void bind (String name, boolean canRead, boolean canWrite) throws BindException
    {
        if (!canRead && !canWrite)
        {
            throw new IllegalArgumentException ("Pipe must be readable or writable.");
        }
        if (isBound ())
        {
            throw new IllegalStateException ("Pipe is already bound.");
        }

        // The fields are set before the native call, so a BindException from bindPipe still leaves
        // isBound true, and a second bind then throws IllegalStateException.
        this.name = name;
        this.canRead = canRead;
        this.canWrite = canWrite;
        bindPipe (prefix + name, index.getAndIncrement (), canRead, canWrite, true);
    }

    public boolean isBound ()
    {
        if (this.name != null)
        {
            return true;
        }
        return false;
    }

    public TcPipe accept () throws TcPipeException
    {
        if (!isBound ())
        {
            throw new IllegalStateException ("Pipe is not bound.");
        }
        if (closed.get ())
        {
            throw new IllegalStateException ("Pipe is closed.");
        }

        String path = prefix + this.name;
        String name = "/" + this.name;
        TcPipe pipe = null;
        long connectIndex = index.getAndIncrement ();

        try
        {
            pipe = acceptPipe (path, name, connectIndex, canRead, canWrite, acceptTimeout);
        }
        catch (TimeoutException ex)
        {
            throw ex;
        }
        catch (TcPipeException ex)
        {
            // close sets closed before closing the native pipe, so a failure seen here after close
            // is reported as an aborted accept rather than as the native error. Timeouts are
            // caught above and pass through unchanged.
            if (closed.get ())
            {
                throw new InterruptedException ("accept aborted");
            }
            else
            {
                throw ex;
            }
        }
        return pipe;
    }

    public synchronized void close () throws TcPipeException
    {
        closed.set (true);
        closePipe (prefix + this.name);
    }

    public void setAcceptTimeout (int seconds)
    {
        this.acceptTimeout = seconds;
    }

    public int getAcceptTimeout ()
    {
        return this.acceptTimeout;
    }
}
