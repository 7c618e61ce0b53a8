package com.garbeno.analytics.web.integration;

import com.garbeno.analytics.web.sawconnect.base.LoadBalancerBase;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds the server ID for the current request. The serverID indicates the
 * combination of the domain and the request number for the per server session
 * used for single sign on.
 * Also responsible for keeping the server Key between the client and the server.
 */

public final class LoadBalancerServerKeyKeeper
{

    // Key used for synchornizing object.
    private static final String SYNC_OBJECT_KEY = "SAW_SYNC_OBJECT_KEY";
    
    // Request attribute holding this object and session attribute holding
    // the server key.
    protected static final String m_strServerSessionAttrName = "oracle.bi.presentation.sawconnect.loadbalance.SessionServer";
    /**
     * Read by the filter's SESSION source and written by setRequestAndSessionServerKey.
     */
    protected static final String m_strServerSessionKeyAttrName = "oracle.bi.presentation.sawconnect.loadbalance.SessionServerKey";
    
    /**
     * Request associated with this object.
     */
    HttpServletRequest m_request;
    
    /**
     * Session associated with this request.
     */
    HttpSession m_session;
    
    /**
     * Server key designated for the current request.
     */
    String m_strCurServerKey;     
    
    /**
     * Off unless the filter enables it; instances from getRequestInstance's fallback stay off.
     */
    boolean m_bEnableLBDiagnostics;

    protected static final String strSessionCookieSuffix = "zOr07UFe9W";
    
    /**
     * Private constructor.
     */
    private LoadBalancerServerKeyKeeper(HttpServletRequest oReq,
                                        String serverKey)
    {
        m_request = oReq;
        // getSession(false) never creates a session. A null here is rechecked later, since a
        // session may be created during the request.
        m_session = m_request.getSession(false);
        setRequestServerKey(serverKey);        
    }
    
    /**
     * Create an instance of the object to hold the server id information about
     * the session associated with this request, request and call.
     *
     * @param oReq
     *            Http request.
     * 
     */

    protected static LoadBalancerServerKeyKeeper setRequestInstance(
            HttpServletRequest oReq, String serverKey)
    {
        LoadBalancerServerKeyKeeper res = new LoadBalancerServerKeyKeeper(oReq, serverKey);
        // Replaces any instance already stored on this request.
        oReq.setAttribute(m_strServerSessionAttrName, res);
        return res;
    }

    /**
     * Get the server ID information associated with this request.
     */
    public static LoadBalancerServerKeyKeeper getRequestInstance(
            HttpServletRequest oReq)
    {
        LoadBalancerServerKeyKeeper res = (LoadBalancerServerKeyKeeper) oReq
                .getAttribute(m_strServerSessionAttrName);
        if (res == null)
        {
            // The fallback is not stored on the request, so each such call returns a fresh object
            // with no key.
            res = new LoadBalancerServerKeyKeeper(oReq, null);
        }
        return res;
    }
    
