/*
 * Builds the connection pools for one configuration and, when there are two or more, a load
 * balancer over them. Endpoints come from an external configuration resolver, from a host list
 * parameter, or, if neither yields any, from the base pool config alone. The callback form of the
 * resolver only registers ConfigChangeNotificationBridge; that bridge rebuilds pools and a
 * balancer on each external change. Otherwise the finished ConnectionPoolsImpl is returned, or
 * handed to configurationChangedCallback when one is given. Pools are always obtained through
 * ConnectionPoolRegistry and collected in a TreeMap keyed by host-and-port id.
 */
package com.garbeno.analytics.web.sawconnect.loadbalance;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.web.sawconnect.ConnectionPool;
import com.garbeno.analytics.web.sawconnect.ConnectionPoolConfig;
import com.garbeno.analytics.web.sawconnect.ConnectionPoolConfigReader;
import com.garbeno.analytics.web.sawconnect.ConnectionPoolRegistry;
import com.garbeno.analytics.web.sawconnect.base.ConnectionPoolFactoryBase;
import com.garbeno.analytics.web.sawconnect.base.LoadBalancerBase;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class concrete implementation for ConnectionPool Factory
 * Its responsibilities include getting/manipulating config data
 * plus then construct ConnectionPools as desired object.
 */

public class ConnectionPoolFactoryImpl extends ConnectionPoolFactoryBase
{
    /**
     * Pool set that also carries the pool config it was built from. The stored config is the one
     * from cloneMe, not the caller's instance, because the factory keeps overwriting the default
     * host and port of the instance it passes in.
     */
    public static class ConnectionPoolsImpl extends ConnectionPoolFactoryBase.ConnectionPools
    {
        public ConnectionPoolsImpl(Map map, LoadBalancerBase loadbalancer, ConnectionPoolConfig config)
        {
            super(map, loadbalancer);
            m_conPoolConfig = config.cloneMe();
        }
        
        public ConnectionPoolConfig m_conPoolConfig;
    }

    /**
     * Delegates to constructConnectionPoolsImpl. This method returns nothing, so built pools reach
     * callers through configurationChangedCallback.
     */
    public void constructConnectionPools
    (
        AbstractConfig config, 
        ExternalConfigurationThroughCallback resolver,
        ConnectionPoolRegistry connectionPoolRegistry,
        ConfigurationChangeNotificationCallback configurationChangedCallback
    )
    throws AbstractConfigException
    {
        constructConnectionPoolsImpl(config, resolver, connectionPoolRegistry, configurationChangedCallback);
    }

