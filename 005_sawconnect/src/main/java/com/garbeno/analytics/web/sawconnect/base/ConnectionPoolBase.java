package com.garbeno.analytics.web.sawconnect.base;

import java.io.IOException;

/**
 * The connection pool object is used to store open connections so that they can be
 * reused without the overhead of creating a new connection.
 *
 *
 */
public abstract class ConnectionPoolBase
{
    /**
     * These are bit flags combined with OR. For example, USED|FAILED gives 0x03.
     */
    public static final int RELEASE_CON_USED 	= 0x01;
    public static final int RELEASE_CON_FAILED 	= 0x02;
    public static final int RELEASE_CON_PING 	= 0x04;
    
    /**
     * The number of characters LoadbalancerKeyFinder reads after the marker as the key.
     */
    public static final int SERVERID_LENGTH = 5;
    
    /**
     * Returns a connection from the connection pool, either an existing connection or
     * a new connection created if one does not already exist.
     * 
     * @throws IOException Thrown if a connection cannot be created.
     */
    public abstract SAWConnectionBase getConnection() throws IOException;
    
    /**
     * Release resources associated with this ConnectionPool and its borrowed Connections.
     */
    public abstract void shutdown();
    
    /**
     * Returns the host and port id of the server behind this pool.
     */
    public abstract String getHostAndPortId();

    /**
     * Releases a connection back into the pool.
     * 
     * @param  con Connection to release.
     * @param  flags RELEASE_* constants.
     * @param  bCloseSocket True if the Socket object should be closed, false otherwise.
     */
    
    public abstract void releaseConnection( SAWConnectionBase con, int flags, boolean bCloseSocket );
}
