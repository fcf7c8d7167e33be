package com.teamcenter.tctp;

import com.teamcenter.io.TcPipeException;
import com.teamcenter.tctp.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * A TCTP message: a start line, headers in the order added, and a body held either as bytes or as
 * a stream. Not thread-safe.
 */
public class TctpMessageInternal
{
    private static final byte[] CRLF =
    {
        '\r', '\n'
    };

    private static final int BUFFER_SIZE = 4096;

    private String startLine;

    private final List<TctpHeader> headers = new ArrayList<TctpHeader> ();

    private byte[] bodyBytes;

    private InputStream bodyStream;

    /**
     * Reads one message: a start line, headers up to an empty line, and a body. The body is a
     * TctpChunkedInputStream over in when Transfer-Encoding is chunked, the Content-Length bytes
     * when that is given, else none.
     * 
     * @param in where the message comes from
     * @return the message
     * @throws IOException when reading fails, or when there is no start line, a header line
     *             without ':' or a bad Content-Length
     */
    public static TctpMessageInternal read (BufferedInputStream in) throws IOException
    {
        TctpMessageInternal message = new TctpMessageInternal ();
        String line = IOUtil.readLine (in);
        if (line == null || line.isEmpty ())
        {
            throw new IOException ("No start line");
        }
        message.setStartLine (line);
        while ((line = IOUtil.readLine (in)) != null && !line.isEmpty ())
        {
            int colon = line.indexOf (':');
            if (colon < 0)
            {
                throw new IOException ("Bad header line: " + line);
            }
            message.addHeader (line.substring (0, colon).trim (), line.substring (colon + 1).trim ());
        }
        TctpHeader encoding = message.getHeader ("Transfer-Encoding");
        TctpHeader length = message.getHeader ("Content-Length");
        if (encoding != null && encoding.getValue ().equalsIgnoreCase ("chunked"))
        {
            message.setBodyStream (new TctpChunkedInputStream (in));
        }
        else if (length != null)
        {
            try
            {
                // A negative length fails here too, as an IllegalArgumentException.
                message.setBodyStream (new ByteArrayInputStream (IOUtils.readFully (in, Integer.parseInt (length
                        .getValue ()))));
            }
            catch (IllegalArgumentException ex)
            {
                throw new IOException ("Bad Content-Length: " + length.getValue ());
            }
        }
        return message;
    }

    /**
     * @param startLine the first line of the message, without its line ending
     */
    public void setStartLine (String startLine)
    {
        this.startLine = startLine;
    }

    /**
     * @return the first line of the message
     */
    public String getStartLine ()
    {
        return this.startLine;
    }

    /**
     * @param name a header name, matched ignoring case
     * @return the first header of that name, or null
     */
    public TctpHeader getHeader (String name)
    {
        for (TctpHeader header : this.headers)
        {
            if (header.getName ().equalsIgnoreCase (name))
            {
                return header;
            }
        }
        return null;
    }

    /**
     * @return the headers in the order added
     */
    public List<TctpHeader> getHeaders ()
    {
        return this.headers;
    }

    /**
     * Appends a header, keeping any others of the same name.
     */
    public void addHeader (String name, String value)
    {
        this.headers.add (new TctpHeader (name, value));
    }

    /**
     * Replaces every header of that name, ignoring case, by one with this value.
     */
    public void setHeader (String name, String value)
    {
        removeHeader (name);
        addHeader (name, value);
    }

    /**
     * Removes every header of that name, ignoring case.
     */
    public void removeHeader (String name)
    {
        for (Iterator<TctpHeader> it = this.headers.iterator (); it.hasNext ();)
        {
            if (it.next ().getName ().equalsIgnoreCase (name))
            {
                it.remove ();
            }
        }
    }

    /**
     * Makes these bytes the body, sent with a Content-Length header.
     */
    public void setBodyBytes (byte[] bytes)
    {
        this.bodyBytes = bytes;
        this.bodyStream = null;
    }

    /**
     * Makes this stream the body, sent chunked.
     */
    public void setBodyStream (InputStream is)
    {
        this.bodyStream = is;
        this.bodyBytes = null;
    }

    /**
     * @return the body stream, or null when the body is bytes or absent
     */
    public InputStream getBodyStream ()
    {
        return this.bodyStream;
    }

    /**
     * Writes the start line, the headers, an empty line and the body, then flushes. A byte body
     * goes with a Content-Length header, a stream body chunked with "Transfer-Encoding: chunked".
     * 
     * @param bos where the message goes
     * @throws TcPipeException when writing fails
     */
    public void write (BufferedOutputStream bos) throws TcPipeException
    {
        if (this.bodyBytes != null)
        {
            setHeader ("Content-Length", Integer.toString (this.bodyBytes.length));
        }
        else if (this.bodyStream != null)
        {
            setHeader ("Transfer-Encoding", "chunked");
        }
        try
        {
            writeLine (bos, this.startLine);
            for (TctpHeader header : this.headers)
            {
                writeLine (bos, header.getName () + ": " + header.getValue ());
            }
            bos.write (CRLF);
            if (this.bodyBytes != null)
            {
                bos.write (this.bodyBytes);
            }
            else if (this.bodyStream != null)
            {
                // Each chunk is a hex size line, its bytes and CRLF; the size 0 line ends the body.
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = this.bodyStream.read (buffer)) >= 0)
                {
                    if (n > 0)
                    {
                        writeLine (bos, Integer.toHexString (n));
                        bos.write (buffer, 0, n);
                        bos.write (CRLF);
                    }
                }
                writeLine (bos, "0");
            }
            bos.flush ();
        }
        catch (IOException ex)
        {
            throw new TcPipeException ("Cannot write TCTP message: " + ex.getMessage ());
        }
    }

    private static void writeLine (BufferedOutputStream bos, String line) throws IOException
    {
        bos.write (line.getBytes (StandardCharsets.UTF_8));
        bos.write (CRLF);
    }
}
