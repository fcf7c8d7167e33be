/*
 * Collects a TCTP response's version, status code, reason phrase, headers and body in a
 * TctpMessageInternal, then writes it to a buffered output stream in send. Every setter, including
 * setOutputStream, throws IllegalStateException once send has committed the response, so all edits
 * must come before send. The output stream and the TCTP version have to be set before send,
 * because send writes to bos and builds the start line from version. sendError is a shortcut that
 * fills the status code and reason phrase from a TctpStatus lookup and sends at once.
 */
package com.teamcenter.tctp.server;

import com.teamcenter.io.TcPipeException;
import com.teamcenter.tctp.TctpHeader;
import com.teamcenter.tctp.TctpMessageInternal;
import com.teamcenter.tctp.TctpParams;
import com.teamcenter.tctp.TctpServerParamNames;
import com.teamcenter.tctp.TctpStatus;
import com.teamcenter.tctp.TctpVersion;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * A struct to hold TCTP Response parameters. Implements {@link TctpServerResponse}
 * for server responses to send back to the client device.  Not thread-safe.
 * 
 * @see TctpServerResponse
 */
final class TctpServerResponseImpl
        implements TctpServerResponse
{
    /**
     * Output stream the response is written to
     */
    private BufferedOutputStream bos;

    /**
     * Server configuration parameters, used to determine the server name
     */
    private final TctpParams params;

    /**
     * Message containing the TCTP headers and body bytes
     */
    private final TctpMessageInternal message;

    /**
     * Whether this response Object is closed to edits
     */
    private boolean isCommitted;

    /**
     * The TCTP Version for the message.
     */
    private TctpVersion version;

    /**
     * The status-code of the message.
     */
    private int statusCode;

    /**
     * The reason-phrase of the message.
     */
    private String reasonPhrase;

    /**
     * Default constructor
     * @param params
     */
    TctpServerResponseImpl(TctpParams params)
    {
        this.params = params;
        this.message = new TctpMessageInternal();
    }

    @Override
    public boolean isCommitted()
    {
        return isCommitted;
    }

    @Override
    public void setBodyBytes(byte[] bytes)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }
        
        message.setBodyBytes(bytes);
    }

    @Override
    public void setBodyStream(InputStream is)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }
        
        message.setBodyStream(is);
    }

    @Override
    public String getStartLine()
    {
        StringBuilder sb = new StringBuilder();
        // Joins the version, status code and reason phrase with single spaces, so code 404 with
        // phrase "Not Found" gives the version text followed by " 404 Not Found". The version
        // field is dereferenced, so it must have been set first.
        sb.append(version.toString()).append(' ').append(statusCode).append(' ')
                .append(reasonPhrase);
        return sb.toString();
    }

    @Override
    public TctpHeader getHeader(String name)
    {
        return message.getHeader(name);
    }

    @Override
    public List<TctpHeader> getHeaders()
    {
        return message.getHeaders();
    }

    @Override
    public void addHeader(String name, String value)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }

        message.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }

        message.setHeader(name, value);
    }

    @Override
    public void removeHeader(String name)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }

        message.removeHeader(name);
    }

    @Override
    public void setTctpVersion(TctpVersion version)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }

        if (version == null)
        {
            throw new IllegalArgumentException("TCTP Version may not be null.");
        }

        this.version = version;
    }

    @Override
    public void setStatusCode(int statusCode)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }

        // Accepts 200 through 599 inclusive; for example 199 and 600 are both rejected. The field
        // stays unchanged on rejection.
        if (statusCode < 200 || statusCode >= 600)
        {
            throw new IllegalArgumentException("Unknown category for status code: " + statusCode + ".");
        }

        this.statusCode = statusCode;
    }

    @Override
    public void setReasonPhrase(String reasonPhrase)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }

        // The trim means a phrase of only spaces, such as "   ", is rejected like null.
        if (reasonPhrase == null || reasonPhrase.trim().length() == 0)
        {
            throw new IllegalArgumentException("Reason Phrase name may not be null.");
        }

        this.reasonPhrase = reasonPhrase;
    }

    @Override
    public void sendError(int statusCode) throws TcPipeException
    {
        // The code and phrase go through the public setters, so a committed response throws
        // IllegalStateException here, and the looked-up code must still fall in 200–599.
        TctpStatus status = TctpStatus.getTctpStatus(statusCode);
        setStatusCode(status.getCode());
        setReasonPhrase(status.getReason());
        send();
    }

    /**
     * Sets the output stream used for writing the response information back to the device 
     * @param bos a {@link BufferedOutputStream}
     */
    public void setOutputStream(BufferedOutputStream bos)
    {
        if (isCommitted())
        {
            throw new IllegalStateException("No modification allowed in committed response.");
        }

        // send writes the message to this stream, so it must be set before send is called.
        this.bos = bos;
    }

    @Override
    public void send() throws TcPipeException
    {
        // The flag is set before anything is written, so the response stays closed to edits even
        // if the write below throws.
        isCommitted = true;
        // The Server header is filled from the server parameters at send time rather than by
        // callers.
        message.setHeader("Server", TctpServerParamNames.getServerName(params));
        // The start line is built only now, so it reflects the last version, code and phrase set
        // before sending.
        message.setStartLine(getStartLine());
        try
        {
            message.write(bos);
        }
        finally
        {
            // Runs whether the write succeeds or throws, so a body stream given to setBodyStream
            // is released either way; closeQuietly ignores null and any close failure.
            IOUtils.closeQuietly(message.getBodyStream());
        }
    }
}
