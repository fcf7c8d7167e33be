package com.teamcenter.tctp.util;

public class LogFactory
{
    private static final String DEFAULT_CATEGORY = "TCTP";
    /**
     * This is read once at class load; later changes to the property have no effect.
     */
    private static final String category = System.getProperty("com.teamcenter.tctp.util.log.category", DEFAULT_CATEGORY);
    private static String logFilename;
    
    // Calculate the name of the log file
    static
    {
        // If the category name is the default, then name the log file
        // after the currently logged on userid.  Otherwise, the 
        // file name will be derived from the category name.
        if (category.equals(DEFAULT_CATEGORY))
        {
            // tctp.log.file.name overrides both branches; otherwise the name is "tctp_" +
            // user.name + ".log".
            logFilename  = System.getProperty("tctp.log.file.name",
                               "tctp_" + System.getProperty("user.name") + ".log");
        }
        else
        {
            // For example, category "ABC" gives "ABC.log".
            logFilename  = System.getProperty("tctp.log.file.name", category + ".log");
        }
    }
    
    public static Log getLog(Class<?> clazz)
    {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name)
    {
        // Every call builds a new Log.
        return new Log(LogFactory.category, LogFactory.logFilename, name);
    }
}
