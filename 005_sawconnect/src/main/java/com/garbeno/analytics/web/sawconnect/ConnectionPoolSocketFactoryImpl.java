package com.garbeno.analytics.web.sawconnect;

import com.garbeno.analytics.utils.EncryptionUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * This is a Connection to some machine. This class holds necessary info for ConnectionPool to provide 
 * with specified host & port.
 * 
 * It contains a Socket generator, either a plain one or a supplied javax.net.SocketFactory (e.g. JSSE).
 * 
 * This class holds ServerID. This Server ID should never change - otherwise LB will conclude that it is 
 * different server.
 * Serverid is just MD5 of host and Port.
 *
 */
public class ConnectionPoolSocketFactoryImpl implements ConnectionPool.SocketFactory
{
	private String m_strHost;
	private int m_nPort;
	private String m_serverID; // MD5 of m_strHost & m_nPort
	/**
	 * construct non SSL - this is default case
	 * @param Host
	 * @param nPort
	 */
	public ConnectionPoolSocketFactoryImpl(String Host, int nPort) 
	{
		// This constructor declares no checked exceptions, so reflection failures are rethrown
		// unchecked.
		try
		{
			m_strHost = Host;
			m_nPort = nPort;
			makeServerID();
			
			m_methodCreateSocket = loadCreateSocketMethod(this.getClass());
			m_factory = this;
		}
		catch( Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	/**
	 * construct using the given socket factory; when fact is null plain sockets are used
	 * @param fact
	 * @param Host
	 * @param nPort
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 */
	public ConnectionPoolSocketFactoryImpl(Object fact, String Host, int nPort) throws ClassNotFoundException, NoSuchMethodException 
	{
		m_strHost = Host;
		m_nPort = nPort;
		makeServerID();
		
		// The SSL factory is called through javax.net.SocketFactory.createSocket(String, int), so
		// any such factory instance fits.
		if ( fact != null )
		{
			m_methodCreateSocket = loadCreateSocketMethod(Class.forName("javax.net.SocketFactory"));
			m_factory = fact;
		}
		else
		{
			m_methodCreateSocket = loadCreateSocketMethod(this.getClass());
			m_factory = this;
		}
	}
	/**
	 * Returns ServerID computed from host and port.
	 * When LB id has changed - this method is used to detect it.
	 */
	public String getHostAndPortId()
	{
		return m_serverID;
	}
	/**
	 * Looks up the public createSocket(String, int) on the given class. createSocket() later calls
	 * it on m_factory.
	 */
	private Method loadCreateSocketMethod(Class clsThis) throws NoSuchMethodException, ClassNotFoundException
	{
		return clsThis.getMethod("createSocket",  new Class[] { Class.forName("java.lang.String"), int.class });
	}
	Object m_factory;
	Method m_methodCreateSocket;
	/**
	 * Create Socket using plain socket setup - not ssl.
	 */
	public Socket createSocket(String Host, int nPort) throws UnknownHostException, IOException
	{
		return new Socket(Host, nPort);
	}
	/**
	 * Create Socket using default host+port. Depending if SSL is used either the supplied factory or standard implementation is used.
	 */
	public Socket createSocket() throws IOException
	{
		try
		{
			// The port is boxed because Method.invoke takes Object arguments.
			return (Socket)m_methodCreateSocket.invoke(m_factory, new Object[] { m_strHost, new Integer(m_nPort)});
		}
		catch ( InvocationTargetException ex )
		{
			// Unwraps the exception thrown inside createSocket, so callers see it directly rather
			// than the reflection wrapper.
			IOException excep =  (IOException)ex.getTargetException();
			throw excep;
		}
		catch( Exception excep )
		{
			// Reflection failures such as access or argument errors still reach the caller as an
			// IOException.
			throw new UnexpectedException(excep);
		}
	}
	/**
	 * Wraps unexpected failures of the reflective socket creation as an IOException.
	 *
	 */
	public static class UnexpectedException extends IOException
	{
		public UnexpectedException(Exception excep)
		{
			initCause(excep);
		}
	}
	private static char arrEncodingChars[] = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	/**
	 * Writes l in base 62, least significant digit first, into exactly nNumberOfCharacters chars.
	 * Higher digits that don't fit are dropped, and unused positions become 'a' (zero). Example:
	 * l=63, n=3 gives 63 = 1*62 + 1, so "bba".
	 */
	private String toStringHash(long l, int nNumberOfCharacters)
	{
		if ( l < 0 )
			l = -l;
		char [] arr = new char[nNumberOfCharacters];
		for ( int i = 0; i < arr.length; i++ )
		{
			long q = l / arrEncodingChars.length;
			long r = l - q * arrEncodingChars.length;
			l = q;
			arr[i] = arrEncodingChars[(int)r];
		}
		return new String(arr);
	}
	/**
	 * Compute ServerID from host,PORT using MD5
	 */
	private void makeServerID()
	{
		MessageDigest md = null;
		long lMD5;
		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch ( Exception ex )
		{
			throw new RuntimeException(ex);
		}
		// The host is lowercased, so hosts differing only in case get the same server ID.
		EncryptionUtils.addToMessageDigest(md, Charset.forName("UTF-8"), m_strHost.toLowerCase());
		EncryptionUtils.addToMessageDigest(md, m_nPort );
		byte arr[] = md.digest();
		lMD5 = 0;
		// Each signed byte is shifted and added, not ORed, so sign extension carries into higher
		// bits. Changing this arithmetic would change every server ID, which must stay stable.
		for ( int i= 0; i < 8; i++ )
		{
			lMD5 += (long)arr[i] << (i*8);
		}
		m_serverID = toStringHash( lMD5, ConnectionPool.SERVERID_LENGTH );
	}
}
