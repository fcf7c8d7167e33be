/*
 * Tests that TctpChunkedInputStream decodes chunked framing from a buffered byte stream and stops
 * at the zero-size chunk, and that it throws IOException on truncated data or bad sizes. The
 * helper wraps each UTF-8 framed string in a new buffered stream, so every decode starts at the
 * first byte.
 */
package com.teamcenter.tctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class TctpChunkedInputStreamTest
{
    private static TctpChunkedInputStream chunked (String framed)
    {
        return new TctpChunkedInputStream (new BufferedInputStream (new ByteArrayInputStream (framed
                .getBytes (StandardCharsets.UTF_8))));
    }

    @Test
    public void decodesChunksByteByByteAndInBlocksUpToTheLastChunk () throws IOException
    {
        // Sizes are hex: "5" covers "Hello" and "7" covers ", world", while ";name=value" is a
        // chunk extension that must be skipped; "next message" lies after the zero chunk and must
        // not appear in the output.
        String framed = "5\r\nHello\r\n7;name=value\r\n, world\r\n0\r\nnext message";

        TctpChunkedInputStream in = chunked (framed);
        StringBuilder bytes = new StringBuilder ();
        int b;
        while ((b = in.read ()) != -1)
        {
            bytes.append ((char) b);
        }
        assertEquals ("Hello, world", bytes.toString ());

        // A new stream is needed because the first one is already at its end; the block read must
        // give the same text as the byte-by-byte read.
        assertEquals ("Hello, world", IOUtils.toString (chunked (framed), StandardCharsets.UTF_8));
    }

    @Test
    public void rejectsTruncatedChunksAndBadSizes ()
    {
        // "a" is hex for 10 but only 5 bytes follow, "zz" is not hex, and "-5" is negative, so
        // each case must end in an IOException.
        for (String framed : new String[] { "a\r\nshort", "zz\r\nabc\r\n0\r\n", "-5\r\nabcde\r\n0\r\n" })
        {
            try
            {
                IOUtils.toByteArray (chunked (framed));
                fail ("accepted " + framed);
            }
            catch (IOException expected)
            {
            }
        }
    }
}
