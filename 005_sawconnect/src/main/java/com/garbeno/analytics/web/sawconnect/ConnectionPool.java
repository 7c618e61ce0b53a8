/*
 * Keeps a bounded pool of socket connections to one server and checks that server's health in the
 * background. getConnection hands out the most recently released idle socket, or opens a new one
 * while in-use plus idle sockets stay under the maximum; otherwise it waits in slices until the
 * timeout. releaseConnection puts the socket back at the front of the idle list or closes it. A
 * Timer runs two tasks: one closes idle sockets past the idle age and sockets on the dead list,
 * and the other sends heartbeats. The three socket collections are guarded by the pool's own
 * monitor, and waiters are woken through notify/notifyAll. Each new socket performs a version
 * handshake and a trace-ID exchange; when the returned server ID changes, idle sockets move to the
 * dead list.
 */
package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.web.sawconnect.base.ConnectionPoolBase;
import com.garbeno.analytics.web.sawconnect.base.SAWConnectionBase;
import com.garbeno.analytics.web.sawconnect.loadbalance.LoadBalancerDataCollector;
import com.garbeno.analytics.web.sawconnect.loadbalance.RequestsStats;
import com.garbeno.analytics.web.sawconnect.loadbalance.ServerLoadStatistics;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocol;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.bi.web.readyappintg.ReadyAppReadinessTracker;

/**
  A simple connection pool implementation
 */

public class ConnectionPool extends ConnectionPoolBase
{
	/**
	 * Upper bound on in-use plus idle sockets. getConnection opens a new socket only while the
	 * total is below it, and releaseConnection closes a returned socket when the total is at or
	 * above it.
	 */
	private int m_iMaxC;

	/**
	 * Idle age in milliseconds; the cleanup task closes idle sockets whose checkpoint is older
	 * than now minus this.
	 */
	private long m_lIdleDuration;
	private long m_lWaitForSocketTimeoutMls = 60000;//60 seconds
	private boolean m_bNoDelay = true;
	private int m_nSocketReadTimeoutMls = 360000;
	
	/**
	 * Shared by every pool and created once by enableReadyAppTracking. While it is null, markReady
	 * and markNotReady do nothing.
	 */
	private static ReadyAppReadinessTracker g_ConnectionPoolReadinessTracker = null;
	
	public static void enableReadyAppTracking() {
		if( g_ConnectionPoolReadinessTracker == null )
			g_ConnectionPoolReadinessTracker = new ReadyAppReadinessTracker("sawconnect");
	}
	
	/**
	 * Idle sockets are added at the front, so the tail holds the oldest release and cleanUp can
	 * stop at the first young one. Dead sockets belong to an earlier server ID and are closed by
	 * cleanUp or shutdown.
	 */
	private HashSet<SAWConnection>    m_lstSocketsInUse = new HashSet<SAWConnection>();
	private LinkedList<SAWConnection> m_lstSocketsAvail = new LinkedList<SAWConnection>();
	private List<SAWConnection>       m_lstSocketsDead  = new ArrayList<SAWConnection>();
	
	private byte[] m_id;
	private String m_displayName;
	/**
	 * Makes this pool contribute at most one increment to the shared tracker; markReady and
	 * markNotReady flip it with compareAndSet.
	 */
	private AtomicBoolean m_bReadyAppCountIncremented = new AtomicBoolean(false);
	public final boolean m_bDebugConnnections = false;
	
	public byte[] getID() {
		return m_id;
	}
	
	public String getDisplayName() {
		return m_displayName;
	}
	
	public String getHostAndPortId() {
		return m_socketFactory.getHostAndPortId();
	}
	
