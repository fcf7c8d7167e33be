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

        StringBuilder sb = new StringBuilder();
        // A null name still yields "Name: ".
        sb.append(new StringBuilder("Name: ").append(pipe.getName() == null ? "" : pipe.getName())
                .toString());

        return sb.toString();
    }
}
