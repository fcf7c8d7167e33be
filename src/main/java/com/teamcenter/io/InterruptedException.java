package com.teamcenter.io;

/**
 * A waiting accept was ended by close () of its ServerTcPipe.
 */
public class InterruptedException extends TcPipeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public InterruptedException (String message)
    {
        super (message);
    }
}
