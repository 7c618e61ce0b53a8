package com.garbeno.analytics.web.integration;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigReader;
import com.garbeno.analytics.web.j2eeutils.AbstractConfigLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * oracle.bi.presentation.applcoresessionintegration.RemoteUserSource = 
 *  [REMOTE_USER_FROM_CONTAINER] | REMOTE_USER_FROM_HEADER
 * 
 * Param below is used only in case of RemoteUserSource=REMOTE_USER_FROM_HEADER
 * oracle.bi.presentation.applcoresessionintegration.RemoteUserHeader = <name_of_a_header>
 */
public class ApplCoreSessionIntegrationFilter implements Filter
{
  @SuppressWarnings("unused")
  private static class Config
  {
    private Config()
    {
    }
    
    public enum RemoteUserSource 
    {REMOTE_USER_FROM_CONTAINER, REMOTE_USER_FROM_HEADER};
    
    public String sAppsModeSysProperty = "oracle.fusion.appsMode";
    public boolean bEnabled = false;
    
    public String sPreferencesExtractorClassName 
                                 = "oracle.apps.fnd.applcore.common.prefs.PreferencesExtractor";
    public String sUserPreferencesInterfaceName
                                 = "oracle.apps.fnd.applcore.common.prefs.UserPreferences";
    
    public Map<String, String> additionalVariables = new TreeMap<String, String>();
    
    public java.util.Properties sessionAttrMapping = new java.util.Properties();
    
    public String sAuthSchemaServerVariable = "AUTHSCHEMA";
    public boolean bSendAuthSchema = true;
    public String sAuthSchema = "SSO-ATG";
    
    public Config.RemoteUserSource eRemoteUserSource = Config.RemoteUserSource.REMOTE_USER_FROM_CONTAINER;
    public String sRemoteUserHeader = "OAM_REMOTE_USER";
    
    public String sStateCookie = "ORA_BIPS_ATGKEY";
  }

  private static class ConfigReader extends AbstractConfigReader
  {
    /**
     * Accepts "true" in any case, or anything starting with T, t, Y, y or 1, such as "yes" or "1".
     * The caller must rule out null.
     */
    private static boolean isTrue(String sp)
    {
      return sp.equalsIgnoreCase("true") || 
             (sp.length() > 0 &&
             (sp.charAt(0) == 'T' ||
             sp.charAt(0) == 't' || 
             sp.charAt(0) == 'Y' ||
             sp.charAt(0) == 'y' || 
             sp.charAt(0) == '1'));
      
    }
    public static Config loadConfig(AbstractConfig abstractConfig, Logger logger) throws  ServletException
    {
      Config config = new Config();
      try 
      {
        config.sAppsModeSysProperty
            = getStringParam(abstractConfig, 
                             "oracle.bi.presentation.applcoresessionintegration.AppsModeSystemProperty", 
                             config.sAppsModeSysProperty, 
                             false);
        // Apps mode is read from a JVM system property, not from the filter configuration. Only
        // the property's name is configurable.
        String appsModeSP = System.getProperty(config.sAppsModeSysProperty);
        boolean bAppsMode = (null != appsModeSP) && isTrue(appsModeSP);
        
        if (hasParam(abstractConfig,  "oracle.bi.presentation.applcoresessionintegration.Enabled"))
        {
        // The filter runs only if the system property enables it;
        // the configuration parameter can then still disable it.
        config.bEnabled = bAppsMode
            && getBooleanParam(abstractConfig, 
                                "oracle.bi.presentation.applcoresessionintegration.Enabled", 
                                config.bEnabled, 
                                true);
        }
        else
          config.bEnabled = bAppsMode;
        // When disabled, the rest of the configuration is not read, and init skips the reflective
        // lookups.
        if (!config.bEnabled)
          return config;
        
        /////////////////////////////////////////////////////////////////////////////////////////
        config.sPreferencesExtractorClassName = getStringParam(
            abstractConfig, 
            "oracle.bi.presentation.applcoresessionintegration.PreferencesExtractor", 
            config.sPreferencesExtractorClassName, 
            false);
        
        config.sUserPreferencesInterfaceName = getStringParam(
            abstractConfig, 
            "oracle.bi.presentation.applcoresessionintegration.UserPreferences", 
            config.sUserPreferencesInterfaceName, 
            false);
        
        String addVarStr = abstractConfig.getConfigParam("oracle.bi.presentation.applcoresessionintegration.AdditionalServerVariables");
        if(addVarStr != null)
        {
          // Format is name=value pairs separated by ";". Each pair needs exactly one "=" and a
          // non-empty value. "a=b=c" and "a=" both fail, and so does an empty pair such as the one
          // in "a=b;;c=d".
          String[] variables = addVarStr.split(";");
          for(String var : variables)
          {
            String[] keyValue = var.split("=");
            if(keyValue.length != 2)
              throw new ServletException("Error in AdditionalServerVariables parameter format");
            
            config.additionalVariables.put(keyValue[0], keyValue[1]);
          }
        }
        
        String mappingFile = abstractConfig.getConfigParam("oracle.bi.presentation.applcoresessionintegration.SessionPropertyMappingFile");
        // An explicit file path replaces the bundled mapping resource; the two are never merged.
        // Keys are session property names and values are the request variable names they map to.
        if(mappingFile != null)
        {
          InputStream mapping = new FileInputStream(mappingFile);
          try { config.sessionAttrMapping.load(mapping); } finally { mapping.close(); }
        }
        else
        {
          InputStream stream = ConfigReader.class.getClassLoader().getResourceAsStream("com/garbeno/analytics/web/integration/ApplCoreSessionPropertyMapping.properties");
          try { config.sessionAttrMapping.load(stream); } finally { stream.close(); }
        }

        config.sAuthSchemaServerVariable = getStringParam(abstractConfig, 
            "oracle.bi.presentation.applcoresessionintegration.AuthSchemaServerVariable", 
            config.sAuthSchemaServerVariable, 
            false); 

        config.bSendAuthSchema = getBooleanParam(abstractConfig,
            "oracle.bi.presentation.applcoresessionintegration.SendAuthSchema", 
            config.bSendAuthSchema,
            false);
        config.sAuthSchema = getStringParam(abstractConfig, 
            "oracle.bi.presentation.applcoresessionintegration.AuthSchema", 
            config.sAuthSchema, 
            false);

        config.sStateCookie = getStringParam(abstractConfig, 
            "oracle.bi.presentation.applcoresessionintegration.StateCookie", 
            config.sStateCookie, 
            false); // Not mandatory (defaults to ATG's cookie)

          {
          // valueOf needs an exact, case-sensitive constant name. Any other value makes
          // initialization fail.
          config.eRemoteUserSource = Config.RemoteUserSource.valueOf(
                getStringParam(abstractConfig, 
                    "oracle.bi.presentation.applcoresessionintegration.RemoteUserSource", 
                    config.eRemoteUserSource.toString(), 
                    false));

          config.sRemoteUserHeader = getStringParam(abstractConfig, 
              "oracle.bi.presentation.applcoresessionintegration.RemoteUserHeader", 
              config.sRemoteUserHeader, 
              false);
              
        }
      }
      catch (Exception e)
      {
        throw new ServletException(e);
      }
      
      return config;
    }
  }
  
