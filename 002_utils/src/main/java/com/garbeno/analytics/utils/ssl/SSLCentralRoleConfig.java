package com.garbeno.analytics.utils.ssl;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;
import com.garbeno.analytics.utils.ConfigWithPrefix;

import java.util.Properties;

/**
 * The central (12c) SSL settings: oracle.bi.Secure and the oracle.bi.ssl.*
 * settings, read from properties of the same names.
 */
public class SSLCentralRoleConfig extends AbstractConfigReader
{
  private SSLCentralRoleConfig()
  {
  }

  /**
   * The SSL settings of an internal client, or null when oracle.bi.Secure is off.
   *
   * @param props where the settings are read; null for the Java system properties
   */
  public static SSLConfig internalClientSSLConfig( final Properties props ) throws AbstractConfigException
  {
    final Properties from = props == null ? System.getProperties() : props;
    AbstractConfig config = new AbstractConfig()
    {
      public String getConfigParam( String strParamName )
      { return from.getProperty( strParamName ); }

      public String getMyJavaServerInfo()
      { return null; }
    };

    if( !getBooleanParam( config, "oracle.bi.Secure", false, false ) )
      return null;

    return new SSLConfigReader().readSSLConfig( new ConfigWithPrefix( config, "oracle.bi.ssl." ) );
  }
}
