package com.teamcenter.tctp.server;

import com.teamcenter.io.TcPipeException;
import com.teamcenter.tctp.TctpHeader;
import com.teamcenter.tctp.TctpVersion;

import java.io.InputStream;
import java.util.List;

/**
 * The response a TCTP server sends back to its client. Every setter refuses with
 * IllegalStateException once the response is committed by send() or sendError().
 */
public interface TctpServerResponse
{
    /**
     * @return whether the response was sent and so is closed to edits
     */
    boolean isCommitted();

    /**
     * @param bytes the body, sent with a Content-Length header
     */
    void setBodyBytes(byte[] bytes);

    /**
     * @param is the body, sent chunked and closed after sending
     */
    void setBodyStream(InputStream is);

    /**
     * @return the start line: version, status code and reason phrase
     */
    String getStartLine();

    /**
     * @param name a header name, matched ignoring case
     * @return the first header of that name, or null
     */
    TctpHeader getHeader(String name);

    /**
     * @return the headers in the order added
     */
    List<TctpHeader> getHeaders();

    /**
     * Appends a header, keeping any others of the same name.
     */
    void addHeader(String name, String value);

    /**
     * Replaces every header of that name by one with this value.
     */
    void setHeader(String name, String value);

    /**
     * Removes every header of that name.
     */
    void removeHeader(String name);

    /**
     * @param version the protocol version of the start line
     */
    void setTctpVersion(TctpVersion version);

    /**
     * @param statusCode a code from 200 to 599
     */
    void setStatusCode(int statusCode);

    /**
     * @param reasonPhrase the reason phrase of the start line
     */
    void setReasonPhrase(String reasonPhrase);

    /**
     * Sends the response with this code and its reason phrase.
     */
    void sendError(int statusCode) throws TcPipeException;

    /**
     * Writes the start line, the Server header, the headers and the body, and commits the response.
     */
    void send() throws TcPipeException;
}