	public ConnectionPool(int minConnections, int maxConnections, long idleConnectionDuration, long cleanUpPeriod, 
			long shortHeartbeat, long longHeartbeat, long waitForSocketTimeout, boolean noHeartbeat, boolean tcpNoDelay,
			int socketReadTimeoutMls, String displayName, byte[] id, SocketFactory socketFactory) {
		m_socketFactory = socketFactory;
		m_id = id;
		m_displayName = displayName;
		m_iMaxC = maxConnections;
		m_bNoDelay = tcpNoDelay;
		m_nSocketReadTimeoutMls = socketReadTimeoutMls;
		m_lIdleDuration = idleConnectionDuration;
		m_lWaitForSocketTimeoutMls = waitForSocketTimeout;
		  
		// Example: a 30000 ms long interval and a 5000 ms short one give 6, so every sixth
		// heartbeat opens a new socket. A long interval shorter than the short one divides to 0
		// and is raised to 1, so every heartbeat opens a new socket. shortHeartbeat must be
		// non-zero, or this division throws.
		m_nShortHeartbeatsPerLong = longHeartbeat / shortHeartbeat;
		if(m_nShortHeartbeatsPerLong == 0) 
			m_nShortHeartbeatsPerLong = 1;

    //Schedule the cleanuptask

		m_timer.schedule( new TimerTask() {
              public void run() {
                // Cutoff is the current time minus the idle duration. With 240000 ms at time T,
                // any idle socket checkpointed before T-240000 is closed.
                cleanUp(System.currentTimeMillis() - m_lIdleDuration);
              }
            }, cleanUpPeriod, cleanUpPeriod);
            
        if(!noHeartbeat) {
          m_timer.schedule(new TimerTask() {
            public void run() {
              sendHeartBeat();
              // Once two consecutive heartbeats have failed and the collector's getServerK()
              // returns 0, the idle sockets are closed and every waiter is woken so it re-checks
              // the pool.
              if(m_bShortHeartbeatDisabled && m_dataCollector != null && m_dataCollector.getServerK()==0) {
                //release all cached sockets
                disconnectAllSockets();
                
								synchronized(ConnectionPool.this) {
									ConnectionPool.this.notifyAll();
								}
              }
            }
          }, shortHeartbeat, shortHeartbeat);
        }
	}
	
  /**
   * Cancels both timer tasks and closes only the idle sockets. It does not set the shutting-down
   * flag and leaves in-use and dead sockets untouched.
   */
  public void destroy() {
    markNotReady();
    
    m_timer.cancel();
    
    while(!m_lstSocketsAvail.isEmpty())
      m_lstSocketsAvail.removeLast().close();
  }

	/**
	*  Ensures the readiness count is released before finalization.
	*/
	protected void finalize() throws Throwable {
    markNotReady();
		super.finalize();
	}

	/**
  * Get connection from the pool. When pool is exhausted it creates upto m_iMaxC sockets if required.
  * Thereafter it will block until the connection is available or times out
  */
	public SAWConnectionBase getConnection() throws IOException {
		SAWConnection sc = null;
		try {
			boolean bCreateNew = false; 
			synchronized(this) {
        if(isShuttingDown())
          throw new IOException("Connection pool is shutting down.");
          
        long nWaitFor = 0;
        // Wait slice is a tenth of the timeout, clamped to 100..2000 ms. For example, 60000 ms
        // gives 6000, which is clamped to 2000, so the loop allows up to 30 waits.
        int nWaitIncrement = (int)(m_lWaitForSocketTimeoutMls/10);
        if(nWaitIncrement < 100)
          nWaitIncrement = 100;
        else if(nWaitIncrement > 2000)
          nWaitIncrement = 2000;   

				// nWaitFor adds a full slice per wait even when a notify ends the wait early, so
				// the loop can end before the real timeout. A timeout of 0 or less skips the loop
				// and throws even when sockets are idle.
				while(nWaitFor < m_lWaitForSocketTimeoutMls) {
					if( !m_lstSocketsAvail.isEmpty()) {
						sc = m_lstSocketsAvail.removeFirst();
						break;
					}
	
					if( m_lstSocketsInUse.size() + m_lstSocketsAvail.size() < m_iMaxC ) {
						bCreateNew = true;
						break;
					}
					
					this.wait(nWaitIncrement);
					nWaitFor += nWaitIncrement;
				}
				
				if(!bCreateNew) {
					if(sc != null) {
						m_lstSocketsInUse.add(sc);
						// Resets the socket's timestamp, which is used both for the
						// request-duration stats and for the idle age.
						sc.checkPoint();
					}
					else {
						throw new IOException("Couldn't obtain connection from connection pool within specified timeout");
					}
				}
			}
			
	
			//Dont hold the object lock while creating a new socket
			if( bCreateNew ) {
				// An IOException here propagates before anything is added to the in-use set.
				sc = createNewConnection();
				
				synchronized (this) {
				    m_lstSocketsInUse.add(sc);
					sc.checkPoint();// So that we are not cleaned up because of timeout
				}
			}
		}
		catch(InterruptedException ie) {
          throw new IOException("Unexpected InterruptedException occured");
    }

		return sc;
	}

