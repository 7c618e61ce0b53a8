package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.Writer;

/**
 * Helper class to deal with Url encoding and rewriting in target system.
 * 
 */
public class UrlRewriterWriter extends Writer {
    /**
     * Streams text to m_base while watching for m_urlPrefix. Outside a URL, text passes through,
     * but prefix chars are held back while they match. Once the whole prefix has matched it is not
     * written; the chars after it collect in m_bufCurrentURL until a stop char, then go to
     * m_UrlEncoder. State carries across write calls.
     */
    char[] m_urlPrefix;
    int m_urlPrefixLen;
    EncodeUrl m_UrlEncoder;
    Writer m_base;
    boolean m_bOutsideOfURL = true;
    int m_nMatchedChars = 0;
    /**
     * Starts at 2 chars and grows on demand.
     */
    char m_bufCurrentURL[] = new char[2];
    int m_bufCurrentURLLen = 0;

    public interface EncodeUrl {
        public void encodeUrl(char[] urlBuffer, int urlBeginIndex, int urlLen, Writer base) throws IOException;
    }

    public UrlRewriterWriter(String strUrlPrefixToLookFor, EncodeUrl encoder, Writer base) {
        m_urlPrefix = strUrlPrefixToLookFor.toCharArray();
        m_urlPrefixLen = m_urlPrefix.length;
        m_base = base;
        m_UrlEncoder = encoder;
    }

    private void appendToURLBuffer(char[] cbuf, int off, int len) {
        // Grows to twice the needed size, e.g. 2 held + 3 new gives a 10-char array.
        if (m_bufCurrentURLLen + len > m_bufCurrentURL.length) {
            char[] npBuffer = new char[2 * (m_bufCurrentURLLen + len)];
            System.arraycopy(m_bufCurrentURL, 0, npBuffer, 0, m_bufCurrentURLLen);
            m_bufCurrentURL = npBuffer;
        }

        System.arraycopy(cbuf, off, m_bufCurrentURL, m_bufCurrentURLLen, len);
        m_bufCurrentURLLen += len;

    }

    private void clearURLBuffer() {
        m_bufCurrentURLLen = 0;
    }

    final static char[] strQuote = "&quot;".toCharArray();
    final static char[] strLeftAngle = "&lt;".toCharArray();
    static final char[][] stopStrings = { strQuote, strLeftAngle };
    static final String[] continueStrings = { "&amp;" };

    /**
     * nextChar is the char that stopped the URL; it is not in the buffer.
     */
    private void urlFinished(char nextChar) throws IOException {
        char[] stopSymbol = null;
        int newLen = 0;

        // Looks for a stop string split between the buffer and nextChar: the buffer must end with
        // all but its last char and nextChar must be that char. The length test asks for at least
        // one URL char before it.
        stopSymbol: for (int i = 0; i < stopStrings.length; i++) {
            char[] qstr = stopStrings[i];
            if (nextChar == qstr[qstr.length - 1]) {
                if (m_bufCurrentURLLen >= qstr.length) {
                    int nPos = m_bufCurrentURLLen - qstr.length;
                    boolean end = true;
                    for (int k = 0; k < qstr.length - 1; k++) {
                        nPos++;
                        if (qstr[k] != m_bufCurrentURL[nPos]) {
                            end = false;
                            break;
                        }
                    }

                    if (end) {
                        stopSymbol = qstr;
                        break stopSymbol;
                    }
                }
            }
        }

        if (stopSymbol != null) {
            // generate the URL
            newLen = m_bufCurrentURLLen - stopSymbol.length + 1;
        } else {
            newLen = m_bufCurrentURLLen;
            // no stop string was detected
        }

        m_UrlEncoder.encodeUrl(m_bufCurrentURL, 0, newLen, m_base);

        if (stopSymbol != null) {
            // write the stop string to stream
            m_base.write(stopSymbol, 0, stopSymbol.length - 1);
        }
        m_bufCurrentURLLen = 0;
    }

    /**
     * Letters, digits and the listed symbols continue the URL; ';' continues only when it ends
     * "&amp;"; anything else, such as quotes, spaces and '<', ends it.
     */
    final boolean shouldStopURL(char c, char[] look_ahead, int nLookAheadPos) {
        if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9')) {
            return false;
        }

        switch (c) {
        case '-':
        case '_':
        case '.':
        case '~':

        case '=':
        case '&':
        case ':':

        case '/':
        case '?':
        case '#':

        case '[':
        case ']':

        case '@':

        case '$':
        case '+':
        case '*':
        case '%':

            return false;

        }

        // Special case

