package com.teamcenter.tctp.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers for the TCTP message framing.
 */
public final class IOUtil
{
    private IOUtil()
    {
    }

    /**
     * Reads one line ending in LF; a CR just before the LF is dropped.
     * 
     * @param in the stream to read from
     * @return the line without its ending, decoded as UTF-8, or null at end of input when nothing
     *         was read
     */
    public static String readLine(BufferedInputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();
        if (b == -1)
        {
            return null;
        }
        while (b != -1 && b != '\n')
        {
            line.write(b);
            b = in.read();
        }
        byte[] bytes = line.toByteArray();
        int length = bytes.length;
        if (b == '\n' && length > 0 && bytes[length - 1] == '\r')
        {
            length--;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
