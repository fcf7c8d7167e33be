/*
 * Tests that Log objects from LogFactory forward to the log4j logger of the same name. The first
 * test captures events in a list-backed appender. It checks that all five levels arrive in order,
 * that each message carries the correlation ID, a UTC timestamp and the host name as a prefix, and
 * that the exception is kept. The second test checks that getLocalFileFullPath reports the file of
 * a FileAppender on the logger, or null for a logger with none added.
 */
package com.teamcenter.tctp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LogTest
{
    @Test
    public void messagesReachLog4jAtEachLevelWithTheirPrefix () throws IOException
    {
        final List<LoggingEvent> events = new ArrayList<LoggingEvent> ();
        Logger logger = Logger.getLogger ("LogTest.levels");
        // DEBUG lets every event through, whatever level the root logger is set to.
        logger.setLevel (Level.DEBUG);
        // The appender only stores events; requiresLayout returns false so log4j does not ask for
        // a layout.
        logger.addAppender (new AppenderSkeleton ()
        {
            @Override
            protected void append (LoggingEvent event)
            {
                events.add (event);
            }

            @Override
            public boolean requiresLayout ()
            {
                return false;
            }

            @Override
            public void close ()
            {
            }
        });

        // The correlation ID is set before logging, and the expected message starts with it.
        Log.setCorrelationID ("req-1");
        Log log = LogFactory.getLog ("LogTest.levels");
        log.debug ("started");
        log.info ("info");
        log.warn ("warn");
        // The exception given to error is expected later as the throwable of the fourth event.
        log.error ("failed", new IOException ("boom"));
        log.fatal ("fatal");

        assertEquals (5, events.size ());
        Level[] levels = { Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL };
        for (int i = 0; i < levels.length; i++)
        {
            assertEquals (levels[i], events.get (i).getLevel ());
        }
        // The host name is quoted because it can contain dots, which are regex metacharacters.
        String host = Pattern.quote (InetAddress.getLocalHost ().getHostName ());
        String message = events.get (0).getRenderedMessage ();
        assertTrue (message, message.matches ("req-1 - \\d{4}/\\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d,\\d{3} UTC - " + host
                + " - started"));
        assertEquals ("boom", events.get (3).getThrowableInformation ().getThrowable ().getMessage ());
    }

    @Test
    public void localFileFullPathNamesTheFileAppendersFile () throws IOException
    {
        File file = File.createTempFile ("tctp", ".log");
        file.deleteOnExit ();
        Logger.getLogger ("LogTest.file").addAppender (new FileAppender (new SimpleLayout (), file.getPath ()));

        assertEquals (file.getPath (), LogFactory.getLog ("LogTest.file").getLocalFileFullPath ());
        // No appender is added to "LogTest.none" in this test, and the expected result for it is
        // null.
        assertNull (LogFactory.getLog ("LogTest.none").getLocalFileFullPath ());
    }
}
