package com.teamcenter.tctp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A utility class that helps get the date/time and host name for the local
 * system formatted for log output.
 * 
 */
public class AddressTime
{
    
    // ---------------------------------------------------------------------------
    // Public Class Properties
    // ---------------------------------------------------------------------------

    // Properties used with the formatting of the AddressTime Strings
    
    /** Prefix for the logging properties of this package */
    private static final String prop_prefix = AddressTime.class.getPackage().getName() + ".logging.";

    // Name of property with the nodename value
    public static final String NODENAME_PROPERTY = prop_prefix + "nodename";

    // Name of property with the timezone value
    public static final String TIMEZONE_PROPERTY = prop_prefix + "timezone";

    /** Default timezone for string formatting.  UTC is GMT. */
    private static final String DEFAULT_TIMEZONE = "UTC";

    /** Full, ISO-8601 format with milliseconds for time and date */
    private static final String ISO8601_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";

    /** Full, not ISO-8601 but still technical format */
    private static final String DEFAULT_FORMAT = "yyyy/MM/dd-HH:mm:ss,SSS";

    /** Default format with timezone %z in parenthesis */
    private static final String OFFSET_FORMAT = "yyyy/MM/dd-HH:mm:ss,SSS '(GMT'Z')'";

    /** Format for a +/- time delta that is less than 1 day */
    private static final String HOUR_DELTA_FORMAT = "HH:mm:ss,SSS";

    /** Format for a +/- time delta including days */
    private static final String DAYS_DELTA_FORMAT = "dd-HH:mm:ss,SSS";

    /** Format for a +/- time delta that is less than 1 hour */
    private static final String MINUTE_DELTA_FORMAT = "mm:ss,SSS";

    /** Value we use to decide whether to present time in hours or minutes */
    private static final long ONE_HOUR = 60L * 60L * 1000L;

    /** Value we use to decide whether to present time in hours/days */
    private static final long ONE_DAY = 60L * 60L * 1000L * 24L;

    // ---------------------------------------------------------------------------
    // Public Class Methods
    // ---------------------------------------------------------------------------

    /**
     * Get the name of the calling class at the level requested.
     * 
     * @param level
     *            the number of levels up the call stack to get the caller's
     *            class.
     * @return A string of the classname of the class for the requested level.
     */
    public static String getCallerClass(int level)
    {
        String class_name = null;

        // With level 0 this reads index 3 of the stack, where 0 is getCallStack, 1 is this method
        // and 2 its direct caller, so level 0 names the caller of the method that called this one.
        final int level_fudge = 2;
        level += level_fudge;
        // -- # of extra stack entries requested beyond the requested level.
        final int invoke_items = 2;
        // This asks for exactly one entry past the one read, so the wanted frame is the last array
        // element; level 0 gives depth 4 and index 3.
        int stack_depth = level + invoke_items;
        String[] stack = getCallStack(stack_depth);
        // A short or missing stack gives an empty string, never null.
        if (stack == null || stack.length <= level + 1)
        {
            return "";
        }
        // -- one more entry down the stack to skip this method itself
        String full_caller = stack[level + 1];
        String param_open = "(";
        int param_start = full_caller.indexOf(param_open);
        // -- strip the source location in parentheses to keep the class and
        // method name
        if (param_start > 0)
        {
            // For example, "pkg.Cls.run(Cls.java:42)" becomes "pkg.Cls.run". With a "(" at index
            // 0, or none at all, the raw line is kept.
            class_name = full_caller.substring(0, param_start);
        }
        else
        {
            // -- return the raw line we got from the call stack if we could not
            // strip the line down to something 'better'
            class_name = full_caller;
        }
        return class_name;

    }

    /**
     * Get the name of the calling method at the level requested.
     * 
     * @param level
     *            the number of levels up the call stack to get the caller's
     *            method name.
     * @return A string of the method name and the line number of the call for
     *         the requested level.
     */
    public static String getCallerMethod(int level)
    {
        String method_name = null;

        // The index arithmetic is the same as in getCallerClass; the frame is returned whole, with
        // its source location in parentheses.
        final int level_fudge = 2;
        level += level_fudge;
        // -- # of extra stack entries requested beyond the requested level.
        final int invoke_items = 2;
        int stack_depth = level + invoke_items;
        String[] stack = getCallStack(stack_depth);
        if (stack == null || stack.length <= level + 1)
        {
            return "";
        }
        // -- one more entry down the stack to skip this method itself
        method_name = stack[level + 1];

        return method_name;
    }

