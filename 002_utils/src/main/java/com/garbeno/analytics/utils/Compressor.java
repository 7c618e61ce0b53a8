/*
 * encode and decode are inverse passes over the same positional dictionary, so both sides need an
 * identical array; the array and map helpers only apply them element by element. The first entry
 * doubles as the escape character. Because it is itself entry 0, every literal occurrence of it in
 * the input is encoded as code 0. Decoding therefore never mistakes plain text for a code.
 */
package com.garbeno.analytics.utils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
Simple dictionary encoding for compressing/decompressing XML strings.

The encoded string may end up bigger than the original one.
*/

public class Compressor
{

// Dictionary entries are encoded as the special symbol (the first entry)
// followed by one character giving the entry index.
private static String [] defaultDict = new String [] {"Z"       ,
                          "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"",
                          "xmlns:sawx=\"com.garbeno.analytics.web/expression/v1\"" ,
                          "\"http://www.w3.org/2001/XMLSchema-instance\"",
                          "\"com.garbeno.analytics.web/expression/v1\"" ,
                          "sawx:sqlExpression" ,
                          "xsi:type=\""                                               ,
                          "</sawx:expr >"                                             ,
                          "</sawx:expr>"                                              ,
                          "<sawx:expr",
                          "xmlns:xsi",
                          "xmlns:sawx",
                          "untypedLiteral",
                          "comparison",
                          "aggrExpressions",
                          "greaterOrEqual",
                          "formula",
                          "variable",
                          "boolean",
                          "string",
                          "special",
                          "rank",
                          "sawx:",
                          "\"",
                          "<",
                          ">",
                          "expr",
                          "groupBy",
                          "prefix",
                          "postfix",
                         };


////////////////////////////////       CONSTRUCTORS   //////////////////////////////////////////

public Compressor()                     { this( defaultDict ); }

/**
 * Rejects dictionaries longer than the 62 available index characters. It also requires a
 * one-character first entry, which becomes the special symbol.
 */
public Compressor(String [] dictionary)
{
  if( dictionary.length>arrEncodingChars.length )
    throw new RuntimeException( "Dictionary array should be less then 16 (for now)" );

  if( dictionary[ 0 ].length()!=1 )
    throw new RuntimeException( "Dictionary shouldstart with special symbol" );

  m_specialSymbol = dictionary[ 0 ].charAt( 0 );
  m_dictionary    = dictionary;
}

////////////////////////////////       PUBLIC FUNCTIONS   //////////////////////////////////////////


public static class InvalidFormatException extends Exception {}


public String [] encodeArray( String [] arrayEncodeFrom )
{
  if( arrayEncodeFrom==null )
    return null;

  String [] arrayEncodeTo = new String[ arrayEncodeFrom.length ];

  for( int i = 0; i<arrayEncodeFrom.length; ++i )
    arrayEncodeTo[i] = encode( arrayEncodeFrom[i] );

  return arrayEncodeTo;
}


public String [] decodeArray( String [] arrayDecodeFrom )
  throws InvalidFormatException
{
  if( arrayDecodeFrom==null )
    return null;

  String [] arrayDecodeTo = new String[ arrayDecodeFrom.length ];

  for( int i = 0; i<arrayDecodeFrom.length; ++i )
    arrayDecodeTo[i] = decode( arrayDecodeFrom[i] );

  return arrayDecodeTo;
}



/**
 * Keys are kept unchanged and each value must be a String[], decoded element by element. Any
 * InvalidFormatException aborts the whole map.
 */
public Hashtable decodeUrlParamsMap( Hashtable queryString2Decode ) throws InvalidFormatException
{
  if( queryString2Decode==null )
    return null;


  Hashtable decoded = new Hashtable();

  Set entrySet = queryString2Decode.entrySet();
  for( Iterator entryIterator = entrySet.iterator(); entryIterator.hasNext(); )
  {
    Map.Entry entry             = (Map.Entry)entryIterator.next();
    String [] arrValues         = (String[])entry.getValue();
    String [] arr2setIntoResult = decodeArray( arrValues );
    decoded.put( entry.getKey(), arr2setIntoResult );
  }

  return decoded;
}



public String encode( String strSource )
{
  StringBuffer buff = new StringBuffer();

  // Scans left to right and, at each position, takes the first dictionary entry in array order
  // that matches, not the longest one, so longer entries must come before their prefixes. For
  // example, "<expr>" encodes as "ZyZAZz" ("<" is index 24, "expr" is 26, ">" is 25), which is
  // longer than the input.
  for( int i = 0; i<strSource.length(); ++i )
  {
    int iSymbol;
    for( iSymbol = 0; iSymbol<m_dictionary.length; ++iSymbol )
    {
      String cur = m_dictionary[ iSymbol ];

      if( cur.length()+i>strSource.length() )
        continue;

      boolean bMatches = true;

      for( int k = 0; k<cur.length(); ++k )
      {
        if( cur.charAt( k )!=strSource.charAt( i+k ) )
        {
          bMatches= false;
          break;
        }
      }

      if( bMatches )
      {
        buff.append( m_specialSymbol );
        buff.append( intToChar(iSymbol) );
        // Skips the rest of the matched entry; the loop's ++i supplies the final step.
        i += cur.length()-1;
        break;
      }
    }
    // No entry matched at this position, so the character is copied literally.
    if( iSymbol == m_dictionary.length )
      buff.append( strSource.charAt(i) );
  }

  return buff.toString();
}


public String decode( String strSource )
  throws InvalidFormatException
{
  StringBuffer buff = new StringBuffer();
  for( int i = 0; i<strSource.length(); ++i )
  {
    char c = strSource.charAt(i);

    if( c==m_specialSymbol )
    {
      // A special symbol with no following index character is malformed.
      if( ++i>=strSource.length() )
        throw new InvalidFormatException();
      int iIndex = charToInt( strSource.charAt(i) );
      // The index character must name an existing entry. With the 30-entry default dictionary,
      // index characters from 'E' onward are rejected.
      if( iIndex>=m_dictionary.length )
        throw new InvalidFormatException();
      buff.append( m_dictionary[iIndex] );
    }
    else
      buff.append( c );
  }
  return buff.toString();
}


private char intToChar(int i)
{
  return arrEncodingChars[i];
}

/**
 * Inverse of arrEncodingChars: 'a'-'z' give 0-25, 'A'-'Z' give 26-51 and '0'-'9' give 52-61; any
 * other character is malformed.
 */
private int charToInt(char c) throws InvalidFormatException
{
  if( 'a'<=c && c<='z' )  return c-'a';
  if( 'A'<=c && c<='Z' )  return c-'A'+('z'-'a')+1;
  if( '0'<=c && c<='9' )  return c-'0'+('z'-'a') + ('Z'-'A') + 2;

  throw new InvalidFormatException();
}


private static char[]   arrEncodingChars    = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
  String   []   m_dictionary;
  char          m_specialSymbol;
}
