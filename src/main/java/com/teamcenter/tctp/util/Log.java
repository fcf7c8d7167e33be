package com.teamcenter.tctp.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

/**
 * Wrapper for logging.
 */
public class Log
{   
    private final Logger log;
    
    /**
     * Each Log builds its own AddressTime, so every instance runs the local host lookup in that
     * constructor.
     */
    private AddressTime addressTime = new AddressTime();
    
    /** Character string to separate prefix with log message */
    private static final String SEPARATOR = " - ";
    
    /** Initialize uniqueId number */
    private static final AtomicInteger uniqueId = new AtomicInteger(0);
    
    /** Filename of log file */
    private String logFileName = null;
    
    /** Name of category for this log */
    private String logCategory = null;
    
    /**
     * The id is per thread. A thread that never called setCorrelationID gets the next counter
     * value on its first log call, e.g. "0" for the first such thread and "1" for the next.
     */
    private static final ThreadLocal<String> correlationId = new ThreadLocal<String>()
    {
        @Override
        protected String initialValue()
        {
            return Integer.toString(uniqueId.getAndIncrement());
        }
    };

    /**
     * Initialize the wrapper.  Pass in the name(the class name, by convention)
     * of the calling class.
     * 
     * @param clientID the category name of this log
     * @param filename name of the log file
     * @param klass name of the calling class
     */
    public Log(String clientID, String filename, String klass)
    {
        log = Logger.getLogger(klass);
        this.logFileName = filename;
        this.logCategory = clientID;
    }

    /**
     * This applies to the calling thread only. A null is stored as is and printed as "null", since
     * initialValue is not called again after set.
     */
    public static void setCorrelationID(String correlationID)
    {
        correlationId.set(correlationID);
    }

    public static String getCorrelationID()
    {
        return correlationId.get();
    }

    /**
     * Return full path in the local file system for this log
     * object, if such a file exists.  Otherwise, return null.
     */
    public String getLocalFileFullPath()
    {
        // getAllAppenders lists only appenders attached to this logger itself, so appenders
        // inherited from a parent such as the root logger are not found. The first FileAppender
        // found wins.
        Enumeration appenders = log.getAllAppenders();
        while (appenders.hasMoreElements())
        {
            Appender app = (Appender) appenders.nextElement();
            if (app instanceof org.apache.log4j.FileAppender)
            {
                return ((org.apache.log4j.FileAppender) app).getFile();
            }
        }
        return null;
    }
    
    /**
     * Returns the fileName for the log file that may exist
     * 
     * @return the inferred logFileName of this Log
     */
    public String getlogFileName()
    {
        return this.logFileName;
    }

    /**
     * Returns the category name for this log
     */
    public String getlogCategory()
    {
        return this.logCategory;
    }

    /**
     * Write a log message using DEBUG priority.
     * 
     * @param msg message to be logged
     */
    public void debug(String msg)
    {
        // The layout is correlation id, " - ", time and host ending in " - ", then the message,
        // e.g. "3 - <time> UTC - node1 - started".
        log.debug(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg);
    }

    /**
     * Write a log message using DEBUG priority along with the Throwable
     * stacktrace.
     */
    public void debug(String msg, Throwable t)
    {
        // For debug and info the trace is folded into the message text, while warn, error and
        // fatal pass the Throwable to log4j instead. A null Throwable throws NullPointerException
        // here.
        String str = exToString(t);
        if (msg == null)
        {
            // A null message is written as "null. " followed by the trace.
            msg = "null. " + str;
        }
        else
        {
            msg = msg + ". " + str;
        }
        log.debug(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg);
    }

    /**
     * Write a log message using INFO priority.
     * 
     * @param msg message to be logged
     */
    public void info(String msg)
    {
        log.info(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg);
    }

    /**
     * Write a log message using INFO priority along with the Throwable
     * stacktrace.
     */
    public void info(String msg, Throwable t)
    {
        String str = exToString(t);
        if (msg == null)
        {
            msg = "null. " + str;
        }
        else
        {
            msg = msg + ". " + str;
        }

        log.info(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg);
    }

    /**
     * Write a log message using WARN priority.
     * 
     * @param msg message to be logged
     */
    public void warn(String msg)
    {
        log.warn(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg);
    }

    /**
     * Write a log message using WARN priority along with an exception
     * 
     * @param msg message to be logged
     * @param t exception trace to be logged
     */
    public void warn(String msg, Throwable t)
    {
        log.warn(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg, t);
    }

    /**
     * Write a log message using ERROR priority.
     * 
     * @param msg message to be logged
     */
    public void error(String msg)
    {
        log.error(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg);
    }

    /**
     * Write a log message using ERROR priority along with an exception
     * 
     * @param msg message to be logged
     * @param t exception trace to be logged
     */
    public void error(String msg, Throwable t)
    {
        log.error(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg, t);
    }

    /**
     * Write a log message using FATAL priority.
     * 
     * @param msg message to be logged
     */
    public void fatal(String msg)
    {
        log.fatal(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg);
    }

    /**
     * Write a log message using FATAL priority along with an exception
     * 
     * @param msg message to be logged
     * @param t exception trace to be logged
     */
    public void fatal(String msg, Throwable t)
    {
        log.fatal(getCorrelationID() + SEPARATOR + addressTime.getNowHere() + msg, t);
    }

    /**
     * Returns exception trace
     * 
     * @param t Throwable object to stringify
     * @return String containing stringified stack trace
     */
    private static String exToString(Throwable t)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The header names the thread doing the logging, which need not be the thread that threw.
        printWriter.print("Exception in thread \"" + Thread.currentThread().getName() + "\" ");
        t.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * Return true if the Log.debug method will be effective for this Log
     * object.
     */
    public boolean isDebug()
    {
        // log4j checks the logger's effective level, which is inherited from an ancestor when none
        // is set on this logger.
        return log.isEnabledFor(org.apache.log4j.Priority.DEBUG);
    }

    /**
     * Return true if the Log.error method will be effective for this Log
     * object.
     */
    public boolean isError()
    {
        return log.isEnabledFor(org.apache.log4j.Priority.ERROR);
    }

    /**
     * Return true if the Log.fatal method will be effective for this Log object.
     */
    public boolean isFatal()
    {
        return log.isEnabledFor(org.apache.log4j.Priority.FATAL);
    }

    /**
     * Return true if the Log.info method will be effective for this Log object.
     */
    public boolean isInfo()
    {
        return log.isEnabledFor(org.apache.log4j.Priority.INFO);
    }

    /**
     * Return true if the Log.warn method will be effective for this Log object.
     */
    public boolean isWarn()
    {
        return log.isEnabledFor(org.apache.log4j.Priority.WARN);
    }
}
