package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.utils.EncryptionUtils;
import com.garbeno.analytics.utils.ssl.SSLConfig;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * This class is essentially a wrapper for all the config parameters that the
 * ConnectionPool needs. It is used for passing around config to different methods
 * or different classes without having to remember their order. Most of its fields are public.
 * It also implements cloneable.
 */ 
public class ConnectionPoolConfig implements Cloneable {  
  public int m_nMinConnections = 0;
  public int m_nMaxConnections = 128;
  
  /**
   * Defaults here are overridden by ConnectionPoolConfigReader.
   */
  public long m_lIdleDurationMls = 6 * 60 * 1000; //6 minutes
  public long m_lIdleCheckFreqMls = 30 * 1000; // 30 seconds
  
  public long m_lShortHeartbeatFreqMls = 5 * 1000;
  public long m_lLongHeartbeatFreqMls = 30 * 1000;
  
  public String m_strDefaultHost = "localhost";
  public int m_nDefaultPort = 9710;
  
  public SSLConfig m_sslConfig = null;
  
  public boolean m_bUseNewSocketForHearbeat = false;
  public boolean m_bTcpNoDelay = true;
  public int m_nWaitForSocketTimeoutMls = 60000;//60 seconds
  public int m_nSocketReadTimeoutMls = 360000;//6 minutes

  /**
   * super.clone cannot fail because the class implements Cloneable. Any exception is rethrown
   * unchecked.
   */
  public ConnectionPoolConfig cloneMe() {
    try {
      ConnectionPoolConfig config = (ConnectionPoolConfig)super.clone();
      
      //Shallow copy; the SSLConfig instance is shared.
      
      return config;
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * An MD5 fingerprint of every setting, so configs with equal values give equal hashes.
   */
  public byte[] getHash() {
    MessageDigest digest = null;
    try {
       digest = MessageDigest.getInstance("MD5");
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
    
    updateHash(digest);
    
    return digest.digest();
  }
  
  /**
   * Field order is part of the hash. A field left out here means configs differing only in it hash
   * the same. SSL settings contribute only when present.
   */
  public void updateHash(MessageDigest digest) {
    EncryptionUtils.addToMessageDigest(digest, m_nMinConnections);
    EncryptionUtils.addToMessageDigest(digest, m_nMaxConnections);
    
    EncryptionUtils.addToMessageDigest(digest, m_lIdleDurationMls);
    EncryptionUtils.addToMessageDigest(digest, m_lIdleCheckFreqMls);
    
    EncryptionUtils.addToMessageDigest(digest, m_lShortHeartbeatFreqMls);
    EncryptionUtils.addToMessageDigest(digest, m_lLongHeartbeatFreqMls);
    
    EncryptionUtils.addToMessageDigest(digest, Charset.forName("UTF-8"), m_strDefaultHost);
    EncryptionUtils.addToMessageDigest(digest, m_nDefaultPort);
    
    if( m_sslConfig != null )
      m_sslConfig.updateHash(digest);
    
    EncryptionUtils.addToMessageDigest(digest, m_bUseNewSocketForHearbeat);
    EncryptionUtils.addToMessageDigest(digest, m_bTcpNoDelay);
    EncryptionUtils.addToMessageDigest(digest, m_nWaitForSocketTimeoutMls);
    EncryptionUtils.addToMessageDigest(digest, m_nSocketReadTimeoutMls);
  }
}
