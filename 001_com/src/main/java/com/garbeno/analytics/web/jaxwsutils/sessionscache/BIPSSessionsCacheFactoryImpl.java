/*
 * Creates session caches for a SOAP session service and maintains their sessions with a periodic
 * housekeeping task. The constructor finds the service's keepAlive(List) and logoff(String)
 * methods by reflection, plus pickServer on the invocation handler when the service is a dynamic
 * proxy, and starts a daemon timer that calls doHousekeeping. Caches registered through
 * createSimpleBIPSSoapCache sit in a shared concurrent list by weak reference. Each housekeeping
 * pass collects sessions to log off and sessions to ping grouped by server, sends pings in
 * batches, then logs off the collected IDs. Per-server records kept in a concurrent map note when
 * an error last showed a session invalid.
 */
package com.garbeno.analytics.web.jaxwsutils.sessionscache;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;
import com.garbeno.analytics.utils.ConcurrentDoublyLinkedList;
import com.garbeno.analytics.utils.TextUtils;
import com.garbeno.analytics.web.sawconnect.base.LoadbalancerKeyFinder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bi.web.jaxwsutils.BIPSSessionsCache;
import oracle.bi.web.jaxwsutils.BIPSSessionsCacheFactory;

class BIPSSessionsCacheFactoryImpl extends BIPSSessionsCacheFactory
{
	/**
	 * Once a server's pending ping list reaches 16 sessions it is sent during the scan instead of
	 * at the end of the pass.
	 */
	private static final int MAX_NUMBER_SESSIONS_TO_PING = 16;

	public static class Config
	{
		/**
		 * A value of zero or less means the constructor schedules no housekeeping task.
		 */
		public long m_lHousekeepingPeriodMls = 15000;
		/**
		 * readConfig combines the masks of the configured levels with bitwise OR; NONE adds no
		 * bits.
		 */
		public static enum PerfReportingLevel
		{
			NONE(0), // nothing is reported
			SESSIONS(1), // basic status of the sessions, count of free/occupied, stats per session/temp sessions and so on.
			HANDLES(2); // per session list of acquired handles and time when operation start

			public int mask;

			PerfReportingLevel(int _mask)
			{
				mask = _mask;
			}

		}

		/**
		 * For example, configuring SESSIONS and HANDLES gives 1 | 2 = 3.
		 */
		int nReportingLevel = PerfReportingLevel.NONE.mask;
	}

