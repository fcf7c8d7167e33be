/*
 * Loads one XML configuration document for the process and turns matching TctpClient or TctpServer
 * elements into TctpParams. getInstance creates the single instance on its first call, and the
 * constructor parses the file at once, so later edits to the file are not seen. The document is
 * located from the TctpConfigurationFile system property, first as a file path and then as a
 * classpath resource. Both lookup methods scan the direct children of the root element for a given
 * function and component and map known attributes to parameter keys. When no document was loaded,
 * they return empty parameters.
 */
package com.teamcenter.tctp;

import com.teamcenter.tctp.util.Log;
import com.teamcenter.tctp.util.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TctpConfig
{
    /**
     * Guarded by the class lock in getInstance, so the constructor, and with it the file parse,
     * runs under that lock on the first call only.
     */
    private static TctpConfig instance = null;

    /**
     * Synchronizing on the class object makes concurrent first calls create just one instance.
     */
    public static TctpConfig getInstance ()
    {
        synchronized (TctpConfig.class)
        {

            if (instance == null)
            {
                instance = new TctpConfig ();
            }
            return instance;
        }
    }

    private TctpConfig ()
    {

        // The logger must be assigned before loadConfigFile runs, because that method calls the
        // logger on every path.
        this.logger = LogFactory.getLog (TctpConfig.class);
        this.loadConfigFile ();
    }

    /**
     * Both stay null when the file is missing or cannot be parsed; getTctpClientParams and
     * getTctpServerParams test docElement for this.
     */
    private Document dom = null;

    private Element docElement = null;

    Log logger = null;

    /**
     * Package-private and callable again; a later call replaces dom and docElement only when
     * parsing reaches them, and otherwise keeps the earlier values.
     */
    void loadConfigFile ()
    {
        // The default is TctpConfig.xml, which as a File resolves against the working directory.
        String tctpFile = System.getProperties ().getProperty ("TctpConfigurationFile", "TctpConfig.xml");
        InputStream is = null;

        File configFile = null;
        try
        {
            configFile = new File (tctpFile);
            is = new FileInputStream (configFile);
            if (this.logger.isInfo ())
            {
                this.logger.info ("Found tctp configuration file: " + configFile.getAbsolutePath ());
            }

        }
        catch (FileNotFoundException ex)
        {

            // Class.getResourceAsStream treats a name without a leading slash as relative to this
            // class's package, so adding the slash makes it a lookup from the classpath root; for
            // example, TctpConfig.xml becomes /TctpConfig.xml.
            if (!tctpFile.startsWith ("/"))
            {
                tctpFile = "/" + tctpFile;
            }
            is = this.getClass ().getResourceAsStream (tctpFile);
            if (is == null)
            {

                if (this.logger.isError ())
                {
                    this.logger.error ("Cannot find tctp Configuration file: " + tctpFile);
                }
                // Returning here leaves dom and docElement null, so every later lookup yields
                // empty parameters.
                return;
            }
            else
            {
                if (this.logger.isInfo ())
                {
                    this.logger.info ("Found tctp configuration file " + tctpFile + " in classpath");
                }
            }
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();

        // Do not resolve external entities or DTDs; a parser lacking these features keeps its defaults
        try
        {
            dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException ex)
        {
        }
        dbf.setXIncludeAware (false);
        dbf.setExpandEntityReferences (false);

        try
        {
            // Features set on dbf apply to builders created afterwards, so they must be set before
            // this call.
            DocumentBuilder db = dbf.newDocumentBuilder ();

            this.dom = db.parse (is);
            is.close ();
            this.docElement = this.dom.getDocumentElement ();
            // A different root name is only logged; the element is still kept and searched.
            if (!this.docElement.getNodeName ().equals ("TctpConfiguration"))
            {
                this.logger.error ("Unrecognized TctpConfig document element name:"
                        + this.docElement.getNodeName ());
            }
        }
        catch (ParserConfigurationException ex)
        {
            // Parse failures are logged and not rethrown, so construction succeeds with no
            // configuration.
            this.logger.error ("Problem parsing Tctp configuration file.", ex);
        }
        catch (SAXException ex)
        {
            this.logger.error ("Problem parsing Tctp configuration file.", ex);
        }
        catch (IOException ex)
        {
            this.logger.error ("Problem parsing Tctp configuration file.", ex);
        }
        finally
        {
            // The stream is also closed here, covering the failure paths that skip the close after
            // parse.
            if (is != null)
            {
                try
                {
                    is.close ();
                }
                catch (IOException ex)
                {
                }
            }
        }
    }

    /**
     * Only direct children of the root are examined. Every child whose function and component
     * attributes equal fName and cName exactly contributes, in document order.
     */
    public TctpParams getTctpClientParams (String fName, String cName)
    {
        TctpParams parameters = new TctpParams ();

        if (this.docElement != null)
        {
            if (this.logger.isDebug ())
            {
                this.logger.debug ("Finding TctpClient params for function=" + fName + " component=" + cName);
            }

            NodeList rootNodeList = this.docElement.getChildNodes ();
            // getChildNodes also returns text and comment nodes, such as whitespace between
            // elements, which the node-type test filters out.
            for (int i = 0; i < rootNodeList.getLength (); i++)
            {
                Node node = rootNodeList.item (i);
                if (node.getNodeType () == Node.ELEMENT_NODE && node.getNodeName ().equals ("TctpClient"))
                {
                    Element element = (Element) node;

                    if (element.getAttribute ("function").equals (fName)
                            && element.getAttribute ("component").equals (cName))
                    {
                        NamedNodeMap attributes = element.getAttributes ();
                        // Every attribute of a matching element is visited, including function and
                        // component, which the switch skips.
                        for (int j = 0; j < attributes.getLength (); j++)
                        {
                            Node attNode = attributes.item (j);
                            if (attNode.getNodeType () == Node.ATTRIBUTE_NODE)
                            {
                                String attName = attNode.getNodeName ();
                                String attValue = attNode.getNodeValue ();
                                // The isDebug guard avoids building the message string when debug
                                // logging is off.
                                if (this.logger.isDebug ())
                                {
                                    this.logger.debug ("TctpConfig attribute:" + attName + "=" + attValue);
                                }
                                try
                                {

                                    // function and component are the match keys and are skipped.
                                    // Each timeout is parsed as a decimal int and stored under its
                                    // tctp.pipe key. buffer_size is warned about and ignored, and
                                    // any other name is logged as unrecognized.
                                    switch (attName)
                                    {
                                        case "buffer_size":
                                            this.logger.warn ("Unsupported Java TctpClient configuration attribute: "
                                                    + attName);
                                            break;
                                        case "read_timeout":
                                            parameters.setIntParameter ("tctp.pipe.read.timeout", Integer
                                                    .parseInt (attValue));
                                            break;
                                        case "component":
                                            break;
                                        case "connect_timeout":
                                            parameters.setIntParameter ("tctp.pipe.connect.timeout", Integer
                                                    .parseInt (attValue));
                                            break;
                                        case "function":
                                            break;
                                        case "stale_timeout":
                                            parameters.setIntParameter ("tctp.pipe.stale.timeout", Integer
                                                    .parseInt (attValue));
                                            break;
                                        default:
                                            this.logger.error ("Unrecognised TctpClient configuration attribute "
                                                    + attName);
                                    }
                                }
                                catch (NumberFormatException ex)
                                {
                                    // A bad number, such as read_timeout="5s", is logged and
                                    // skipped, and the remaining attributes are still processed.
                                    this.logger.error ("Invalid integer value for TctpClient attribute " + attName);
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (this.logger.isDebug ())
            {
                this.logger.debug ("TctpConfiguration not available for TctpClient function=" + fName
                        + " component=" + cName);
            }
        }
        // Each call returns a new TctpParams, which is empty when no element matched.
        return parameters;
    }

    /**
     * Runs the same scan as getTctpClientParams, but over TctpServer elements and a different set
     * of attributes.
     */
    public TctpParams getTctpServerParams (String fName, String cName)
    {
        TctpParams parameters = new TctpParams ();

        if (this.docElement != null)
        {
            if (this.logger.isDebug ())
            {
                this.logger.debug ("Finding TctpServer params for function=" + fName + " component=" + cName);
            }
            NodeList rootNodeList = this.docElement.getChildNodes ();
            for (int i = 0; i < rootNodeList.getLength (); i++)
            {
                Node node = rootNodeList.item (i);
                if (node.getNodeType () == Node.ELEMENT_NODE && node.getNodeName ().equals ("TctpServer"))
                {
                    Element element = (Element) node;

                    if (element.getAttribute ("function").equals (fName)
                            && element.getAttribute ("component").equals (cName))
                    {
                        NamedNodeMap attributes = element.getAttributes ();
                        for (int j = 0; j < attributes.getLength (); j++)
                        {
                            Node attNode = attributes.item (j);
                            if (attNode.getNodeType () == Node.ATTRIBUTE_NODE)
                            {
                                String attName = attNode.getNodeName ();
                                String attValue = attNode.getNodeValue ();
                                if (this.logger.isDebug ())
                                {
                                    this.logger.debug ("TctpConfig function=" + fName + " component=" + cName
                                            + " attribute:" + attName + "=" + attValue);
                                }
                                try
                                {

                                    // Unlike the client lookup, buffer_size is ignored without a
                                    // warning, and receive_timeout and max_request_processors map
                                    // to keys outside the tctp.pipe group.
                                    switch (attName)
                                    {

                                        case "buffer_size":
                                            break;
                                        case "accept_timeout":
                                            parameters.setIntParameter ("tctp.pipe.accept.timeout", Integer
                                                    .parseInt (attValue));
                                            break;
                                        case "idle_timeout":
                                            parameters.setIntParameter ("tctp.pipe.idle.timeout", Integer
                                                    .parseInt (attValue));
                                            break;
                                        case "component":
                                            break;
                                        case "receive_timeout":
                                            parameters.setIntParameter ("tctp.server.receive.timeout", Integer
                                                    .parseInt (attValue));
                                            break;
                                        case "max_request_processors":
                                            parameters.setIntParameter ("tctp.max.request.processors", Integer
                                                    .parseInt (attValue));
                                            break;
                                        case "function":
                                            break;
                                        default:
                                            this.logger.error ("Unrecognised TctpServer configuration attribute "
                                                    + attName);
                                    }
                                }
                                catch (NumberFormatException ex)
                                {
                                    // The server message also includes the rejected value.
                                    this.logger.error ("Invalid integer value for TctpServer attribute " + attName
                                            + ":" + attValue);
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (this.logger.isDebug ())
            {
                this.logger.debug ("TctpConfiguration not available for TctpServer function=" + fName
                        + " component=" + cName);
            }
        }
        return parameters;

    }
}
