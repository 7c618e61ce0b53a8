package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.IWriteToStream;
import com.garbeno.analytics.web.sawconnect.base.ConnectionPoolFactoryBase;
import com.garbeno.analytics.web.sawconnect.base.ConnectionPoolFactoryBase.ConnectionPools;
import com.garbeno.analytics.web.sawconnect.base.ConnectionPoolFactoryBase.ExternalConfigurationThroughCallback;
import com.garbeno.analytics.web.sawconnect.base.LoadBalancerBase;
import com.garbeno.analytics.web.sawconnect.base.LoadbalancerKeyFinder;
import com.garbeno.analytics.web.sawconnect.base.SAWConnectExceptions;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolInputStream;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;

/**
 * This <B>TcpBridge</B> sends requests to OBIPS instances through pooled connections.
 *
 */
@SuppressWarnings({"PMD.BooleanGetMethodName", "PMD.AvoidCatchingThrowable"})
public class TcpBridge implements ConnectionPoolFactoryBase.ConfigurationChangeNotificationCallback
{
    // Configuration state for the TCPBridge
    protected ExternalConfigurationThroughCallback m_ExternalConfigurationThroughCallback;
    
    protected String m_strQueryString;
    
    // This is null until the first onConfigurationChanged call, and each call replaces it.
    // sendRequest reads it once per request, so a later change does not affect a request that is
    // already running.
    protected ConnectionPools m_ConnectionPools;

    // Collects the pools the factory builds. Pools missing from a new configuration are cleared
    // here, and shutdown releases the rest.
    protected ConnectionPoolRegistry	m_connectionPoolsRegistry = new ConnectionPoolRegistry();
    
    // The factory gets this object as its change callback. Until onConfigurationChanged has run,
    // m_ConnectionPools is null and requests fail with a RuntimeException.
    public TcpBridge(AbstractConfig config) throws Exception
    {
        m_ExternalConfigurationThroughCallback = 
            ConnectionPoolFactoryBase.getDefault().constructConnectionPools(config, "obips", 
                    m_connectionPoolsRegistry, this);
    }
    
    /**
     * @see com.garbeno.analytics.web.sawconnect.TcpBridge#sendRequest(int, IWriteToStream, String, String)
     * 
     * The only difference is that the connectionId will be derived from the request ID. 
     */
    public InputStream sendRequest( int requestType, IWriteToStream requestData, String requestID )
    {
    	// A null connectionId makes the load balancer pick the server, using the key found in
    	// requestID.
    	return sendRequest(requestType, requestData, requestID, null);
    }
    
    /**
     * Throws a ServerUnavailaibleException if the load balancer no longer picks
     * the given server, i.e. the server is not available anymore.
     * @param e
     * @param serverId
     */
    protected void throwLBExceptionIfServerNotAvailable(Exception e, String serverId) {
    	// This only applies when a server was chosen and pools are known. If the load balancer no
    	// longer maps serverId to itself, the failure is reported as ServerUnavailaibleException
    	// wrapping e. Otherwise the method returns and the caller rethrows the original exception.
    	if (serverId!=null && m_ConnectionPools!=null) {
        	LoadBalancerBase lb = m_ConnectionPools.getLoadBalancer();
        	if (lb!=null && !((String)lb.pickServer(serverId)).equals(serverId)) {
        		throw new SAWConnectExceptions.ServerUnavailaibleException(e);
        	}
        	else return;
        }
    	return;
    }
    
    // Tells cleanupAfterSendRequest what to do in sendRequest's finally block. sendRequest moves
    // it forward as each step succeeds.
    protected static enum ActionInFinally {
    	kDoNothing,
    	kReleaseConnectionAsNotUsed,
    	kReleaseConnectionWithErrorAndCloseSocket,
    	kReleaseConnectionWithError,
    	kReleaseConnectionAsOK
    };
    
    // Turns the action into release flags and a close-socket decision. kDoNothing releases
    // nothing, because the returned stream owns the connection. kReleaseConnectionAsNotUsed
    // releases with flags 0.
    protected void cleanupAfterSendRequest(ActionInFinally action, ConnectionPool pool,
    		SAWConnection con, SAWProtocolInputStream sawStream) {
    	
    	int nPoolReleaseFlags = 0;
    	boolean bCloseSocket = false;
    	
    	switch (action) {
    	case kDoNothing:
    	case kReleaseConnectionAsNotUsed:
    		nPoolReleaseFlags = 0;
    		bCloseSocket = false;
    		break;
    	case kReleaseConnectionWithErrorAndCloseSocket:
    		// A failure while writing or starting the read leaves the socket mid-message, so it is
    		// not reused.
    		nPoolReleaseFlags = ConnectionPool.RELEASE_CON_FAILED|ConnectionPool.RELEASE_CON_USED;
    		bCloseSocket = true;
    		break;
    	case kReleaseConnectionWithError:
    		nPoolReleaseFlags = ConnectionPool.RELEASE_CON_FAILED|ConnectionPool.RELEASE_CON_USED;
    		bCloseSocket = false;
    		break;
    		
    	case kReleaseConnectionAsOK:
    		nPoolReleaseFlags = ConnectionPool.RELEASE_CON_USED;
    		bCloseSocket = false;
    		break;
    	}

    	// no pool means the failure happened before a connection could be borrowed
    	if(action!=ActionInFinally.kDoNothing && pool!=null) {
    		try {
    			// Unread response data would otherwise be read by the next request on this socket.
    			// Draining is pointless when the socket is being closed, and a draining error must
    			// not stop the release.
    			if(!bCloseSocket && sawStream!=null) {
    				sawStream.skipAll();
    			}
    		}
    		catch (Exception exptnIgnoredInSkipping) {}
    		// This runs even when skipAll failed, so the connection always goes back to the pool.
    		pool.releaseConnection(con, nPoolReleaseFlags, bCloseSocket);
    	}
    }
    