    /**
     * Get the current call stack as an array of strings.
     * 
     * @param max_depth
     *            the number of levels to generate.
     * @return An array of strings of the class names of the call stack.
     */
    private static String[] getCallStack(int max_depth)
    {
        String[] result = null;
        final String at = "at ";
        final String end_info = ")";

        int at_skip = at.length();
        int depth = 0;

        // The trace is printed into memory and decoded with the same default charset, so the text
        // round-trips.
        ByteArrayOutputStream trace_data = new ByteArrayOutputStream(4096);
        PrintStream trace_stream;
        try
        {
            trace_stream = new PrintStream(trace_data, false, Charset.defaultCharset().name());
        }
        catch (UnsupportedEncodingException e)
        {
            /* This can't happen! Charset.defaultCharset().name() is always known */
            try
            {
                trace_data.close();
            }
            catch (IOException ioe1)
            {
                // Do nothing
            }
            throw new IllegalStateException(e);
        }
        // The first printed line is the Throwable itself, and each frame follows on a line reading
        // "at class.method(location)".
        new Throwable().printStackTrace(trace_stream);
        trace_stream.flush();
        trace_stream.close();

        String trace;
        try
        {
            trace = trace_data.toString(Charset.defaultCharset().name());
        }
        catch (UnsupportedEncodingException e)
        {
            /* This can't happen! Charset.defaultCharset().name() is always known */
            trace = "";
        }

        int at_index_end = 0;
        int info_index_end = 0;
        int start_at = 0;

        // The loop stops on a match at index 0 as well as on no match; the header line keeps the
        // first frame past index 0. This first pass only counts frames, up to max_depth, so the
        // array below gets the exact size.
        while ((at_index_end = trace.indexOf(at, start_at)) > 0)
        {
            // An "at " with no later ")" is not counted as a frame, and the search moves past it.
            if ((info_index_end = trace.indexOf(end_info, at_index_end + at_skip)) <= 0)
            {
                start_at = at_index_end + at_skip;
                continue;
            }

            depth++;

            if (depth >= max_depth)
            {
                break;
            }
            else
            {
                // set starting point for next instance of string.
                start_at = info_index_end + 1;
            }
        }
        // -- if we were able to get any levels ...
        if (depth > 0)
        {
            // -- create an array of strings to hold the method lines
            result = new String[depth];
            // The second pass repeats the same scan to fill the array. It must match the first
            // pass so the count and the entries agree.
            at_index_end = 0;
            info_index_end = 0;
            start_at = 0;
            // -- in case we found more levels than requested
            depth = 0;
            // -- populate the array of method lines
            while ((at_index_end = trace.indexOf(at, start_at)) > 0 && depth < result.length)
            {
                info_index_end = trace.indexOf(end_info, at_index_end + at_skip);
                if (info_index_end > 0)
                {
                    // This keeps the text after "at " up to and including ")", e.g.
                    // "pkg.Cls.run(Cls.java:42)".
                    result[depth] = trace.substring(at_index_end + at_skip, info_index_end + 1);
                    depth++;
                    start_at = info_index_end + 1;
                }
                else
                {
                    start_at = at_index_end + at_skip;
                }
            }
        }
        // The result is null when no frame was found.
        return result;
    }

