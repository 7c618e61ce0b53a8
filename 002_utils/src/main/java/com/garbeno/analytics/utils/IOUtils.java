package com.garbeno.analytics.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/** General purpose IO routines */
public class IOUtils {
	private IOUtils() {
	}

	public static long copyStreams(InputStream i, OutputStream o)
			throws IOException {
		// A negative limit copies until the end of the input stream.
		return copyStreams(i, o, -1);
	}

	/**
	 * Read up to dwMaxBytesToCopy bytes from input stream to output stream. If
	 * dwMaxBytesToCopy is negative, copies until the end of the input stream.
	 * Returns the number of bytes copied.
	 */
	public static long copyStreams(InputStream i, OutputStream o,
			long dwMaxBytesToCopy) throws IOException {
		byte[] b = new byte[4096];
		long dwTotalRead = 0;

		// A negative limit means no limit; a limit of 0 copies nothing and returns 0.
		while (dwTotalRead < dwMaxBytesToCopy || dwMaxBytesToCopy < 0) {
			// The request never exceeds the bytes still allowed, so the total stops exactly at the
			// limit; the cast is safe because the value is at most 4096.
			int dwRead = i.read(b, 0, dwMaxBytesToCopy < 0 ? b.length : (int) Math.min(b.length, dwMaxBytesToCopy - dwTotalRead));
			if (dwRead < 0)
				break;

			// A read of 0 bytes writes nothing and the loop reads again.
			if (dwRead > 0) {
				o.write(b, 0, dwRead);
				dwTotalRead += dwRead;
			}
		}

		return dwTotalRead;
	}

	/**
	 * Convert 'file names to URLs (in this particular case 'urls' could
	 * actually be also directories, but this is not the intent of the method)
	 */
	public static String[] filesToURLs(String[] astrFiles) {
		String[] astrRes = new String[astrFiles.length];

		for (int i = 0; i < astrFiles.length; i++)
			astrRes[i] = fileToURL(astrFiles[i]);

		return astrRes;
	}

	public static String fileToURL(String strFileName) {
		return fileToURL(new File(strFileName));
	}

	public static String fileToURL(File f) {
		if (f == null)
			throw new IllegalArgumentException("File cannot be null");

		String strURL;

		try {
			strURL = "file:" + f.getAbsolutePath();
		} catch (RuntimeException e) {
			throw e;
		}

		final char fileSeparator = File.separatorChar;
		// Only on backslash-separator systems, e.g. "C:\dir\a.txt" becomes "file:C:/dir/a.txt".
		if (fileSeparator == '\\')
			strURL = strURL.replace('\\', '/');

		return strURL;
	}

	/**
	 * Reads Reader ('exceptionSafeReader') to buffer using following strategy:
	 * 1. try to wait for a short time, untill data become available.
	 * 2. read, and retry while nothing has been read.
	 * An IO exception is reported and ends the read, as the end of input (-1) does.
	 */
	public static int exceptionSafeRead(Reader exceptionSafeReader, char[] buffer) {
		int nRead = 0;
		while (true) {
			try {
				// Polls ready() at most seven times with no pause; whatever the result, the read
				// below still runs and may block.
				for (int readRetries = 0; true; readRetries++) {
					if (exceptionSafeReader.ready())
						break;
					if (readRetries > 5)
						break;
				}
				nRead = exceptionSafeReader.read(buffer);
				// 0 chars read retries the whole step; -1 at the end of input is returned as is.
				if (nRead != 0)
					break;
			} catch (IOException e) {
				System.out.println("Exception while reading from reader");
				return -1;
			}
		}
		return nRead;
	}
}
