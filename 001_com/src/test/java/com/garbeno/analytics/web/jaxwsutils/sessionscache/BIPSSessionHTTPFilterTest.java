/*
 * Tests that BIPSSessionHTTPFilter closes the session handles added during a request: a handle
 * added in a chain that returns is closed once with no error, a handle added in a chain that
 * throws is closed once with that exception, and later requests close neither again. The request
 * is a dynamic proxy whose methods all return null, and the response is null.
 */
package com.garbeno.analytics.web.jaxwsutils.sessionscache;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.bi.web.jaxwsutils.BIPSSessionsCache;

import org.junit.Test;

/** W12: BIPSSessionHTTPFilter closes the handles that a request took, once */
public class BIPSSessionHTTPFilterTest {

    /**
     * Records each close, null for close() and the exception for close(err), so the test can count
     * closes and see which error came with each.
     */
    static class Handle implements BIPSSessionsCache.SessionHandle {
        final List<Exception> closes = new ArrayList<Exception>();

        public String getSessionID() {
            return "s1";
        }

        public void close() {
            closes.add(null);
        }

        public void close(Exception err) {
            closes.add(err);
        }
    }

    final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> null);

    @Test
    public void handlesClosedOnceWithTheErrorWhenTheRequestFailed() throws Exception {
        BIPSSessionHTTPFilter filter = new BIPSSessionHTTPFilter();
        final Handle ok = new Handle(), failed = new Handle();
        filter.doFilter(request, null, (req, resp) -> BIPSSessionHTTPFilter.addRequestSessionHandle(ok));
        // A second request with an empty chain checks that the handle from the first request is
        // not closed again.
        filter.doFilter(request, null, (req, resp) -> {
        });
        assertEquals(1, ok.closes.size());
        assertNull(ok.closes.get(0));

        final IOException error = new IOException("broken");
        try {
            filter.doFilter(request, null, (req, resp) -> {
                BIPSSessionHTTPFilter.addRequestSessionHandle(failed);
                throw error;
            });
            fail();
        } catch (IOException e) {
            // The filter must rethrow the chain's exception as the same object, not a wrapper.
            assertSame(error, e);
        }
        // Another empty request, after the failed one, must not close either handle a second time.
        filter.doFilter(request, null, (req, resp) -> {
        });
        assertEquals(1, failed.closes.size());
        assertSame(error, failed.closes.get(0));
        assertEquals(1, ok.closes.size());
    }
}
