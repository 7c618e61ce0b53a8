package com.garbeno.analytics.web.jaxwsutils.sessionscache;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;
import com.garbeno.analytics.utils.ConcurrentDoublyLinkedList;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import oracle.bi.web.jaxwsutils.BIPSSessionsCache;
import oracle.bi.web.jaxwsutils.BIPSSessionsCacheFactory;

/** Implements a cache of BIPS sessions.
 *  Can limit the maximum number of sessions that can be created through it
 *  and the number of concurrent users of a single session.
 */
class BIPSSessionsCacheImpl extends BIPSSessionsCache
{
    BIPSSessionsCacheFactory.SessionFactory m_factory;
    
    //A nested class so that it has access to enclosing instance members
    class SessionInfo
    {
            SessionInfo(BIPSSessionsCacheFactoryImpl.ServerInfo server, String sessionID) 
            {                
                m_sessionID = sessionID;
                m_ServerInfo = server;                
                m_nCreatedMls = System.currentTimeMillis();
                // The first keep-alive ping is due at half the idle lifetime. With the default 10
                // minute idle lifetime it falls 5 minutes after creation.
                m_nTimeToNextPingMls = m_nCreatedMls + m_config.m_nSessionIdleLifetimeMls  / 2;
            }


            /**
             * A session is usable only if it was created after its server last restarted and its
             * idle deadline has not passed. The deadline stays 0 until createHandle sets it.
             */
            public boolean canBeUsed(long nNowMls)
            {
                return 
                        m_nCreatedMls > m_ServerInfo.lastRestartedMls
                    && m_nMustBeUsedBeforeMls > nNowMls;                  
            }
            
            public void onHandleClosed(Exception e)
            {
                if (e != null)
                {
                    m_cacheFactory.onErrorWhileUsingSession(e, m_ServerInfo);
                }
                
                // A count below the limit means a slot is free again. getAndSet(null) lets only
                // one closer claim the maxed-out position, so the session is never put back into
                // m_Sessions twice.
                if (m_handlesCount.decrementAndGet() < m_config.m_nMaxConcurrentUsage)
                {
                    // We have place.
                    // Try to pull session back into circulation. Only add it back to the queue
                    // if it is still there.
                    Iterator<AtomicReference<SessionInfo>> it = m_placeInMaxedOutSessions.getAndSet(null);
                    if (it != null)
                    {                              
                        it.remove();
                        
                        // A fresh wrapper is used because the old one was nulled when the session
                        // left m_Sessions.
                        m_Sessions.push(new AtomicReference<SessionInfo> (this));
                    }              
                }        
            } 
            
            /** Creates a new handle for this session.
             *  Callers increase m_handlesCount before calling this.
             */
            public SessionHandle createHandle(long nNowMls)
            {
                SessionHandle handle = new SessionHandle();                
                
                //Remember the handle's position so that it can remove itself on close.
                Iterator<WeakReference<SessionHandle>> it = 
                        this.m_sessionHandles.addFirstReturnIterator(new WeakReference<SessionHandle> (handle));
                // Positions the iterator on the entry just added, so a later remove() deletes
                // exactly this handle's entry.
                it.next();
                
                handle.m_placeInSessionHandles = it;
                
                // Every new handle pushes the idle deadline a full idle lifetime past now.
                m_nMustBeUsedBeforeMls = nNowMls + m_config.m_nSessionIdleLifetimeMls;
                
                this.onJustPinged(nNowMls);
                
                return handle;
            }     
            
            public void dumpStats(PrintWriter out)
            {
                out.print("Created: ");out.print(this.m_nCreatedMls);
                out.print("; Must be used before: ");out.print(this.m_nMustBeUsedBeforeMls);
                out.print("; Time to next ping: ");out.print(this.m_nTimeToNextPingMls);
                out.print("; Handles count: ");out.print(this.m_handlesCount);
                out.print("; Id: ");out.print(m_sessionID);out.print(
                "; Cache: ");out.print(m_strName);
             }

