/*
 * Caps the bytes read from a base stream at the given length. Each read counts down what is left
 * and reports the end once that reaches zero, whether or not the base has more.
 */
package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.InputStream;

/** Wrapper for an InputStream that ends after a given number of bytes */
public class EnforceLengthInputStream extends InputStream {

    InputStream m_base;

    // bytes still allowed to be read
    long m_nLeft;

    public EnforceLengthInputStream(InputStream base, long nLength) {
        m_base = base;
        m_nLeft = nLength;
    }

    @Override
    public int read() throws IOException {
        if (m_nLeft <= 0) {
            return -1;
        }
        int b = m_base.read();
        if (b >= 0) {
            m_nLeft--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (m_nLeft <= 0) {
            return -1;
        }
        // The cast stays in range because min is at most len: with 3 bytes left and len 8192, the
        // base is asked for only 3.
        int n = m_base.read(b, off, (int) Math.min(len, m_nLeft));
        if (n > 0) {
            m_nLeft -= n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        m_base.close();
    }

}