    /**
     * Returns true when it has written and closed the response. The caller must then stop handling
     * the request.
     */
    public boolean handleLoadBalancerInternalRequests(HttpServletRequest oReq,
                                     HttpServletResponse oRes,
                                     LoadBalancerBase lbBase) 
                                     throws java.io.IOException
    {
     // Handle URL to dump LB servers statistics diagnostics.
        if (oReq.getMethod().equals("GET") && m_bEnableLBDiagnostics)
        {
            // Any value, even an empty one, triggers the statistics page.
            String strSawServlet = oReq.getParameter("SAWServletStats");
            if (strSawServlet != null)
            {
                oRes.setContentType("text/html");
                PrintWriter w = oRes.getWriter();
                w.println("<HTML>");
                w.println("<HEAD>");
                w.println("<Title>LoadBalancing statistics</Title>");
                w.println("</HEAD>");
                w.println("<BODY>");

                w.println("<PRE>");
                lbBase.dumpStatistics(w);
                w.println("</PRE>");
                w.println("</BODY>");
                w.close();
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * Choose the server for the request.
     * 
     * If the current request has a server id, then use it. If not, then check
     * the session for the server ID. If that is there, use it. Otherwise, call
     * the server pick function on the server pool.
     */
    
    public String chooseServer(LoadBalancerBase lbBase)
    {        
        String curServerKey = getRequestServerKey();

        // If use any information found in the request. Otherwise, get the
        // key from the server.    
        // Call the load balancer.            
        String newServerKey = curServerKey;
        // A key from the request is offered to the pool; an unchanged result needs no session
        // update or locking.
        if ( curServerKey != null )
        {
            newServerKey = (String)lbBase.pickServer(curServerKey);
        }
        
        if ( curServerKey == null || !curServerKey.equals(newServerKey)) 
        {
            // If picked server is the same as current server, no need to do anything.
            // Easy case first, so that we don't need to sync. 
            Object syncObject = getSessionKeySynchronizationObject();
            // Null means the request still has no session.
            if ( syncObject == null )
            {
                // There is no session yet, don't synchronize code below. Don't expect
                // any conflicts anyway, so that user can see his request going through. 
                
                curServerKey = (String)lbBase.pickServer(curServerKey);
                // Without a session the key is kept on this request only.
                setRequestAndSessionServerKey(curServerKey);
            } else
            {
                // There is session, synchronize access.                
                synchronized(syncObject)
                {
                    // Recheck. Can not use members of this class as this object is per request and 
                    // session is shared between requests.
                    String sessionServerKey = getSessionServerKey();
                    // Uses the session's key rather than this request's. Concurrent requests of
                    // the same session may have changed it since this one was read.
                    curServerKey = (String)lbBase.pickServer(sessionServerKey);
                    // The session attribute is written only when the picked key differs.
                    if ( sessionServerKey == null || !sessionServerKey.equals(curServerKey) )
                    {
                        setRequestAndSessionServerKey(curServerKey);
                    }
                } // end synchronized
            }
        }
        
        return curServerKey;    
    }

    protected String getSessionServerKey()
    {
        if ( m_session == null )
        {
            // No session yet.
            return null;
        }
        
        return (String)m_session.getAttribute(m_strServerSessionKeyAttrName);               
    }
    
    
    protected void setRequestAndSessionServerKey(String serverKey)
    {
        // Looks up the session again, since it may have been created after this object.
        if ( m_session == null )
        {
            // Attempt to check for existence of session again.
            m_session = m_request.getSession(false);
        }        
        if ( m_session != null )
        {
            m_session.setAttribute(m_strServerSessionKeyAttrName, serverKey);
        }
        
        setRequestServerKey(serverKey);        
    }

    protected String getRequestServerKey()
    {
        return m_strCurServerKey;
    }

    protected void setRequestServerKey(String strCurServerKey)
    {
        m_strCurServerKey = strCurServerKey;
        // A null key leaves any earlier suffix attribute in place.
        if ( m_strCurServerKey != null )
        {
            // E.g. key "S1" gives "zOr07UFe9WS1", the form determineServerFromCookie parses back.
            String suffix = strSessionCookieSuffix + strCurServerKey; 
            
            // Put the suffix in a request attribute.
            m_request.setAttribute("oracle.bi.presentation.SessionCookieSuffix", 
                    suffix);            
        }
    }
   
    protected void enableLBDiagnostics(boolean bEnable)
    {
        m_bEnableLBDiagnostics = bEnable;
    }

    /**
     * Get the object use fo synchronization for updating session key for the server designated for
     * this session. Session is shared across all requests whereas this object is for each request. 
     * 
     * @return object to use for synchronization
     */
    private Object getSessionKeySynchronizationObject()
    {
        if ( m_session == null )
        {
            // Attempt to check for existence of session again.
            m_session = m_request.getSession(false);
            if ( m_session == null )
            {
                return null;
            }            
        }
        
        return getSessionKeySynchronizationObject(m_session);
    }
    
    /**
     * Get the object for synchronizing updating server key for this session.
     */
    private static synchronized Object getSessionKeySynchronizationObject(HttpSession session)
    {
        // The static synchronized method locks the class. Two requests of one session therefore
        // cannot each create their own lock object.
        Object res = session.getAttribute(SYNC_OBJECT_KEY);
        if ( res == null )
        {
            res = new Object();
            session.setAttribute(SYNC_OBJECT_KEY, res);
        }
        
        return res;
    }

}
