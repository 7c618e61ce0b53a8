/*
 * Tests SAWSOAPTcpConnector against a SAWServerStandIn on a free port: invokeSoapMethod with MTOM
 * attachments sent and echoed back, generated JAX-WS stubs configured to use the connector, and a
 * proxy from createJAXWSFreeSoapProxy whose port method has an OUT Holder. Each test calls
 * connector() before anything else, since tearDown closes the connector and stops the server
 * through the fields it sets.
 */
package com.garbeno.analytics.web.jaxwsutils;

import static org.junit.Assert.*;

import com.garbeno.analytics.utils.MapBasedConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.xml.ws.util.ByteArrayDataSource;

import javax.activation.DataHandler;
import javax.jws.WebParam;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;
import javax.xml.ws.soap.MTOMFeature;
import javax.xml.ws.soap.SOAPFaultException;

import oracle.bi.web.soap.EchoContent;
import oracle.bi.web.soap.EchoContentResult;
import oracle.bi.web.soap.LogonResult;
import oracle.bi.web.soap.ReplicationService;
import oracle.bi.web.soap.ReplicationServiceSoap;
import oracle.bi.web.soap.SAWSessionService;
import oracle.bi.web.soap.SAWSessionServiceSoap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sawserver.SAWServerStandIn;

/** C3: SAWSOAPTcpConnector: invokeSoapMethod with MTOM attachments both ways, and JAX-WS stubs on its TCP transport */
public class AttachmentsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    SAWServerStandIn server;
    SAWSOAPTcpConnector connector;

    @After
    public void tearDown() throws Exception {
        connector.close();
        server.stop();
    }

    /**
     * Port 0 lets the server take a free port, read back through getPort. The threshold of 1024
     * bytes makes larger attachments spill to temp files; java.io.tmpdir points at the rule's
     * folder only while createInstance runs and is restored in finally, and the file counts below
     * rely on the connector taking the directory at creation.
     */
    void connector() throws Exception {
        server = new SAWServerStandIn(0);
        Map<String, String> map = new HashMap<String, String>();
        map.put("oracle.bi.presentation.sawservers", "127.0.0.1:" + server.getPort());
        map.put("oracle.bi.presentation.mutipartparser.attachmentinmemorythreshold", "1024");
        String strTmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        try {
            connector = SAWSOAPTcpConnector.createInstance(new MapBasedConfig(map, null), "oracle.bi.web.soap");
        } finally {
            System.setProperty("java.io.tmpdir", strTmpDir);
        }
    }

    @Test
    public void attachmentSentAndReturnedSmallAndThroughATempFile() throws Exception {
        connector();

        oracle.bi.web.soap.Logon logon = new oracle.bi.web.soap.Logon();
        logon.setName("alice");
        logon.setPassword("pw");
        // Logs on through the session service query string; the id from the LogonResult is sent
        // with every echo request.
        String id = ((LogonResult) connector.invokeSoapMethod(logon, SAWSoapConstants.SESSIONSERVICE_QS, null)).getSessionID();

        // 10 and 200000 sit on either side of the 1024-byte threshold: the 10-byte echo leaves 0
        // files in the folder, the 200000-byte echo leaves 1.
        for (int nSize : new int[] { 10, 200000 }) {
            byte[] content = new byte[nSize];
            // (byte) (i * 7) gives a varying pattern, so a shifted or cut echo fails
            // Arrays.equals.
            for (int i = 0; i < nSize; i++) {
                content[i] = (byte) (i * 7);
            }
            EchoContent req = new EchoContent();
            req.setSessionID(id);
            req.setContent(new DataHandler(new ByteArrayDataSource(content, "application/octet-stream")));
            EchoContentResult res = (EchoContentResult) connector.invokeSoapMethod(req, "SoapImpl=replicationService", null);
            // a big attachment waits in a temp file until its stream is closed
            assertEquals(nSize > 1024 ? 1 : 0, tmp.getRoot().list().length);
            // Reading the content fully does not delete the temp file; only closing the stream
            // does, which the count of 0 afterwards checks.
            assertTrue(Arrays.equals(content, res.getContent().getInputStream().readAllBytes()));
            res.getContent().getInputStream().close();
            assertEquals(0, tmp.getRoot().list().length);
        }
    }

    @Test
    public void jaxwsStubsCarriedOverTcp() throws Exception {
        connector();
        // configureService points the generated stub at the connector, so its logon and getCurUser
        // calls reach the SAWServerStandIn.
        SAWSessionServiceSoap session = new SAWSessionService().getSAWSessionServiceSoap();
        connector.configureService(session);
        String id = session.logon("carol", "pw");
        assertEquals("carol", session.getCurUser(id));

        // MTOMFeature sends the bytes as an attachment; the Holder is in and out, and echoContent
        // replaces its value with the echoed content, which includes a zero byte.
        ReplicationServiceSoap replication = new ReplicationService().getReplicationServiceSoap(new MTOMFeature());
        connector.configureService(replication);
        byte[] content = "binary\0content".getBytes("UTF-8");
        Holder<DataHandler> data = new Holder<DataHandler>(new DataHandler(new ByteArrayDataSource(content, "application/octet-stream")));
        replication.echoContent(id, data);
        assertTrue(Arrays.equals(content, data.value.getInputStream().readAllBytes()));

        // After logoff the same id must fail with a SOAPFaultException carrying the server's fault
        // string.
        session.logoff(id);
        try {
            session.getCurUser(id);
            fail();
        } catch (SOAPFaultException e) {
            assertEquals("Invalid session ID or session expired", e.getFault().getFaultString());
        }
    }

    /** A port interface with an OUT parameter ahead of the request's fields */
    public interface SessionWithOutParam {
        /**
         * The OUT Holder note stands ahead of name and password; the test checks that the proxy
         * builds the request from the IN parameters only, so logon still gets the right name and
         * password.
         */
        @RequestWrapper(className = "oracle.bi.web.soap.Logon")
        @ResponseWrapper(className = "oracle.bi.web.soap.LogonResult")
        String logon(@WebParam(name = "note", mode = WebParam.Mode.OUT) Holder<String> note,
                @WebParam(name = "name") String name, @WebParam(name = "password") String password);
    }

    @Test
    public void outParametersAreLeftOutOfTheRequest() throws Exception {
        connector();
        SessionWithOutParam session = (SessionWithOutParam) connector.createJAXWSFreeSoapProxy(SAWSoapConstants.SESSIONSERVICE_QS,
                SessionWithOutParam.class);
        // An empty Holder is passed; the check is that getCurUser, called through
        // invokeSoapMethod, maps the returned id back to the user name given here.
        String id = session.logon(new Holder<String>(), "carol", "pw");
        oracle.bi.web.soap.GetCurUser getCurUser = new oracle.bi.web.soap.GetCurUser();
        getCurUser.setSessionID(id);
        assertEquals("carol", ((oracle.bi.web.soap.GetCurUserResult) connector.invokeSoapMethod(getCurUser,
                SAWSoapConstants.SESSIONSERVICE_QS, null)).getReturn());
    }
}