    /**
     * Sleep the current thread for the requested number of milliseconds.
     * 
     * @param millis
     *            length of time in milliseconds to sleep
     */
    public static void sleep(long millis)
    {

        // Zero or a negative value returns at once.
        if (millis > 0)
        {
            try
            {
                // An interrupt ends the sleep early without an exception reaching the caller, and
                // the thread's interrupt status stays cleared.
                Thread.sleep(millis);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Private Class Properties
    // ---------------------------------------------------------------------------
    
    // Initialize the display timezone, format string, and the time zone
    // designation string

    /** String with the requested format for displaying the date/time */
    private static String format = DEFAULT_FORMAT;

    /** The actual time zone used in the display */
    private static String tz = DEFAULT_TIMEZONE;

    /** TimeZone holder that will hold the localtimezone or requested tz */
    private static TimeZone timezone = TimeZone.getTimeZone(tz);
    /**
     * The initial values give " UTC " and " UTC - ". The static block below runs after these
     * initializers, in textual order, and may replace them.
     */
    private static String tz_space = " " + tz + " ";
    private static String tz_brace = tz_space + "- ";

    // ---------------------------------------------------------------------------
    // Instance attributes
    // ---------------------------------------------------------------------------

    private SimpleDateFormat date_format = new SimpleDateFormat(format);
    private SimpleDateFormat hour_delta_format = new SimpleDateFormat(HOUR_DELTA_FORMAT);
    private SimpleDateFormat minute_delta_format = new SimpleDateFormat(MINUTE_DELTA_FORMAT);
    /**
     * d_delta, sd_delta and d_now are reused on every call; each is only changed while holding the
     * lock on the formatter it feeds.
     */
    private Date d_delta = new Date(0);
    private long last_delta = Long.MIN_VALUE;
    private String last_delta_result = "";
    private Date sd_delta = new Date(0);
    private long last_sdelta = Long.MIN_VALUE;
    private String last_sdelta_result = "";
    private Date d_now = new Date(System.currentTimeMillis());
    private long last_call = d_now.getTime();

    private InetAddress here = null;
    private String hostname = null;
    private String inet6_name = null;
    private String short_name = null;
    private String utc_hostname = null;

    // ---------------------------------------------------------------------------
    // Static initialization of the display timezone
    // ---------------------------------------------------------------------------

    static
    {
        // -- tz_found becomes 1 once the requested timezone is found among the
        // available ones
        int tz_found = 0;
        // The property defaults to the current tz, i.e. "UTC". The match below is exact and
        // case-sensitive against the JVM's zone IDs.
        String allowed_tz = System.getProperties().getProperty(TIMEZONE_PROPERTY, tz);
        String[] availableTimezones = TimeZone.getAvailableIDs();
        int i = 0;
        while (i < availableTimezones.length && tz_found == 0)
        {
            if (availableTimezones[i++].equals(allowed_tz))
            {
                tz_found = 1;
            }
        }

        // offer a list of supported timezones if the requested one is unknown
        if (tz_found == 0)
        {
            // An unknown zone only prints a notice and zone lists to standard output; format, tz
            // and timezone keep their UTC defaults.
            System.out.print(TIMEZONE_PROPERTY + "=" + allowed_tz + " is not supported");
            // -- find the default TimeZone and list the available ones
            // that have that offset.
            int localTimezone = TimeZone.getDefault().getOffset(System.currentTimeMillis());

            if (TimeZone.getDefault().inDaylightTime(new Date(System.currentTimeMillis())))
            {
                localTimezone -= TimeZone.getDefault().getDSTSavings();
            }

            String[] localTimezones = TimeZone.getAvailableIDs(localTimezone);
            for (i = 0; i < localTimezones.length; i++)
            {
                // Ten IDs go on each output line, and each line is labelled "Local: " or
                // "Supported: ".
                if (i % 10 == 0)
                {
                    System.out.println("");
                    System.out.print("Local: " + localTimezones[i]);
                }
                else
                {
                    System.out.print(", " + localTimezones[i]);
                }

            }
            System.out.println("");
            for (int k = 0; k < availableTimezones.length; k++)
            {
                if (k % 10 == 0)
                {
                    System.out.println("");
                    System.out.print("Supported: " + availableTimezones[k]);
                }
                else
                {
                    System.out.print(", " + availableTimezones[k]);
                }
            }
            System.out.println("");
        }
        else
        {
            timezone = TimeZone.getTimeZone(allowed_tz);
            // -- a non-default timezone is shown as a GMT offset in the date
            // itself instead of by name
            if (!DEFAULT_TIMEZONE.equals(allowed_tz))
            {
                // Instance date formats read format when each AddressTime is built, which happens
                // only after this block, so every instance sees the chosen pattern.
                format = OFFSET_FORMAT;
                allowed_tz = "";
            }
            tz = allowed_tz;
            tz_space = " " + tz + " ";
            tz_brace = tz_space + "- ";
        }
    }

    /**
     * Default constructor. Preloads a SimpleDateFormat to the format of the
     * AddressTime and determines the host's full and short name.
     * 
     */
    public AddressTime()
    {
        // Timestamps use the configured zone.
        date_format.setTimeZone(timezone);
        // This is pinned to UTC so a millisecond count formats as elapsed time: 3,723,004 ms gives
        // "01:02:03,004".
        hour_delta_format.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIMEZONE));
        minute_delta_format.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIMEZONE));

        try
        {
            this.here = InetAddress.getLocalHost();
            // hostname holds the address text; the host name itself goes in short_name.
            this.hostname = this.here.getHostAddress();
            this.inet6_name = hostname;
            this.short_name = this.here.getHostName();
        }
        catch (UnknownHostException eaten_ex)
        {
            // -- no error message
            this.hostname = null;
        }

        // --- Provide a default (backup) node name
        if (this.hostname == null)
        {
            try
            {
                this.hostname = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException ex)
            {
                this.hostname = System.getProperties().getProperty(NODENAME_PROPERTY, "NA");
            }
        }