            volatile long m_nMustBeUsedBeforeMls; //The session cannot be used after this time. Updated on use.
            volatile long m_nTimeToNextPingMls; //When to ping the session next.
            long m_nCreatedMls; //When the session was acquired.
            /**
             * Counts open handles plus usages reserved by getSession before createHandle or a
             * give-back.
             */
            AtomicInteger m_handlesCount = new AtomicInteger();
            final String m_sessionID; //Our own session ID.
            BIPSSessionsCacheFactoryImpl.ServerInfo m_ServerInfo; //Reference to info object for the Nq server which owns this session.
            /**
             * Null while the session is in m_Sessions. Holds its place in m_MaxedOutSessions
             * between the move and the first closer that reclaims it.
             */
            AtomicReference<Iterator<AtomicReference<SessionInfo>>> m_placeInMaxedOutSessions = new AtomicReference<Iterator<AtomicReference<SessionInfo>>>();
            /**
             * Weak references, so this list does not keep dropped handles alive.
             */
            ConcurrentDoublyLinkedList<WeakReference<SessionHandle>> m_sessionHandles = new ConcurrentDoublyLinkedList<WeakReference<SessionHandle>>();
            SessionHandle m_modelHandle; // A model session handle.
                        
            class SessionHandle implements BIPSSessionsCache.SessionHandle
            {
               public String getSessionID()
                {
                    return m_sessionID;
                }
    
                public void close()
                {
                    close(null);
                }

                public void close(Exception e)
                {
                    // A handle with no recorded position skips the list removal but still gives
                    // back its usage below.
                    if (this.m_placeInSessionHandles != null)
                    {
                        this.m_placeInSessionHandles.remove();
                    }
                    
                    onHandleClosed(e);
                }  
                
                //Position of this handle in m_sessionHandles.
                Iterator<WeakReference<SessionHandle>> m_placeInSessionHandles;
               
            }// SessionHandle
            
            public void onJustPinged(long now)
            {
                // Keeps the ping interval at half the idle lifetime from the last use or ping.
                m_nTimeToNextPingMls = now + m_config.m_nSessionIdleLifetimeMls  / 2;
            }
            
    }// Session info
    
    /**
     * Expired sessions wait here for logoff.
     */
    ConcurrentDoublyLinkedList<SessionInfo> m_SessionsToLogoff = new ConcurrentDoublyLinkedList<SessionInfo>();
    /**
     * Sessions offered for use. A wrapper nulled by atomicRemove* is dead and gets skipped by
     * iterators.
     */
    ConcurrentDoublyLinkedList<AtomicReference<SessionInfo>> m_Sessions = new ConcurrentDoublyLinkedList<AtomicReference<SessionInfo>>();
    /**
     * Sessions at the concurrency limit. They still count toward m_sessionsCounter.
     */
    ConcurrentDoublyLinkedList<AtomicReference<SessionInfo>> m_MaxedOutSessions = new ConcurrentDoublyLinkedList<AtomicReference<SessionInfo>>();
    BIPSSessionsCacheFactoryImpl m_cacheFactory;
    
    BIPSSessionsCacheFactory.SessionFactory m_sessionFactory;
    Map<String, String> m_additionalLogonParams;
    
    /**
     * The compare-and-set to null lets exactly one thread remove a given wrapper. Losers get false
     * and must not treat the session as theirs. The session count is left unchanged.
     */
    public static <T> boolean atomicRemoveKeepingCount(
            Iterator<AtomicReference<T>> it,
            AtomicReference<T> el,
            T expectedValue)
    {
        if (el.compareAndSet(expectedValue, null))
        {
            it.remove();            
            return true;
        }
        
        return false;
    }
    
