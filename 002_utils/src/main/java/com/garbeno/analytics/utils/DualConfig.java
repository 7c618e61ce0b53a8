/*
 * Combines several configs and answers each query from the first one, in constructor order, that
 * returns a non-empty value. Empty strings count as absent, and the result is null when no config
 * answers or none was given.
 */
package com.garbeno.analytics.utils;

public class DualConfig implements AbstractConfig
{
  private AbstractConfig [] m_configs;

  public DualConfig( AbstractConfig ... configs )
  { m_configs = configs; }

  @Override
  public String getConfigParam( String strParamName ) throws AbstractConfigException
  {
    for( int i = 0; i<m_configs.length; ++i )
    {
      String strVal = m_configs[i].getConfigParam( strParamName );
      if( strVal!=null && strVal.length()!=0 )
        return  strVal;
    }

    return null;
  }

  @Override
  public String getMyJavaServerInfo() throws AbstractConfigException
  {
    for( int i = 0; i<m_configs.length; ++i )
    {
      String strVal = m_configs[i].getMyJavaServerInfo();
      if( strVal!=null && strVal.length()!=0 )
        return  strVal;
    }

    return null;
  }
}
