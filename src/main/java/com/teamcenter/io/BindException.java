package com.teamcenter.io;

/**
 * A pipe name cannot be bound, for example because a live server holds it.
 */
public class BindException extends TcPipeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public BindException (String message)
    {
        super (message);
    }
}
