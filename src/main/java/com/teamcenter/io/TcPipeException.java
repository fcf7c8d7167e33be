package com.teamcenter.io;

import java.io.IOException;

/**
 * A failure of a pipe operation, raised by the native side of TcPipe and ServerTcPipe.
 */
public class TcPipeException extends IOException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public TcPipeException (String message)
    {
        super (message);
    }
}