  /**
   * With the header source, this returns null when the header is absent, and that null is passed
   * on to getPreferences.
   */
  private String getRemoteUser(HttpServletRequest req)
  {
    String result = null;
    if (m_config.eRemoteUserSource == Config.RemoteUserSource.REMOTE_USER_FROM_CONTAINER)
      result = req.getRemoteUser();
    else
      result = req.getHeader(m_config.sRemoteUserHeader);
    
    return result;
  }
  
  public void doFilter(ServletRequest req, ServletResponse resp, javax.servlet.FilterChain chain) 
    throws IOException, ServletException
  {
    if (!m_config.bEnabled)
    {
      chain.doFilter(req, resp);
      return;
    }
    
    HttpServletRequest httpreq = (HttpServletRequest)req;
    
    // Exclude any requests which do not require to retrieve ApplCore preferences.
    
    if ("GET".equalsIgnoreCase(httpreq.getMethod()))
    {
      String qs = httpreq.getQueryString();
      // Matches a query string that begins with this word in any case; such GET requests skip the
      // preference lookup.
      if (qs != null && qs.toLowerCase().startsWith("cachestaticfiles"))
      {
        chain.doFilter(req, resp);
        return;
      }
    }
    
    try 
    {
      // Get the cache key out of the state cookie.
      String ckey = null;
      Cookie[] cookies = httpreq.getCookies();
      if (cookies != null)
      {
        // No break, so when several cookies share the name, the last one wins. The cookie array
        // and the key may both be null here.
        for (Cookie cookie : cookies)
          if (cookie.getName().equals(m_config.sStateCookie))
            ckey = cookie.getValue();
      }
      
      if (checkPrefsUpdateRequired(cookies, ckey))
      {
        Object prefs = getPreferences(cookies, getRemoteUser(httpreq));
        if (prefs == null)
        {
          // No variables and no cookie are set, so the next request finds no usable key and
          // fetches again.
          m_logger.log(Level.WARNING, "No preferences retrieved from ApplCore prefs API. Call to fetch prefs will be repeated on the next request into the system.");
        }
        else
        {
          String cacheKey = getCacheKey(prefs);
          // The variables are still applied below, but no state cookie is issued.
          if (cacheKey == null)
            m_logger.log(Level.WARNING, "ApplCore prefs API returned null cache key. Call to fetch prefs will be repeated on the next request into the system.");
          
          Map<String, String> sessionProps = getSessionProperties(prefs);
          if(m_logger.isLoggable(Level.FINEST))
            m_logger.log(Level.FINEST, "Preferences from ApplCore session: {0}", sessionProps.toString());
          
          Map<String, Object> reqVars = (Map<String, Object>) httpreq.getAttribute("oracle.bi.ps.RequestVariablesAttributeName");
          
          if(reqVars == null)
          {
            reqVars = new TreeMap<String, Object>();
            httpreq.setAttribute("oracle.bi.ps.RequestVariablesAttributeName", reqVars);
          }
          
          // Additional variables are applied first. Mapped session properties with the same name
          // then override them, and the auth schema variable is put last and overrides both.
          if(!m_config.additionalVariables.isEmpty())
          {
            // apply additional variables from parameters
            reqVars.putAll(m_config.additionalVariables);
          }
          
          for(Iterator props=sessionProps.entrySet().iterator();props.hasNext();)
          {
            Map.Entry entry = (Map.Entry)props.next();
            // Properties with null values, and keys absent from the mapping, never reach the
            // request variables.
            if (entry.getValue() != null) 
            {
              String mapped = (String) m_config.sessionAttrMapping.get(entry.getKey());
              if(mapped != null)
                reqVars.put(mapped, entry.getValue());
            }
          }
          if(m_config.bSendAuthSchema)
          {
            reqVars.put(m_config.sAuthSchemaServerVariable, m_config.sAuthSchema);
          }
          
          if(m_logger.isLoggable(Level.FINEST))
            m_logger.log(Level.FINEST, "Total set of variables: {0}", reqVars.toString());
          
          if (cacheKey != null) 
          {
            m_logger.log(Level.FINEST, "ApplCore Prefs Cache Key: {0}", cacheKey);
            Cookie c = new Cookie (m_config.sStateCookie, cacheKey);
            // Scoped to this web application's context path.
            c.setPath(httpreq.getContextPath());
            
            List<Cookie> additionalCookies = (List<Cookie>)httpreq.getAttribute("oracle.bi.ps.AdditionalCookies");
            if(additionalCookies == null)
            {
              additionalCookies = new ArrayList<Cookie>();
              httpreq.setAttribute("oracle.bi.ps.AdditionalCookies", additionalCookies);
            }
            
            additionalCookies.add(c);
          }
        }
      }
      // Also inside the try, so an exception from downstream that is neither a ServletException
      // nor an IOException is wrapped as well.
      chain.doFilter(req, resp);
      
    } 
    catch (ServletException se)
    {
      throw se;
    } 
    catch (IOException e)
    {
      throw e;
    } 
    catch (Exception e)
    {
      // Reflective calls report exceptions from the extractor this way, wrapped in an
      // InvocationTargetException.
      throw new ServletException (e);
    }
  }
  
