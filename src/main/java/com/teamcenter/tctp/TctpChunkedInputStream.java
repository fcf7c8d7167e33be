/*
 * Decodes a chunked body from a buffered stream. Each chunk is a hexadecimal size line, optionally
 * followed by a semicolon and extensions, then that many data bytes, then an empty line. state
 * cycles through CHUNK_LEN, CHUNK_DATA and CHUNK_CRLF. The read methods pull bytes while in
 * CHUNK_DATA and otherwise call nextChunk, which uses getChunkSize to consume the line ending the
 * previous chunk and then the next size line. A size of zero, or end of stream where a line is
 * expected, marks eof, and close drains what remains before closing the source.
 */
package com.teamcenter.tctp;

import com.teamcenter.tctp.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TctpChunkedInputStream extends InputStream
{
    private static final int CHUNK_LEN = 1;

    private static final int CHUNK_DATA = 2;

    private static final int CHUNK_CRLF = 3;

    private static final int BUFFER_SIZE = 4096;

    public TctpChunkedInputStream (BufferedInputStream in)
    {

        if (in == null)
        {
            throw new IllegalArgumentException ("Input stream may not be null");
        }
        this.in = in;
        this.pos = 0;
        // The first chunk has no line ending before it, so parsing starts at the size line.
        this.state = CHUNK_LEN;
    }

    private final BufferedInputStream in;

    private int state;

    private int chunkSize;

    private int pos;

    private boolean eof = false;

    @Override
    public int available () throws IOException
    {
        return 0;
    }

    @Override
    public int read () throws IOException
    {
        if (this.eof)
        {
            return -1;
        }

        if (this.state != CHUNK_DATA)
        {
            nextChunk ();
            if (this.eof)
            {
                return -1;
            }
        }

        // At end of stream this returns -1 without setting eof or throwing, unlike the array form.
        int b = this.in.read ();

        if (b != -1)
        {
            this.pos++;
            if (this.pos >= this.chunkSize)
            {
                this.state = CHUNK_CRLF;
            }
        }

        return b;
    }

    @Override
    public int read (byte[] b, int off, int len) throws IOException
    {
        if (this.eof)
        {
            return -1;
        }

        if (this.state != CHUNK_DATA)
        {
            nextChunk ();
            if (this.eof)
            {
                return -1;
            }
        }

        // Never reads past the current chunk: with chunkSize 10, pos 6 and len 4096, at most 4
        // bytes are requested.
        int bytesRead = this.in.read (b, off, Math.min (len, this.chunkSize - this.pos));

        if (bytesRead != -1)
        {
            this.pos += bytesRead;

            if (this.pos >= this.chunkSize)
            {
                this.state = CHUNK_CRLF;
            }
            return bytesRead;
        }
        else
        {
            this.eof = true;
            throw new IOException ("Truncated chunk ( expected size: " + this.chunkSize + "; actual size: " + pos
                    + ")");
        }
    }

    @Override
    public int read (byte[] b) throws IOException
    {
        return read (b, 0, b.length);
    }

    private void nextChunk () throws IOException
    {
        this.chunkSize = getChunkSize ();
        if (this.chunkSize < 0)
        {
            throw new IOException ("Negative chunk size");
        }
        this.state = CHUNK_DATA;
        this.pos = 0;
        // A zero size is the last chunk, and any trailer lines after it are never read by this
        // stream.
        if (this.chunkSize == 0)
        {
            this.eof = true;
        }
    }

    private int getChunkSize () throws IOException
    {
        if (this.state == CHUNK_CRLF)
        {
            String line = IOUtil.readLine (this.in);
            if (line == null)
            {
                return 0;
            }

            // Anything on the line after the chunk data is rejected.
            if (line.length () > 0)
            {
                throw new IOException ("Unexpected content at the end of chunk");
            }
            this.state = CHUNK_LEN;
        }
        if (this.state == CHUNK_LEN)
        {
            String line = IOUtil.readLine (this.in);
            if (line == null)
            {
                return 0;
            }
            int separator = line.indexOf (";");
            if (separator < 0)
            {
                separator = line.length ();
            }
            String s = line.substring (0, separator).trim ();
            try
            {
                return Integer.parseInt (s, 16);
            }
            catch (NumberFormatException e)
            {
                throw new IOException ("Bad chunk size: " + s);
            }
        }
        else
        {
            throw new IllegalStateException ("Inconsistent codec state");
        }
    }

    @Override
    public void close () throws IOException
    {

        try
        {
            if (!this.eof)
            {

                // Reads up to the last chunk so the rest of the body is consumed. Errors
                // propagate, but the finally block still marks eof and closes the source.
                byte buffer[] = new byte[BUFFER_SIZE];

                while (read (buffer) >= 0)
                {

                }
            }
        }
        finally
        {
            this.eof = true;
            this.in.close ();
        }
    }
}
