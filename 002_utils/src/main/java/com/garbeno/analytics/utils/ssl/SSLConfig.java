/*
 * Holds a client's key store and trust store settings and builds a TLS socket factory from them,
 * loading each configured store from its file on every call. updateHash feeds all six settings
 * into a digest, so configs with equal settings add the same bytes to it.
 */
package com.garbeno.analytics.utils.ssl;

import com.garbeno.analytics.utils.EncryptionUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL settings of a client: its key store (for a client certificate) and the
 * trust store that the server's certificate is checked against. A store that
 * is not set leaves the JDK's default in place.
 */
public class SSLConfig
{
  public String m_strKeyStore;
  public String m_strKeyStorePassword;
  /**
   * Both types start at KeyStore.getDefaultType(), and SSLConfigReader keeps that value when no
   * type is configured.
   */
  public String m_strKeyStoreType = KeyStore.getDefaultType();
  public String m_strTrustStore;
  public String m_strTrustStorePassword;
  public String m_strTrustStoreType = KeyStore.getDefaultType();

  /**
   * A javax.net.ssl.SSLSocketFactory for connections to the given host.
   */
  public SocketFactory getClientSSLSocketFactory( String strHost ) throws GeneralSecurityException, IOException
  {
    // A null factory makes SSLContext.init fall back to the JDK's default key or trust managers
    // for that side.
    KeyManagerFactory kmf = null;
    KeyStore keyStore = loadStore( m_strKeyStore, m_strKeyStoreType, m_strKeyStorePassword );
    if( keyStore != null )
    {
      kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
      // The key store password also serves to recover the private keys, so it must match the
      // passwords of the key entries.
      kmf.init( keyStore, toChars( m_strKeyStorePassword ) );
    }

    TrustManagerFactory tmf = null;
    KeyStore trustStore = loadStore( m_strTrustStore, m_strTrustStoreType, m_strTrustStorePassword );
    if( trustStore != null )
    {
      tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
      tmf.init( trustStore );
    }

    // Each call makes a fresh TLS context. The null SecureRandom lets the JDK choose its default
    // source.
    SSLContext ctx = SSLContext.getInstance( "TLS" );
    ctx.init( kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null );
    return ctx.getSocketFactory();
  }

  private static char[] toChars( String str )
  { return str == null ? null : str.toCharArray(); }

  private static KeyStore loadStore( String strPath, String strType, String strPassword ) throws GeneralSecurityException, IOException
  {
    // An unset or empty path returns null, which leaves that side on the JDK default.
    if( strPath == null || strPath.length() == 0 )
      return null;

    KeyStore store = KeyStore.getInstance( strType );
    InputStream in = new FileInputStream( strPath );
    try
    {
      store.load( in, toChars( strPassword ) );
    }
    finally
    {
      // Closing in finally releases the file even when load throws, for example on a wrong
      // password or type.
      in.close();
    }
    return store;
  }

  public void updateHash( MessageDigest digest )
  {
    // Each value goes in with its length, and null goes in differently from empty, so moving text
    // from one field to the next changes the hash. The order of the six calls is part of the hash
    // too.
    Charset utf8 = Charset.forName( "UTF-8" );
    EncryptionUtils.addToMessageDigest( digest, utf8, m_strKeyStore );
    EncryptionUtils.addToMessageDigest( digest, utf8, m_strKeyStorePassword );
    EncryptionUtils.addToMessageDigest( digest, utf8, m_strKeyStoreType );
    EncryptionUtils.addToMessageDigest( digest, utf8, m_strTrustStore );
    EncryptionUtils.addToMessageDigest( digest, utf8, m_strTrustStorePassword );
    EncryptionUtils.addToMessageDigest( digest, utf8, m_strTrustStoreType );
  }
}
