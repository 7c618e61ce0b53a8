/*
 * Joins two streams into one. Each read goes to the first stream until it returns -1, then to the
 * second. close closes the second stream even when closing the first throws.
 */
package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.InputStream;

/** Reads one stream to its end, then the other; close closes both */
public class DualInputStream extends java.io.InputStream
{
  InputStream m_i1, m_i2;
  public DualInputStream(InputStream i1, InputStream i2) { m_i1 = i1; m_i2 = i2; }

  @Override public int read() throws IOException
  {
    int b = m_i1.read();
    return b >= 0 ? b : m_i2.read();
  }

  @Override public int read(byte[] b, int off, int len) throws IOException
  {
    int n = m_i1.read(b, off, len);
    // A read of the first stream that returns 0 bytes is passed on as 0, not taken as its end.
    return n >= 0 ? n : m_i2.read(b, off, len);
  }

  @Override public void close() throws IOException { try { m_i1.close(); } finally { m_i2.close(); } }
}
