/*
 * Routes each session request to a separate BIPSSessionsCacheImpl per server ID, building each one
 * lazily through the cache factory and keeping it in a concurrent map. getSession asks the factory
 * to pick a server, and getSessionWithServerHint uses the caller's ID; both then delegate to that
 * server's cache. Creation races are settled by putIfAbsent, and shutdown passes on to every cache
 * in the map.
 */
package com.garbeno.analytics.web.jaxwsutils.sessionscache;

import com.garbeno.analytics.utils.AbstractConfig;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import oracle.bi.web.jaxwsutils.BIPSSessionsCache;
import oracle.bi.web.jaxwsutils.BIPSSessionsCacheFactory;

/**Implementation of BIPSSessionsCache which tries to have a separate cache for each
 * NQ server.
 */
class BIPSSessionsCacheWithSessionAffinityImpl  extends BIPSSessionsCache
{

    /**
     * Keyed by server ID, or by "<default>" when no ID is given; the shown code only adds entries
     * and never removes them.
     */
    private ConcurrentSkipListMap<String, BIPSSessionsCacheImpl> m_serverToSessionsMap = new ConcurrentSkipListMap<String, BIPSSessionsCacheImpl>();
    BIPSSessionsCacheFactoryImpl m_cacheFactory;
    AbstractConfig m_config;
    String m_strName;
    BIPSSessionsCacheFactory.SessionFactory m_factory;
    
    
    BIPSSessionsCacheWithSessionAffinityImpl(
            BIPSSessionsCacheFactory.SessionFactory factory,
            AbstractConfig config,
            BIPSSessionsCacheFactoryImpl cacheFactory, 
            String strName)
    {
        m_cacheFactory = cacheFactory;        
        m_config = config;
        m_strName = strName;
        m_factory = factory;
    }

    @Override
    public BIPSSessionsCache.SessionHandle getSessionWithServerHint(String serverID) throws Exception
    {        
        return getOrCreateCacheForServer(serverID).getSession();        
    }

    @Override
    public BIPSSessionsCache.SessionHandle getSession() throws Exception
    {
        return getOrCreateCacheForServer(m_cacheFactory.pickServer()).getSession();
    }
    
    BIPSSessionsCacheImpl getOrCreateCacheForServer(String serverID) throws Exception
    {
        String key = serverID;
        // All null server IDs share one cache, whose sessions are created without a ForceServerID
        // parameter.
        if (serverID == null)
        {
            key = "<default>";
        }
        
        BIPSSessionsCacheImpl cache = m_serverToSessionsMap.get(key);
        
        if (cache == null)
        {
            String strName = m_strName;
            
            Map<String, String> additionalLogonParameters = null;
            if (serverID != null)
            {
                //Pin the sessions of this cache to the given server.
                additionalLogonParameters = new TreeMap<String, String>();
                additionalLogonParameters.put("ForceServerID", serverID);
                strName = strName + ". Cache for server " + serverID;
            }
            
            BIPSSessionsCacheImpl newCache = m_cacheFactory.createSimpleBIPSSoapCache(
                    m_factory,
                    additionalLogonParameters,
                    strName,
                    m_config);
            
            // Two threads can both miss the lookup and build a cache for the same key; putIfAbsent
            // keeps the first one stored, and the extra cache is shut down so that it refuses to
            // create sessions.
            cache = m_serverToSessionsMap.putIfAbsent(key, newCache);
            
            if (cache != null)
            {
                newCache.shutdown();            
            }
            else
            {
                cache = newCache;
            }
        }
        
        return cache;
    }

    @Override
    public void shutdown()
    {
        // Only the map's values are shut down; the entries stay, so later lookups return caches
        // that can no longer create sessions.
        for (BIPSSessionsCacheImpl cache : m_serverToSessionsMap.values())
        {
            cache.shutdown();
        }        
    }

}
