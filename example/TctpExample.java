/*
 * Runs an echo server and two clients over one named pipe in the same process. main loads the
 * server and client parameters for "Example"/"Echo", starts a TctpServer whose handler streams a
 * POST /echo body back and answers anything else with 404, then makes two exchanges before
 * stopping the server. Each exchange opens its own TcPipe, writes one request, reads one response
 * and prints its start line, headers and body. The server must be started before the exchanges,
 * since each client connects to the name it binds.
 */
import com.teamcenter.io.TcPipe;
import com.teamcenter.tctp.TctpConfig;
import com.teamcenter.tctp.TctpHeader;
import com.teamcenter.tctp.TctpMessageInternal;
import com.teamcenter.tctp.TctpParams;
import com.teamcenter.tctp.TctpServerParamNames;
import com.teamcenter.tctp.server.TctpServer;
import com.teamcenter.tctp.util.Log;
import com.teamcenter.tctp.util.LogFactory;
import com.teamcenter.tctp.util.TctpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;

/**
 * The TCTP library's example: a server that echoes request bodies on a named pipe, and two clients,
 * all configured from example/TctpConfig.xml. The README's example command runs it.
 */
public class TctpExample
{
    /**
     * The server binds this name and every client connects to it, so both sides must use the same
     * value.
     */
    private static final String PIPE_NAME = "tctp-example";

    public static void main(String[] args) throws Exception
    {
        BasicConfigurator.configure();
        TcPipe.setLoggingLevel("tctp_jni", TcPipe.LoggingLevel.LEVEL_DEBUG);
        final Log log = LogFactory.getLog(TctpExample.class);

        TctpParams serverParams = TctpConfig.getInstance().getTctpServerParams("Example", "Echo");
        // This value is what the server puts in the Server header it sends, in place of the
        // default "TCTP Server".
        serverParams.setParameter(TctpServerParamNames.SERVER_NAME, "TctpExample/1.0");
        TctpParams clientParams = TctpConfig.getInstance().getTctpClientParams("Example", "Echo");

        TctpServer server = new TctpServer(PIPE_NAME, serverParams, (request, response) -> {
            log.info("Request: " + request.getStartLine());
            // The trailing space keeps "POST /echoes TCTP/1.0" from matching, while "POST /echo
            // TCTP/1.0" does.
            if (request.getStartLine().startsWith("POST /echo "))
            {
                // The request's chunked body is streamed back as the response's chunked body.
                response.setStatusCode(200);
                response.setReasonPhrase("OK");
                response.addHeader("Content-Type", "text/plain");
                // The request body is read from the pipe while the response is written, so the
                // echo needs no full copy of the body in memory.
                response.setBodyStream(request.getBodyStream());
                response.send();
            }
            else
            {
                response.sendError(404);
            }
        });
        server.start();
        try
        {
            exchange(clientParams, "POST /echo TCTP/1.0", "Hello over a named pipe");
            // This request has no body, and its path does not match, so it gets the 404 branch.
            exchange(clientParams, "GET /missing TCTP/1.0", null);
        }
        finally
        {
            // The server is stopped even when an exchange throws, so the accept thread and the
            // request threads end.
            server.stop();
        }
    }

    private static void exchange(TctpParams params, String startLine, String body) throws IOException
    {
        TcPipe pipe = new TcPipe();
        // When the configuration holds no integer under this key, the pipe keeps its own current
        // timeout.
        pipe.setConnectTimeout(params.getIntParameter("tctp.pipe.connect.timeout", pipe.getConnectTimeout()));
        pipe.setReadTimeout(params.getIntParameter("tctp.pipe.read.timeout", pipe.getReadTimeout()));
        pipe.connect(PIPE_NAME, true, true);
        try
        {
            TctpMessageInternal request = new TctpMessageInternal();
            request.setStartLine(startLine);
            // With no body, write adds neither Content-Length nor Transfer-Encoding, so the server
            // reads the request as having no body.
            if (body != null)
            {
                request.setBodyStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            }
            request.write(new BufferedOutputStream(pipe.getOutputStream()));

            TctpMessageInternal response = TctpMessageInternal.read(new BufferedInputStream(pipe.getInputStream()));
            System.out.println(TctpUtil.toString(pipe) + " | " + startLine + " -> " + response.getStartLine());
            for (TctpHeader header : response.getHeaders())
            {
                System.out.println("    " + header.getName() + ": " + header.getValue());
            }
            // read leaves the body stream null when the response is neither chunked nor given a
            // Content-Length.
            if (response.getBodyStream() != null)
            {
                System.out.println("    body: " + IOUtils.toString(response.getBodyStream(), StandardCharsets.UTF_8));
            }
        }
        finally
        {
            pipe.close();
        }
    }
}
