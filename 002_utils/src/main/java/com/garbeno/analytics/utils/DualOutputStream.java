/*
 * Sends every write, flush and close to two streams, first then second. An exception from the
 * first stream ends the call before the second is touched.
 */
package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.OutputStream;

public class DualOutputStream extends java.io.OutputStream
{
  OutputStream m_o1, m_o2;
  public DualOutputStream(OutputStream o1, OutputStream o2) { m_o1 = o1; m_o2 = o2; }

  @Override public void write(int b)                      throws IOException { m_o1.write(b); m_o2.write(b); }
  @Override public void write(byte[] b, int off, int len) throws IOException { m_o1.write(b, off, len); m_o2.write(b, off, len); }
  @Override public void flush()                           throws IOException { m_o1.flush(); m_o2.flush(); }
  @Override public void close()                           throws IOException { m_o1.close(); m_o2.close(); }
}
