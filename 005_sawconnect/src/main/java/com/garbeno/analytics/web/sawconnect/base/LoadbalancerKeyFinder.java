package com.garbeno.analytics.web.sawconnect.base;

import com.garbeno.analytics.utils.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class LoadbalancerKeyFinder 
{
    /**
    Marker that precedes the load balancer key in the input.
    **/
    public final static String strSessionCookieSuffix = "zOr07UFe9W";
    
    public final char[] arrSessionCookiePrefix = strSessionCookieSuffix.toCharArray();
    
    /**
     * This method will return null when called with null. Otherwise it returns
     * the marker followed by lbKey.
     * @param lbKey
     */
    public static String makeSessionCookieSuffix(String lbKey) {
    	// A null key gives a null suffix, not the marker alone.
    	if (lbKey == null) return null;
    	else 
    		return strSessionCookieSuffix + lbKey;
    }
    
	public static String findLBKeyInTheInput(Reader in) throws IOException {
		return findLBKeyInTheInput(in, strSessionCookieSuffix.toCharArray());
	}
	
	// IOExceptions are converted into an empty result.
	public static String findLBKeyInString(String str) {
		// Both a missing key and a read failure give an empty string, never null.
		StringReader		sr = new StringReader(str);
		try {
			String lb = findLBKeyInTheInput(sr);
			return lb!=null? lb :new String();
		} catch(IOException pointless) {return "";}
	}
	
	/**
	 * Scans the input for the prefix and returns the server id of SERVERID_LENGTH characters
	 * following the last occurrence of the prefix, or null if the prefix is not found.
	 * 
	 * @param in is not closed since the user might want to reuse it.
	 * @param arrPrefix
	 * @throws IOException when the input cannot be read.
	 */
	public static String findLBKeyInTheInput(Reader in, /**CONST IN**/char[] arrPrefix) throws IOException {
		// Scans in 8192-character blocks. nPrefixIndex keeps how much of the marker has matched,
		// so a marker split across two reads is still found.
		int						nPrefixIndex = 0;
		final int				kPrefixLength = arrPrefix.length;
		final char[]			buf = new char[8192];
		char[]					charsKey = null;
		
		readLoop:
		for(;;) {
			int nRead = IOUtils.exceptionSafeRead(in, buf);
			// At end of input this returns the key after the last marker found, or null if there
			// was none.
			if(nRead<=-1) return charsKey==null?null:new String(charsKey);
			
			int bufferStartPosition = 0;
			while(bufferStartPosition<nRead) {
				int bufferScanningPosition = bufferStartPosition;
				for(;;) {
					if(nPrefixIndex<kPrefixLength) {
						// the prefix may continue in the next read
						if(bufferScanningPosition>=nRead) continue readLoop;
						if(buf[bufferScanningPosition]==arrPrefix[nPrefixIndex]) {
							++nPrefixIndex;
							++bufferScanningPosition;
							continue;
						}
						// we have found a mismatch, retry from the next start position,
						// or from this one when the match began in the previous read
						if(nPrefixIndex > bufferScanningPosition - bufferStartPosition) --bufferStartPosition;
						nPrefixIndex = 0;
					} else {
						// we have found the prefix match, the key follows it
						nPrefixIndex = 0;
						bufferStartPosition = bufferScanningPosition;
						// The same array is reused, so a later match overwrites an earlier one and
						// the last key wins. Example: marker + "ab12x" gives "ab12x".
						if(charsKey==null) charsKey = new char[ConnectionPoolBase.SERVERID_LENGTH];
						int nCharsReadForKey = Math.min(charsKey.length, nRead-bufferStartPosition);
						if(nCharsReadForKey>0) System.arraycopy(buf, bufferStartPosition, charsKey, 0, nCharsReadForKey);
						// the rest of the key lies beyond the buffer
						for(int i=nCharsReadForKey;i<charsKey.length;++i) {
							int c = in.read();
							// If the input ends inside a key, the result is null, even when an
							// earlier key was complete.
							if(c < 0) return null; // the input ends inside the key
							charsKey[i] = (char)c;
						}
					}
					++bufferStartPosition;
					break;
				}
			}
		}
	}
}