	/**
  * The connection is returned either to the cache pool or destroyed.
  */

	public void releaseConnection(SAWConnectionBase base, int nFlags, boolean bClear) {
		SAWConnection sc = (SAWConnection)base;
		boolean bDestroy = false;
		synchronized(this) {
			try {
				bDestroy = bClear || isShuttingDown();
				long nCheckPointTS = 0;
				long nTotalBytes = 0;
				
				if(sc!=null) {
					m_lstSocketsInUse.remove(sc);
					// A socket opened against an earlier server ID goes to the dead list without
					// reporting stats; cleanUp closes it later.
					if(m_ServerID != sc.getServerProcessID()) {
						m_lstSocketsDead.add(sc);
						this.notifyAll();
						return;
					}
					nCheckPointTS = sc.getCheckPointTS();
					nTotalBytes = sc.getTotalBytes();
					
					// The socket is reused with a fresh checkpoint only when not clearing, not
					// shutting down, and under capacity. Otherwise it is closed after the lock is
					// left.
					if(!bDestroy && m_lstSocketsInUse.size() + m_lstSocketsAvail.size() < m_iMaxC) {
						sc.checkPoint();
						m_lstSocketsAvail.addFirst(sc);
					}
					else {
						bDestroy = true;
					}
				}
				
				// Stats are reported only with RELEASE_CON_USED. The duration runs from the
				// checkpoint taken at hand-out, and the request counts as successful unless
				// RELEASE_CON_FAILED is set.
				if( (nFlags & RELEASE_CON_USED) != 0 && m_dataCollector != null)
					m_dataCollector.onRequestCompleted(System.currentTimeMillis()-nCheckPointTS, nTotalBytes, (nFlags & RELEASE_CON_FAILED) == 0, (nFlags & RELEASE_CON_PING) == 0? LoadBalancerDataCollector.REQUEST_NORMAL : LoadBalancerDataCollector.REQUEST_PING);
				
			}
			finally {
				// Runs on the dead-list early return as well, waking one waiter whenever the
				// in-use count is below the maximum.
				if(m_lstSocketsInUse.size() < m_iMaxC)
					this.notify();
			}
		}
		
		if(bDestroy && sc!=null) {
			sc.close();
		}
	}

	private final boolean m_bDebugHeartbeat = false;

	private void sendHeartBeat() {
		// Uses the count before the increment: with a ratio of 6, heartbeats 0, 6, 12 and so on
		// open a new socket.
		boolean bUseNewSocket = m_HeartBeatCount % m_nShortHeartbeatsPerLong == 0; 
		m_HeartBeatCount++;
		if(!bUseNewSocket && m_bShortHeartbeatDisabled)
		{
			
		}
		// After a failed heartbeat a fresh socket is used instead of a pooled one. The pooled path
		// goes through getConnection and may wait up to its timeout.
		boolean bCreateNew = bUseNewSocket || m_bPreviousHeartbeatFailed;
		SAWConnection conn;
		try {
			conn = (SAWConnection)(bCreateNew ? createNewConnection() : getConnection());
		}
		catch (Exception e) {
			// The first failure sets the previous-failed flag, and a second consecutive failure
			// disables the short heartbeat, which lets the timer task purge idle sockets.
			markNotReady();
			if(m_bPreviousHeartbeatFailed) {
			 m_bShortHeartbeatDisabled = true;
			}
			else {
				m_bPreviousHeartbeatFailed = true;
			}
			return;
		}
		try {
			// The input stream is passed only when a data collector is attached.
			SAWProtocol.sendHeartBeat(conn.getOutputStream().getBaseStream(), m_dataCollector == null ? null : conn.getInputStream().getBaseStream());
			markReady();
			boolean bClearConn;
			if(bCreateNew) {
				synchronized(this) {
					// A freshly created heartbeat socket is closed rather than pooled when the
					// pool already holds any socket.
					bClearConn = !m_lstSocketsAvail.isEmpty() || !m_lstSocketsInUse.isEmpty();
				}
			}
			else {
				bClearConn = false;
			}
			releaseConnection(conn, RELEASE_CON_USED | RELEASE_CON_PING, bClearConn);
			// A successful heartbeat clears both failure flags.
			m_bPreviousHeartbeatFailed = false;
			m_bShortHeartbeatDisabled = false;
		}
		catch (IOException ie) {
			markNotReady();
			releaseConnection(conn, RELEASE_CON_USED | RELEASE_CON_FAILED | RELEASE_CON_PING, true);
			if(m_bPreviousHeartbeatFailed) {
			 m_bShortHeartbeatDisabled = true;
			}
			else {
				m_bPreviousHeartbeatFailed = true;
			}
		}
	}

