/*
 * Formats a pipe for log text as "Name: " plus its name, giving "" for a null pipe.
 */
package com.teamcenter.tctp.util;

import com.teamcenter.io.TcPipe;

public final class TctpUtil
{
    public static String toString(TcPipe pipe)
    {
        if (pipe == null)
        {
            return "";
        }

        return "Name: " + (pipe.getName() == null ? "" : pipe.getName());
    }
}
