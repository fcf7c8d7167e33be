package com.teamcenter.tctp;

/**
 * The names of the TCTP server parameters in TctpParams.
 */
public final class TctpServerParamNames
{
    /** Seconds a server waits in one accept; 0 waits without limit. */
    public static final String ACCEPT_TIMEOUT = "tctp.pipe.accept.timeout";

    /** Seconds a pipe may stay idle. */
    public static final String IDLE_TIMEOUT = "tctp.pipe.idle.timeout";

    /** Seconds a server waits for a request on an accepted pipe. */
    public static final String RECEIVE_TIMEOUT = "tctp.server.receive.timeout";

    /** How many requests a server processes at once. */
    public static final String MAX_REQUEST_PROCESSORS = "tctp.max.request.processors";

    /** The name a server sends in its Server header. */
    public static final String SERVER_NAME = "tctp.server.name";

    /** The server name used when none is set. */
    public static final String DEFAULT_SERVER_NAME = "TCTP Server";

    private TctpServerParamNames ()
    {
    }

    /**
     * @param params the server's parameters
     * @return the server name set in params, or DEFAULT_SERVER_NAME when it is unset
     */
    public static String getServerName (TctpParams params)
    {
        String name = params.getParameter (SERVER_NAME);
        return name == null ? DEFAULT_SERVER_NAME : name;
    }
}