    /**
     * Sends a request to the obips instance, and returns the input stream from which the
     * response can be read.
     * 
     */
    public InputStream sendRequest( int requestType, IWriteToStream requestData, String requestID, String connectionId )
    {
        // Get a SAWConnection to the OBIPS instance that matches the specified OBIPS ID.
        SAWConnection		con = null;
        // These are declared outside the try block so the finally block can release them.
        SAWProtocolInputStream	sawStream = null;
        ConnectionPool		pool = null;
        
        // ************************************************************
        // Important - If any exceptions are thrown out of this block
        // of code, they must be converted to a RuntimeException
        // so that calling classes do not have to worry about the
        // various types of exceptions that could be thrown.
        // ************************************************************
        String serverId = null;
        
        // Nothing has been borrowed yet, so there is nothing to report as used or failed.
        ActionInFinally cleanupAction = ActionInFinally.kReleaseConnectionAsNotUsed;
        
        try
        {
            // Read once, so that choosing the server and choosing the pool both use the same
            // configuration.
            ConnectionPools connectionPools = this.m_ConnectionPools;
            // If we are told which server to send the query to, send it to that server.
            // If not, the load balancer finds out the server to use.
            serverId = connectionId;
            if (serverId == null)
                    serverId = getSAWConnectionID( requestID, connectionPools );
            pool = getSAWConnection( serverId, connectionPools  );
	    con = (SAWConnection) pool.getConnection();
	    
	    // From here on a failure leaves the socket in an unknown protocol state: release it as
	    // failed and close it.
	    cleanupAction = ActionInFinally.kReleaseConnectionWithErrorAndCloseSocket;
	    
            // Send the request.
            SAWProtocolOutputStream sawOut = con.getOutputStream();
            // The message version is always 1.
            sawOut.startMessage( requestType, (short)1 );
            requestData.writeTo( sawOut );
            sawOut.finishMessage();
            
            sawStream = con.getInputStream();
            sawStream.startReadingNewMessage();
	    
	    cleanupAction = ActionInFinally.kDoNothing; // the returned stream releases the connection on close
	    
            // The caller must close this stream to return the connection to the pool.
            return new SkipAllCloseStream( sawStream, pool, con );
        }
        catch(RuntimeException runtimeE) {
        	// RuntimeExceptions are rethrown unchanged unless the chosen server has left the load
        	// balancer.
        	throwLBExceptionIfServerNotAvailable(runtimeE, serverId);
        	throw runtimeE;
        }
        catch( Exception e )
        {
        	throwLBExceptionIfServerNotAvailable(e, serverId);
            // Checked exceptions are wrapped, as the contract above requires.
            throw new RuntimeException(e);
        }
        finally
        {
            // This also runs after a successful return, where the action is kDoNothing.
            cleanupAfterSendRequest(cleanupAction, pool, con, sawStream);
        }
    }
    
    /**
     * @see com.garbeno.analytics.web.sawconnect.base.ConnectionPoolFactoryBase.ConfigurationChangeNotificationCallback#onConfigurationChanged(ConnectionPools)
     */
    public void onConfigurationChanged(ConnectionPools connectionPools) throws Exception {
    	// Requests that already copied the old pools keep using them.
    	m_ConnectionPools = connectionPools;
    	
    	Map mapConPools = m_ConnectionPools.getConnectionPools();

    	if(mapConPools!=null) {
    		// A null map leaves the registry untouched.
    		m_connectionPoolsRegistry.clearNotUsedConnectionPools(mapConPools.values());
    	}
    }
    
    /**
     * Releases the registered connection pools.
     *  
     */
    public void shutdown() {
    	m_connectionPoolsRegistry.shutdown();
    }
    
