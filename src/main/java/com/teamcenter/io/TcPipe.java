/*
 * Client end of a named pipe whose connect, read, write and close run in native methods from the
 * tctp_jni library. A caller binds a name and access mode, which only records them, then connects.
 * connect passes prefix plus name as the path and a slash plus name as the second argument, the
 * same pair ServerTcPipe.accept uses. The streams from getInputStream and getOutputStream are
 * inner classes that forward each call to readPipe and writePipe on this instance. The static
 * getNamePrefix is also how ServerTcPipe gets its path prefix.
 */
package com.teamcenter.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcPipe
{
    /**
     * Each level is sent to the native side as its ordinal, from 0 for LEVEL_OFF to 4 for
     * LEVEL_DEBUG, so reordering or inserting constants changes the values passed.
     */
    public enum LoggingLevel
    {
        LEVEL_OFF,

        LEVEL_ERROR,

        LEVEL_WARN,

        LEVEL_INFO,

        LEVEL_DEBUG;

    }

    private String name = null;

    private boolean canRead = true;

    private boolean canWrite = true;

    private long index = 0L;

    /**
     * Read on every read call rather than copied into the stream, so a change also applies to a
     * stream already handed out.
     */
    private int readTimeout = 0;

    /**
     * Milliseconds, per setConnectTimeout; both connect methods use it.
     */
    private int connectTimeout = 10000;

    private AtomicBoolean closed = new AtomicBoolean (false);

    private long handle = -1L;

    private long event = -1L;

    private int readfd = -1;

    private int writefd = -1;

    private String readName = null;

    private String writeName = null;

    private static String prefix = null;

    private InputStream inputStream = null;

    private OutputStream outputStream = null;

    static
    {
        // The library must be loaded before getNamePrefix and init are called, since both are
        // native.
        System.loadLibrary ("tctp_jni");

        prefix = getNamePrefix ();

        init ();
    }

    public TcPipe ()
    {
    }

    public TcPipe (String name, boolean canRead, boolean canWrite) throws TcPipeException
    {
        connect (name, canRead, canWrite);
    }

    private static native void init ();

    private native void closePipe () throws TcPipeException;

    private native void connectPipe (String path, String name, boolean canRead, boolean canWrite, int timeout) throws TcPipeException;

    private native int readPipe (byte[] buffer, int index, int length, int timeout) throws TcPipeException;

    private native void writePipe (byte[] buffer, int index, int length) throws TcPipeException;

    private static native void setLoggingLevel (String loggerName, int ordinal);

    static native String getNamePrefix ();

    public static void setLoggingLevel (String loggerName, LoggingLevel level)
    {
        setLoggingLevel (loggerName, level.ordinal ());
    }

    public String getName ()
    {
        return this.name;
    }

    /**
     * Unlike ServerTcPipe.bind, this makes no native call; the recorded fields only take effect
     * when connect runs.
     */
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

        this.name = name;
        this.canRead = canRead;
        this.canWrite = canWrite;
    }

    public boolean isBound ()
    {
        if (this.name != null)
        {
            return true;
        }
        return false;
    }

    public void connect () throws TcPipeException
    {
        if (!isBound ())
        {
            throw new IllegalStateException ("Pipe not yet bound");
        }

        connectPipe (prefix + this.name, "/" + this.name, this.canRead, this.canWrite, this.connectTimeout);
    }

    /**
     * bind throws IllegalStateException if a name is already set, so this form works once per
     * instance; connect() is the form that reuses an existing binding.
     */
    public void connect (String name, boolean canRead, boolean canWrite) throws TcPipeException
    {
        bind (name, canRead, canWrite);

        connectPipe (prefix + this.name, "/" + this.name, this.canRead, this.canWrite, this.connectTimeout);
    }

    public void close () throws TcPipeException
    {
        this.closed.set (true);
        closePipe ();
    }

    /**
     * Created on the first call and cached, so every call returns the same stream. The check
     * covers only the binding and the read flag, not whether connect succeeded or close ran.
     */
    public InputStream getInputStream ()
    {
        if ((this.isBound ()) && (this.canRead))
        {
            if (this.inputStream == null)
            {
                this.inputStream = new TcPipeInputStream ();
            }
            return this.inputStream;
        }
        throw new IllegalStateException ("Pipe is not bound with read access.");
    }

    public OutputStream getOutputStream ()
    {
        if ((this.isBound ()) && (this.canWrite))
        {
            if (this.outputStream == null)
            {
                this.outputStream = new TcPipeOutputStream ();
            }
            return this.outputStream;
        }
        throw new IllegalStateException ("Pipe is not bound with write access.");
    }

    public void setReadTimeout (int seconds)
    {
        this.readTimeout = seconds;
    }

    public int getReadTimeout ()
    {
        return this.readTimeout;
    }

    public void setConnectTimeout (int milliseconds)
    {
        this.connectTimeout = milliseconds;
    }

    public int getConnectTimeout ()
    {
        return this.connectTimeout;
    }

    private class TcPipeOutputStream extends OutputStream
    {
        public TcPipeOutputStream ()
        {
        }

        public void write (int b) throws TcPipeException
        {
            // Only the low 8 bits are sent, as OutputStream requires; for example, 0x1FF becomes
            // the byte 0xFF.
            byte buffer[] =
            {
                (byte) (b & 0xFF)
            };
            writePipe (buffer, 0, 1);
        }

        public void write (byte buffer[]) throws TcPipeException
        {
            writePipe (buffer, 0, buffer.length);
        }

        public void write (byte buffer[], int index, int length) throws TcPipeException
        {
            writePipe (buffer, index, length);
        }
    }

    private class TcPipeInputStream extends InputStream
    {
        public TcPipeInputStream ()
        {
        }

        public int read () throws TcPipeException
        {
            byte buffer[] = new byte[1];
            int bytesRead = readPipe (buffer, 0, 1, TcPipe.this.readTimeout);
            // A negative count from readPipe maps to -1, and a data byte is widened as unsigned,
            // so a stored byte -1 returns 255 and cannot be mistaken for end of stream.
            if (bytesRead < 0)
            {
                return -1;

            }
            return buffer[0] & 0xFF;
        }

        public int read (byte buffer[]) throws TcPipeException
        {
            // The native count is returned as it is, including any negative value.
            return readPipe (buffer, 0, buffer.length, TcPipe.this.readTimeout);
        }

        public int read (byte buffer[], int index, int length) throws TcPipeException
        {
            return readPipe (buffer, index, length, TcPipe.this.readTimeout);
        }
    }
}
