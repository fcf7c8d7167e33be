package com.teamcenter.tctp;

/**
 * A TCTP status code with its reason phrase.
 */
public final class TctpStatus
{
    private final int code;

    private final String reason;

    private TctpStatus (int code, String reason)
    {
        this.code = code;
        this.reason = reason;
    }

    /**
     * @param code a status code
     * @return the code with its reason phrase, or with a generic phrase for a code without one
     */
    public static TctpStatus getTctpStatus (int code)
    {
        String reason;
        switch (code)
        {
            case 200:
                reason = "OK";
                break;
            case 202:
                reason = "Accepted";
                break;
            case 204:
                reason = "No Content";
                break;
            case 400:
                reason = "Bad Request";
                break;
            case 403:
                reason = "Forbidden";
                break;
            case 404:
                reason = "Not Found";
                break;
            case 408:
                reason = "Request Timeout";
                break;
            case 413:
                reason = "Request Entity Too Large";
                break;
            case 500:
                reason = "Internal Server Error";
                break;
            case 501:
                reason = "Not Implemented";
                break;
            case 503:
                reason = "Service Unavailable";
                break;
            default:
                reason = "Status " + code;
        }
        return new TctpStatus (code, reason);
    }

    /**
     * @return the status code
     */
    public int getCode ()
    {
        return this.code;
    }

    /**
     * @return the reason phrase
     */
    public String getReason ()
    {
        return this.reason;
    }
}
