/*
 * Wraps another config so that every parameter name gets a fixed prefix before lookup; prefix "a."
 * turns "x" into "a.x". Server information passes through unchanged.
 */
package com.garbeno.analytics.utils;

public class ConfigWithPrefix implements AbstractConfig
{
  private AbstractConfig m_base;
  private String m_prefix;

  public ConfigWithPrefix( AbstractConfig base, String strPrefix )
  {
    m_prefix = strPrefix;
    m_base   = base;
  }

  @Override public String getConfigParam(String strParamName) throws AbstractConfigException
  { return m_base.getConfigParam( m_prefix + strParamName ); }

  @Override public String getMyJavaServerInfo() throws AbstractConfigException
  { return m_base.getMyJavaServerInfo(); } 
}
