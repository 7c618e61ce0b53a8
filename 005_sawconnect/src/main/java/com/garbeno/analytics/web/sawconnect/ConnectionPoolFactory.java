package com.garbeno.analytics.web.sawconnect;

/**
 * An interface for a class capable of creating connection pools
 */
public interface ConnectionPoolFactory {
  
  /**
   * 
   * @param cfg configuration object
   * @return the new connection pool
   */
  public abstract ConnectionPool createConnectionPool(ConnectionPoolConfig cfg) throws Exception;
}