  public void init (FilterConfig filterConfig) throws ServletException
  {
    Logger logger = Logger.getLogger("saw.init.integration.applcoresession.filter");
    m_logger = Logger.getLogger("saw.integration.applcoresession.filter");
    
    AbstractConfig abstractConfig = 
      AbstractConfigLoader.createAbstractConfig(filterConfig, logger);
    m_config = ConfigReader.loadConfig(abstractConfig, logger);
    
    // The Method fields stay null here. doFilter returns before using them whenever the filter is
    // disabled.
    if (!m_config.bEnabled) return;
    
    try 
    {
      Class c = Class.forName(m_config.sPreferencesExtractorClassName);
      // getMethod finds only public methods, so both methods must be public in the extractor class
      // and take exactly these parameter types.
      m_checkPrefsUpdateRequiredMethod = c.getMethod("checkPrefsUpdateRequired", Cookie[].class, String.class);
      m_getPreferencesMethod = c.getMethod("getPreferences", Cookie[].class, String.class);
      
      Class prefsInterface = Class.forName(m_config.sUserPreferencesInterfaceName);
      m_getCacheKey = prefsInterface.getMethod("getCacheKey");
      m_getSessionProperties = prefsInterface.getMethod("getSessionProperties");
    }
    catch (Exception e)
    {
    throw new ServletException (e);
    }
  }

  public void destroy()
  {
  }
  
  private boolean checkPrefsUpdateRequired(Cookie[] cookies, String cacheKey) throws Exception
  {
    // Invoked with a null target, so this method and getPreferences must be static.
    return ((Boolean)m_checkPrefsUpdateRequiredMethod.invoke(null, new Object[]{cookies, cacheKey})).booleanValue();
  }
  
  private Object getPreferences(Cookie[] cookies, String userName) throws Exception
  {
    return m_getPreferencesMethod.invoke(null, new Object[]{cookies, userName});
  }
  
  private String getCacheKey (Object obj) throws Exception 
  {
    return (String) m_getCacheKey.invoke(obj);
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> getSessionProperties(Object obj) throws Exception 
  {
    return (Map<String, String>) m_getSessionProperties.invoke(obj);
  }
  
  private Logger m_logger = null;
  private Config m_config = null;
  
  Method m_checkPrefsUpdateRequiredMethod;
  Method m_getPreferencesMethod;
  Method m_getCacheKey;
  Method m_getSessionProperties;
}
