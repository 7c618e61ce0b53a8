package com.garbeno.analytics.web.integration;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.TextUtils;
import com.garbeno.analytics.web.j2eeutils.AbstractConfigLoader;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * When added to the presentation server, this filter will prevent requests to 
 * specified functional areas from being processed by the presentation server.
 * <p>
 * There are 2 WebConfig.xml properties supported by this filter that control 
 * which areas are permitted or rejected. Both hold a list of FunctionalArea 
 * names.
 * <p>
 * oracle.bi.presentation.AllowedRequests
 *   If present, only requests belonging to the listed areas are permitted.
 * <p>
 * oracle.bi.presentation.ProhibitedRequests
 *   If present, requests belonging to the listed areas are rejected.
 * <p>
 * Rejected requests are answered with a 403 error. WSDL requests are always 
 * let through.
 */
public class FirewallFilter implements Filter
{
  /*
   * Enum of FunctionalAreas that this filter distinguishes. These areas 
   * get configured in the WebConfig.xml with the param names 
   * assigned to the following strings:
   * oracle.bi.presentation.AllowedRequests
   * oracle.bi.presentation.ProhibitedRequests
   */
  private enum FunctionalArea {
    // Requests whose query string starts with "soap"
    SOAP, 
    // uploadFiles, downloadFile or babelfishGetSubItems requests
    CATALOG_API,  
    // downloadView requests and single-stream HTML go/dashboard requests
    DOWNLOADREPORT,
    // Unknown/undetermined
    UNKNOWN
  } 
  /*
   * Allowed functional areas, or <code>null</code> if no allowed filter was
   * active.
   */
  Set<FirewallFilter.FunctionalArea> m_setAllowedFunctionalAreas;
  /*
   * Prohibited functional areas, or <code>null</code> if no restrictions were 
   * active.
   */
  Set<FirewallFilter.FunctionalArea> m_setProhibitedFunctionalAreas;
  private static final String strAllowedRequestsParamName = "oracle.bi.presentation.AllowedRequests"; 
  private static final String strProhibitedRequestsParamName = "oracle.bi.presentation.ProhibitedRequests";
  
  public FirewallFilter ()
  {    
  }
  
  public void init (FilterConfig config) throws ServletException
  {
    try
    {
      // Read configuration values
      final Logger logger = Logger.getLogger("saw.init.firewallFilter");
      AbstractConfig aconfig = AbstractConfigLoader.createAbstractConfig(config, logger);
      // Read the allowed/prohibited vars
      String strAllowedAreas = aconfig.getConfigParam(strAllowedRequestsParamName);
      String strProhibitedAreas = aconfig.getConfigParam(strProhibitedRequestsParamName);
      // Set allowed/prohibited area filters      
      m_setAllowedFunctionalAreas = TextUtils.enumSetFromString(strAllowedAreas, FunctionalArea.class);
      m_setProhibitedFunctionalAreas = TextUtils.enumSetFromString(strProhibitedAreas, FunctionalArea.class);
    }
    catch (Exception ex)
    {
      // Any configuration failure aborts filter initialization.
      throw new ServletException(ex);
    }    
  }
  
