package com.teamcenter.io;

/**
 * An accept, connect or read did not complete within its timeout.
 */
public class TimeoutException extends TcPipeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public TimeoutException (String message)
    {
        super (message);
    }
}
