package com.garbeno.analytics.utils.ssl;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;

import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Reads SSL settings: KeyStore, KeyStorePassword, KeyStoreType, TrustStore,
 * TrustStorePassword and TrustStoreType (callers add the "oracle.bi.ssl." prefix).
 */
public class SSLConfigReader extends AbstractConfigReader
{
  public SSLConfig readSSLConfig( AbstractConfig config ) throws AbstractConfigException
  {
    SSLConfig ret = new SSLConfig();
    ret.m_strKeyStore           = getStringParam( config, "KeyStore", null, false );
    ret.m_strKeyStorePassword   = getStringParam( config, "KeyStorePassword", null, false );
    ret.m_strKeyStoreType       = getStringParam( config, "KeyStoreType", ret.m_strKeyStoreType, false );
    ret.m_strTrustStore         = getStringParam( config, "TrustStore", null, false );
    ret.m_strTrustStorePassword = getStringParam( config, "TrustStorePassword", null, false );
    ret.m_strTrustStoreType     = getStringParam( config, "TrustStoreType", ret.m_strTrustStoreType, false );
    return ret;
  }

  /**
   * Parses a list of distinguished names separated by ';' or line breaks.
   *
   * @return a Vector of X500Principal
   */
  public static Vector parseDNList( String strDNs )
  {
    Vector<X500Principal> ret = new Vector<X500Principal>();
    for( String strDN : strDNs.split( "[;\r\n]" ) )
    {
      if( strDN.trim().length() != 0 )
        ret.add( new X500Principal( strDN.trim() ) );
    }
    return ret;
  }
}
