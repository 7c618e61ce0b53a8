/*
 * Drives the web app's load balancer, firewall, static headers and URL rewrite filters with real
 * HTTP requests, with SAWServerStandIn servers behind it. Each test makes its servers with
 * server(), starts the app through start() with extra settings, and tells which server answered by
 * the port line at the start of the body. Session ids end with SUFFIX and then a server's key, so
 * the load balancer can find that server from a cookie, the query, a form body or a SOAP body,
 * plain or multipart.
 */
package com.garbeno.analytics.web;

import static org.junit.Assert.*;

import org.junit.Test;

import sawserver.SAWServerStandIn;

/** W2, W6, W7 and W8: the load balancer, firewall, static headers and URL rewrite filters */
public class FiltersTest extends WebAppTestBase {

    /**
     * Goes between a session id's own part and the server key from key(). The SOAP logon below
     * expects the ids the server makes to end with SUFFIX plus that key as well.
     */
    private static final String SUFFIX = "zOr07UFe9W";

    private static String envelope(String body) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }

    /**
     * True only when the body begins with this server's port line, for example "port=41234\n"; a
     * reply from a server on another port fails it.
     */
    private static boolean answeredBy(Response r, SAWServerStandIn s) {
        return r.body.startsWith("port=" + s.getPort() + "\n");
    }

    @Test
    public void serverKeyFoundInCookieQueryFormAndSoapBody() throws Exception {
        SAWServerStandIn s1 = server(), s2 = server();
        start();
        // A hex time stamp of now, so the load balancer cookie counts as fresh and the id keeps
        // its server; the next test uses one two minutes old instead.
        String lbInfo = "ORA_BIPS_LBINFO=" + Long.toHexString(System.currentTimeMillis());
        for (SAWServerStandIn s : new SAWServerStandIn[] { s1, s2 }) {
            String id = "abc" + SUFFIX + key(s);
            // Three rounds per server, so each way of carrying the id must send the request to the
            // same server every time, not just once.
            for (int i = 0; i < 3; i++) {
                assertTrue(answeredBy(get("/saw.dll?Go", lbInfo + "; ORA_BIPS_NQID=" + id), s));
                assertTrue(answeredBy(get("/saw.dll?Go&nqid=" + id, null), s));
                Response r = request("POST", "/saw.dll?Go", null, "application/x-www-form-urlencoded", "a=1&nqid=" + id);
                assertTrue(answeredBy(r, s));
                // Reading the form body to find nqid must not use it up: the server still gets it
                // byte for byte after body=.
                assertTrue(r.body.endsWith("body=a=1&nqid=" + id));
            }
            // a session id in a SOAP body, plain and multipart
            Response lr = request("POST", "/saw.dll?SoapImpl=nQSessionService&nqid=" + id, null, "text/xml; charset=utf-8",
                    envelope("<logon xmlns=\"urn://oracle.bi.webservices/v6\"><name>alice</name><password>pw</password></logon>"));
            String logon = lr.status + lr.body;
            // Keeps the text inside the first sessionID element; with no such element the pattern
            // doesn't match, the whole status-plus-body string is left, and the next assert prints
            // it.
            String session = logon.replaceAll("(?s).*?<sessionID>([^<]*)<.*", "$1");
            assertTrue(logon, session.endsWith(SUFFIX + key(s)));
            String getCurUser = envelope("<getCurUser xmlns=\"urn://oracle.bi.webservices/v6\"><sessionID>" + session + "</sessionID></getCurUser>");
            for (int i = 0; i < 3; i++) {
                Response r = request("POST", "/saw.dll?SoapImpl=nQSessionService", null, "text/xml; charset=utf-8", getCurUser);
                assertTrue(r.body, r.body.contains(">alice<"));
                // The same call as a multipart/related XOP message: the session id has to be found
                // inside the part whose Content-ID matches start.
                r = request("POST", "/saw.dll?SoapImpl=nQSessionService", null,
                        "multipart/related; type=\"application/xop+xml\"; boundary=\"MIME_B\"; start=\"<root>\"; start-info=\"text/xml\"",
                        "--MIME_B\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"text/xml\"\r\nContent-ID: <root>\r\n\r\n"
                                + getCurUser + "\r\n--MIME_B--\r\n");
                assertTrue(r.body, r.body.contains(">alice<"));
            }
        }
        // a multipart body whose start names none of its parts still reaches the server whole
        String multipart = "--MIME_B\r\nContent-Type: text/xml\r\nContent-ID: <root>\r\n\r\n<x/>\r\n--MIME_B--\r\n";
        // Here start names <other>, which no part has, and the body must still come back unchanged
        // after body=.
        Response r = request("POST", "/saw.dll?soapEcho", null, "multipart/related; boundary=\"MIME_B\"; start=\"<other>\"", multipart);
        assertTrue(r.body, r.body.endsWith("body=" + multipart));
    }

    @Test
    public void idleTimeoutOfTheLbInfoCookieBreaksAffinity() throws Exception {
        SAWServerStandIn s1 = server(), s2 = server();
        // An idle timeout of 60 seconds against a cookie stamped 120 seconds ago, so every one of
        // these requests carries an expired cookie.
        start("oracle.bi.presentation.loadbalance.IdleUserTimeout", "60");
        String expired = "ORA_BIPS_LBINFO=" + Long.toHexString(System.currentTimeMillis() - 120000);
        boolean bMoved = false;
        for (SAWServerStandIn s : new SAWServerStandIn[] { s1, s2 }) {
            for (int i = 0; i < 10; i++) {
                Response r = get("/saw.dll?Go", expired + "; ORA_BIPS_NQID=abc" + SUFFIX + key(s));
                // Records whether any of the twenty requests went to a server other than the one
                // the id names; at least one move is expected once the cookie has expired.
                bMoved |= !answeredBy(r, s);
                // the cookie gets a new time stamp
                assertTrue(Long.parseLong(r.cookie("ORA_BIPS_LBINFO"), 16) > System.currentTimeMillis() - 60000);
            }
        }
        assertTrue(bMoved);
    }

    @Test
    public void statisticsPage() throws Exception {
        server();
        server();
        start("oracle.bi.presentation.sawconnect.loadbalance.EnableDiagnosticsURL", "true");
        Response r = get("/saw.dll?SAWServletStats", null);
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<Title>LoadBalancing statistics</Title>"));
        assertTrue(r.body.contains("127.0.0.1:" + servers.get(1).getPort() + ":"));
    }

    @Test
    public void firewallRefusesProhibitedAreasButLetsWsdlThrough() throws Exception {
        server();
        // With SOAP and CATALOG_API prohibited and SOAP named as allowed, the test expects
        // SoapImpl posts and downloadFile to get 403, both WSDL forms to get 200, and Dashboard to
        // get 403.
        start("oracle.bi.presentation.ProhibitedRequests", "SOAP,CATALOG_API", "oracle.bi.presentation.AllowedRequests", "SOAP");
        assertEquals(403, request("POST", "/saw.dll?SoapImpl=nQSessionService", null, "text/xml", "<x/>").status);
        assertEquals(403, get("/saw.dll?downloadFile&path=x", null).status);
        assertEquals(200, get("/saw.dll/wsdl/v6", null).status);
        assertEquals(200, get("/saw.dll?wsdl", null).status);
        assertEquals(403, get("/saw.dll?Dashboard", null).status);
    }

    @Test
    public void staticHeadersAndServerVariables() throws Exception {
        server();
        // Numbered name and value pairs: the header is expected on the response, and the variable
        // is expected in the server's echo as var.MY_VAR.
        start("oracle.bi.presentation.staticheaders.1.name", "X-Frame-Options",
                "oracle.bi.presentation.staticheaders.1.value", "SAMEORIGIN",
                "oracle.bi.presentation.staticservervariables.1.name", "MY_VAR",
                "oracle.bi.presentation.staticservervariables.1.value", "my value");
        Response r = get("/saw.dll?Go", null);
        assertEquals("SAMEORIGIN", r.header("X-Frame-Options"));
        assertTrue(r.body, r.body.contains("var.MY_VAR=my value\n"));
    }

    @Test
    public void versionedResourceUrlIsServedWithoutItsVersion() throws Exception {
        server();
        start();
        Response r = get("/res/v-11.1.2/hello.txt", null);
        assertEquals(200, r.status);
        assertEquals("static hello", r.body);
    }
}