    /**
     * Like atomicRemoveKeepingCount, but also releases the session's slot in the counter. Use it
     * when the session leaves the cache entirely.
     */
    public static <T> boolean atomicRemove(
            Iterator<AtomicReference<T>> it,
            AtomicReference<T> el,
            T expectedValue,
            AtomicInteger counter)
    {
        if (atomicRemoveKeepingCount(it, el, expectedValue))
        {
            counter.decrementAndGet();            
            return true;
        }
        
        return false;
    }
    
    @Override
    public BIPSSessionsCache.SessionHandle getSession() throws Exception
    {        
        //Retry every 100ms until the wait timeout is used up.
        int nMaxTries = Math.max(1, m_config.m_nWaitForSessionTimeoutMls / 100);
        
        for (int i = 0; i < nMaxTries; ++i)
        {            
            long now = System.currentTimeMillis();
            
            for (
                    Iterator<AtomicReference<SessionInfo>> sessionsIterator = m_Sessions.iterator();
                    sessionsIterator.hasNext();)
            {
                //Use atomic references so that we do not cause session leaks if there is an unexpected
                //exception.
                AtomicReference<SessionInfo> psessionInfoWrapper = sessionsIterator.next();
                
                // Skips entries the list yields as null.
                if (psessionInfoWrapper == null)
                {
                    continue;
                }

                SessionInfo pSessionInfo = psessionInfoWrapper.get();
                
                if (pSessionInfo == null)// The link is not empty but there is no session inside.
                {
                    continue;
                }
                
                // Try using the session            
                int nHandlesCount;
                // The increment in the branch below reserves a usage before the limit check, so
                // concurrent callers cannot all slip under the limit.
                if (!pSessionInfo.canBeUsed(now))
                {
                    //Session has expired.

                    //Remove the session from the cache, so that it is not offered for use anymore.
                    atomicRemove(sessionsIterator, psessionInfoWrapper, pSessionInfo, this.m_sessionsCounter);
                                
                    //Queue for logoff later.
                    this.m_SessionsToLogoff.add(pSessionInfo);
                    
                    // Get next.
                    continue;
                }
                else if ((nHandlesCount = pSessionInfo.m_handlesCount.incrementAndGet()) >= m_config.m_nMaxConcurrentUsage)
                {
                    //Remove the session from the cache. If successfully removed, move it to
                    //maxedOutSessions cache; it still counts as a session.
                    if (atomicRemoveKeepingCount(sessionsIterator, psessionInfoWrapper, pSessionInfo))
                    {
                        //Mark to be put back when room for connection is available.
                        Iterator<AtomicReference<SessionInfo>> maxedOutIterator  = m_MaxedOutSessions.addFirstReturnIterator(new AtomicReference<SessionInfo>(pSessionInfo));                    
                        // Positions the iterator on the new entry, so onHandleClosed's remove()
                        // deletes it.
                        maxedOutIterator.next();
                        pSessionInfo.m_placeInMaxedOutSessions.set(maxedOutIterator);
                        
                        //Get next.
                        if (nHandlesCount > m_config.m_nMaxConcurrentUsage)
                        {
                            //Give back the usage taken above; this may also put the session
                            //back into circulation.
                            pSessionInfo.onHandleClosed(null);                       
                            
                            // Reached only above the limit. At exactly the limit this thread took
                            // the last slot and falls through to use the session. For example,
                            // with a limit of 1 and a count going from 0 to 1, the session moves
                            // to the maxed-out list and is still returned.
                            continue;
                        }
                        // else FALL THROUGH to use the session.
                    }
                    else
                    {
                        //Another thread has just removed it. Give back the usage taken above.
                        pSessionInfo.onHandleClosed(null);
                        // Another thread won the removal, so this thread neither moves nor uses
                        // the session.
                        continue;
                    }
                }
                            
                // Use the session; m_handlesCount has already been increased above.
                return pSessionInfo.createHandle(now);            
                
                
            }//for cycle over all sessions.
         
            //We have not managed to use an existing session. 
            //If there are still resources then create a new session.    
            //Otherwise try again.
            SessionInfo pSessionInfo;
            // Only the last pass throws at the session limit. Earlier passes get null, sleep and
            // rescan.
            pSessionInfo = this.createSession(i >= nMaxTries - 1 /*on final try throw if cannot create new session*/);
            if (pSessionInfo != null)
            {
                // Reserves the usage before createHandle, as that method requires.
                pSessionInfo.m_handlesCount.incrementAndGet();
                SessionHandle h =  pSessionInfo.createHandle(now);
                
                //In this case the new session should be added at the end: it has the smallest use.
                m_Sessions.addLast(new AtomicReference<SessionInfo>(pSessionInfo));

                return h;
            }
            
            Thread.sleep(100); 
        }
        
        return null;
    }
    /** Removes all sessions from the cache and tries to log them off.
     */
    @Override
    public void shutdown()
    {
        //prevent new session creation.
        m_config.m_nMaxSessions = 0;
        // With m_nMaxSessions at 0, createSession throws, so getSession cannot refill the cache
        // during or after shutdown.
        m_config.m_nMaxSessionLifetimeMls = 0;
               
        // IDs are collected first, so logoff calls run only for sessions this thread actually
        // removed.
        List<String> lstLogoffList = new ArrayList<String> ();
        for (
                Iterator<AtomicReference<SessionInfo>> sessionsIterator = m_Sessions.iterator();
                sessionsIterator.hasNext();)
        {
            AtomicReference<SessionInfo> psessionInfoWrapper = sessionsIterator.next();
            SessionInfo pSessionInfo = 
                    psessionInfoWrapper.get();

            // Remove the session from the cache, so that it is not offered for use anymore.
            if (pSessionInfo != null && atomicRemove(sessionsIterator, psessionInfoWrapper, pSessionInfo, this.m_sessionsCounter))
            {
                lstLogoffList.add(pSessionInfo.m_sessionID );
            }
        }
        
        // A failed logoff is ignored so the remaining sessions still get logged off.
        for (String sessionID : lstLogoffList)
        {
           try
            {
                m_cacheFactory.logoff(sessionID);
            }
            catch (Exception e)
            {
            }
        }
    }
        
