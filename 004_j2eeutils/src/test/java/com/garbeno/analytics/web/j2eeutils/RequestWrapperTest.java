/*
 * Checks that SAWHttpServletRequestWrapper, given a request and a body stream, still hands out a
 * reader over the same text after its raw bytes have been read.
 */
package com.garbeno.analytics.web.j2eeutils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** W4: the request wrapper that the filters hand on, its raw bytes read first */
public class RequestWrapperTest {

    @Test
    public void readerAfterTheRawBytes() throws Exception {
        final byte[] body = "a=1&b=\u00e9".getBytes("UTF-8");
        // A dynamic proxy answers only the content length and UTF-8 as the encoding; every other
        // method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> m.getName().equals("getContentLength")
                        ? body.length : m.getName().equals("getCharacterEncoding") ? "UTF-8" : null);
        SAWHttpServletRequestWrapper wrapper = new SAWHttpServletRequestWrapper(request, new ByteArrayInputStream(body), 1024);
        assertArrayEquals(body, wrapper.getBytes());
        // The é must come back as one character, so the reader has to decode the stored bytes with
        // the request's UTF-8.
        assertEquals("a=1&b=\u00e9", wrapper.getReader().readLine());
    }
}
