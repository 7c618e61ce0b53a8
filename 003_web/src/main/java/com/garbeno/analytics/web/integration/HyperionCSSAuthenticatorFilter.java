package com.garbeno.analytics.web.integration;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;
import com.garbeno.analytics.utils.HttpUtils;
import com.garbeno.analytics.web.j2eeutils.AbstractConfigLoader;
import com.garbeno.analytics.web.j2eeutils.SAWHttpServletRequestWrapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class HyperionCSSAuthenticatorFilter implements Filter
{
  private static final Logger logger = Logger.getLogger("saw.init.hyperioncssauthenticatorfilter");
  private static final String enabledAttributeName              = "oracle.bi.presentation.hyperioncssauthenticatorfilter.Enabled";
  private static final String cssLogFolderAttributeName         = "oracle.bi.presentation.hyperioncssauthenticatorfilter.CssLogFolder";  
  private static final String useCssUrlAttributeName            = "oracle.bi.presentation.hyperioncssauthenticatorfilter.UseCssUrl";
  private static final String cssURLAttributeName               = "oracle.bi.presentation.hyperioncssauthenticatorfilter.CssURL";  
  private static final String maxRequestBytesAttributeName      = "oracle.bi.presentation.hyperioncssauthenticatorfilter.MaxRequestBytes";
  private static final String tokenParamNameAttributeName       = "oracle.bi.presentation.hyperioncssauthenticatorfilter.TokenParamName";  
  private static final String setAuthSchemaAttributeName        = "oracle.bi.presentation.hyperioncssauthenticatorfilter.SetAuthSchema";
  private static final String authSchemaNameAttributeName       = "oracle.bi.presentation.hyperioncssauthenticatorfilter.AuthSchemaName";
  private static final String serverVariableNameAttributeName   = "oracle.bi.presentation.hyperioncssauthenticatorfilter.ServerVariableName";
  
  private static final String strCSSSystemClassName = "com.hyperion.css.CSSSystem";
  private static final String strCSSAPIIFClassName  = "com.hyperion.css.CSSAPIIF";
  private static final String strCSSUserIFClassName = "com.hyperion.css.common.CSSUserIF";
  
  /** The CSSAPIIF instance obtained from the CSSSystem */
  Object m_CSSAPIIF;
  /** The CSSAPIIF.authenticateToken method */
  Method m_CSSAPIIF_authenticateToken;
  /** The CSSUserIF.getLoginName method */
  Method m_CSSUserIF_getLoginName;
  
  /**
   * Wrapper class listing configuration of this filter
   */
  private static class Configuration
  {
    /** Flag indicating if the filter is enabled */
    public boolean m_bEnabled = false;
    /** Max number of bytes to read from POST requests. This value should 
     * be large enough to ensure form tokens aren't ignored (e.g. a common/small value is 1MB)
     */
    public int m_nMaxRequestBytes = (1024 * 1024);
    /** HTTP request param name which encapsulates the CSS session token */
    public String m_sTokenParamName = "sso_token";
    /** The location to store log files of the CSSSystem's API call execution. */
    public String m_sCSSLogFolder = System.getProperty("java.io.tmpdir");
    /** Flag indicating if the CSSURL should be used */
    boolean m_bUseCssUrl = false;
    /** The CSSURL which represents the CSS Repository URL (e.g. http://css.example:port/aps/CSS) for the provider. */
    public String m_sCSSURL;
    /** Flag indicating if the authschema variable should be set */
    public boolean m_bSetAuthSchema = false;    
    /** If the authschema variable is to be set, this is the value of authschema to set; Only valid when m_bSetAuthSchema is true. */ 
    public String m_sAuthSchemaName = "HyperionCSS";
    /** Name of the server/request variable to be set to the Hyperion/CSS user's login name. This value will always be set regardless of the value of m_bSetAuthSchema */
    public String m_sServerVariableName = "HSS_REMOTE_USER";
  }

  /**
   * Configuration reader class; Reads the configuration provided by an
   * AbstractConfig and returns the corresponding Configuration instance.
   */
  private static class ConfigReader extends AbstractConfigReader
  {
    /**
     * Reads the configuration of the HyperionCSSAuthenticatorFilter from the
     * given AbstractConfig.
     * @throws AbstractConfigException if the configuration couldn't be read
     */
   static public Configuration readConfiguration(AbstractConfig config)
      throws AbstractConfigException
   {
      ConfigReader reader = new ConfigReader();
      return reader._readConfiguration(config);
      
    }    
    public Configuration _readConfiguration(AbstractConfig config) throws AbstractConfigException
    {
      Configuration retval = new Configuration();
      // Read bEnabled
      {
        retval.m_bEnabled = getBooleanParam(config, enabledAttributeName, retval.m_bEnabled, false);
      }
      // Read request, CSS and token params
      {
        // Default is 1,048,576 bytes when MaxRequestBytes is absent.
        retval.m_nMaxRequestBytes = getIntParam(config, maxRequestBytesAttributeName, retval.m_nMaxRequestBytes, false);
        retval.m_bUseCssUrl = getBooleanParam(config, useCssUrlAttributeName, retval.m_bUseCssUrl, false);
        retval.m_sCSSLogFolder = getStringParam(config, cssLogFolderAttributeName, retval.m_sCSSLogFolder, false);
        retval.m_sCSSURL = getStringParam(config, cssURLAttributeName, null, false);
        retval.m_sTokenParamName = getStringParam(config, tokenParamNameAttributeName, retval.m_sTokenParamName, false);
        // Read authschema information
        retval.m_bSetAuthSchema = getBooleanParam(config, setAuthSchemaAttributeName, retval.m_bSetAuthSchema, false);
        retval.m_sAuthSchemaName = getStringParam(config, authSchemaNameAttributeName, retval.m_sAuthSchemaName, false);
        retval.m_sServerVariableName = getStringParam(config, serverVariableNameAttributeName, retval.m_sServerVariableName, false);
      }
      return retval;
    }
  }  
  
  public void init (FilterConfig fnconfig) throws ServletException
  {
    // If reading the configuration throws, m_config keeps its field default, which is disabled. In
    // that case doFilter passes every request straight through.
    try
    {
      // Read the configuration
      m_config = ConfigReader.readConfiguration(AbstractConfigLoader.createAbstractConfig(fnconfig, logger));
      // Returning before any Class.forName means the CSS library only has to be on the classpath
      // when the filter is enabled.
      if (!m_config.m_bEnabled)
      {
        // If the filter is disabled, don't bother initializing (all filter requests will move to the next chain element)
        return;
      }
      // Create CSSSystem
      Class CSSSystemClass = Class.forName(strCSSSystemClassName);
      Class CSSAPIIFClass = Class.forName(strCSSAPIIFClassName);
      Class CSSUserIFClass = Class.forName(strCSSUserIFClassName);
      m_CSSAPIIF_authenticateToken = CSSAPIIFClass.getMethod("authenticateToken", Map.class, String.class);
      m_CSSUserIF_getLoginName = CSSUserIFClass.getMethod("getLoginName");
      Object objCSSSystem;
      // With UseCssUrl true, CssURL must be set. A null or malformed value makes new URL throw,
      // and that lands in the catch below.
      if (m_config.m_bUseCssUrl)
      {
        Method getInstance = CSSSystemClass.getMethod("getInstance", Map.class, URL.class, String.class);
        // getInstance is static, so the invoke target is null.
        objCSSSystem = getInstance.invoke(null, new HashMap(), new URL(m_config.m_sCSSURL), m_config.m_sCSSLogFolder);
      }
      else
      {
        Method getInstance = CSSSystemClass.getMethod("getInstance", Map.class, String.class);
        objCSSSystem = getInstance.invoke(null, new HashMap(), m_config.m_sCSSLogFolder);
      }
      m_CSSAPIIF = CSSSystemClass.getMethod("getCSSAPI").invoke(objCSSSystem);
    }
    catch (Exception ex)
    {
      // Failures are logged, not rethrown, so the application still starts. If a failure happens
      // after Enabled was read as true, the CSS members stay null. Each token lookup in doFilter
      // then fails, is logged, and the request continues without the user variable.
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    }
  }
  
  public void doFilter(ServletRequest req, ServletResponse rsp, FilterChain chain) throws IOException, ServletException
  {
    if (!m_config.m_bEnabled)
    {
      chain.doFilter(req, rsp);
      return;
    }
    HttpServletRequest httpRequest = (HttpServletRequest)req;
    HttpServletRequest retRequest = httpRequest;
    try
    {
      // Get the query string if the method is GET or POST/x-www-form-urlencoded
      String strQueryString = null;
      {
        final String httpMethod = httpRequest.getMethod();
        // GET is matched case-insensitively. For POST, only form-urlencoded bodies are read;
        // startsWith also accepts "application/x-www-form-urlencoded; charset=UTF-8". Any other
        // method or content type leaves strQueryString null, and the request passes unchanged.
        if ("GET".equalsIgnoreCase(httpMethod))
        {
          // Use the query string
          strQueryString = httpRequest.getQueryString();
        }
        else if ("POST".equals(httpMethod) && req.getContentType() != null && req.getContentType().startsWith("application/x-www-form-urlencoded"))
        {
          // Read the request body and use it as the query string
          final ServletInputStream inStream;
          SAWHttpServletRequestWrapper wrapper;
          // A request already wrapped by an earlier filter is reused and rewound, not wrapped
          // twice. The body is read from its start, and retRequest stays the incoming request.
          if (httpRequest instanceof SAWHttpServletRequestWrapper)
          {
            wrapper = (SAWHttpServletRequestWrapper)httpRequest; 
            wrapper.resetInputStream();            
          }
          else
          {
            // With the default limit of 1,048,576 bytes, the wrapper gets a capacity of 1,114,112
            // bytes (1,048,576 + 65,536).
            inStream = httpRequest.getInputStream();
            // Provide a little space past the max bytes for re-reading        
            wrapper = new SAWHttpServletRequestWrapper(httpRequest, inStream, m_config.m_nMaxRequestBytes + 65536);
            // Update retRequest for chained filters
            retRequest = wrapper;
          }
          try
          {
            byte []buffer = wrapper.getBytes();
            // A null buffer leaves strQueryString null, so no token lookup happens. The body is
            // always decoded as UTF-8, whatever charset the Content-Type names.
            if (buffer != null)
            {
              // Generate a query string from the bytes read
              strQueryString = new String(buffer, "UTF-8");
            }
          }
          finally
          {
            // reset the input stream so that later readers see the whole body
            wrapper.resetInputStream();
          }
        }
      }
      if (strQueryString != null)
      {
        // Parse the query string as name-value pairs and
        // look up the SSO token.
        Map<String, String[]> queryInfo = HttpUtils.parseQueryString(strQueryString, "UTF-8");                    
        final String[] tokenValues = queryInfo.get(m_config.m_sTokenParamName);
        // When the token parameter repeats, only its first value is authenticated.
        if (tokenValues != null && tokenValues.length >= 1)
        {
          // Authenticate the token and get the user's login name
          final String token = tokenValues[0];
          final Object cssUser = authenticateToken(token);
          final String strUserName = getLoginName(cssUser);
          // Set the request variable if a username exists
          if (strUserName != null && strUserName.length() != 0)
          {
            // Get/set the server/request variable element
            @SuppressWarnings("unchecked")
            Map<String, String> variables = (Map<String, String>)retRequest.getAttribute("oracle.bi.ps.RequestVariablesAttributeName");
            // When no earlier component has created the variables map, a TreeMap is stored on the
            // request so later components read the same map.
            if (variables == null)
            {
              // Ensure the variable is not null
              variables = new TreeMap<String, String>();
              httpRequest.setAttribute("oracle.bi.ps.RequestVariablesAttributeName", variables);
            }
            // The user variable and AUTHSCHEMA are written only when the login name is non-empty.
            variables.put(m_config.m_sServerVariableName, strUserName);
            if (m_config.m_bSetAuthSchema)
            {
              // Set the AUTHSCHEMA server variable, if necessary
              variables.put("AUTHSCHEMA", m_config.m_sAuthSchemaName);
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure in parsing or token authentication is logged, and the request still continues
      // down the chain without the user variable.
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    }
    // Chain to next servlet in the list
    chain.doFilter(retRequest, rsp);
  }
  
  /**
   * Authenticates the given token, equivalent to the following call: 
   * return m_CSSAPIIF.authenticateToken(new HashMap(), token);
   * @param token Hyperion/CSS session token
   * @return user Hyperion/CSS user instance (implements com.hyperion.css.common.CSSUserIF)
   */
  Object authenticateToken(String token) throws Exception
  {
    // A fresh empty property map is passed on every call.
    return authenticateToken(new HashMap<String, Object>(), token);
  }
 
  /**
   * Authenticates the given token, equivalent to the following call: 
   * return m_CSSAPIIF.authenticateToken(props, token);
   * @param token Hyperion/CSS session token
   * @return user Hyperion/CSS user instance (implements com.hyperion.css.common.CSSUserIF)
   */
  Object authenticateToken(Map<String, Object> props, String token) throws Exception
  {
    return m_CSSAPIIF_authenticateToken.invoke(m_CSSAPIIF, props, token);
  }
  
  /**
   * @param user Hyperion CSS user instance (implements com.hyperion.css.common.CSSUserIF)
   * @return User's login name, equivalent to ((CSSUserIF)user).getLoginName();
   * @throws Exception if the reflective call fails
   */
  String getLoginName(Object user) throws Exception
  {
    return (String)m_CSSUserIF_getLoginName.invoke(user);
  }
  
  public void destroy()
  {      
  }
  
  /**
   * Holds the disabled defaults until init replaces it, and keeps them if reading fails.
   */
  Configuration m_config = new Configuration();
}
