/*
 * Hands out one ConnectionPool per configuration hash, building pools through a
 * ConnectionPoolFactory and caching them. A second map links each pool's host-and-port id to the
 * host, port and key that currently own it, so that a new configuration for the same server
 * replaces the older pool. getConnectionPool and clearNotUsedConnectionPools change both maps
 * under the registry lock and shut down the pools they drop only after releasing it. shutdown
 * closes every cached pool while holding the lock.
 */
package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.utils.EncryptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class controls ConnectionPools(CP), keyed by the hash of their configuration.
 * Each ConnectionPool contains pool of connections to same machine.
 * If a new CP is created for a host and port that already has one (same load balancer id),
 * the old CP is removed and shut down.
 *
 */
public class ConnectionPoolRegistry {
	/**
	 * Builds the pools that getConnectionPool caches; the one-argument constructor lets a caller
	 * supply its own factory.
	 */
	ConnectionPoolFactory m_fact;
	private static class ConnectionPoolFactoryImpl implements ConnectionPoolFactory
	{
		ConnectionPoolFactoryImpl() {}
		public ConnectionPool createConnectionPool(ConnectionPoolConfig config) throws Exception
		{
			ConnectionPoolSocketFactoryImpl fact;
			// With no SSL config, plain sockets are used; otherwise the SSL config's client socket
			// factory for the default host is used.
			if( config.m_sslConfig == null )
				fact = new ConnectionPoolSocketFactoryImpl(config.m_strDefaultHost, config.m_nDefaultPort );
			else
				fact = new ConnectionPoolSocketFactoryImpl(config.m_sslConfig.getClientSSLSocketFactory(config.m_strDefaultHost), 
												config.m_strDefaultHost, config.m_nDefaultPort );
			return new ConnectionPool(config.m_nMinConnections, config.m_nMaxConnections, 
					config.m_lIdleDurationMls, config.m_lIdleCheckFreqMls,
					config.m_lShortHeartbeatFreqMls, config.m_lLongHeartbeatFreqMls, config.m_nWaitForSocketTimeoutMls,
					config.m_bUseNewSocketForHearbeat,
					config.m_bTcpNoDelay, config.m_nSocketReadTimeoutMls,
					config.m_strDefaultHost+":"+config.m_nDefaultPort,
					config.getHash(),
					fact);
		}
	}
	public ConnectionPoolRegistry(ConnectionPoolFactory fact )
	{
		m_fact = fact;
	}
	public ConnectionPoolRegistry()
	{
		this( new ConnectionPoolFactoryImpl() );
	}
	public ConnectionPool getConnectionPool(ConnectionPoolConfig config ) throws Exception
	{
		ConnectionPool pool = null;
		ConnectionPool oldPool = null;
		
		synchronized( this )
		{
			// The key wraps the configuration hash, so configurations with equal hashes share one
			// pool.
			EncryptionUtils.SecureHashkey key = new EncryptionUtils.SecureHashkey( config.getHash() );
			
			pool = (ConnectionPool)m_mapOfConnectionPools.get(key);
			
			if ( pool != null)
				;
			else
			{
				pool = m_fact.createConnectionPool(config);
				
				{
					String id = pool.getHostAndPortId();
					HostAndPort hp = (HostAndPort)m_mapOfServerIDToHostAndPort.get(id);
					
					// A known id with the same host and port means the configuration changed, so
					// the old pool is dropped here and shut down below. Another host or port with
					// the same id throws, and the new pool is not stored in either map.
					if ( hp != null )
					{
						if ( hp.m_nPort != config.m_nDefaultPort || !hp.m_strHost.equals(config.m_strDefaultHost) )
						{
							throw new Exception( "Detected connections with identical LB id:" + hp.m_strHost + ":" + hp.m_nPort + " and " + config.m_strDefaultHost + ":" + config.m_nDefaultPort );
						}
						oldPool = (ConnectionPool)m_mapOfConnectionPools.remove(hp.m_Key);
					}
					
					HostAndPort newHp = new HostAndPort( config.m_strDefaultHost, config.m_nDefaultPort, key );
					m_mapOfConnectionPools.put(key, pool);
					m_mapOfServerIDToHostAndPort.put(id, newHp);
				}
			}
		}
		// The old pool is shut down after the lock is released, so other callers are not blocked
		// during it.
		if ( oldPool != null )
			oldPool.shutdown();
		return pool;
	}
	
	public void clearNotUsedConnectionPools(Collection okToUsePools)
	{
		// A null collection removes nothing, but an empty one removes every pool.
		if ( okToUsePools == null )
			return;
		ArrayList toBeDeleted = new ArrayList();
		// The TreeSet compares SecureHashkey values to each other, so contains() matches them by
		// that comparison.
		Set keepThesePools = new TreeSet();
		for ( Iterator itor = okToUsePools.iterator(); itor.hasNext(); )
		{
			ConnectionPool cp = (ConnectionPool)itor.next();
			keepThesePools.add(new EncryptionUtils.SecureHashkey(cp.getID()));
		}
		synchronized( this )
		{
			for ( Iterator vecs = m_mapOfConnectionPools.entrySet().iterator(); vecs.hasNext(); )
			{
				Map.Entry cpEntry = (Map.Entry)vecs.next();
				if ( keepThesePools.contains( cpEntry.getKey() ) == false )
				{
					//set this pool aside 
					toBeDeleted.add(cpEntry.getValue() );
					ConnectionPool cp = (ConnectionPool)cpEntry.getValue();
					// The id mapping is dropped too, so a later pool for this server is added
					// fresh rather than treated as a replacement.
					m_mapOfServerIDToHostAndPort.remove( cp.getHostAndPortId());
					// remove this entry
					vecs.remove();
				}
			}
		}
		// The removed pools are shut down after the lock is released.
		for ( Iterator itor = toBeDeleted.iterator(); itor.hasNext(); )
		{
			ConnectionPool cp = (ConnectionPool)itor.next();
			cp.shutdown();
		}
	}
	/**
	 * Only the pool map is cleared here; the id map keeps its entries.
	 */
	public synchronized void shutdown()
	{
		for ( Iterator itor = m_mapOfConnectionPools.values().iterator(); itor.hasNext(); )
		{
			ConnectionPool pool = (ConnectionPool)itor.next();
			pool.shutdown();
		}
		m_mapOfConnectionPools.clear();
	}
	private class HostAndPort
	{
		public String m_strHost;
		public int m_nPort;
		public EncryptionUtils.SecureHashkey m_Key;
		public HostAndPort(String strHost, int nPort, EncryptionUtils.SecureHashkey Key)
		{
			m_strHost = strHost;
			m_nPort = nPort;
			m_Key = Key;
		}
	}
	HashMap m_mapOfConnectionPools = new HashMap();
	/**
	 * The value's m_Key points back to the entry in m_mapOfConnectionPools that owns this id.
	 */
	HashMap m_mapOfServerIDToHostAndPort = new HashMap();	// mapping between host+port server ID and HostAndPort
}
