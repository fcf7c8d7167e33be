/*
 * Checks the TctpConfig singleton against its test resource, where client and server parameters
 * are looked up by a pair of names. The expected values show which attributes map to which
 * parameter keys. The -1 default passed to each lookup shows when a value is absent or was
 * dropped.
 */
package com.teamcenter.tctp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Reads src/test/resources/TctpConfig.xml from the class path, the one file TctpConfig loads per JVM.
 */
public class TctpConfigTest
{
    @Test
    public void answersClientAndServerParamsOfTheMatchingElement ()
    {
        TctpParams client = TctpConfig.getInstance ().getTctpClientParams ("Query", "Viewer");
        // -1 is only the default for a missing key, so 5000 and 30 must come from the element that
        // matches "Query" and "Viewer".
        assertEquals (5000, client.getIntParameter ("tctp.pipe.connect.timeout", -1));
        assertEquals (30, client.getIntParameter ("tctp.pipe.read.timeout", -1));

        TctpParams server = TctpConfig.getInstance ().getTctpServerParams ("Query", "Viewer");
        assertEquals (10, server.getIntParameter (TctpServerParamNames.ACCEPT_TIMEOUT, -1));
        assertEquals (20, server.getIntParameter (TctpServerParamNames.RECEIVE_TIMEOUT, -1));
        assertEquals (4, server.getIntParameter (TctpServerParamNames.MAX_REQUEST_PROCESSORS, -1));
    }

    @Test
    public void skipsBadIntegersAndElementsThatDoNotMatch ()
    {
        // stale_timeout="soon" is skipped; read_timeout after it still applies, and the Editor
        // element's read_timeout does not.
        TctpParams client = TctpConfig.getInstance ().getTctpClientParams ("Query", "Viewer");
        // The default comes back because the non-integer value was skipped, yet the read timeout
        // in the next assertion shows the rest of the element was still read.
        assertEquals (-1, client.getIntParameter ("tctp.pipe.stale.timeout", -1));
        assertEquals (30, client.getIntParameter ("tctp.pipe.read.timeout", -1));

        // The server lookup for "Query" and "Editor" finds no accept timeout, so the call returns
        // the -1 default.
        TctpParams none = TctpConfig.getInstance ().getTctpServerParams ("Query", "Editor");
        assertEquals (-1, none.getIntParameter (TctpServerParamNames.ACCEPT_TIMEOUT, -1));
    }
}
