/*
 * Builds map-backed configs from the init parameters of a servlet, a filter or a servlet context,
 * each paired with the container's server info string. Each factory copies every parameter name
 * that has a non-null value into a TreeMap, so keys are held in sorted order, then wraps the map
 * in a MapBasedConfig.
 */
package com.garbeno.analytics.web.j2eeutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.MapBasedConfig;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Convenience class for AbstractConfig factories
 *
 */
public class ServletConfigFactory {

    public static AbstractConfig createConfig(ServletConfig config) {
        ServletContext ctx = config.getServletContext();
        // A servlet without a context yields null server info instead of throwing.
        String serverInfo = ctx == null ? null : ctx.getServerInfo();
        Map<String, String> map = new TreeMap<String, String>();
        Enumeration<?> en = config.getInitParameterNames();
        while( en.hasMoreElements())
        {
            String key = (String)en.nextElement();
            String value = config.getInitParameter(key);
            // A name whose lookup returns null is left out of the map rather than stored with a
            // null value.
            if(value != null)
            {
                map.put(key,value);
            }
        }
        return new MapBasedConfig(map, serverInfo);
    }

    public static AbstractConfig createConfig(FilterConfig config) {
        ServletContext ctx = config.getServletContext();
        // The filter variant uses the same null-context guard.
        String serverInfo = ctx == null ? null : ctx.getServerInfo();

        Map<String, String> map = new TreeMap<String, String>();
        Enumeration<?> en = config.getInitParameterNames();
        while( en.hasMoreElements())
        {
            String key = (String)en.nextElement();
            String value = config.getInitParameter(key);
            if(value != null)
            {
                map.put(key,value);
            }
        }
        return new MapBasedConfig(map, serverInfo);
    }

    /**
     * Based on init parameter for the servlet context
     */
    public static AbstractConfig createConfig(ServletContext ctx)
    {
        // ctx must be non-null, since its parameter names and server info are read directly.
        Map<String, String> map = new TreeMap<String, String>();
        Enumeration<?> en = ctx.getInitParameterNames();
        while( en.hasMoreElements())
        {
            String key = (String)en.nextElement();
            String value = ctx.getInitParameter(key);
            if(value != null)
            {
                map.put(key,value);
            }
        }
        return new MapBasedConfig(map, ctx.getServerInfo());
    }
}
