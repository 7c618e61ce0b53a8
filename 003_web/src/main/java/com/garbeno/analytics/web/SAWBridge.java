/*
 * Forwards each GET and POST request to one backend instance chosen from a set of connection
 * pools, streaming the request out over a pooled connection and the reply back to the client. init
 * builds the HTTP binding and asks the pool factory for pools, which arrive later through
 * onConfigurationChanged and are published in a volatile field. Requests fail with
 * ServletException until that first callback. processRequest reads the field once, lets the load
 * balancer (when present) answer its own requests or pick a server key, then borrows a connection,
 * applies the binding's concurrent session limit and forwards. The registry shared with the
 * factory drops pools that leave the configuration and is shut down in destroy.
 */
package com.garbeno.analytics.web;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.ExecutionContextWrapper;
import com.garbeno.analytics.web.integration.LoadBalancerServerKeyKeeper;
import com.garbeno.analytics.web.j2eeutils.AbstractConfigLoader;
import com.garbeno.analytics.web.sawconnect.ConnectionPool;
import com.garbeno.analytics.web.sawconnect.ConnectionPoolRegistry;
import com.garbeno.analytics.web.sawconnect.SAWConnection;
import com.garbeno.analytics.web.sawconnect.SAWServletHttpBinding;
import com.garbeno.analytics.web.sawconnect.base.ConnectionPoolFactoryBase;
import com.garbeno.analytics.web.sawconnect.base.LoadBalancerBase;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet acts as a pure reverse proxy layer to the actual Oracle Presentation Server.
 * It ignores all information it can glean from the incoming request other than 
 * what it needs to select the Presentation Server to proxy the request to.  Any 
 * session state details must be handled by the Presentation Servers themselves.
 */
public class SAWBridge extends HttpServlet implements ConnectionPoolFactoryBase.ConfigurationChangeNotificationCallback
{
  /**
   * Written by the configuration callback thread and read by request threads; volatile so each
   * request sees the latest complete pool set without locking.
   */
  private volatile ConnectionPoolFactoryBase.ConnectionPools m_ConnectionPools;
  private ConnectionPoolFactoryBase.ExternalConfigurationThroughCallback m_ExternalConfigurationThroughCallback; 
  /**
   * Handed to the factory at init, pruned on every configuration change and shut down in destroy.
   */
  private ConnectionPoolRegistry m_registry = new ConnectionPoolRegistry();
  private SAWServletHttpBinding m_SAWServletHttpBinding;
  final String strVolatileSettingsFileParam = "oracle.bi.presentation.sawbridge.configFilePath";
  private Logger debugLogger = Logger.getLogger("saw.init.sawbridgeservlet");
  
  @Override
  public void init (ServletConfig config) throws ServletException
  {
    Logger logger = Logger.getLogger("saw.init.sawbridgeservlet");
    // super.init runs first so the stored ServletConfig is available to the rest of the servlet.
    super.init(config);
    try
    {
      AbstractConfig abstractConfig = AbstractConfigLoader.createAbstractConfig(config, logger);
      ConnectionPoolFactoryBase cpf = ConnectionPoolFactoryBase.getDefault();
      { // The connection pools and load balancer are delivered later through onConfigurationChanged().
      	// Registers this servlet as the callback that will receive the pool set and load balancer.
      	m_ExternalConfigurationThroughCallback = cpf.constructConnectionPools(abstractConfig, "obips", m_registry, this);
      }

      
      m_SAWServletHttpBinding = new SAWServletHttpBinding(abstractConfig);

    }
    catch (Exception e)
    {
      // Any setup failure is wrapped, so the container does not put the servlet into service.
      throw new ServletException(e);
    }
  }
  
  public void onConfigurationChanged(ConnectionPoolFactoryBase.ConnectionPools connpools) throws Exception
  {
    // The new set is published before pruning, so requests arriving now already use it.
    m_ConnectionPools = connpools;

    // Clear unused Connection Pool entries
    Map cps = m_ConnectionPools.getConnectionPools();
    // With no map there is nothing to compare against, and the registry is left as it was.
    if (null != cps)
      this.m_registry.clearNotUsedConnectionPools(cps.values());
  }
  
  public void destroy()
  {
    m_registry.shutdown();
  }
      
