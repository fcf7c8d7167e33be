package com.teamcenter.tctp;

/**
 * The TCTP protocol version of a message's start line.
 */
public enum TctpVersion
{
    /** Version 1.0, written "TCTP/1.0". */
    TCTP_1_0 ("TCTP/1.0");

    private final String text;

    private TctpVersion (String text)
    {
        this.text = text;
    }

    /**
     * @return the version as the start line writes it, e.g. "TCTP/1.0"
     */
    @Override
    public String toString ()
    {
        return this.text;
    }
}
