package com.teamcenter.tctp;

import java.util.HashMap;
import java.util.Map;

/**
 * Named parameters of a TCTP client or server, as TctpConfig reads them from TctpConfig.xml.
 */
public class TctpParams
{
    private final Map<String, Object> parameters = new HashMap<String, Object> ();

    /**
     * @param name the parameter's name
     * @param value its integer value
     */
    public void setIntParameter (String name, int value)
    {
        this.parameters.put (name, Integer.valueOf (value));
    }

    /**
     * @param name the parameter's name
     * @param defaultValue what to return when no integer is set under that name
     * @return the integer set under the name, or defaultValue
     */
    public int getIntParameter (String name, int defaultValue)
    {
        Object value = this.parameters.get (name);
        return value instanceof Integer ? ((Integer) value).intValue () : defaultValue;
    }

    /**
     * @param name the parameter's name
     * @param value its text value
     */
    public void setParameter (String name, String value)
    {
        this.parameters.put (name, value);
    }

    /**
     * @param name the parameter's name
     * @return the value set under the name as text, or null when it is unset
     */
    public String getParameter (String name)
    {
        Object value = this.parameters.get (name);
        return value == null ? null : value.toString ();
    }
}
