package com.teamcenter.tctp.server;

import com.teamcenter.tctp.TctpMessageInternal;

import java.io.IOException;

/**
 * Answers the requests that a TctpServer reads.
 */
public interface TctpServerHandler
{
    /**
     * Answers one request, by send() or sendError() on the response. The server sends 500 when
     * this throws before the response is committed.
     * 
     * @param request the request, with its start line, headers and body stream
     * @param response the response, with its version and output set
     */
    void handle(TctpMessageInternal request, TctpServerResponse response) throws IOException;
}