	/**
	 * Picks server using Load balancer. Only applies to a SOAPInterface implementation.
	 * Executed through reflection. If anything goes bad, null will be returned,
	 * and server will be picked through other means.
	 */
	public String pickServer() 
	{
		try
		{
			// Set only when the service object is a java.lang.reflect.Proxy whose handler has a
			// public no-argument pickServer; otherwise null.
			if (m_SessionService_pickServer == null)
				return null;
			// Invoked on the invocation handler itself, not on the proxy; a non-String result
			// throws ClassCastException, which is caught below.
			return ((String)m_SessionService_pickServer.invoke(m_SOAPInterfaceProxy));
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	
	
	public static class ConfigReader extends AbstractConfigReader
	{
		public static Config loadConfig(AbstractConfig cfg) throws AbstractConfigException
		{
			return (new ConfigReader()).readConfig(cfg);
		}

		private Config readConfig(AbstractConfig cfg) throws AbstractConfigException
		{
			Config config = new Config();

			final String sLocation = "oracle.bi.presentation.soap.bipssessionscache";
			// Read in seconds as a double with the default converted to seconds (15000 / 1000 =
			// 15), then scaled to milliseconds; e.g. 2.5 gives 2500, and the cast drops any
			// fraction of a millisecond.
			config.m_lHousekeepingPeriodMls = (long) (getDoubleParam(cfg, sLocation + ".HousekeepingFrequencySec", config.m_lHousekeepingPeriodMls / 1000, false) * 1000);
			// Defaults to NONE, which leaves the level at 0.
			List<Config.PerfReportingLevel> options = TextUtils.enumListFromString(getStringParam(cfg, sLocation + ".ReportingLevel", "NONE", false), Config.PerfReportingLevel.class);
			for (Config.PerfReportingLevel level : options)
			{
				config.nReportingLevel |= level.mask;
			}
			return config;
		}

	}

	@Override
	public BIPSSessionsCache createBIPSSoapCache(SessionFactory sessionfactory,String jndiName,AbstractConfig config) throws Exception
	{
		return new BIPSSessionsCacheWithSessionAffinityImpl(sessionfactory, config, this, jndiName);
	}
	
	
	/**
	 * Creates a cache without session affinity and registers it
	 * in the global list of caches.
	 */
	BIPSSessionsCacheImpl createSimpleBIPSSoapCache(final SessionFactory sessionfactory, final Map<String, String> hints,String jndiName,AbstractConfig config)
			throws Exception
	{
		BIPSSessionsCacheImpl cache = new BIPSSessionsCacheImpl(sessionfactory, hints, config,this,jndiName,null);
		// Held weakly so the list does not keep an unused cache reachable; housekeeping and
		// shutdown drop entries whose cache was collected.
		Iterator<?> iter = m_ListOfSessionCaches.addFirstReturnIterator(new WeakReference<BIPSSessionsCacheImpl>(cache));
		// Under the Iterator contract remove() acts on the element last returned by next(), so
		// stepping once here lets removeCacheFromTheList later delete this entry through the
		// stored iterator.
		iter.next();
		cache.m_GlobalListPos = iter;
		return cache;
	}
	
	
	final void removeCacheFromTheList(BIPSSessionsCacheImpl oldCache)
	{
		Iterator<?> globalIter = (Iterator<?>) oldCache.m_GlobalListPos;
		if (globalIter != null)
		{
			globalIter.remove();
		}
		// Clearing the position makes a second call a no-op instead of calling remove() twice on
		// the same iterator.
		oldCache.m_GlobalListPos = null;
	}
	
	
	@Override
	public void shutdown()
	{
		if (m_timer != null)
		{
			// Cancelling first stops further housekeeping runs from starting while caches shut
			// down; Timer.cancel does not wait for a run already in progress.
			m_timer.cancel();
		}
		for (Iterator<WeakReference<BIPSSessionsCacheImpl>> itCaches = m_ListOfSessionCaches.iterator();itCaches.hasNext();)
		{
			BIPSSessionsCacheImpl cache = itCaches.next().get();
			if (cache == null)
			{
				itCaches.remove();
				continue;
			}
			cache.shutdown();
		}
	}
	
	@Override
	public void	doHousekeeping()
	{
		
		//1. Iterate over all caches.
		//2. Iterate over condemned sessions, remove them.
		Iterator<WeakReference<BIPSSessionsCacheImpl>> itCaches = m_ListOfSessionCaches.iterator();
		// Keys are ServerInfo instances, which have no equals override, so grouping is by
		// identity; getServerInfoFromSessionID hands out one instance per server ID.
		Map<ServerInfo,List<BIPSSessionsCacheImpl.SessionInfo>> SessionsToPing = new HashMap<ServerInfo, List<BIPSSessionsCacheImpl.SessionInfo>>();
		// Logoffs are gathered across all caches and run only after every ping batch has been
		// sent.
		List<String> SessionsToRemove = new ArrayList<String>();
		if (m_perfLogger.isLoggable(Level.FINE))
		{
			m_perfLogger.logp(Level.FINE, "BIPSSessionsCacheFactoryImpl", "doHousekeeping","entering");
		}

		while (itCaches.hasNext())
		{
			BIPSSessionsCacheImpl cache = itCaches.next().get();
			if (cache == null)
			{
				itCaches.remove();
				continue;
			}
			PrintWriter pw = null;
			StringWriter SW = null;
			if (m_perfLogger.isLoggable(Level.FINEST))
			{
				SW = new StringWriter();
				pw = new PrintWriter(SW);
			}
			// Sessions the cache queued for logoff are moved into the removal list and taken out
			// of the queue.
			Iterator<BIPSSessionsCacheImpl.SessionInfo> itToLogoff = cache.m_SessionsToLogoff.iterator();
			while (itToLogoff.hasNext())
			{
				SessionsToRemove.add(itToLogoff.next().m_sessionID);
				itToLogoff.remove();
			}
			
			Iterator<AtomicReference<BIPSSessionsCacheImpl.SessionInfo>> itSessions = cache.m_Sessions.iterator();
			long lCurrentTime = System.currentTimeMillis();
			while (itSessions.hasNext())
			{
				AtomicReference<BIPSSessionsCacheImpl.SessionInfo> sessionRef = itSessions.next();
				BIPSSessionsCacheImpl.SessionInfo sessionInfo = sessionRef.get();
				if (sessionInfo == null) // taken out by another thread
					continue;
				if (!sessionInfo.canBeUsed(lCurrentTime))
				{
					// Only sessions for which atomicRemove reports success are logged off.
					if (BIPSSessionsCacheImpl.atomicRemove(itSessions, sessionRef, sessionInfo, cache.m_sessionsCounter))
					{
						SessionsToRemove.add(sessionInfo.m_sessionID);
					}
				}
				else
				{
					// Each handle whose weak reference was cleared by garbage collection is
					// removed and subtracted from m_handlesCount, keeping that count in step with
					// the list.
					int nOrphantHandles = 0;
					//Remove handles that have already been garbage collected.
					Iterator<WeakReference<BIPSSessionsCache.SessionHandle>> itHandles = sessionInfo.m_sessionHandles.iterator();
					while (itHandles.hasNext())
					{
						WeakReference<BIPSSessionsCache.SessionHandle> handleRef = itHandles.next();
						BIPSSessionsCache.SessionHandle handle = handleRef.get();
						if (handle == null)
						{
							itHandles.remove();
							sessionInfo.m_handlesCount.decrementAndGet();
							++nOrphantHandles;
						}
					}
					if (m_perfLogger.isLoggable(Level.FINEST))
					{
						sessionInfo.dumpStats(pw);
						if (nOrphantHandles != 0)
						{
							pw.print("; Orphant handles: ");
							pw.print(nOrphantHandles);
						}

						pw.println();
					}
					// A session joins its server's ping list only when keep-alive is on for its
					// cache and its m_nTimeToNextPingMls is later than the current time.
					if ((cache.m_config.m_bKeepAlive) && (sessionInfo.m_nTimeToNextPingMls > lCurrentTime))
					{
						List<BIPSSessionsCacheImpl.SessionInfo> OldSessions = SessionsToPing.get(sessionInfo.m_ServerInfo);
						if (OldSessions == null)
						{
							OldSessions = new ArrayList<BIPSSessionsCacheImpl.SessionInfo>();
							SessionsToPing.put(sessionInfo.m_ServerInfo, OldSessions);
						}
						OldSessions.add(sessionInfo);
						if (OldSessions.size() >= MAX_NUMBER_SESSIONS_TO_PING) // batch is full, ping it now
						{
							List<String> sessionIDs = new ArrayList<String>(OldSessions.size());
							Iterator<BIPSSessionsCacheImpl.SessionInfo> itBatch = OldSessions.iterator();
							while (itBatch.hasNext())
							{
								sessionIDs.add(itBatch.next().m_sessionID);
							}
							boolean bFailed = false;
							try
							{
								keepAlive(sessionIDs);
							}
							catch (Exception e)
							{
								// sessionInfo is the session just added, and every session in this
								// list shares its ServerInfo, so the error is charged to the
								// batch's server.
								onErrorWhileUsingSession(e, sessionInfo.m_ServerInfo);
								bFailed = true;
							}
							// Sessions are marked as pinged only when the whole call succeeds; on
							// failure they keep their previous ping state.
							if (!bFailed)
							{
								itBatch = OldSessions.iterator();
								while (itBatch.hasNext())
								{
									itBatch.next().onJustPinged(lCurrentTime);
								}
							}
							// The emptied list stays in the map so the server can start a new
							// batch; the final pass skips lists left empty.
							OldSessions.clear();
							// Refreshed after the remote call so later comparisons and ping stamps
							// reflect the time spent calling.
							lCurrentTime = System.currentTimeMillis();
						}
					}//keep alive

				} //can be used
			}//iterating through sessions.
			if (m_perfLogger.isLoggable(Level.FINEST))
			{
				// Maxed-out sessions are only reported in the FINEST dump, not pinged or removed.
				Iterator<AtomicReference<BIPSSessionsCacheImpl.SessionInfo>> itMaxedOut = cache.m_MaxedOutSessions.iterator();
				while (itMaxedOut.hasNext())
				{
					AtomicReference<BIPSSessionsCacheImpl.SessionInfo> maxedOutRef = itMaxedOut.next();
					if (maxedOutRef == null)
						continue;
					BIPSSessionsCacheImpl.SessionInfo si = maxedOutRef.get();
					if (si == null)
						continue;
					si.dumpStats(pw);
					pw.println();
				}
				pw.close();
				m_perfLogger.logp(Level.FINEST, "BIPSSessionsCacheFactoryImpl", "doHousekeeping",SW.getBuffer().toString());
			}

		} // iterating cache.

		 // Sends the batches left over from the scan, each holding fewer than 16 sessions.
		 long lCurrentTime = System.currentTimeMillis();
		Iterator<List<BIPSSessionsCacheImpl.SessionInfo>> itBatches = SessionsToPing.values().iterator();
		 while (itBatches.hasNext())
		 {
			List<BIPSSessionsCacheImpl.SessionInfo> OldSessions = itBatches.next();
			if (OldSessions==null || OldSessions.isEmpty())
				continue;
			List<String> sessionIDs = new ArrayList<String>(OldSessions.size());
			// All sessions in a list share one ServerInfo, so the first one supplies it for error
			// reporting.
			ServerInfo serverInfo = OldSessions.iterator().next().m_ServerInfo;
			Iterator<BIPSSessionsCacheImpl.SessionInfo> itBatch = OldSessions.iterator();
			while(itBatch.hasNext())
			{
				BIPSSessionsCacheImpl.SessionInfo sessionInfo = itBatch.next();
				sessionIDs.add(sessionInfo.m_sessionID);
			}
			boolean bFailed = false;
			try
			{
				keepAlive(sessionIDs);
			}
			catch (Exception e)
			{
				onErrorWhileUsingSession(e,serverInfo);
				bFailed = true;
			}
			if (!bFailed)
			{
				itBatch = OldSessions.iterator();
				while(itBatch.hasNext())
				{
					BIPSSessionsCacheImpl.SessionInfo sessionInfo = itBatch.next();
					sessionInfo.onJustPinged(lCurrentTime);
				}
			}
			OldSessions.clear();
			lCurrentTime = System.currentTimeMillis();
		 }
		Iterator<String> iteratorOfSessionsToRemove = SessionsToRemove.iterator();
		while (iteratorOfSessionsToRemove.hasNext())
		{
			String sessionID = iteratorOfSessionsToRemove.next();
			try
			{
				// Each logoff is attempted independently, so one failure does not stop the rest.
				logoff(sessionID);
			}
			catch (Exception e)
			{
			}//errors from logoff() are ignored
		}
		if (m_perfLogger.isLoggable(Level.FINE))
		{
			m_perfLogger.logp(Level.FINE, "BIPSSessionsCacheFactoryImpl", "doHousekeeping","exiting");
		}

	}
	
	

	/**
	 * lastRestartedMls is stamped with the current time by onErrorWhileUsingSession when an error
	 * shows a session invalid.
	 */
	static class ServerInfo
	{
		long lastRestartedMls;
	}
	
	ServerInfo getServerInfoFromSessionID(String sessionID)
	{
		String serverID = getServerIDFromSessionID(sessionID);

		ServerInfo serverInfo = m_ServerInfosMap.get(serverID);
		if (serverInfo == null)
		{
			serverInfo = new ServerInfo();
			// putIfAbsent settles a race: if two threads create a record for the same server, both
			// end up using the one stored first.
			ServerInfo prevServerInfo = m_ServerInfosMap.putIfAbsent(serverID, serverInfo);
			if (prevServerInfo != null)
			{
				serverInfo = prevServerInfo; // someone already added
			}
		}
		return serverInfo;
	}

	/**
	 * Session IDs with no load-balancer key, or whose scan throws IOException, fall back to the
	 * same default ID and so share one ServerInfo.
	 */
	private String getServerIDFromSessionID(String sessionID)
	{
		String serverID = "";
		StringReader sr = new StringReader(sessionID);
		try
		{
			String LBKey = LoadbalancerKeyFinder.findLBKeyInTheInput(sr);
			if (LBKey != null)
				return LBKey;
		}
		catch (IOException e)
		{
		}
		return serverID;
	}
	
	

	public void onErrorWhileUsingSession(Exception e, ServerInfo serverInfo)
	{
		// Errors not classed as SESSIONINVALID leave the server record unchanged.
		SessionHelpers.SessionValidationStatus valid = m_SessionHelpers.isSessionValid(e);
		if (valid == SessionHelpers.SessionValidationStatus.SESSIONINVALID)
		{
			long lCurrentTimeMlS = System.currentTimeMillis();
			serverInfo.lastRestartedMls = lCurrentTimeMlS;
		}
	}

	SessionHelpers m_SessionHelpers = new SessionHelpers();
	
	Logger m_logger = Logger.getLogger("oracle.bi.bipssessionscache"),
		m_perfLogger = Logger.getLogger("oracle.bi.bipssessionscache.performance");
	Timer m_timer;
	
	/* Calls logoff for a session on the service, through reflection.
	 * Called by the housekeeping method, which in turn is called by the timer.
	 */
	void logoff(String sessionID) throws Exception
	{
		if (m_logger.isLoggable(Level.FINE))
		{
			m_logger.logp(Level.FINE, "BIPSSessionsCacheFactoryImpl", "logoff", "Logging off session: " + sessionID);
		}
		// Failures inside the service arrive wrapped in InvocationTargetException; doHousekeeping
		// ignores them.
		this.m_logoffMethod.invoke(this.m_SessionService, sessionID);
	}

	Method m_keepAliveMethod, m_logoffMethod;

	void keepAlive(List<String> sessionIDs) throws Exception
	{

		if (m_logger.isLoggable(Level.FINE))
		{
			StringBuilder sb = new StringBuilder();
			for (String sessionID : sessionIDs)
			{
				sb.append("\r\n");
				sb.append(sessionID);
			}
			m_logger.logp(Level.FINE, "BIPSSessionsCacheFactoryImpl", "keepAlive", "Calling keepAlive for sessions: " + sb);
		}

		// The whole list is passed as the single argument of keepAlive(List), so one remote call
		// covers the batch.
		m_keepAliveMethod.invoke(this.m_SessionService, sessionIDs);
	}
	
	Object m_SessionService;

	BIPSSessionsCacheFactoryImpl(Object soapinterface,AbstractConfig config) throws Exception
	{
		// getMethod throws when the service class lacks a public keepAlive(List) or
		// logoff(String), which makes construction fail.
		m_keepAliveMethod = soapinterface.getClass().getMethod("keepAlive", List.class);
		m_logoffMethod = soapinterface.getClass().getMethod("logoff", String.class);
		m_SessionService = soapinterface;
		try
		{
			if (Proxy.isProxyClass(m_SessionService.getClass()))
			{
				m_SOAPInterfaceProxy = Proxy.getInvocationHandler(m_SessionService);
				this.m_SessionService_pickServer = m_SOAPInterfaceProxy.getClass().getMethod("pickServer");
			}
		}
		catch (Exception e)
		{
			//NO-OP
		}
		// A daemon timer, so its thread does not keep the JVM running; it starts even when no task
		// is scheduled.
		m_timer = new Timer("BIPSSessionsCacheFactory timer",true);
		final Config cacheFactoryConfig = ConfigReader.loadConfig(config);
		if (cacheFactoryConfig.m_lHousekeepingPeriodMls > 0)
		{
			// Timer.schedule with a period runs with fixed delay: first after one period, then one
			// period after the previous run.
			m_timer.schedule(new TimerTask()
			{
				public void run()
				{
					doHousekeeping();
				}
			}, cacheFactoryConfig.m_lHousekeepingPeriodMls, cacheFactoryConfig.m_lHousekeepingPeriodMls);
		}
	}
	
	ConcurrentDoublyLinkedList<WeakReference<BIPSSessionsCacheImpl>> m_ListOfSessionCaches = new ConcurrentDoublyLinkedList<WeakReference<BIPSSessionsCacheImpl>>();
	/**
	 * Maps server IDs to their shared ServerInfo records; entries are only added.
	 */
	ConcurrentSkipListMap<String, ServerInfo> m_ServerInfosMap = new ConcurrentSkipListMap<String, ServerInfo>();
	Method m_SessionService_pickServer;
	Object m_SOAPInterfaceProxy;
}