    /**
     * Determines the OBIPS ID to send a request to.
     * 
     * @param requestID Request ID in which the load balancer key is looked up.
     * 
     * @return OBIPS ID, or null if there is no load balancer.
     * 
     * @throws IOException Thrown if the request ID cannot be read.
     */
    protected String getSAWConnectionID( String requestID, ConnectionPools connectionPools ) throws IOException
    {
        //----------------------------------------------------------------------------
        // At this point the logic for mapping the DHTML client to the requested
        // OBIPS instance may be supported through any implementation desired.  What
        // is important at this point is to ensure that a valid OBIPS ID is obtained,
        // and that the OBIPS ID matches a defined connection pool.
        //----------------------------------------------------------------------------
        String connID = null;

        // A null value means the configuration callback has not delivered any pools yet.
        if( connectionPools==null ) {
        	throw new RuntimeException( "No OBIPS instances known.  Initial OBIPS discovery has not called back yet." );
        }
        
        LoadBalancerBase lb = connectionPools.getLoadBalancer();
        // Without a load balancer this returns null, and getSAWConnection then uses the first pool
        // in the map.
        if (lb!=null) {
        	if (requestID !=null) 
        		connID = LoadbalancerKeyFinder.findLBKeyInTheInput(new StringReader(requestID));
            // null key string is a valid value; a key found is mapped too, as it may name no pool
            connID = (String)lb.pickServer(connID);
        }
        
    	return connID;
    }
    
    // Drains the rest of the message on close and returns the connection to the pool only once.
    // m_bClosed makes repeated close calls do nothing.
    public static class SkipAllCloseStream extends FilterInputStream {
    	
    	public SkipAllCloseStream(SAWProtocolInputStream in, ConnectionPool pool, SAWConnection con) 	{
    		super(in);
    		m_pool = pool;
    		m_con = con;
    	}
    	
	public void close() throws IOException {
	    	if(!m_bClosed) {
		    	SAWProtocolInputStream stream = (SAWProtocolInputStream)in;
		    	boolean bDrained = false;
		    	
		    	try {
		    	// drain the message so the socket can be reused
		    	stream.skipAll();
		    	// Set only if skipAll finished. If it throws, the connection is still released in
		    	// finally and the exception propagates.
		    	bDrained = true;
		    	} finally {
	    		// a connection that could not be drained is released as failed, its socket closed
	    		if(m_pool!=null && m_con!=null) {
	    			m_pool.releaseConnection(m_con, bDrained ? ConnectionPool.RELEASE_CON_USED
	    					: ConnectionPool.RELEASE_CON_FAILED|ConnectionPool.RELEASE_CON_USED, !bDrained);
	    		}
			// Set even when draining failed, so a second close does not release the connection
			// again.
			m_bClosed = true;
		    	}
	    	}
	    }

	private ConnectionPool m_pool;
	private SAWConnection m_con;
	private boolean m_bClosed = false;
    }
    
    /**
     * Retrieves the connection pool for the specified OBIPS ID.
     * 
     * @param serverId OBIPS ID key for the SAWConnection pool, or null for any pool.
     * 
     * @return ConnectionPool instance from which a SAWConnection can be retrieved, or null if
     * there is no pool for the OBIPS ID.
     * 
     * @throws RuntimeException Thrown if no OBIPS instances are known.
     */
    protected ConnectionPool getSAWConnection( String serverId, ConnectionPools connectionPools ) throws IOException
    {
        //----------------------------------------------------------------------------
        // At this point the logic for mapping the DHTML client to the requested
        // OBIPS instance may be supported through any implementation desired.  What
        // is important at this point is to ensure that a valid OBIPS ID is obtained,
        // and that the OBIPS ID matches a defined connection pool.
        //----------------------------------------------------------------------------
        Map	mapConPools = connectionPools.getConnectionPools();
        ConnectionPool pool = null;
        
        // A null map and an empty map are both rejected with the same message.
        if( mapConPools==null ) {
        	throw new RuntimeException( "No OBIPS instances are configured or discovered through RDS." );
        }
        
        if( mapConPools.isEmpty() ) {
            throw new RuntimeException( "No OBIPS instances are configured or discovered through RDS." );
        }
        
        if( serverId!=null ) {
            // Returns null when no pool is registered under serverId.
            pool = (ConnectionPool)mapConPools.get(serverId);
        }
        else {
            // The first entry in the map's iteration order. Which pool that is depends on the map
            // implementation.
            pool = (ConnectionPool)(((Map.Entry)mapConPools.entrySet().iterator().next()).getValue());
        }	
        
        return pool;
    }
    /**
     * Asks the load balancer to pick a server.
     * 
     * @return the server to forward to, or null when there are no connection pools
     * or no load balancer yet.
     * 
     */
    public String pickServer() {
    	// Returns null before any configuration has arrived.
    	if(m_ConnectionPools==null) return null;
    	LoadBalancerBase lb =  m_ConnectionPools.getLoadBalancer();
    	if(lb==null) return null;
    	return lb.pickServer(null).toString();
    }
}
