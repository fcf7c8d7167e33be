package com.teamcenter.tctp;

/**
 * One header of a TCTP message.
 */
public class TctpHeader
{
    private final String name;

    private final String value;

    /**
     * @param name the header's name
     * @param value the header's value
     */
    public TctpHeader (String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the header's name
     */
    public String getName ()
    {
        return this.name;
    }

    /**
     * @return the header's value
     */
    public String getValue ()
    {
        return this.value;
    }
}
