/*
 * Requests whose URL contains "/res/", unless they go through the context's saw.dll path, have
 * their first version segment (the configured prefix, then non-slash characters, then a slash) cut
 * from the URI and are forwarded to a static-resource servlet; all other requests pass down the
 * chain unchanged. init must run before doFilter, since it reads the prefix and servlet name from
 * config, probes the servlet context when no name is configured, and compiles the pattern that
 * each request wrapper reads.
 */
package com.garbeno.analytics.web.integration;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.web.j2eeutils.AbstractConfigLoader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Filter to strip the version prefix from static resource URLs and forward the request to the
 * app server's static resource servlet.
 */
public class URLRewriteFilter implements Filter {
    /**
     * Config parameter naming the prefix for version prefixed static resources.
     */
    private static final String strResourceVersionPrefix = "oracle.bi.presentation.urlrewrite.versionprefix";
    /**
     * Config parameter naming the static servlet
     */
    private static final String strStaticServlet = "oracle.bi.presentation.urlrewrite.staticservlet";

    /**
     * Known static servlet names for various app servers
     */
    private static final String strDefaultServletName = "default";
    /**
     * Probed in declaration order after "default" when the config names no static servlet.
     */
    private static final String strResinServletName = "resin-file";
    private static final String strWeblogicServletName = "FileServlet";
    private static final String strWebsphereServletName = "SimpleFileServlet";


    /**
     * Matched anywhere in the request URL, not only directly after the context path.
     */
    private static final String strRes = "/res/";
    private static final String strSawDll = "/saw.dll/";

    /**
     * Kept when the config value is null or empty; otherwise init replaces it.
     */
    private String m_sVersionPrefix = "v-";
    /**
     * Built in init as prefix + "[^/]+/", so the default gives "v-[^/]+/"; the prefix is not
     * quoted, so regex metacharacters in it act as regex.
     */
    private String m_sVersionPattern;

    private Pattern m_tPattern;

    /**
     * After a successful init this always holds a name, even when no servlet by that name answered
     * the probe.
     */
    private String m_StaticServletName;

    /**
     * Private reference to the filter config which is used to derive the servlet context
     */
    private FilterConfig m_tFilterConfig;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // The cast assumes the filter only sees HTTP requests.
        HttpServletRequest httpRequest =(HttpServletRequest)request;
        String strPrefixedUrl = httpRequest.getRequestURL().toString();
        String strContextPath = httpRequest.getContextPath();

        // Determine if remapping is required.
        // Resource urls served through the saw.dll servlet are left alone.

        if (strPrefixedUrl.contains(strRes) &&
            !strPrefixedUrl.contains(strContextPath + strSawDll)) {

            // The wrapper derives every path from the normalized URI; for
            // "/ctx/res/v-123/img/a.png" it reports URI "/ctx/res/img/a.png" and servlet path
            // "/res/img/a.png".
            HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(httpRequest) {

                @Override
                public String getServletPath() {
                    // replaceFirst treats the context path as a regex and removes its first match;
                    // an empty context path leaves the URI unchanged.
                    return getRequestURI().replaceFirst(getContextPath(), "");
                }

                @Override
                public StringBuffer getRequestURL() {
                    // only the URI part, after the host and port, carries the version
                    String strPrefixedUrl = httpRequest.getRequestURL().toString();
                    String strNormalizedUrl = strPrefixedUrl.substring(0, strPrefixedUrl.length() - httpRequest.getRequestURI().length()) + getRequestURI();
                    return new StringBuffer(strNormalizedUrl);
                }

                @Override
                public String getRequestURI() {
                    String strPrefixedUri = httpRequest.getRequestURI();
                    // Only the first match is removed; a URI with no version segment comes back as
                    // it was.
                    String strNormalizedUri = m_tPattern.matcher(strPrefixedUri).replaceFirst("");
                    return strNormalizedUri;
                }

            };

            // First, attempt to forward to the appserver servlet for static resources
            RequestDispatcher dispatcher = m_tFilterConfig.getServletContext().getNamedDispatcher(m_StaticServletName);
            // getNamedDispatcher returns null when the context has no servlet with that name.
            if (dispatcher == null) {
                // Try and forward to root servlet
                dispatcher = httpRequest.getRequestDispatcher("/");
                if (dispatcher == null) {
                    // fallback
                    chain.doFilter(request, response);
                    return;
                }
            }

            // The forward gets the wrapper, so the target servlet resolves the path without the
            // version segment.
            dispatcher.forward(wrapper, response); 
        } else {            
            chain.doFilter(request, response);
        }
    }

    /**
     * Initialize the filter by retrieving the filter config
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        final Logger logger = Logger.getLogger("saw.init.URLRewriteFilter");
        // Created outside the try, so exceptions here reach the container without being wrapped.
        final AbstractConfig tConfig = AbstractConfigLoader.createAbstractConfig(filterConfig,logger);
        this.m_tFilterConfig = filterConfig; 
        try {
           String strVersionPrefix =  tConfig.getConfigParam(strResourceVersionPrefix);
                // An empty value counts as missing.
                if(strVersionPrefix==null || strVersionPrefix.length()==0){
                    logger.log(Level.WARNING,"Resource Version Prefix not found. using default " + m_sVersionPrefix);
                }else{
                    m_sVersionPrefix = strVersionPrefix;
                    logger.log(Level.WARNING,"Resource Version Prefix from Config " + m_sVersionPrefix);
                }

                String strStaticServletName = tConfig.getConfigParam(strStaticServlet);
                if(strStaticServletName == null || strStaticServletName.length() == 0) {
                    logger.log(Level.WARNING,"Static Servlet Name not found from config");
                    // Look through the known servlet names to try and find one we can use..
                    ServletContext tContext = m_tFilterConfig.getServletContext();
                        // The first name with a dispatcher wins; order matters if several servlets
                        // exist.
                        if (tContext.getNamedDispatcher(strDefaultServletName) != null) {
                            m_StaticServletName = strDefaultServletName;
                        }else if (tContext.getNamedDispatcher(strResinServletName) != null) {
                            m_StaticServletName = strResinServletName;
                        }else if (tContext.getNamedDispatcher(strWeblogicServletName) != null) {
                            m_StaticServletName = strWeblogicServletName;
                        }else if (tContext.getNamedDispatcher(strWebsphereServletName) != null) {
                            m_StaticServletName = strWebsphereServletName;
                        }else {//set the default to weblogic
                            // Chosen even without a dispatcher, so doFilter then falls back to the
                            // "/" dispatcher.
                            m_StaticServletName = strWeblogicServletName;
                            logger.log(Level.WARNING,"Default Servlet not found..fallback to FileServlet(weblogic)" +
                                    " You can specify the default servlet in web.xml as init param oracle.bi.presentation.urlrewrite.staticservlet for URLRewriteFilterx");
                        }

                }else {
                    m_StaticServletName = strStaticServletName;
                    logger.log(Level.WARNING,"Using Default Static Servlet From Config ");
                }

        }catch(Exception e) {
            // Any failure while reading config becomes a ServletException, so the container sees
            // init fail.
            throw new ServletException(e);
        }

         logger.log(Level.WARNING,"Default Static Servlet is " + m_StaticServletName);
        // Built after the try so a missing config value still yields a pattern from the default
        // prefix.
        m_sVersionPattern = m_sVersionPrefix + "[^/]+" + "/";
        m_tPattern = Pattern.compile(m_sVersionPattern);
         logger.log(Level.INFO,"Resource Version Pattern is " + m_sVersionPattern);

    }

    /**
     * The filter holds nothing that needs releasing.
     */
    public void destroy() {
    }
}
