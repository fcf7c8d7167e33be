/*
 * Tests how TctpServerResponseImpl writes a TCTP response into an in-memory buffer. The helper
 * gives each response version 1.0 and a buffered stream over the shared buffer. The expected text
 * fixes the order: start line, headers in the order added, a Server header taken from SERVER_NAME
 * (or "TCTP Server" when that is unset), then Content-Length for a byte body or chunked
 * Transfer-Encoding for a stream body. After send the response is committed and rejects header
 * changes, and sendError looks up its reason phrase from the code.
 */
package com.teamcenter.tctp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teamcenter.tctp.TctpChunkedInputStream;
import com.teamcenter.tctp.TctpParams;
import com.teamcenter.tctp.TctpServerParamNames;
import com.teamcenter.tctp.TctpVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class TctpServerResponseImplTest
{
    /**
     * JUnit makes a new instance for each test, so this buffer starts empty every time.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream ();

    private TctpServerResponseImpl response (TctpParams params)
    {
        TctpServerResponseImpl response = new TctpServerResponseImpl (params);
        response.setTctpVersion (TctpVersion.TCTP_1_0);
        // The assertions read the buffer straight after send, so send must flush this buffered
        // stream or the bytes would stay in it.
        response.setOutputStream (new BufferedOutputStream (this.out));
        return response;
    }

    @Test
    public void sendWritesStartLineServerHeaderAndByteBody () throws IOException
    {
        TctpParams params = new TctpParams ();
        params.setParameter (TctpServerParamNames.SERVER_NAME, "Test Server");
        TctpServerResponseImpl response = response (params);
        response.setStatusCode (200);
        response.setReasonPhrase ("OK");
        response.addHeader ("X-Id", "7");
        // The expected output shows this value replaced by the SERVER_NAME parameter and written
        // after X-Id.
        response.addHeader ("Server", "replaced");
        response.setBodyBytes ("hello".getBytes (StandardCharsets.UTF_8));
        response.send ();

        // Content-Length is 5, the byte length of "hello".
        assertEquals ("TCTP/1.0 200 OK\r\nX-Id: 7\r\nServer: Test Server\r\nContent-Length: 5\r\n\r\nhello",
                this.out.toString (StandardCharsets.UTF_8));
        try
        {
            response.setHeader ("X-Id", "8");
            fail ("a committed response took a header");
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void sendWritesStreamBodyChunked () throws IOException
    {
        // The body is decoded back through TctpChunkedInputStream instead of being compared as raw
        // text, so the test does not depend on the chunk sizes that send picks.
        byte[] body = new byte[10000];
        Arrays.fill (body, (byte) 'x');
        TctpServerResponseImpl response = response (new TctpParams ());
        response.setStatusCode (200);
        response.setReasonPhrase ("OK");
        response.setBodyStream (new ByteArrayInputStream (body));
        response.send ();

        // No SERVER_NAME is set here, so the default name "TCTP Server" is expected.
        String head = "TCTP/1.0 200 OK\r\nServer: TCTP Server\r\nTransfer-Encoding: chunked\r\n\r\n";
        byte[] sent = this.out.toByteArray ();
        assertEquals (head, new String (sent, 0, head.length (), StandardCharsets.UTF_8));
        assertArrayEquals (body, IOUtils.toByteArray (new TctpChunkedInputStream (new BufferedInputStream (
                new ByteArrayInputStream (sent, head.length (), sent.length - head.length ())))));
    }

    @Test
    public void sendErrorTakesTheReasonOfItsCode () throws IOException
    {
        response (new TctpParams ()).sendError (404);
        assertTrue (this.out.toString (StandardCharsets.UTF_8).startsWith ("TCTP/1.0 404 Not Found\r\n"));
        try
        {
            // 600 is expected to throw IllegalArgumentException, unlike 404, which gets the phrase
            // "Not Found".
            response (new TctpParams ()).sendError (600);
            fail ("sent status 600");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
