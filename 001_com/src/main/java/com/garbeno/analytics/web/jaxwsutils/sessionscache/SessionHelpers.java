package com.garbeno.analytics.web.jaxwsutils.sessionscache;

import com.garbeno.analytics.utils.XmlUtils;
import com.garbeno.analytics.web.sawconnect.base.LoadbalancerKeyFinder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.soap.SOAPFaultException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

/**
 * Reads BIPS SOAP faults to decide whether a failed call means the session is no longer valid, and
 * maps session IDs to server IDs. The constructor compiles two XPath expressions once, one for the
 * current error namespace and one for an older one. isSessionValid walks an exception's cause
 * chain to the first SOAPFaultException and reads the error code from the fault detail. It tries
 * the current namespace first and falls back to the older one.
 */
public class SessionHelpers
{
    XPathFactory m_xPathFactory = XPathFactory.newInstance();
    
    XPathExpression m_xpathCode;
    XPathExpression m_xpathCodeOldNamespace;
    
    /**
     * Each prefix comes just before its namespace string; the two prefixes are the ones used by
     * the expressions compiled in the constructor.
     */
    static final XmlUtils.XpathNamespaceContext m_nsCtx = new XmlUtils.XpathNamespaceContext(new String[]{
            "sawsoape",
            "urn://oracle.bi.webservices/error/v1",
            
            //Older error namespace.
            "sawsoapeold", 
            "com.garbeno.analytics.web/soap/error/v1",
            
            });
    
    Logger m_logger = Logger.getLogger("oracle.bi.bipssessionscache");
    
    
    public  SessionHelpers()
    {
        XPath xp = m_xPathFactory.newXPath();
        xp.setNamespaceContext(m_nsCtx);
        try
        {
            // Both paths are relative, so they are evaluated against the fault's detail element
            // and select the text of Error/Code under it.
            m_xpathCode = xp.compile("./sawsoape:Error/sawsoape:Code/text()");
            m_xpathCodeOldNamespace = xp.compile("./sawsoapeold:Error/sawsoapeold:Code/text()");
        }
        catch (Exception e)
        {
            //The expressions are fixed, so this is a programming mistake.
            throw new RuntimeException(e);
        }
        
    }


    /** Gets the server ID (load balancer key) from a BIPS session id.
     */
    public static String serverIDFromSessionID(String sessionID)
    {
        return LoadbalancerKeyFinder.findLBKeyInString(sessionID);
    }
    
    public enum SessionValidationStatus
    {
        /**
         * Returned when no SOAP fault is in the cause chain, when the code lookup yields null, or
         * when evaluating the fault fails.
         */
        UNKONOWN,
        SESSIONINVALID,
        SESSIONVALID        
    }
    
    /**Checks whether the exception or one of its causes is a SOAP fault
     * reporting an invalid BIPS session.
     */
    public SessionValidationStatus isSessionValid(Exception e)
    {
        // Only the first SOAPFaultException in the chain is examined; once it is found, the loop
        // either returns or breaks, so deeper causes are ignored.
        Throwable t = e;
        while (t != null)
        {
             if (t instanceof SOAPFaultException)
             {
                 SOAPFaultException soape = (SOAPFaultException)t;
                 try
                {
                    String code = m_xpathCode.evaluate(soape.getFault().getDetail());
                    
                    // An empty result means the current namespace had no code, so the older
                    // namespace is tried on the same detail.
                    if (code == null || code.length() == 0)
                    {
                        code = m_xpathCodeOldNamespace.evaluate(soape.getFault().getDetail());
                    }
                    
                    if (code == null)
                    {
                        break;
                    }
                    else
                    {
                        // Only this exact code, ignoring case, marks the session invalid; any
                        // other code, including an empty one left after both lookups, yields
                        // SESSIONVALID.
                        if (code.equalsIgnoreCase("IAI2Z2JJ"))
                        {                
                            m_logger.log(Level.WARNING, "Detected server restart");
                            return SessionValidationStatus.SESSIONINVALID;
                        }
                        else
                        {
                            return SessionValidationStatus.SESSIONVALID;
                        }
                    }
                }
                catch (Exception xpathe)
                {
                    // Any failure while reading the fault ends the search, and the result is
                    // UNKONOWN.
                    break;
                }
             }
             else
             {
                 t = t.getCause();
             }
            
        }
        
        return SessionValidationStatus.UNKONOWN;
    }
}
