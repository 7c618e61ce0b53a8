/*
 * Adds configured name/value pairs to each request and fixed headers to each response that passes
 * through the filter. init reads two numbered parameter series from the configuration: headers
 * into an ordered list, and server variables into a sorted map where a repeated name keeps its
 * last value. doFilter merges the variables into a request attribute map, creating that map if it
 * is absent. When headers exist, it wraps the response so the headers are added just before the
 * body stream or writer is first obtained, or after the chain returns if neither was obtained.
 */
package com.garbeno.analytics.web.integration;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.web.j2eeutils.AbstractConfigLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Adds static headers and variables from configuration
 * Configuration is used in the following way:
 * 
 * 1. Variables:
 * oracle.bi.presentation.staticservervariables.{x}.name={server_variable_name}
 * oracle.bi.presentation.staticservervariables.{x}.value={server_variable_value}
 * 
 * where {x} can be a progressively increasing integer starting from 1
 * 
 * 2. Headers:
 * oracle.bi.presentation.staticheaders.{x}.name={header name}
 * oracle.bi.presentation.staticheaders.{x}.value={header value}
 * 
 * Both the range of autoincrementing variable as well as both set of configuration parameters is optional.
 * Reading stops at the first {x} without a name.
 * Both of them can be arbitrary. 
 *
 */
public class AddStaticHeadersFilter implements Filter
{

  /**
   * One configured entry; value is stored as getConfigParam returned it for the matching .value
   * key, without any check.
   */
  private static class NameValue {
    public String name;
    public String value;
  }

  /**
   * Kept in configuration order with duplicates allowed; since addHeader appends, a repeated name
   * yields several header values.
   */
  private List<NameValue> m_headers = new ArrayList<NameValue>();
  /**
   * A TreeMap, so a later entry with the same name replaces an earlier one, and iteration is
   * sorted by name.
   */
  private Map<String, String> m_serverVariables = new TreeMap<String, String>();
  private final static String strHeaderParamPrefix = "oracle.bi.presentation.staticheaders.";
  private final static String strServerVariableParamPrefix = "oracle.bi.presentation.staticservervariables.";
  
  private final static boolean debug = true;
  
  public AddStaticHeadersFilter()
  {
  }

  /**
   * @see Filter#destroy()
   */
  public void destroy()
  {
  }

  /**
   * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // The request attribute is only touched when at least one variable is configured.
    if(m_serverVariables != null && m_serverVariables.size() > 0)
    {
    @SuppressWarnings("unchecked")
    Map<String, Object> reqVars = (Map<String, Object>) request.getAttribute("oracle.bi.ps.RequestVariablesAttributeName");

    // An existing map is reused so entries placed by earlier code survive; putAll then overwrites
    // any same-named entries with the configured values.
    if(reqVars == null)
    {
      reqVars = new TreeMap<String, Object>();
      request.setAttribute("oracle.bi.ps.RequestVariablesAttributeName", reqVars);
    }
    
      reqVars.putAll(m_serverVariables);
    }
    
    if(m_headers != null && m_headers.size() > 0)
    {
      HttpServletResponse httpResp = (HttpServletResponse)response;
      HttpServletResponseWrapperImpl wrappedResp = new HttpServletResponseWrapperImpl(httpResp);

      // The wrapper, not the original response, goes down the chain so that the first call to
      // getOutputStream or getWriter can insert the headers.
      chain.doFilter(request, wrappedResp);

      // Covers responses whose body was never requested; under the Servlet API, headers added
      // after the response is committed are ignored.
      wrappedResp.addHeadersIfNeeded();
    }
    else
    {
      chain.doFilter(request, response);
    }
  }

  /**
   * @see Filter#init(FilterConfig)
   */
  public void init(FilterConfig config) throws ServletException
  {
    Logger logger = Logger.getLogger("saw.init.addStaticHeadersFilter");
    AbstractConfig abstractConfig = AbstractConfigLoader.createAbstractConfig(config, logger);
    
    try 
    {
      loadNameValueFromParams(abstractConfig, strHeaderParamPrefix, m_headers);
      
      List<NameValue> list = new ArrayList<NameValue>(); 
      loadNameValueFromParams(abstractConfig, strServerVariableParamPrefix, list);
      
      for (NameValue item : list)
      {
        m_serverVariables.put(item.name, item.value);
      }
    }
    catch (Exception e) 
    {
      // Configuration read errors abort filter initialization.
      throw new ServletException(e);
    }
  }
  
  /**
   * Indexes start at 1 and must be contiguous; for example, with .1.name and .2.name set but
   * .3.name missing, two entries load and a .4 entry is never read. An empty name also ends the
   * scan.
   */
  static void loadNameValueFromParams(AbstractConfig abstractConfig,
                                      String paramPrefix,
                                      List<NameValue> resultList) throws AbstractConfigException
  {
    int i = 1;
    for(;;)
    {
      String name = abstractConfig.getConfigParam(paramPrefix + i + ".name");
      if(name == null || name.length() == 0)
        break;

      String value = abstractConfig.getConfigParam(paramPrefix + i + ".value");
      
      NameValue v = new NameValue();
      v.name = name;
      v.value = value;
      resultList.add(v);
      
      i++;
    }
  }
  
  
  private class HttpServletResponseWrapperImpl extends HttpServletResponseWrapper
  {

    public HttpServletResponseWrapperImpl(HttpServletResponse response)
    {
      super(response);
    }
    
    /**
     * Per response, this flag keeps the headers from being added twice, once on body access and
     * again by doFilter after the chain.
     */
    boolean headersAdded = false;
    
    public void addHeadersIfNeeded()
    {
      if(!headersAdded)
      {
        headersAdded = true;
        for(NameValue h : m_headers)
        {
          super.addHeader(h.name, h.value);
        }
      }
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
      // The headers go in before any body bytes can be written and commit the response.
      addHeadersIfNeeded();
      return super.getOutputStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException
    {
      addHeadersIfNeeded();
      return super.getWriter();
    } 
    
    @Override
    public void reset()
    {
      super.reset();
      headersAdded = false; // Reset cleared the headers, so they are added again later.
    }
    
  }


}
