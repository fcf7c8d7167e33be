package com.teamcenter.tctp.server;

import com.teamcenter.io.ServerTcPipe;
import com.teamcenter.io.TcPipe;
import com.teamcenter.io.TcPipeException;
import com.teamcenter.io.TimeoutException;
import com.teamcenter.tctp.TctpMessageInternal;
import com.teamcenter.tctp.TctpParams;
import com.teamcenter.tctp.TctpServerParamNames;
import com.teamcenter.tctp.TctpVersion;
import com.teamcenter.tctp.util.Log;
import com.teamcenter.tctp.util.LogFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A TCTP server: accepts pipes under one name, reads one request from each, hands it with a
 * {@link TctpServerResponse} to the handler, then closes the pipe. Its parameters are the
 * TctpServer ones of TctpConfig: accept_timeout, receive_timeout and max_request_processors.
 */
public class TctpServer
{
    private final Log logger = LogFactory.getLog(TctpServer.class);

    private final String pipeName;

    private final TctpParams params;

    private final TctpServerHandler handler;

    private ServerTcPipe serverPipe;

    private ExecutorService processors;

    private Thread acceptor;

    /**
     * @param pipeName the name of the pipe to serve
     * @param params the server's parameters
     * @param handler what answers each request
     */
    public TctpServer(String pipeName, TctpParams params, TctpServerHandler handler)
    {
        this.pipeName = pipeName;
        this.params = params;
        this.handler = handler;
    }

    /**
     * Binds the pipe for reading and writing, and accepts on a background thread until stop().
     * 
     * @throws TcPipeException when the pipe cannot be bound
     */
    public void start() throws TcPipeException
    {
        this.serverPipe = new ServerTcPipe(this.pipeName, true, true);
        this.serverPipe.setAcceptTimeout(this.params.getIntParameter(TctpServerParamNames.ACCEPT_TIMEOUT, 0));
        this.processors = Executors.newFixedThreadPool(this.params.getIntParameter(
                TctpServerParamNames.MAX_REQUEST_PROCESSORS, 1));
        this.acceptor = new Thread(this::acceptPipes, "TctpServer " + this.pipeName);
        this.acceptor.start();
    }

    /**
     * Closes the pipe, which ends the waiting accept, and waits for the requests under way.
     * 
     * @throws TcPipeException when the pipe cannot be closed
     * @throws InterruptedException when the wait is interrupted
     */
    public void stop() throws TcPipeException, InterruptedException
    {
        this.serverPipe.close();
        this.acceptor.join();
        this.processors.shutdown();
        this.processors.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    private void acceptPipes()
    {
        while (true)
        {
            try
            {
                TcPipe pipe = this.serverPipe.accept();
                this.processors.execute(() -> serve(pipe));
            }
            catch (TimeoutException ex)
            {
                // No client within the accept timeout: wait again.
            }
            catch (com.teamcenter.io.InterruptedException | IllegalStateException ex)
            {
                // stop() closed the pipe, during the accept or before it.
                return;
            }
            catch (TcPipeException ex)
            {
                this.logger.error("Cannot accept on pipe " + this.pipeName, ex);
                return;
            }
        }
    }

    private void serve(TcPipe pipe)
    {
        pipe.setReadTimeout(this.params.getIntParameter(TctpServerParamNames.RECEIVE_TIMEOUT, 0));
        TctpServerResponseImpl response = new TctpServerResponseImpl(this.params);
        response.setTctpVersion(TctpVersion.TCTP_1_0);
        response.setOutputStream(new BufferedOutputStream(pipe.getOutputStream()));
        try
        {
            TctpMessageInternal request;
            try
            {
                request = TctpMessageInternal.read(new BufferedInputStream(pipe.getInputStream()));
            }
            catch (TcPipeException ex)
            {
                // A request that did not arrive within receive_timeout comes here too.
                this.logger.error("No request read on pipe " + this.pipeName + ": " + ex.getMessage());
                return;
            }
            catch (IOException ex)
            {
                this.logger.error("Bad request on pipe " + this.pipeName + ": " + ex.getMessage());
                response.sendError(400);
                return;
            }
            try
            {
                this.handler.handle(request, response);
            }
            catch (IOException | RuntimeException ex)
            {
                this.logger.error("Handler failed for " + request.getStartLine(), ex);
                if (!response.isCommitted())
                {
                    response.sendError(500);
                }
            }
        }
        catch (TcPipeException ex)
        {
            this.logger.error("Cannot send the response on pipe " + this.pipeName, ex);
        }
        finally
        {
            try
            {
                pipe.close();
            }
            catch (TcPipeException ex)
            {
                this.logger.error("Cannot close a pipe of " + this.pipeName, ex);
            }
        }
    }
}