        if (c == ';') {
            // check for &amp;

            // continuation

            for (int i = 0; i < continueStrings.length; i++) {
                String strContinuation = continueStrings[i];

                // The window is up to 5 chars of look_ahead ending just after ';', cut short at
                // index 0.
                int dwContinuationStartPos = Math.max(nLookAheadPos - strContinuation.length(), 0);

                int dwRelativeContinuationStartPos = nLookAheadPos - dwContinuationStartPos;

                // Entered when the window is a tail of "&amp;".
                if (!(nLookAheadPos > dwContinuationStartPos && !strContinuation.endsWith(new String(look_ahead, dwContinuationStartPos,
                        nLookAheadPos - dwContinuationStartPos)))) {
                    // The whole "&amp;" lies in the look-ahead buffer.
                    if (strContinuation.length() == dwRelativeContinuationStartPos) {
                        // means the string in the buffer = whole string
                        // we do not stop
                        //
                        return false;
                    }

                    {
                        // now the question of what part of the continuation
                        // string is in the lookahead buffer is answered

                        // means only part is in the lookahed
                        // check whether appending the current stuff to the
                        // current URL will make ...
                        // -strContinuation.length()+dwRelativeContinuationStartPos
                        // chars to match
                        int nCheckStartPos = m_bufCurrentURLLen
                                - (strContinuation.length() - dwRelativeContinuationStartPos);
                        // The missing leading chars must end the URL buffer from earlier calls,
                        // e.g. "&a" buffered and "mp;" in cbuf.
                        if (nCheckStartPos >= 0) {
                            if (strContinuation.startsWith(new String(m_bufCurrentURL, nCheckStartPos, m_bufCurrentURLLen - nCheckStartPos))) {
                                // well, contuniation string ALSO starts with
                                // stuff in the current stream
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // We've reached this point ...
        // means we SHOULD stop
        //
        return true;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        final int dwEnd = off + len;
        // prefix chars matched by previous calls, not yet written to the base
        int dwHandledMark = m_nMatchedChars;

        for (int dwCurrentPos = off; dwCurrentPos < dwEnd;) {
            int dwSavedCurrentPos = dwCurrentPos;

            if (m_bOutsideOfURL) {
                // Here is the state of this method.. We are outside a URL

                // Outside URL .. we are looking into input ... to find a
                // substring or URL prefix

                for (; dwCurrentPos < dwEnd; dwCurrentPos++) {
                    if (cbuf[dwCurrentPos] == m_urlPrefix[m_nMatchedChars]) {
                        // we've matched one more char
                        m_nMatchedChars++;
                        if (m_nMatchedChars == m_urlPrefixLen) {
                            // This is it, we have matched whole prefix
                            // we can swith to 'inside url'
                            // Strip additional char and and switch mode
                            m_bOutsideOfURL = false;
                            // Steps past the last prefix char; the text before the prefix is
                            // written below and the URL starts here.
                            dwCurrentPos++;
                            break;

                        }
                    } else {
                        // this char does not match URL prefix
                        // clean up

                        if (dwHandledMark > 0) {
                            // partially matched stuff from previous calls
                            // should be written to the output
                            m_base.write(m_urlPrefix, 0, dwHandledMark);
                            dwHandledMark = 0;
                        }
                        if (m_nMatchedChars > 0) {
                            // this char may begin the prefix anew
                            m_nMatchedChars = 0;
                            // The loop increment returns to this char, which is then compared with
                            // the first prefix char.
                            dwCurrentPos--;
                        }
                    }
                }

                // we might have not handled last few chars
                if (dwSavedCurrentPos < dwCurrentPos - m_nMatchedChars) {
                    m_base.write(cbuf, dwSavedCurrentPos, dwCurrentPos - m_nMatchedChars - dwSavedCurrentPos);
                }
                continue;

            }

            // we fall down here only if we are inside URL.
            m_nMatchedChars=0;
            // Prefix chars held back from earlier calls became part of the match and are never
            // written.
            dwHandledMark=0;
            
            // look for the end of url
            for (; dwCurrentPos < dwEnd; dwCurrentPos++) {

                // Passes the index after the current char so the check can see the ';' that ends
                // "&amp;".
                if (shouldStopURL(cbuf[dwCurrentPos], cbuf, dwCurrentPos + 1)) {
                    // now change state to outside url
                    m_bOutsideOfURL = true;
                    break;
                }
            }

            // The stop char is not added; the outside branch writes it on the next pass.
            if (dwCurrentPos != dwSavedCurrentPos) {
                // Add bytes from cbuf to URL buffer
                appendToURLBuffer(cbuf, dwSavedCurrentPos, dwCurrentPos - dwSavedCurrentPos);
            }

            if (m_bOutsideOfURL) {
                // If URL is finished ... we can finish URL
                urlFinished(cbuf[dwCurrentPos]);
                clearURLBuffer();
            }

        }
    }

    @Override
    public void flush() throws IOException {
        // The URL being built is not flushed, since it may still be
        // incomplete
        m_base.flush();
    }

    @Override
    public void close() throws IOException {
        // (char)0 matches no stop string, so the whole pending URL is encoded.
        if (!m_bOutsideOfURL) {
            urlFinished((char) 0);
        } else {
            // a partly matched prefix at the end is plain text
            m_base.write(m_urlPrefix, 0, m_nMatchedChars);
        }
        m_base.close();
    }

    /**
     * Finishes a pending URL and flushes the base writer without closing it.
     * 
     * @throws IOException
     */
    public void closeButDontCloseBase() throws IOException {
        // Ends a pending URL or partial prefix as close does, but only flushes the base.
        if (!m_bOutsideOfURL) {
            urlFinished((char) 0);
        } else {
            // a partly matched prefix at the end is plain text
            m_base.write(m_urlPrefix, 0, m_nMatchedChars);
        }
        m_base.flush();
    }

}
