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
	private static final int MAX_NUMBER_SESSIONS_TO_PING = 16;

	public static class Config
	{
		public long m_lHouseKeepingPerodMls = 15000;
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
			if (m_SessionService_pickServer == null)
				return null;
			return ((String)m_SessionService_pickServer.invoke(m_SOAPInterfaceProxy));
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	
	
	public static class ConfigReader extends AbstractConfigReader
	{
		public static Config loadConfig(AbstractConfig _PS) throws AbstractConfigException
		{
			return (new ConfigReader())._loadConfig(_PS);
		}

		private Config _loadConfig(AbstractConfig _PS) throws AbstractConfigException
		{
			Config config = new Config();

			final String sLocation = "oracle.bi.presentation.soap.bipssessionscache";
			config.m_lHouseKeepingPerodMls = (long) (getDoubleParam(_PS, sLocation + ".HousekeepingFrequencySec", config.m_lHouseKeepingPerodMls / 1000, false) * 1000);
			List<Config.PerfReportingLevel> options = (List<Config.PerfReportingLevel>) (List) TextUtils.enumListFromString(getStringParam(_PS, sLocation + ".ReportingLevel", "NONE", false), Config.PerfReportingLevel.class);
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
		BIPSSessionsCache Res = new BIPSSessionsCacheWithSessionAffinityImpl(sessionfactory, config, this, jndiName);
		return Res;
	}
	
	
	/**
	 * Creates a cache without session affinity and registers it
	 * in the global list of caches.
	 */
	BIPSSessionsCache createSimpleBIPSSoapCache(final SessionFactory sessionfactory, final Map<String, String> hints,String jndiName,AbstractConfig config)
			throws Exception
	{
		BIPSSessionsCacheImpl Res = new BIPSSessionsCacheImpl(sessionfactory, hints, config,this,jndiName,null);
		Iterator<?> iter = m_ListOfSessionCaches.addFirstReturnIterator(new WeakReference<BIPSSessionsCacheImpl>(Res));
		iter.next();
		Res.m_GlobalListPos = iter;
		return Res;
	}
	
	
	final void removeCacheFromTheList(BIPSSessionsCacheImpl OldCache)
	{
		Iterator<?> GlobalIter = (Iterator<?>) OldCache.m_GlobalListPos;
		if (GlobalIter != null)
		{
			GlobalIter.remove();
		}
		OldCache.m_GlobalListPos = null;
	}
	
	
	@Override
	public void shutdown()
	{
		if (m_timer != null)
		{
			m_timer.cancel();
		}
		for (Iterator<WeakReference<BIPSSessionsCacheImpl>> I = m_ListOfSessionCaches.iterator();I.hasNext();)
		{
			BIPSSessionsCacheImpl SC = I.next().get();
			if (SC == null)
			{
				I.remove();
				continue;
			}
			SC.shutdown();
		}
	}
	
	@Override
	public void	doHousekeeping()
	{
		
		//1. Iterate over all caches.
		//2. Iterate over condemned sessions, remove them.
		Iterator<WeakReference<BIPSSessionsCacheImpl>> I = m_ListOfSessionCaches.iterator();
		Map<ServerInfo,List<BIPSSessionsCacheImpl.SessionInfo>> SessionsToPing = new HashMap<ServerInfo, List<BIPSSessionsCacheImpl.SessionInfo>>();
		List<String> SessionsToRemove = new ArrayList<String>();
		if (m_perfLogger.isLoggable(Level.FINE))
		{
			m_perfLogger.logp(Level.FINE, "BIPSSessionsCacheFactoryImpl", "doHousekeeping","entering");
		}

		while (I.hasNext())
		{
			BIPSSessionsCacheImpl SC = I.next().get();
			if (SC == null)
			{
				I.remove();
				continue;
			}
			PrintWriter pw = null;
			StringWriter SW = null;
			if (m_perfLogger.isLoggable(Level.FINEST))
			{
				SW = new StringWriter();
				pw = new PrintWriter(SW);
			}
			Iterator<BIPSSessionsCacheImpl.SessionInfo> SI = SC.m_SessionsToLogoff.iterator();
			while (SI.hasNext())
			{
				SessionsToRemove.add(SI.next().m_sessionID);
				SI.remove();
			}
			
			Iterator<AtomicReference<BIPSSessionsCacheImpl.SessionInfo>> S_I = SC.m_Sessions.iterator();
			long lCurrentTime = System.currentTimeMillis();
			while (S_I.hasNext())
			{
				AtomicReference<BIPSSessionsCacheImpl.SessionInfo> Session = S_I.next();
				BIPSSessionsCacheImpl.SessionInfo SI2 = Session.get();
				if (SI2 == null) // taken out by another thread
					continue;
				if (!SI2.canBeUsed(lCurrentTime))
				{
					if (BIPSSessionsCacheImpl.atomicRemove(S_I, Session, SI2, SC.m_sessionsCounter))
					{
						SessionsToRemove.add(SI2.m_sessionID);
					}
				}
				else
				{
					int nOrphantHandles = 0;
					//Remove handles that have already been garbage collected.
					Iterator<WeakReference<BIPSSessionsCache.SessionHandle>> SHI = SI2.m_sessionHandles.iterator();
					while (SHI.hasNext())
					{
						WeakReference<BIPSSessionsCache.SessionHandle> ReferenceToHandle = SHI.next();
						BIPSSessionsCache.SessionHandle SH = ReferenceToHandle.get();
						if (SH == null)
						{
							SHI.remove();
							SI2.m_handlesCount.decrementAndGet();
							++nOrphantHandles;
						}
					}
					if (m_perfLogger.isLoggable(Level.FINEST))
					{
						SI2.dumpStats(pw);
						if (nOrphantHandles != 0)
						{
							pw.print("; Orphant handles: ");
							pw.print(nOrphantHandles);
						}

						pw.println();
					}
					if ((SC.m_config.m_bKeepAlive) && (SI2.m_nTimeToNextPingMls > lCurrentTime))
					{
						List<BIPSSessionsCacheImpl.SessionInfo> OldSessions = SessionsToPing.get(SI2.m_ServerInfo);
						if (OldSessions == null)
						{
							OldSessions = new ArrayList<BIPSSessionsCacheImpl.SessionInfo>();
							SessionsToPing.put(SI2.m_ServerInfo, OldSessions);
						}
						OldSessions.add(SI2);
						if (OldSessions.size() >= MAX_NUMBER_SESSIONS_TO_PING) // batch is full, ping it now
						{
							List<String> OldSessions2 = new ArrayList<String>(OldSessions.size());
							Iterator<BIPSSessionsCacheImpl.SessionInfo> SI3 = OldSessions.iterator();
							while (SI3.hasNext())
							{
								OldSessions2.add(SI3.next().m_sessionID);
							}
							boolean bFailed = false;
							try
							{
								keepAlive(OldSessions2);
							}
							catch (Exception e)
							{
								onErrorWhileUsingSession(e, SI2.m_ServerInfo);
								bFailed = true;
							}
							if (!bFailed)
							{
								SI3 = OldSessions.iterator();
								while (SI3.hasNext())
								{
									SI3.next().onJustPinged(lCurrentTime);
								}
							}
							OldSessions.clear();
							lCurrentTime = System.currentTimeMillis();
						}
					}//keep alive

				} //can be used
			}//iterating through sessions.
			if (m_perfLogger.isLoggable(Level.FINEST))
			{
				Iterator<AtomicReference<BIPSSessionsCacheImpl.SessionInfo>> MOI = SC.m_MaxedOutSessions.iterator();
				while (MOI.hasNext())
				{
					AtomicReference<BIPSSessionsCacheImpl.SessionInfo> RSi = MOI.next();
					if (RSi == null)
						continue;
					BIPSSessionsCacheImpl.SessionInfo si = RSi.get();
					if (si == null)
						continue;
					si.dumpStats(pw);
					pw.println();
				}
				pw.close();
				m_perfLogger.logp(Level.FINEST, "BIPSSessionsCacheFactoryImpl", "doHousekeeping",SW.getBuffer().toString());
			}

		} // iterating cache.

		 long lCurrentTime = System.currentTimeMillis();
		Iterator<List<BIPSSessionsCacheImpl.SessionInfo>> I2 = SessionsToPing.values().iterator();
		 while (I2.hasNext())
		 {
			List<BIPSSessionsCacheImpl.SessionInfo> OldSessions = I2.next();
			if (OldSessions==null || OldSessions.isEmpty())
				continue;
			List<String> OldSessions2 = new ArrayList<String>(OldSessions.size());
			ServerInfo SI = OldSessions.iterator().next().m_ServerInfo;
			Iterator<BIPSSessionsCacheImpl.SessionInfo> SI3 = OldSessions.iterator();
			while(SI3.hasNext())
			{
				BIPSSessionsCacheImpl.SessionInfo sessionInfo = SI3.next();
				OldSessions2.add(sessionInfo.m_sessionID);
			}
			boolean bFailed = false;
			try
			{
				keepAlive(OldSessions2);
			}
			catch (Exception e)
			{
				onErrorWhileUsingSession(e,SI);
				bFailed = true;
			}
			if (!bFailed)
			{
				SI3 = OldSessions.iterator();
				while(SI3.hasNext())
				{
					BIPSSessionsCacheImpl.SessionInfo sessionInfo = SI3.next();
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
	
	

	static class ServerInfo
	{
		long lastRestartedMls;
	}
	
	ServerInfo getServerInfoFromSessionID(String sessionID)
	{
		String jboss_node = getServerIDFromSessionID(sessionID);

		ServerInfo serverInfo = m_ServerInfosMap.get(jboss_node);
		if (serverInfo == null)
		{
			serverInfo = new ServerInfo();
			ServerInfo prevServerInfo = m_ServerInfosMap.putIfAbsent(jboss_node, serverInfo);
			if (prevServerInfo != null)
			{
				serverInfo = prevServerInfo; // someone already added
			}
		}
		return serverInfo;
	}

	private String getServerIDFromSessionID(String sessionID)
	{
		String jboss_node = "";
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
		return jboss_node;
	}
	
	

	public void onErrorWhileUsingSession(Exception e, ServerInfo serverInfo)
	{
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

		m_keepAliveMethod.invoke(this.m_SessionService, sessionIDs);
	}
	
	Object m_SessionService;

	BIPSSessionsCacheFactoryImpl(Object soapinterface,AbstractConfig config) throws Exception
	{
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
		m_timer = new Timer("BIPSSessionsCacheFactory timer",true);
		final Config config2 = ConfigReader.loadConfig(config);
		if (config2.m_lHouseKeepingPerodMls > 0)
		{
			m_timer.schedule(new TimerTask()
			{
				public void run()
				{
					doHousekeeping();
				}
			}, config2.m_lHouseKeepingPerodMls, config2.m_lHouseKeepingPerodMls);
		}
	}
	
	ConcurrentDoublyLinkedList<WeakReference<BIPSSessionsCacheImpl>> m_ListOfSessionCaches = new ConcurrentDoublyLinkedList<WeakReference<BIPSSessionsCacheImpl>>();
	ConcurrentSkipListMap<String, ServerInfo> m_ServerInfosMap = new ConcurrentSkipListMap<String, ServerInfo>();
	Method m_SessionService_pickServer;
	Object m_SOAPInterfaceProxy;
}