        // The short name is preferred in the prefix, e.g. " UTC - node1 - " under the default
        // zone.
        if (this.short_name != null)
        {
            this.utc_hostname = tz_brace + this.short_name + " - ";
        }
        else
        {
            this.utc_hostname = tz_brace + this.hostname + " - ";
        }
    }

    /**
     * Get the time now, the timezone designation and the local host name.
     * Ends in " - ".
     * 
     * @return String holding the time now and host.
     */
    public String getNowHere()
    {
        return this.getThenHere(System.currentTimeMillis());
    }

    /**
     * Get the requested time, the timezone designation and the local host
     * name. Ends in " - ".
     * 
     * @return String holding the requested time and host.
     */
    public String getThenHere(long when)
    {
        String result = null;
        // The formatter and d_now are shared with getThen and getThenThere, so all three lock on
        // date_format.
        synchronized (this.date_format)
        {
            if (when != this.last_call)
            {
                this.d_now.setTime(when);
                this.last_call = when;
            }
            // The result ends in " - ", ready for the message that follows.
            result = this.date_format.format(this.d_now) + this.utc_hostname;
        }
        return result;
    }

    /**
     * Get the time delta in +/-mm:ss for the start and end times
     * 
     * @return String holding the time delta, or empty string if either time is
     *         "empty"
     */
    public synchronized String getDeltaMMss(long start, long end)
    {
        String result = "";
        String direction = null;
        long delta = 0;
        // A zero or negative start or end gives "".
        if (start > 0L && end > 0L)
        {
            // The sign follows start minus end, so "+" means start is later. A delta equal to the
            // last one returns the cached text without formatting.
            if ((delta = (start - end)) == this.last_sdelta)
            {
                return this.last_sdelta_result;
            }
            this.last_sdelta = delta;
            if (delta > 0L)
            {
                direction = "+";
            }
            else if (delta < 0L)
            {
                direction = "-";
                // The sign is kept in direction, and the formatter receives the magnitude.
                delta = 0L - delta;
            }
            else
            {
                direction = " ";
            }

            // From one hour up the hours form is used; it works out the sign, the days and its own
            // cache afresh from start and end.
            if (delta >= ONE_HOUR)
            {
                result = this.getDeltaHHmmss(start, end);
            }
            else
            {
                synchronized (this.minute_delta_format)
                {
                    this.sd_delta.setTime(delta);
                    result = direction + this.minute_delta_format.format(this.sd_delta);
                }
            }
            this.last_sdelta_result = result;
        }
        return result;
    }

    /**
     * Get the time delta in +/-hh:mm:ss for the start and end times
     * 
     * @return String holding the time delta, or empty string if either time is
     *         "empty"
     */
    public synchronized String getDeltaHHmmss(long start, long end)
    {
        String result = "";
        String direction = null;
        long delta = 0;
        if (start > 0 && end > 0)
        {
            // This cache is separate from getDeltaMMss and lives in last_delta.
            if ((delta = (start - end)) == this.last_delta)
            {
                return this.last_delta_result;
            }
            this.last_delta = delta;
            if (delta > 0L)
            {
                direction = "+";
            }
            else if (delta < 0L)
            {
                direction = "-";
                delta = 0L - delta;
            }
            else
            {
                direction = " ";
            }

            // HH only reaches 23, so whole days move to a prefix: 90,061,001 ms gives "+1d
            // 01:01:01,001".
            if (delta >= ONE_DAY)
            {
                long days_delta = delta / ONE_DAY;
                delta -= days_delta * ONE_DAY;
                direction = direction + days_delta + "d ";
            }

            synchronized (this.hour_delta_format)
            {
                this.d_delta.setTime(delta);
                result = direction + this.hour_delta_format.format(this.d_delta);
            }
            this.last_delta_result = result;
        }
        return result;
    }

    /**
     * Get the current time, nicely formatted, along with the timezone
     * designation.
     * 
     * @return String holding the time now and timezone string.
     */
    public String getNow()
    {
        return this.getThen(System.currentTimeMillis());
    }

    /**
     * Get the requested time, nicely formatted, along with the timezone
     * designation.
     * 
     * @return String holding the requested time and timezone string.
     */
    public String getThen(long when)
    {
        String result = null;
        synchronized (this.date_format)
        {
            if (when != this.last_call)
            {
                this.d_now.setTime(when);
                this.last_call = when;
            }
            // Unlike getThenHere, only the zone designation follows, e.g. " UTC ".
            result = this.date_format.format(this.d_now) + tz_space;
        }
        return result;
    }

    /**
     * Get the requested time, the timezone designation and the host name of
     * the supplied InetAddress. Falls back to the local host, or to the time
     * alone if neither is known.
     * 
     * @return String holding the requested time and host.
     */
    public String getThenThere(long when, InetAddress that)
    {
        String result = null;
        // that.getHostName() may perform a reverse lookup for an address given without a name.
        if (that != null)
        {
            synchronized (this.date_format)
            {
                if (when != this.last_call)
                {
                    this.d_now.setTime(when);
                    this.last_call = when;
                }
                result = this.date_format.format(this.d_now) + tz_brace + that.getHostName() + " - ";
            }
        }
        else
        {
            if (this.here != null)
            {
                // This recurses at most once, since here is non-null.
                result = this.getThenThere(when, this.here);
            }
            else
            {
                // Without any host, only the time and zone are returned.
                result = this.getThen(when);
            }
        }
        return result;
    }

}
