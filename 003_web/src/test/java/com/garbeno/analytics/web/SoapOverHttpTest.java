/*
 * Calls the session web service through the web app with SOAP stubs from BIPSSoapFactory, built
 * both from the WSDL the server serves and from the embedded one. It also sends a raw HTTP
 * interaction through the factory and posts SOAP envelopes straight to the /soap endpoint. The
 * factory field is shut down after each test, whether or not the test shut it down itself.
 */
package com.garbeno.analytics.web;

import static org.junit.Assert.*;

import com.garbeno.analytics.web.jaxwsutils.BIPSSoapFactory;
import com.garbeno.analytics.web.sawconnect.IHttpInteraction;

import javax.xml.soap.MimeHeaders;
import javax.xml.ws.soap.SOAPFaultException;

import oracle.bi.web.soap.SAWSessionServiceSoap;

import org.junit.After;
import org.junit.Test;

/** C2, C5 and W11: SOAP over HTTP through the web app, and the SAWTcpProvider endpoint in it */
public class SoapOverHttpTest extends WebAppTestBase {

    /**
     * Set by each test that makes a factory, so shutdownFactory can end it after the test.
     */
    BIPSSoapFactory factory;

    @After
    public void shutdownFactory() {
        if (factory != null) {
            factory.shutdown();
        }
    }

    private String url() {
        return "http://127.0.0.1:" + port + "/analytics/saw.dll";
    }

    /**
     * Logs on, checks the user, logs off, and then expects a fault because the id is no longer
     * valid. It shuts its own factory down, since the test calls this twice and each call makes a
     * new factory.
     */
    private void logonGetCurUserLogoff(BIPSSoapFactory.QuickHackConfig config) throws Exception {
        factory = BIPSSoapFactory.createBIPSSoapFactory(config, "test");
        SAWSessionServiceSoap session = factory.createService(SAWSessionServiceSoap.class);
        String id = session.logon("dave", "pw");
        assertEquals("dave", session.getCurUser(id));
        session.logoff(id);
        try {
            session.getCurUser(id);
            fail();
        } catch (SOAPFaultException e) {
            assertEquals("Invalid session ID or session expired", e.getFault().getFaultString());
        }
        factory.shutdown();
    }

    @Test
    public void stubsFromTheServersWsdlAndFromTheEmbeddedOne() throws Exception {
        server();
        start();
        logonGetCurUserLogoff(new BIPSSoapFactory.QuickHackConfig(url()));
        BIPSSoapFactory.QuickHackConfig embedded = new BIPSSoapFactory.QuickHackConfig(url());
        embedded.setUseEmbeddedWsdl();
        logonGetCurUserLogoff(embedded);
    }

    @Test
    public void httpInteractionOverUrlConnection() throws Exception {
        server();
        start();
        // The override answers no to usesoaptcptransport, so the factory sends over an HTTP URL
        // connection; every other setting comes from the base config.
        factory = BIPSSoapFactory.createBIPSSoapFactory(new BIPSSoapFactory.QuickHackConfig(url()) {
            public String getConfigParam(String s) {
                return s.equals("oracle.bi.presentation.usesoaptcptransport") ? "no" : super.getConfigParam(s);
            }
        }, "test");
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("X-Asked", "yes");
        // The lambda writes the body, Go&x=1 becomes the query after saw.dll, and the caller asks
        // for the response stream and must close it.
        IHttpInteraction.Request request = new IHttpInteraction.Request(headers, os -> os.write("sent body".getBytes("UTF-8")),
                "Go&x=1", IHttpInteraction.ReturnStreamOptions.kNeedIt_And_Will_CLOSE_IT);
        IHttpInteraction.Response response = ((IHttpInteraction) factory).sendHttpRequest(request, null);
        String body = new String(response.is.readAllBytes(), "UTF-8");
        response.is.close();
        assertTrue(body, body.contains("method=POST\nquery=Go&x=1\n"));
        assertTrue(body.contains("header.X-Asked=yes\n"));
        assertTrue(body.endsWith("body=sent body"));
        assertEquals("text/plain;charset=utf-8", response.headers.getHeader("Content-Type")[0]);

        // a body sent without asking for the response stream
        request.returnStreamOptions = IHttpInteraction.ReturnStreamOptions.kDontNeedIt;
        response = ((IHttpInteraction) factory).sendHttpRequest(request, null);
        assertNull(response.is);
        assertEquals("text/plain;charset=utf-8", response.headers.getHeader("Content-Type")[0]);
    }

    @Test
    public void providerEndpointAnswersAndFaults() throws Exception {
        server();
        start();
        String logon = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<logon xmlns=\"urn://oracle.bi.webservices/v6\"><name>erin</name><password>%s</password></logon>"
                + "</soap:Body></soap:Envelope>";
        Response r = request("POST", "/soap/nQSessionService", null, "text/xml; charset=utf-8", String.format(logon, "pw"));
        assertEquals(200, r.status);
        // The session id must be exactly 24 lowercase hex digits.
        assertTrue(r.body, r.body.matches("(?s).*<sessionID>[0-9a-f]{24}</sessionID>.*"));

        // An empty password has to come back as a SOAP fault with status 500.
        r = request("POST", "/soap/nQSessionService", null, "text/xml; charset=utf-8", String.format(logon, ""));
        assertEquals(500, r.status);
        assertTrue(r.body, r.body.contains("<faultstring>Invalid username or password</faultstring>"));
    }
}
