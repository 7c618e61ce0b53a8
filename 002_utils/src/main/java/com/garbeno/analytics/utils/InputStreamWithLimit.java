/*
 * Counts the bytes read through a base stream and throws an IOException from the read that takes
 * the total past the limit. For an array read, the bytes of that read are already in the caller's
 * buffer when it throws.
 */
package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for an InputStream that throws an IOException once more than the
 * limit is read. A negative limit means no limit.
 */
public class InputStreamWithLimit extends InputStream {

    InputStream m_base;

    long m_nLimit;

    long m_nRead;

    public InputStreamWithLimit(InputStream base, long nLimit) {
        m_base = base;
        m_nLimit = nLimit;
    }

    /**
     * Only positive counts add up, so -1 at the end and 0-byte reads leave the total alone. With
     * limit 10, reads of 6 and 5 bytes reach 11 and throw.
     */
    private int count(int n) throws IOException {
        if (n > 0) {
            m_nRead += n;
            if (m_nLimit >= 0 && m_nRead > m_nLimit) {
                throw new IOException("The input exceeds the limit of " + m_nLimit + " bytes");
            }
        }
        return n;
    }

    @Override
    public int read() throws IOException {
        int b = m_base.read();
        if (b >= 0) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return count(m_base.read(b, off, len));
    }

    @Override
    public void close() throws IOException {
        m_base.close();
    }

}