  protected void processRequest(HttpServletRequest req, HttpServletResponse resp) 
      throws ServletException, IOException
  {
    // A single read keeps the pool map and the load balancer from the same configuration, even if
    // the callback swaps them during this request.
    ConnectionPoolFactoryBase.ConnectionPools cps = m_ConnectionPools; // Atomic getting this into a local.
    if (null == cps)
      throw new ServletException ("No OBIPS instances known.  " +
				  		"Initial OBIPS discovery has not called back yet.");
    Map conPoolSet = cps.getConnectionPools();
      // A null map and an empty map both mean there is no instance to forward to.
      if (null == conPoolSet)
        throw new ServletException ("No OBIPS instances are configured."); // No listConnections defined.
      if (conPoolSet.isEmpty())
        throw new ServletException ("No OBIPS instances are configured."); // Zero instances configured.
    
    ExecutionContextWrapper  weSetTheEC = null;
    // weSetTheEC stays non-null only when this request created the context, so the finally block
    // deactivates only a context this request owns.
    ExecutionContextWrapper  existingEC = ExecutionContextWrapper.getOnlyIfAlreadyCreated();
    
    String serverKey = null;
    LoadBalancerBase lb = null;
    try 
    {      
      if (null == existingEC)
      {
        weSetTheEC = ExecutionContextWrapper.get();
      }
      
      lb = cps.getLoadBalancer();
        if (null != lb)
        {
        	LoadBalancerServerKeyKeeper lbskk = LoadBalancerServerKeyKeeper.getRequestInstance(req);
        	
        	// Returns true when the keeper has already answered the request itself; nothing is
        	// forwarded, and the finally block still runs.
        	if (lbskk.handleLoadBalancerInternalRequests(req, resp, lb))
        		return;
          // The chosen key is used below to look up the pool in conPoolSet.
          serverKey = lbskk.chooseServer(lb);         
        }
      
      ConnectionPool cp = null;
      SAWConnection scon = null;
      try 
      {
      if (serverKey != null) {
        cp = (ConnectionPool) conPoolSet.get(serverKey);
      }
      else
      {        
        // No load balancer: use the first configured connection pool.
        Map.Entry mapEntry = (Map.Entry) conPoolSet.entrySet().iterator().next();
          cp = (ConnectionPool) mapEntry.getValue();
      }
           
      scon = (SAWConnection)cp.getConnection();
      
      // A null result means no permit was taken, which is why the release below is guarded.
      Semaphore semaphore = m_SAWServletHttpBinding.enforceConcurrentSessionLimit(req);
      try
      {
        // Cookies and the URL are only gathered when FINE logging is on, so normal requests skip
        // this work.
        if (debugLogger.isLoggable(Level.FINE))
        {
          String hostPort = cp.getDisplayName();
          String URL = req.getRequestURL().toString();
          String queryString = req.getQueryString();
          Cookie[] receivedCookies = req.getCookies();
          // Only the names of the ORA_BIPS_NQID and ORA_BIPS_LBINFO cookies are logged.
          StringBuilder foundCookies = new StringBuilder();
          for (int i = 0; receivedCookies != null && i < receivedCookies.length; i++)
          {
            Cookie c = receivedCookies[i];
            if (c.getName().equalsIgnoreCase("ORA_BIPS_NQID") || c.getName().equalsIgnoreCase("ORA_BIPS_LBINFO"))
            {
              foundCookies.append(c.getName());
              if (i != receivedCookies.length - 1)
                foundCookies.append(";");
            }
          }
          
          
          String debugMessage = "Cookies - URL - Host:Port = " +
            foundCookies.toString() + " - " +
              URL + "?" + queryString + " - " +
                hostPort;
          
          debugLogger.log(Level.FINE, debugMessage);
        }
        
        // The whole request is written to the connection before its reply is read from the same
        // connection.
        m_SAWServletHttpBinding.forwardRequest(req, scon.getOutputStream());
        m_SAWServletHttpBinding.forwardResponse(req, resp, scon.getInputStream());
      }
      finally
      {
        if (semaphore != null)
        {
          // The permit is returned even when forwarding throws, so a failed request does not hold
          // a concurrency slot.
          semaphore.release();
        }
      }
      
      // This release is reached only on success; the catch below releases with the FAILED flag
      // added and true.
      cp.releaseConnection(scon, ConnectionPool.RELEASE_CON_USED, false);
      } 
      catch (Exception e) 
      {
        // If the failure came before a connection was borrowed, for example in getConnection,
        // there is nothing to release.
        if (null != cp && null != scon)        
          cp.releaseConnection(scon, ConnectionPool.RELEASE_CON_USED | ConnectionPool.RELEASE_CON_FAILED, true);
        // Every failure in selection or forwarding, including I/O errors, reaches the container as
        // a ServletException.
        throw new ServletException ("Exception occured", e);
      }
    }
    finally
    {
      if (null != weSetTheEC) weSetTheEC.deactivate();
    }
  }
  
  /** 
   * Handles the HTTP <code>GET</code> method.
   * @param req servlet request
   * @param resp servlet response
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // GET and POST share the same proxy path.
    processRequest(req, resp);
  } 
  
  /** 
   * Handles the HTTP <code>POST</code> method.
   * @param req servlet request
   * @param resp servlet response
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    processRequest(req, resp);
  }
  
  public String getServletInfo() {
    return "Oracle BI Presentation Services Proxy";
  }

}
