/*
 * Reads typed values from an AbstractConfig and falls back through related spellings of a name
 * when the exact name is absent. Every typed getter goes through getStringParam. It tries the
 * given name first, then the name with one equivalent prefix swapped in, then the name with its
 * package part lowercased. A value still missing becomes the caller's default or an
 * AbstractConfigException. The throw helpers format the messages for those exceptions.
 */
package com.garbeno.analytics.utils;

import java.text.MessageFormat;

public class AbstractConfigReader
{
	/**
	 * Checks only the exact name; the prefix and lowercase fallbacks of getStringParam are not
	 * tried here.
	 */
	protected static boolean hasParam( AbstractConfig config, String sName ) throws AbstractConfigException
														 { return config.getConfigParam( sName )!=null;		 }

	private static String strOracleHardwareAccelerationParam = "oracle.bi.presentation.OracleHardwareAcceleration";
	/**
	 * A missing, empty or unrecognized value reads as false, and absence never throws.
	 */
	protected static boolean isOracleHardwareAccelerationOn( AbstractConfig config ) throws AbstractConfigException
														 { return getBooleanParam( config, strOracleHardwareAccelerationParam, false, false );		 }
	
  protected long getLongParam( AbstractConfig config, String configParamName, 
                               long lDefaultValue, boolean bThrowIfMissing ) throws AbstractConfigException
  {
    // Passing null as the default makes a missing value arrive here as null, so the numeric
    // default applies. A present but non-numeric value, including an empty one, makes parseLong
    // throw NumberFormatException.
    String strParam = getStringParam( config, configParamName, null, bThrowIfMissing );
    if( strParam == null )
      return lDefaultValue;

    return Long.parseLong( strParam );
  }
  
  protected int getIntParam( AbstractConfig config, String configParamName, 
                             int iDefaultValue, boolean bThrowIfMissing ) throws AbstractConfigException
  {
    String strParam = getStringParam( config, configParamName, null, bThrowIfMissing );
    if( strParam == null )
      return iDefaultValue;

    return Integer.parseInt( strParam );
  }
  
  protected double getDoubleParam( AbstractConfig config, String configParamName, 
                                   double dDefaultValue, boolean bThrowIfMissing ) throws AbstractConfigException
  {
    String strParam = getStringParam( config, configParamName, null, bThrowIfMissing );
    if( strParam == null )
      return dDefaultValue;

    return Double.parseDouble( strParam );
  }
  
  protected static boolean getBooleanParam( AbstractConfig config, String configParamName,
                                            boolean bDefaultValue, boolean bThrowIfMissing ) throws AbstractConfigException
  {
    String strParam = getStringParam( config, configParamName, null, bThrowIfMissing );
    // Unlike the numeric getters, an empty string also falls back to the default.
    if( strParam == null || strParam.length() == 0 )
      return bDefaultValue;

    // The comparison ignores case, so "TRUE" or "Y" give true; any other text, such as "no" or
    // "2", gives false.
    return strParam.equalsIgnoreCase( "true" ) ||
           strParam.equalsIgnoreCase( "1" ) ||
           strParam.equalsIgnoreCase( "yes" ) ||
           strParam.equalsIgnoreCase( "y" );
  } 

  /**
   * Returns null when strVal lacks the prefix, which tells the caller to go on to the next pair.
   */
  private static String replacePrefix( String strVal, String strPrefixFrom, String strPrefixTo )
  {
    if( !strVal.startsWith( strPrefixFrom ) )
      return null;

    String strMyValueSuffix = strVal.substring( strPrefixFrom.length() );
    return strPrefixTo + strMyValueSuffix;
  }
  /**
   * Adjacent entries are treated as equivalent prefixes. Longer ones come first, so a name is
   * matched by its most specific prefix.
   */
  private static String [] arrPrefixes = { "com.garbeno.analytics.web",
		                                       "oracle.bi.presentation",
                                           "com.garbeno.analytics",
                                           "oracle.bi"
                                         };
  private static String strNewStylePrefix = "oracle.bi";

  protected static String getStringParam( AbstractConfig config, String configParamName,
                                          String defaultValue, boolean bThrowIfMissing ) throws AbstractConfigException
  {
    String param = config.getConfigParam( configParamName );
    String strFoundParamName = null;
    if( param == null )
    {
      // Each adjacent pair is tried in both directions and the first hit wins. For example,
      // "oracle.bi.presentation.X" becomes "com.garbeno.analytics.web.X", and "oracle.bi.X"
      // becomes "com.garbeno.analytics.X".
      for( int i=0; i<arrPrefixes.length-1; ++i )
      {
        String strNewName = replacePrefix( configParamName, arrPrefixes[ i ], arrPrefixes[ i+1 ] );

        if( strNewName != null )
        {
          strFoundParamName = strNewName;
          break;
        }

        strNewName = replacePrefix( configParamName, arrPrefixes[ i+1 ], arrPrefixes[ i ] );

        if( strNewName != null )
        {
          strFoundParamName = strNewName;
          break;
        }
      }

      if( strFoundParamName != null )
        param = config.getConfigParam( strFoundParamName );

      if ( param == null )  {

        String strLowerCaseName = null;
        String sName = null;

        // The renamed form is lowercased only when it carries the oracle.bi prefix; otherwise the
        // caller's own spelling is used.
        if( strFoundParamName != null && strFoundParamName.startsWith( strNewStylePrefix )  )
          sName = strFoundParamName;
        else
          sName = configParamName;

        // convert to lowercase package name
        int iDotIndex = sName.lastIndexOf('.');
        // Only the part before the last dot is lowercased, so "Oracle.BI.Cache.MaxSize" is retried
        // as "oracle.bi.cache.MaxSize". Names without a dot, or already lowercase, get no extra
        // lookup.
        if( iDotIndex > 0 )  {

          String sPackage = sName.substring(0,iDotIndex);
          String sLastName = sName.substring(iDotIndex);
          strLowerCaseName = sPackage.toLowerCase() + sLastName;

          if( !strLowerCaseName.equals( sName ) )  {

            param = config.getConfigParam( strLowerCaseName );
          }
        }
      }
    }

    if( param == null )
    {
      // throwMissingConfigParamException always throws, so this branch never reaches the final
      // return.
      if( bThrowIfMissing )
        throwMissingConfigParamException( configParamName );
      else
        return defaultValue;
    }

    return param;
  }
  
  protected static void throwMissingConfigParamException( String strConfigParamName )
    throws AbstractConfigException
  {
    MessageFormat form = new MessageFormat( "SAWBridge. Required configuration parameter is missing: {0}" );
    throw new AbstractConfigException( form.format( new Object[]{ strConfigParamName } ) );
  }
  
  protected static void throwIncorrectParamValue( String strConfigParamName, String strValue )
    throws AbstractConfigException
  {
    MessageFormat form = new MessageFormat( "Configuration parameter {0} has invalid value {1}" );
    throw new AbstractConfigException( form.format( new Object[] { strConfigParamName, strValue } ) );
  }
}
