/*
 * Tests TcPipe and ServerTcPipe against real pipes. One test exchanges bytes both ways until end
 * of stream. The other checks accept and read timeouts, the refused bind of a live name, the end
 * of a waiting accept by close, the removal of the name's file after that close, and a connect
 * timeout when no server listens. Each blocking accept runs on the executor, because the client
 * must connect from the test thread while accept waits.
 */
package com.teamcenter.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teamcenter.tctp.util.TctpUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

public class TcPipeTest
{
    private final ExecutorService executor = Executors.newCachedThreadPool ();

    private static String name (String test)
    {
        // The process id keeps names from clashing with those of another test run at the same
        // time.
        return "test-" + test + "-" + ProcessHandle.current ().pid ();
    }

    @After
    public void stopThreads ()
    {
        // This interrupts any executor task still running when a test ends or fails.
        this.executor.shutdownNow ();
    }

    @Test (timeout = 20000)
    public void exchangesBytesBothWaysUntilEndOfStream () throws Exception
    {
        String name = name ("exchange");
        ServerTcPipe server = new ServerTcPipe (name, true, true);
        try
        {
            Future<TcPipe> accepted = this.executor.submit (server::accept);
            TcPipe client = new TcPipe (name, true, true);
            TcPipe pipe = accepted.get ();
            assertEquals ("Name: " + name, TctpUtil.toString (pipe));

            // OutputStream.write(int) writes only the low 8 bits, so 0x1FF arrives as 255.
            client.getOutputStream ().write (0x1FF);
            client.getOutputStream ().write ("hello".getBytes (StandardCharsets.UTF_8));
            assertEquals (255, pipe.getInputStream ().read ());
            byte[] block = new byte[16];
            int count = pipe.getInputStream ().read (block);
            assertEquals ("hello", new String (block, 0, count, StandardCharsets.UTF_8));

            pipe.getOutputStream ().write ("back".getBytes (StandardCharsets.UTF_8), 0, 4);
            // The reply lands at offset 2 of the buffer, and count is how many bytes were read
            // there.
            count = client.getInputStream ().read (block, 2, 10);
            assertEquals ("back", new String (block, 2, count, StandardCharsets.UTF_8));

            client.close ();
            // Once the client closes, the accepted end reads -1.
            assertEquals (-1, pipe.getInputStream ().read ());
            pipe.close ();
        }
        finally
        {
            server.close ();
        }
    }

    @Test (timeout = 20000)
    public void timeoutsBusyNamesAndClosingDuringAcceptFail () throws Exception
    {
        String name = name ("errors");
        ServerTcPipe server = new ServerTcPipe (name, true, true);
        try
        {
            server.setAcceptTimeout (1);
            try
            {
                server.accept ();
                fail ("accepted with no client");
            }
            catch (TimeoutException expected)
            {
            }

            Future<TcPipe> accepted = this.executor.submit (server::accept);
            TcPipe client = new TcPipe (name, true, true);
            client.setReadTimeout (1);
            try
            {
                client.getInputStream ().read ();
                fail ("read with no data");
            }
            catch (TimeoutException expected)
            {
            }
            accepted.get ().close ();
            client.close ();

            try
            {
                // Binding fails because the first server still holds this name.
                new ServerTcPipe (name, true, true);
                fail ("bound a name that a live server holds");
            }
            catch (BindException expected)
            {
            }
        }
        finally
        {
            server.close ();
        }

        ServerTcPipe closing = new ServerTcPipe (name ("abort"), true, true);
        Future<TcPipe> waiting = this.executor.submit (closing::accept);
        // The pause lets accept start waiting, so close ends a wait in progress rather than coming
        // first.
        Thread.sleep (300);
        closing.close ();
        try
        {
            waiting.get ();
            fail ("accept went on after close");
        }
        catch (ExecutionException ex)
        {
            // In this package the name InterruptedException means
            // com.teamcenter.io.InterruptedException, not the java.lang one.
            assertTrue (ex.getCause () instanceof InterruptedException);
        }
        assertFalse ("the closed pipe's file is left", new File (TcPipe.getNamePrefix () + name ("abort")).exists ());

        TcPipe nobody = new TcPipe ();
        // No server ever binds this name, so the connect can only end by timing out after 200.
        nobody.bind (name ("nobody"), true, true);
        nobody.setConnectTimeout (200);
        try
        {
            nobody.connect ();
            fail ("connected to a name nobody serves");
        }
        catch (TimeoutException expected)
        {
        }
    }
}