	/**
	 * Sockets are collected under the lock but closed outside it, so slow closes do not block
	 * getConnection or releaseConnection.
	 */
	private void cleanUp(long nIdleTS) {
		List<SAWConnection> lstConnectionsToDestroy = new ArrayList<SAWConnection>();
		boolean bNotify = false;
		synchronized(this) {
			while(!m_lstSocketsAvail.isEmpty()) {
				SAWConnection sc = m_lstSocketsAvail.getLast();
				if(sc.getCheckPointTS() >= nIdleTS) 
					break;
				m_lstSocketsAvail.removeLast();
				lstConnectionsToDestroy.add(sc);
				bNotify = true;
			} 
			
			if(bNotify) {
				this.notifyAll();
			}
			
			lstConnectionsToDestroy.addAll(m_lstSocketsDead);
			m_lstSocketsDead.clear();
		}
		
		for(SAWConnection sc:lstConnectionsToDestroy) {
			sc.close();
		}
	}

	/**
	 * Setting the flag makes getConnection throw and releaseConnection close returned sockets.
	 * Every collected socket, in-use ones included, is closed outside the lock.
	 */
	public void shutdown() 
	{
    markNotReady();
    
		List<SAWConnection> lstConnectionsToDestroy = new ArrayList<SAWConnection>();
		synchronized(this) {
		  lstConnectionsToDestroy.addAll(m_lstSocketsAvail);
		  lstConnectionsToDestroy.addAll(m_lstSocketsDead);
		  lstConnectionsToDestroy.addAll(m_lstSocketsInUse);
		  
			m_bIsShuttingDown = true;
			m_lstSocketsAvail.clear();
			m_lstSocketsInUse.clear();
			m_lstSocketsInUse.clear();
			
			m_timer.cancel();
			if( m_dataCollector != null )
				m_dataCollector.shutdown();
		}
		
		for(SAWConnection sc:lstConnectionsToDestroy) {
			sc.close();
		}
	}

	/**
	 * Snapshots and empties the idle list under the lock, so the caller can close the sockets
	 * without holding it.
	 */
	private SAWConnection [] removeSocketsFromCache() {
		synchronized(this) {
			SAWConnection [] sockets = new SAWConnection [0];
			sockets = m_lstSocketsAvail.toArray(sockets);
			m_lstSocketsAvail.clear();
			return sockets;
		}
	}


	private void disconnectAllSockets() {
		disconnectAllSockets(removeSocketsFromCache());
	}


	private void disconnectAllSockets(SAWConnection [] sockets) {
		for(int i=0; i < sockets.length; i++) {
			sockets[i].close();
		}
	}


	final short m_minProtocolVersion = 1;
	final short m_ProtocolVersion = 2;
	private static Random m_rand = new Random(System.currentTimeMillis());
	/**
	 * m_ProcessID is static and shared by all pools in the JVM, while the sub ID differs per pool;
	 * both are sent in the trace-ID message.
	 */
	private static int m_ProcessID = m_rand.nextInt();
	private int m_ProcessSubID = m_rand.nextInt();
	/**
	 * Starts at -1 and takes the ID each new connection reports; releaseConnection compares
	 * against it to detect sockets from an earlier server.
	 */
	private int m_ServerID = -1;


  public static interface SocketFactory {
    Socket createSocket() throws IOException;
    
   	String getHostAndPortId();

  }
	
