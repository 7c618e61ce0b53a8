/*
 * Tests BIPSSoapFactory over TCP against one or two SAWServerStandIn servers on free ports: logon,
 * getCurUser and logoff, an empty password rejected with a fault, logonex pinned to a chosen
 * server by ForceServerID, and SoapMessageParser turning a fault's DOM elements into a SOAPFault.
 * factory(n) starts the servers, records them for tearDown and builds the factory from their host
 * list. tearDown shuts the factory down before stopping the servers.
 */
package com.garbeno.analytics.web.jaxwsutils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.soap.SOAPFaultException;

import com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects.FaultType;

import oracle.bi.web.soap.LogonExParams;
import oracle.bi.web.soap.NameValuePair;
import oracle.bi.web.soap.SAWSessionServiceSoap;

import org.junit.After;
import org.junit.Test;

import sawserver.SAWServerStandIn;

/** C1: BIPSSoapFactory over TCP against SAW server stand-ins */
public class SoapOverTcpTest {

    final List<SAWServerStandIn> servers = new ArrayList<SAWServerStandIn>();
    BIPSSoapFactory factory;

    @After
    public void tearDown() throws Exception {
        if (factory != null) {
            factory.shutdown();
        }
        for (SAWServerStandIn s : servers) {
            s.stop();
        }
    }

    BIPSSoapFactory factory(int nServers) throws Exception {
        StringBuilder hosts = new StringBuilder();
        for (int i = 0; i < nServers; i++) {
            SAWServerStandIn s = new SAWServerStandIn(0);
            servers.add(s);
            hosts.append("127.0.0.1:").append(s.getPort()).append(',');
        }
        BIPSSoapFactory.QuickHackConfig config = new BIPSSoapFactory.QuickHackConfig();
        config.setSawservers(hosts.toString());
        factory = BIPSSoapFactory.createBIPSSoapFactory(config, "test");
        return factory;
    }

    @Test
    public void logonGetCurUserLogoff() throws Exception {
        SAWSessionServiceSoap session = factory(1).createService(SAWSessionServiceSoap.class);
        String id = session.logon("alice", "pw");
        assertEquals("alice", session.getCurUser(id));
        session.logoff(id);
        try {
            session.getCurUser(id);
            fail();
        } catch (SOAPFaultException e) {
            // Only the first 8 characters of the fault detail text are compared.
            assertEquals("IAI2Z2JJ", e.getFault().getDetail().getTextContent().substring(0, 8));
        }
    }

    @Test
    public void emptyPasswordSurfacesAsSoapFault() throws Exception {
        SAWSessionServiceSoap session = factory(1).createService(SAWSessionServiceSoap.class);
        try {
            session.logon("alice", "");
            fail();
        } catch (SOAPFaultException e) {
            assertEquals("Invalid username or password", e.getFault().getFaultString());
        }
    }

    @Test
    public void logonexForceServerIDLandsOnThatServer() throws Exception {
        SAWSessionServiceSoap session = factory(2).createService(SAWSessionServiceSoap.class);
        for (SAWServerStandIn s : servers) {
            // The key is the host-and-port id the connection pool gives this server, the value
            // sent as ForceServerID and expected at the end of the session id.
            String key = new com.garbeno.analytics.web.sawconnect.ConnectionPoolSocketFactoryImpl("127.0.0.1", s.getPort())
                    .getHostAndPortId();
            LogonExParams params = new LogonExParams();
            NameValuePair p = new NameValuePair();
            p.setName("ForceServerID");
            p.setValue(key);
            params.getLogonParams().add(p);
            // Three rounds per server show that every logonex lands on the forced server and that
            // getCurUser, routed by the id alone, reaches the server holding the session.
            for (int i = 0; i < 3; i++) {
                String id = session.logonex("bob", "pw", params);
                // The id ends with a fixed marker followed by the server key.
                assertTrue(id.endsWith("zOr07UFe9W" + key));
                // the session id finds its way back to the same server
                assertEquals("bob", session.getCurUser(id));
            }
        }
    }

    @Test
    public void faultDetailWithAnUnprefixedAttribute() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The severity attribute has no prefix and so no namespace; the test checks it survives
        // the copy into the SOAPFault detail along with the prefixed Code element.
        org.w3c.dom.Element fault = dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(
                "<f><faultcode>soap:Server</faultcode><faultstring>failed</faultstring><detail>"
                + "<e:Error xmlns:e=\"urn://oracle.bi.webservices/error/v1\" severity=\"2\"><e:Code>X</e:Code></e:Error>"
                + "</detail></f>"))).getDocumentElement();
        FaultType faultType = new FaultType();
        // Each child of f, the three fault parts, is added as a DOM element; the cast holds
        // because the string has no whitespace text between them.
        for (org.w3c.dom.Node n = fault.getFirstChild(); n != null; n = n.getNextSibling()) {
            faultType.getAny().add((org.w3c.dom.Element) n);
        }
        // getFault is called on a parser built with null and must still build the fault from the
        // FaultType alone.
        javax.xml.soap.SOAPFault soapFault = new SoapMessageParser(null).getFault(faultType);
        org.w3c.dom.Element error = (org.w3c.dom.Element) soapFault.getDetail().getFirstChild();
        assertEquals("2", error.getAttribute("severity"));
        assertEquals("X", error.getTextContent());
    }
}
