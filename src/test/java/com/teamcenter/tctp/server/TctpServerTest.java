/*
 * Runs one TctpServer on a pipe, started once before all tests, whose handler throws for "POST
 * /fail". For any other request it echoes the request start line as an X-Request header and
 * returns the request body. The exchange helper connects a TcPipe client, writes raw request text,
 * parses the reply with TctpMessageInternal and flattens it into newline-separated text for
 * comparison. The tests expect a 400 for a malformed header or Content-Length, a 500 when the
 * handler throws, and the connection closed with no reply for a client that sends nothing.
 */
package com.teamcenter.tctp.server;

import static org.junit.Assert.assertEquals;

import com.teamcenter.io.TcPipe;
import com.teamcenter.tctp.TctpMessageInternal;
import com.teamcenter.tctp.TctpParams;
import com.teamcenter.tctp.TctpServerParamNames;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TctpServerTest
{
    /**
     * The process id suffix keeps separate test runs on one machine from sharing a pipe name.
     */
    private static final String PIPE = "test-server-" + ProcessHandle.current ().pid ();

    private static TctpServer server;

    @BeforeClass
    public static void startServer () throws IOException
    {
        TctpParams params = new TctpParams ();
        params.setParameter (TctpServerParamNames.SERVER_NAME, "Test Server");
        // A small receive timeout lets the server drop the silent client in the last test quickly.
        params.setIntParameter (TctpServerParamNames.RECEIVE_TIMEOUT, 1);
        server = new TctpServer (PIPE, params, (request, response) -> {
            if (request.getStartLine ().startsWith ("POST /fail "))
            {
                throw new IOException ("handler failed");
            }
            response.setStatusCode (200);
            response.setReasonPhrase ("OK");
            response.addHeader ("X-Request", request.getStartLine ());
            // The whole body is read, whether it was framed by Content-Length or sent chunked, so
            // both framings reach the handler as the same byte stream.
            response.setBodyBytes (IOUtils.toByteArray (request.getBodyStream ()));
            response.send ();
        });
        // The server must be running before any test connects, which @BeforeClass ensures.
        server.start ();
    }

    @AfterClass
    public static void stopServer () throws Exception
    {
        server.stop ();
    }

    /** Sends the request text from a TcPipe client and reads the response, body included. */
    private static String exchange (String request) throws IOException
    {
        TcPipe client = new TcPipe (PIPE, true, true);
        try
        {
            client.setReadTimeout (10);
            client.getOutputStream ().write (request.getBytes (StandardCharsets.UTF_8));
            TctpMessageInternal response = TctpMessageInternal.read (new BufferedInputStream (client
                    .getInputStream ()));
            StringBuilder text = new StringBuilder (response.getStartLine ()).append ('\n');
            response.getHeaders ().forEach (h -> text.append (h.getName ()).append (": ").append (h.getValue ())
                    .append ('\n'));
            // Replies with no body, such as the 400 and 500 ones, have no body stream, and their
            // expected text ends after the headers.
            if (response.getBodyStream () != null)
            {
                text.append (IOUtils.toString (response.getBodyStream (), StandardCharsets.UTF_8));
            }
            return text.toString ();
        }
        finally
        {
            // Closing in finally frees the pipe even when writing or parsing throws.
            client.close ();
        }
    }

    /**
     * The JUnit timeout, in milliseconds, makes the test fail instead of hanging if the server
     * never answers.
     */
    @Test (timeout = 20000)
    public void handlerAnswersContentLengthAndChunkedRequests () throws IOException
    {
        assertEquals ("TCTP/1.0 200 OK\nX-Request: POST /a TCTP/1.0\nServer: Test Server\nContent-Length: 5\nhello",
                exchange ("POST /a TCTP/1.0\r\nContent-Length: 5\r\n\r\nhello"));
        // The "3;x=y" extension must be skipped, and the reply uses Content-Length 6, the byte
        // length of the echoed body, whatever the request's framing.
        assertEquals ("TCTP/1.0 200 OK\nX-Request: POST /b TCTP/1.0\nServer: Test Server\nContent-Length: 6\nabcdef",
                exchange ("POST /b TCTP/1.0\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n3;x=y\r\ndef\r\n0\r\n"));
    }

    @Test (timeout = 20000)
    public void badRequestsGet400FailingHandlers500AndSilentClientsAreDropped () throws IOException
    {
        // No X-Request header appears, so the handler is never reached; the parse error itself
        // yields the 400.
        assertEquals ("TCTP/1.0 400 Bad Request\nServer: Test Server\n",
                exchange ("POST /a TCTP/1.0\r\nno colon\r\n\r\n"));
        assertEquals ("TCTP/1.0 400 Bad Request\nServer: Test Server\n",
                exchange ("POST /a TCTP/1.0\r\nContent-Length: many\r\n\r\n"));
        assertEquals ("TCTP/1.0 500 Internal Server Error\nServer: Test Server\n", exchange ("POST /fail TCTP/1.0\r\n\r\n"));

        // This client writes nothing, so the server's receive timeout runs out and it closes the
        // pipe, which the client sees as end of stream (-1).
        TcPipe silent = new TcPipe (PIPE, true, true);
        silent.setReadTimeout (10);
        assertEquals (-1, silent.getInputStream ().read ());
        silent.close ();
    }
}