	/**
	 * Socket options are applied before the handshake, so the read timeout also bounds the
	 * handshake reads.
	 */
	private SAWConnection createNewConnection() throws IOException {
		
		Socket sckt = null;
		try {
			//Creates a new socket, performs the version handshake. If the response indicates
			//server restart, then the unused sockets are purged from the pool.
			
			sckt = m_socketFactory.createSocket();
			sckt.setTcpNoDelay(m_bNoDelay);
			sckt.setSoTimeout(m_nSocketReadTimeoutMls);
			
			OutputStream os = sckt.getOutputStream();
			InputStream is = sckt.getInputStream();
	
			SAWProtocol.sendHandshake(m_minProtocolVersion, m_ProtocolVersion, os);
			short nVersion = SAWProtocol.readHandshakeResponse(is);
	
			// Only versions 1 to 2 inclusive are accepted.
			if(nVersion < m_minProtocolVersion || nVersion > m_ProtocolVersion)
				throw new SAWProtocolException();
	
			SAWProtocol.sendTraceIDMessage(os, m_ProcessID, m_ProcessSubID);
			
	
			int nServerID = SAWProtocol.readTraceIDResponse(is);
	
			// The first comparison runs without the lock and is repeated inside it, so only one
			// thread handles a given change. In-use sockets reach the dead list later, through the
			// ID check in releaseConnection.
			if(m_ServerID != nServerID) {
				synchronized(this) {
					if(m_ServerID != nServerID) {
						if(m_dataCollector != null)
							m_dataCollector.onServerRestarted();
						m_ServerID = nServerID;
						m_lstSocketsDead.addAll(m_lstSocketsAvail);
						m_lstSocketsAvail.clear();
					}
				}
			}
	
      markReady();
			return new SAWConnection(sckt, nServerID, m_ServerID, nVersion);
		}
		catch(IOException ie) {
			// A failed connect is reported as a failed REQUEST_CONNECT with zero duration and
			// bytes. The socket is then closed and the exception rethrown.
			if(m_dataCollector != null) {
				synchronized(this) {
					m_dataCollector.onRequestCompleted(0, 0, false, LoadBalancerDataCollector.REQUEST_CONNECT);
				}
			}
			
			if(sckt != null)
				sckt.close();
			throw ie;	
		}

	}

	public LoadBalancerDataCollector getLDDataCollector() {
		return m_dataCollector;
	}

	public void setLDDataCollector(LoadBalancerDataCollector dc) {
		// dc must be non-null. The callback snapshots, under the pool's monitor, each in-use
		// socket's age since its checkpoint and its byte count; getSyncObject exposes that same
		// monitor to the collector.
		m_dataCollector = dc;
		m_dataCollector.setServerLoadStatistics(new ServerLoadStatistics(){
      public RequestsStats getCurRequestsStats() {
        RequestsStats reqStats = null;
        long nTS = System.currentTimeMillis();
        synchronized(ConnectionPool.this) {
          long [] requestDuration = new long[m_lstSocketsInUse.size()];
          long [] bytesTransferred = new long[m_lstSocketsInUse.size()];
          
          Iterator<SAWConnection> iter = m_lstSocketsInUse.iterator();
          for(int i=0; i < requestDuration.length; i++) {
            SAWConnection conn = iter.next();
            requestDuration[i] = nTS - conn.getCheckPointTS();
            bytesTransferred[i] = conn.getTotalBytes();
          }
          
          reqStats = new RequestsStats(requestDuration, bytesTransferred);
        }
        
        return reqStats;
      }
      
      public Object getSyncObject() {
      	return ConnectionPool.this;
      }
    });

	}

	
	private Timer m_timer = new Timer();
	LoadBalancerDataCollector m_dataCollector;
	SocketFactory m_socketFactory;
	/**
	 * Heartbeat state, read and written by the heartbeat timer task. The default ratio of 3 is
	 * replaced in the constructor.
	 */
	boolean m_bPreviousHeartbeatFailed = false;
	boolean m_bShortHeartbeatDisabled = false;
	long m_HeartBeatCount = 0;
	long m_nShortHeartbeatsPerLong = 3;
	
	boolean m_bIsShuttingDown = false;
  private boolean isShuttingDown() {
    return m_bIsShuttingDown;
  }
  
  /**
   * Does nothing without a tracker or once shutting down. compareAndSet makes repeated calls count
   * as a single increment.
   */
  public void markReady() {
    if( g_ConnectionPoolReadinessTracker != null && !isShuttingDown()) {
      if( m_bReadyAppCountIncremented.compareAndSet(false, true))
        g_ConnectionPoolReadinessTracker.incrementReadiness();
    }
  }
  
  public void markNotReady() {
    if( g_ConnectionPoolReadinessTracker != null ) {
      if( m_bReadyAppCountIncremented.compareAndSet(true, false))
        g_ConnectionPoolReadinessTracker.decrementReadiness();
    }
   
  }
}
