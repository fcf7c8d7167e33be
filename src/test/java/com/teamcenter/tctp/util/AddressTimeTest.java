/*
 * Tests AddressTime formatting: signed deltas between two epoch-millisecond times in minute, hour
 * and day forms, absolute times in UTC with an optional host suffix, and looking up the calling
 * method from the stack. The first test builds its instance while the default zone is a half-hour
 * offset, so a delta that picked up the zone would show the extra minutes.
 */
package com.teamcenter.tctp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimeZone;

import org.junit.Test;

public class AddressTimeTest
{
    /**
     * An arbitrary epoch time in milliseconds; each delta is built by adding to it.
     */
    private static final long START = 1000000000000L;

    @Test
    public void deltasTakeMinuteHourAndDayForms ()
    {
        // Built in a zone half an hour off UTC: a delta must not take the machine's offset.
        TimeZone zone = TimeZone.getDefault ();
        TimeZone.setDefault (TimeZone.getTimeZone ("Asia/Kolkata"));
        AddressTime time;
        try
        {
            time = new AddressTime ();
        }
        finally
        {
            // Restoring in finally keeps the changed default zone from leaking into later tests,
            // even if the constructor throws.
            TimeZone.setDefault (zone);
        }
        // The sign is "-" when the first time is earlier: 62003 ms is 1 min 2 s 3 ms, giving
        // "01:02,003".
        assertEquals ("-01:02,003", time.getDeltaMMss (START, START + 62003L));
        // 3723004 ms is 1 h 2 min 3 s 4 ms, so even the minute form grows an hour field once the
        // delta passes an hour.
        assertEquals ("+01:02:03,004", time.getDeltaMMss (START + 3723004L, START));
        assertEquals ("-00:00:01,500", time.getDeltaHHmmss (START, START + 1500L));
        // 90061001 ms is one day plus 3661001 ms, that is 1d 01:01:01,001.
        assertEquals ("+1d 01:01:01,001", time.getDeltaHHmmss (START + 90061001L, START));
        // A zero first time gives an empty string instead of a delta.
        assertEquals ("", time.getDeltaHHmmss (0L, START));
    }

    @Test
    public void timesCarryZoneAndHostAndCallersAreNamed () throws UnknownHostException
    {
        AddressTime time = new AddressTime ();
        // 1000 ms after the epoch is printed in UTC whatever the default zone, and the result ends
        // with a space.
        assertEquals ("1970/01/01-00:00:01,000 UTC ", time.getThen (1000L));
        assertEquals ("1970/01/01-00:00:01,000 UTC - " + InetAddress.getLocalHost ().getHostName () + " - ", time
                .getThenHere (1000L));
        assertTrue (time.getNowHere ().endsWith (" - "));
        // Depth 0, asked from inside caller, names the method that called caller, in the form
        // class name, dot, method name.
        assertEquals (AddressTimeTest.class.getName () + ".timesCarryZoneAndHostAndCallersAreNamed", caller ());
    }

    private static String caller ()
    {
        return AddressTime.getCallerClass (0);
    }
}