  public void destroy ()
  {    
  }
  
  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain) throws IOException, ServletException
  {
    // Assumes an HTTP request; any other ServletRequest makes this cast throw ClassCastException.
    HttpServletRequest httpRequest = (HttpServletRequest)request;
    final String strQueryString = httpRequest.getQueryString();
    final String strPathInfo = httpRequest.getPathInfo();
    // Stays true when a WSDL check breaks out of the block, so WSDL requests skip both area sets.
    boolean isAllowed = true;
    // WSDL requests are never forbidden, so they skip the functional area check:
    chainprocessing: {
      FirewallFilter.FunctionalAreaAndRequest areaInfo;
      if (strQueryString == null)
      {
        // If no query was specified, check if this is a /wsdl/v# or /wsdl/v#/private request
        if (strPathInfo != null)
        {
          final String strLowerPathInfo = strPathInfo.toLowerCase();
          // matches() must cover the whole lowercased path. So "/WSDL/v2", "/wsdl/v2/private" and
          // "/wsdl/v" (no digits) pass, while "/wsdl/v2/" with a trailing slash goes on to the
          // area check.
          if (strLowerPathInfo.matches("^/wsdl/v[0-9]*") || strLowerPathInfo.matches("^/wsdl/v[0-9]*/private"))
          {
            // WSDL requests are OK; break out of the processing
            break chainprocessing;
          }
        }
      }
      else
      {
        // If the queries are "wsdl" or "privatewsdl" respectively, this is wsdl
        if (strQueryString.equalsIgnoreCase("wsdl") || strQueryString.equalsIgnoreCase("privatewsdl"))
        {
          break chainprocessing;
        }
      }
      // This is not a wsdl request, process it
      areaInfo = determineFunctionalArea(httpRequest);
      // Update httpRequest and check functional area
      httpRequest = areaInfo.request;
      // The allowed set is checked first, so when both properties are set an area must be listed
      // as allowed and also not listed as prohibited. A null set skips its own check. Unclassified
      // requests fall into UNKNOWN, so an allowed list without UNKNOWN answers every one of them
      // with 403.
      if (m_setAllowedFunctionalAreas != null && !m_setAllowedFunctionalAreas.contains(areaInfo.functionalArea))
      {
        isAllowed = false;
      }
      else if (m_setProhibitedFunctionalAreas != null && m_setProhibitedFunctionalAreas.contains(areaInfo.functionalArea))
      {
        isAllowed = false;
      }
    }
    // The 403 ends the request here and the chain is never called.
    if (!isAllowed){
      // Request is not allowed to process within the context of presentation
      // services; alert with a 403 error.
      ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    chain.doFilter(httpRequest, response);
  }
  
  private static class FunctionalAreaAndRequest
  {
    public FirewallFilter.FunctionalArea functionalArea;
    public HttpServletRequest request;
    public FunctionalAreaAndRequest(FirewallFilter.FunctionalArea functionalArea, HttpServletRequest request)
    {
      this.functionalArea = functionalArea;
      this.request = request;
    }
  }

  /**
   * Determine the FunctionalArea of the given request
   * @param request Request to determine functional area of
   * @return FunctionalArea of the given request, together with the request
   */
  private FirewallFilter.FunctionalAreaAndRequest determineFunctionalArea(HttpServletRequest request)
  {
    final String strQueryString = request.getQueryString();
    // Reached from doFilter for any request without a query string whose path is not a WSDL path.
    if (strQueryString == null)
    {
      // Without a query string the area can't be determined
      return new FunctionalAreaAndRequest(FunctionalArea.UNKNOWN, request);
    }
    // Check query string
    FirewallFilter.FunctionalArea firewallArea; 
    // Operation name: the part of the query string before the first '&'
    String strFunctionalArea;
    // Used only after the SOAP check. A value of -1 means the whole query is the operation name:
    // "go&Path=x" yields "go", and "downloadView" yields itself.
    int nOpEnd = strQueryString.indexOf('&');
    // Check for the SOAP prefix
    final String strSOAPPrefix = "soap";
    // A query shorter than the prefix is compared whole, so substring cannot throw; "so" never
    // equals "soap". Any query beginning with "soap" in any case counts as SOAP before the
    // operation name is split off, so "soapAction=x" and "SOAPx&y" both match.
    final String strQueryStartingSubstring = strQueryString.length() >= strSOAPPrefix.length() ? strQueryString.substring(0, strSOAPPrefix.length()) : strQueryString; 
    if (strQueryStartingSubstring.equalsIgnoreCase(strSOAPPrefix))
    {
      // This is a soap request; exit with SOAP:
      return new FunctionalAreaAndRequest(FirewallFilter.FunctionalArea.SOAP, request);
    }
    // Not SOAP; get the operation name:
    strFunctionalArea = nOpEnd < 0 ? strQueryString : strQueryString.substring(0, nOpEnd);
    // Determine if the functional area is catalog API, download, or unknown:
    if (strFunctionalArea.equalsIgnoreCase("uploadFiles") ||
        strFunctionalArea.equalsIgnoreCase("downloadFile") ||
        strFunctionalArea.equalsIgnoreCase("babelfishGetSubItems"))
    {
      firewallArea = FirewallFilter.FunctionalArea.CATALOG_API;
    }
    else if (strFunctionalArea.equalsIgnoreCase("downloadView"))
    {
      // Download view request
      firewallArea = FirewallFilter.FunctionalArea.DOWNLOADREPORT;
    }
    else if ((strFunctionalArea.equalsIgnoreCase("go") || strFunctionalArea.equalsIgnoreCase("dashboard")) &&
             strQueryString.toLowerCase().contains("format=singlestreamhtml"))
    {
      // Single-stream HTML go/dashboard request
      firewallArea = FunctionalArea.DOWNLOADREPORT;
    }
    else
    {
      firewallArea = FirewallFilter.FunctionalArea.UNKNOWN;
    }
    return new FunctionalAreaAndRequest(firewallArea, request);
  }
}