     BIPSSessionsCacheImpl(
            BIPSSessionsCacheFactory.SessionFactory sessionFactory,
            Map<String, String>  additionalLogonParams,
            AbstractConfig config,
            BIPSSessionsCacheFactoryImpl cacheFactory,
            String strName,
            Object globalListPos) throws AbstractConfigException
    {
        m_sessionFactory = sessionFactory;
        m_additionalLogonParams = additionalLogonParams;
        m_cacheFactory = cacheFactory;        
        m_GlobalListPos = globalListPos;
        m_strName = strName;
        
        m_config = ConfigReader.loadConfig(config);
        // The permit count caps concurrent calls into the session factory.
        m_SemaphoreForSessionCreation = new Semaphore(m_config.m_nMaxSimultaneousSessionCreations);
    }
     
     /** Creates a new session unless the session limit is reached.
      *  Returns null at the limit, or throws if throwOnLimit is set.
      */
     public SessionInfo createSession(boolean throwOnLimit) throws Exception
     {
         if (m_config.m_nMaxSessions == 0)
         {
             throw new Exception("Cannot create BIPS session. BIPS Sessions Cache is shutting down.");
         }
         
         // Reserves a slot before checking and rolls it back on overflow, so no lock is needed.
         // With the default 4096, the 4097th increment is undone.
         if (this.m_sessionsCounter.incrementAndGet() > m_config.m_nMaxSessions)
         {
             this.m_sessionsCounter.decrementAndGet();
             if (throwOnLimit) 
             {
                 throw new Exception("Cannot create BIPS session. Maximum session limit is reached.");
             }
             else
             {
                 return null;
             }
         }
         
         //Limit the number of simultaneous logons.
         m_SemaphoreForSessionCreation.acquire();
         
         try
         {
            String sessionID = 
                this.m_sessionFactory.createSession(this.m_additionalLogonParams);
                
            BIPSSessionsCacheFactoryImpl.ServerInfo serverInfo = this.m_cacheFactory.getServerInfoFromSessionID(sessionID);
            
            return new SessionInfo(serverInfo, sessionID);
         }
         catch (Exception e)
         {
             // Releases the reserved slot when logon fails. The semaphore permit is returned in
             // finally either way.
             this.m_sessionsCounter.decrementAndGet();
             throw e;
         }
         finally
         {
             m_SemaphoreForSessionCreation.release();
         }
     }
    