    /**
     * Loads the factory class named by loadbalance.configurationproviderfactory, or a fixed
     * default class when that parameter is absent. A missing default class gives null, meaning no
     * external configuration; a missing configured class throws ClassNotFoundException.
     * createInstance(AbstractConfig, String) is invoked with a null target, so it must be static.
     */
    public ExternalConfigurationThroughCallback getDefaultExternalConfiguration(AbstractConfig config, String hostnameOrNullIfNotSpecifiedInConfig) throws Exception
    {
        Class externalConfigurationFactoryClass = null;
        if (config.getConfigParam("loadbalance.configurationproviderfactory") == null) {
            try {
                externalConfigurationFactoryClass = Class.forName("com.garbeno.analytics.mad.MadExternalConfigurationFactory");
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        else {
            externalConfigurationFactoryClass = Class.forName(config.getConfigParam("loadbalance.configurationproviderfactory"));
        }
        Method method = externalConfigurationFactoryClass.getMethod("createInstance", new Class[]{AbstractConfig.class, String.class});
        return (ExternalConfigurationThroughCallback) method.invoke(null, new Object[]{config, hostnameOrNullIfNotSpecifiedInConfig});
    }

    private ConnectionPools constructConnectionPoolsImpl
    (
        AbstractConfig config,
        ExternalConfiguration resolver,
        ConnectionPoolRegistry connectionPoolRegistry,
        ConfigurationChangeNotificationCallback configurationChangedCallback
    )
    throws AbstractConfigException
    {
        try {
            String textparam = config.getConfigParam("loadbalance.enablenotifications");
            // Notifications stay on unless the parameter is "false", "no" or "0" in any case; an
            // absent parameter means on, and "No" turns them off.
            boolean enableNotifications = !(textparam!=null&&(textparam.equalsIgnoreCase("false")||textparam.equalsIgnoreCase("no")||textparam.equalsIgnoreCase("0")));
    
            ConnectionPoolConfig conPoolConfig = new ConnectionPoolConfigReader().readConnectionPoolConfig(config);
    
            LoadBalancerBase loadBalancer = null;
            Map connectionPoolMap = new TreeMap();
            // A DirectExternalConfiguration fills the map now, and the host list below still adds
            // to it. Any other resolver gets a bridge and the method returns null, since pools
            // arrive later through that bridge.
            if (enableNotifications && resolver != null) {
                if (resolver instanceof DirectExternalConfiguration){
                    ExternalConfigurationConnectionPoolConfig cfg = ((DirectExternalConfiguration)resolver).getExternalConfiguration(config);
                    getConnectionPools(conPoolConfig, cfg, connectionPoolRegistry, connectionPoolMap);
                }
                else {
                    // A resolver that is neither kind fails this cast, and the catch below wraps
                    // the ClassCastException in AbstractConfigException.
                    ExternalConfigurationThroughCallback externalConfigurationThroughCallback = (ExternalConfigurationThroughCallback) resolver;
                    LoadBalancerImplConfig lbConfig = new LoadBalancerImplConfigReader().readLBConfig(config);
                    externalConfigurationThroughCallback.setCallback(config, new ConfigChangeNotificationBridge(configurationChangedCallback, conPoolConfig, connectionPoolRegistry, lbConfig));
                    return null;
                }
            }
            // The capitalised parameter name wins; the lowercase name is only read when it is
            // absent.
            String sawservers = config.getConfigParam("oracle.bi.presentation.Sawservers");
            if (sawservers==null) {
                sawservers = config.getConfigParam("oracle.bi.presentation.sawservers");
            }
            if (sawservers != null) {
                // Adjacent separators give empty tokens, which the loop skips.
                String[] hosts = sawservers.split("[ ;,\r\n\t]");
  
                // Group 1 is a bracketed address or a run of non-colon characters, and group 3 is
                // an optional numeric port. "h1:9800" gives host h1, port 9800; "[::1]:8000" gives
                // host [::1]; "a:b" does not match and is used whole with port 9710.
                Pattern pattern = Pattern.compile("(\\[.*\\]|[^:]+)(:([0-9]+))?"); //TODO - proper management of colon inside of ipv6 address
                for (int i=0; i<hosts.length; i++) {
                    if (hosts[i]==null || hosts[i].length()==0) continue;
    
                    Matcher matcher = pattern.matcher(hosts[i]);
                    if (matcher.matches()) {
                        int nPort = 9710;
                        // A digit run too large for int throws NumberFormatException, which is
                        // wrapped below.
                        if (matcher.group(3)!=null) nPort = Integer.parseInt(matcher.group(3));
                        // One config object is reused per host, with its default host and port
                        // overwritten before each registry lookup. Hosts giving the same
                        // host-and-port id replace each other in the map.
                        conPoolConfig.m_nDefaultPort = nPort;
                        conPoolConfig.m_strDefaultHost = matcher.group(1);
    
                        ConnectionPool connectionPool = connectionPoolRegistry.getConnectionPool(conPoolConfig);
                        connectionPoolMap.put(connectionPool.getHostAndPortId(), connectionPool);
                    }
                    else {
                        conPoolConfig.m_nDefaultPort = 9710;
                        conPoolConfig.m_strDefaultHost = hosts[i];
                        ConnectionPool connectionPool = connectionPoolRegistry.getConnectionPool(conPoolConfig);
                        connectionPoolMap.put(connectionPool.getHostAndPortId(), connectionPool);
                    }
                }
            }
 
            // With no endpoints from any source, one pool is made from the base config's own
            // default host and port.
            if (connectionPoolMap.size()==0) {
                ConnectionPool connectionPool = connectionPoolRegistry.getConnectionPool(conPoolConfig);
                connectionPoolMap.put(connectionPool.getHostAndPortId(), connectionPool);
            }
            
            // A single pool needs no balancing, so loadBalancer stays null.
            if (connectionPoolMap.size()>1) {
                LoadBalancerImplConfig lbConfig = new LoadBalancerImplConfigReader().readLBConfig(config);
                loadBalancer = new LoadBalancerImpl(connectionPoolMap, lbConfig);
            }
            
            ConnectionPoolsImpl result = new ConnectionPoolsImpl(connectionPoolMap, loadBalancer, conPoolConfig);
            if (configurationChangedCallback == null)  {
                return result;
            }
            configurationChangedCallback.onConfigurationChanged(result);
            return null;
        }
        catch (AbstractConfigException e){
            throw e;
        }
        catch (Exception e){
            throw new AbstractConfigException(e);
        }
    }

    /**
     * Writes go to the instance from cloneMe, so baseConfig keeps its host, port and SSL settings.
     * The external SSL config applies to every endpoint, and a null endpoint array leaves the map
     * unchanged.
     */
    private static void getConnectionPools
    (
        ConnectionPoolConfig baseConfig,
        ExternalConfigurationConnectionPoolConfig cfg,
        ConnectionPoolRegistry connectionPoolRegistry,
        Map connectionPoolMap
    )
    throws Exception
    {
        ConnectionPoolConfig conPoolConfig = baseConfig.cloneMe();
        conPoolConfig.m_sslConfig = cfg.m_sslConfig;
        if (cfg.m_endpoints != null) {
            for (int i=0; i<cfg.m_endpoints.length; i++) {
                ClientConnection clientConnection = cfg.m_endpoints[i];
                conPoolConfig.m_nDefaultPort = clientConnection.m_port;
                conPoolConfig.m_strDefaultHost = clientConnection.m_strHost;
                ConnectionPool connectionPool = connectionPoolRegistry.getConnectionPool(conPoolConfig);
                connectionPoolMap.put(connectionPool.getHostAndPortId(), connectionPool);
            }
        }
    }

    /**
     * Holds what the callback path needs to rebuild pools on each external change. It uses only
     * the external endpoints, with no host-list entries and no single-pool fallback, so an empty
     * endpoint list gives an empty map.
     */
    private static class ConfigChangeNotificationBridge implements ExternalConfigurationChangeCallback {
        private ConfigurationChangeNotificationCallback m_callback;
        ConnectionPoolConfig m_baseConfig;
        ConnectionPoolRegistry m_registry;
        LoadBalancerImplConfig m_lbCfg;
        
        public ConfigChangeNotificationBridge(ConfigurationChangeNotificationCallback callback, ConnectionPoolConfig baseConfig, ConnectionPoolRegistry connectionPoolRegistry, LoadBalancerImplConfig lbCfg) {
            m_callback = callback;
            m_baseConfig = baseConfig;
            m_registry = connectionPoolRegistry;
            m_lbCfg = lbCfg;
        }

        public void onConfigurationChanged(ExternalConfigurationConnectionPoolConfig config) throws Exception
        {
            // A fresh map per change, so endpoints dropped from the external config drop out of
            // the result.
            Map connectionPoolMap = new TreeMap();
            getConnectionPools(m_baseConfig, config, m_registry, connectionPoolMap);

            LoadBalancerBase loadBalancer = null;
            if (connectionPoolMap.size()>1) {
                loadBalancer = new LoadBalancerImpl(connectionPoolMap, m_lbCfg);
            }
            ConnectionPoolsImpl result = new ConnectionPoolsImpl(connectionPoolMap, loadBalancer, m_baseConfig);
            m_callback.onConfigurationChanged(result);
        }
    }
}