     public static class Config
     {
         public int m_nMaxConcurrentUsage = 1;
         /**
          * Volatile because shutdown writes it while other threads read it in createSession.
          */
         public volatile int m_nMaxSessions = 4096;
         /** Whether to keep idle sessions alive.
          */
         public boolean m_bKeepAlive = false;
         public int m_nMaxSessionLifetimeMls = 1*60*60*1000; 
         public int m_nSessionIdleLifetimeMls = 10*60*1000; 
         
         // Defines how long calls to this cache should wait
         // for a session to become available.
         public int m_nWaitForSessionTimeoutMls = 60*1000;
         
         public int m_nMaxSimultaneousSessionCreations = 16;
     }
     
     public static class ConfigReader extends AbstractConfigReader
     {
         public static Config loadConfig(AbstractConfig cfg) throws AbstractConfigException     
         {
             return new ConfigReader().readConfig(cfg);
         }
         
         private Config readConfig(AbstractConfig cfg) throws AbstractConfigException
         {
             Config config = new Config();
             
             config.m_nMaxConcurrentUsage = getIntParam(cfg, "oracle.bi.presentation.soap.bipssessionscache.MaxConcurrentUsage", config.m_nMaxConcurrentUsage, false);
             config.m_nMaxSessions = getIntParam(cfg, "oracle.bi.presentation.soap.bipssessionscache.MaxSessions", config.m_nMaxSessions, false);
             config.m_bKeepAlive = getBooleanParam(cfg, "oracle.bi.presentation.soap.bipssessionscache.KeepAlive", config.m_bKeepAlive, false);
             
             // Configured in minutes and stored in ms. The default goes back in as minutes:
             // 3600000 / 60000 = 60. A value of 0.5 gives 30000 ms, and fractional ms are
             // truncated.
             config.m_nMaxSessionLifetimeMls = (int)(
                     1000 * 60 *getDoubleParam(cfg, "oracle.bi.presentation.soap.bipssessionscache.MaxSessionLifetimeMin", config.m_nMaxSessionLifetimeMls / (1000 * 60), false));
             
             config.m_nSessionIdleLifetimeMls = (int)(
                     1000 * 60 *getDoubleParam(cfg, "oracle.bi.presentation.soap.bipssessionscache.IdleSessionLifetimeMin", config.m_nSessionIdleLifetimeMls / (1000 * 60), false));
             
             // Configured in seconds. The default 60000 ms goes in as 60.
             config.m_nWaitForSessionTimeoutMls = (int)(
                     1000 * getDoubleParam(cfg, "oracle.bi.presentation.soap.bipssessionscache.WaitForSessionTimeoutSec", config.m_nWaitForSessionTimeoutMls / (1000), false));
             
             config.m_nMaxSimultaneousSessionCreations = getIntParam(cfg, "oracle.bi.presentation.soap.bipssessionscache.MaxSimultaneousLogons", config.m_nMaxSimultaneousSessionCreations, false);
             
             return config;
         }
     }
    

    // Limits the number of simultaneous session creations.
    Semaphore m_SemaphoreForSessionCreation;
    AtomicInteger m_sessionsCounter = new AtomicInteger();    
    final Config m_config;
    final String m_strName;
    Object m_GlobalListPos = null; // Position in cache factory.
    
}
