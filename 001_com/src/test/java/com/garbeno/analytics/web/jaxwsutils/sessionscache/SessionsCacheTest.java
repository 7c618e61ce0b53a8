/*
 * Tests the BIPS sessions cache from BIPSSessionsCacheFactory on a BIPSSoapFactory that talks TCP
 * to SAWServerStandIn servers: sessions shared by handles, the session limit, per-server caches,
 * housekeeping and a restarted server. cache(...) starts the servers, builds the SOAP factory with
 * a 1-second heartbeat and creates a cache whose sessions come from logon or logonex. count(...)
 * reads a server's per-operation counter to check how many SOAP calls reached it. tearDown shuts
 * the cache factory down before the SOAP factory it calls, then stops the servers.
 */
package com.garbeno.analytics.web.jaxwsutils.sessionscache;

import static org.junit.Assert.*;

import com.garbeno.analytics.utils.MapBasedConfig;
import com.garbeno.analytics.web.jaxwsutils.BIPSSoapFactory;
import com.garbeno.analytics.web.sawconnect.ConnectionPoolSocketFactoryImpl;
import com.garbeno.analytics.web.sawconnect.TcpBridge;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.soap.SOAPFaultException;

import oracle.bi.web.common.AbstractConfig;
import oracle.bi.web.jaxwsutils.BIPSSessionsCache;
import oracle.bi.web.jaxwsutils.BIPSSessionsCacheFactory;
import oracle.bi.web.soap.LogonExParams;
import oracle.bi.web.soap.NameValuePair;
import oracle.bi.web.soap.SAWSessionServiceSoap;

import org.junit.After;
import org.junit.Test;

import sawserver.SAWServerStandIn;

/** C4: the BIPS sessions cache over BIPSSoapFactory's TCP transport, against SAW server stand-ins */
public class SessionsCacheTest {

    final List<SAWServerStandIn> servers = new ArrayList<SAWServerStandIn>();
    BIPSSoapFactory soapFactory;
    BIPSSessionsCacheFactory cacheFactory;
    SAWSessionServiceSoap soap;

    @After
    public void tearDown() throws Exception {
        cacheFactory.shutdown();
        soapFactory.shutdown();
        for (SAWServerStandIn s : servers) {
            s.stop();
        }
    }

    /** The cache as its users make it: sessions from logonex, pinned to a server by ForceServerID */
    BIPSSessionsCache cache(int nServers, String... namesAndValues) throws Exception {
        StringBuilder hosts = new StringBuilder();
        for (int i = 0; i < nServers; i++) {
            SAWServerStandIn s = new SAWServerStandIn(0);
            servers.add(s);
            hosts.append("127.0.0.1:").append(s.getPort()).append(',');
        }
        BIPSSoapFactory.QuickHackConfig soapConfig = new BIPSSoapFactory.QuickHackConfig() {
            public String getConfigParam(String s) {
                // Every parameter ending in HeartbeatFreqInSec is forced to 1, so heartbeats
                // notice a restarted server within the restart test's 2.5-second wait.
                return s.endsWith("HeartbeatFreqInSec") ? "1" : super.getConfigParam(s);
            }
        };
        soapConfig.setSawservers(hosts.toString());
        soapFactory = BIPSSoapFactory.createBIPSSoapFactory(soapConfig, "test");
        soap = soapFactory.createService(SAWSessionServiceSoap.class);

        Map<String, String> map = new HashMap<String, String>();
        // Housekeeping frequency is set to 0; the housekeeping test drives it by calling
        // doHousekeeping itself.
        map.put("oracle.bi.presentation.soap.bipssessionscache.HousekeepingFrequencySec", "0");
        // Extra settings come as name, value pairs, so an odd count fails at namesAndValues[i +
        // 1].
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        AbstractConfig config = BIPSSessionsCacheFactory.createDefaultConfigForUIIntegration(new MapBasedConfig(map, null));
        cacheFactory = BIPSSessionsCacheFactory.createFactory(config, soap);
        return cacheFactory.createBIPSSoapCache(new BIPSSessionsCacheFactory.SessionFactory() {
            public String createSession() throws Exception {
                return soap.logon("cache", "pw");
            }

            public String createSession(Map<String, String> additionalParams) throws Exception {
                // Null extra parameters mean a plain logon; otherwise each entry becomes a logonex
                // parameter, and the per-server test expects its server hints to arrive this way.
                if (additionalParams == null) {
                    return createSession();
                }
                LogonExParams params = new LogonExParams();
                for (Map.Entry<String, String> e : additionalParams.entrySet()) {
                    NameValuePair p = new NameValuePair();
                    p.setName(e.getKey());
                    p.setValue(e.getValue());
                    params.getLogonParams().add(p);
                }
                return soap.logonex("cache", "pw", params);
            }
        }, "test cache", config);
    }

    static String key(SAWServerStandIn s) {
        return new ConnectionPoolSocketFactoryImpl("127.0.0.1", s.getPort()).getHostAndPortId();
    }

    /** The stand-in's count of a SOAP operation, read through its DMS metrics */
    static long count(SAWServerStandIn s, String op) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("oracle.bi.presentation.sawservers", "127.0.0.1:" + s.getPort());
        TcpBridge bridge = new TcpBridge(new MapBasedConfig(map, null));
        try {
            // The request carries a short and the metric name "soap." plus the operation; the
            // reply is text after whose first '=' comes the count, so "soap.logon=2" gives 2, and
            // an empty reply counts as 0.
            String metrics = new String(bridge.sendRequest(1638402, os -> {
                SAWProtocol.writeShort((short) 2, os);
                SAWProtocol.writeLongStringUTF8("soap." + op, os);
            }, null).readAllBytes(), "UTF-8");
            return metrics.isEmpty() ? 0 : Long.parseLong(metrics.trim().split("=")[1]);
        } finally {
            // Each count uses its own TcpBridge, shut down in finally so no connection stays open.
            bridge.shutdown();
        }
    }

    @Test
    public void handlesShareSessionsUpToMaxConcurrentUsage() throws Exception {
        // With MaxConcurrentUsage 2 the first two handles share one session and the third gets a
        // second; closing h2 frees a slot, so the next handle reuses h1's session, giving 2 logons
        // in all.
        BIPSSessionsCache cache = cache(1, "oracle.bi.presentation.soap.bipssessionscache.MaxConcurrentUsage", "2");
        BIPSSessionsCache.SessionHandle h1 = cache.getSession(), h2 = cache.getSession(), h3 = cache.getSession();
        assertEquals(h1.getSessionID(), h2.getSessionID());
        assertNotEquals(h1.getSessionID(), h3.getSessionID());
        assertEquals("cache", soap.getCurUser(h3.getSessionID()));
        h2.close();
        assertEquals(h1.getSessionID(), cache.getSession().getSessionID());
        assertEquals(2, count(servers.get(0), "logon"));
    }

    @Test
    public void aMaxedOutSessionStillCountsTowardsMaxSessions() throws Exception {
        // With MaxSessions 1 the only session is held by h1, so the second getSession waits 0.2
        // seconds and fails with the limit message; once h1 is closed its session is handed out
        // again, still after a single logon.
        BIPSSessionsCache cache = cache(1, "oracle.bi.presentation.soap.bipssessionscache.MaxSessions", "1",
                "oracle.bi.presentation.soap.bipssessionscache.WaitForSessionTimeoutSec", "0.2");
        BIPSSessionsCache.SessionHandle h1 = cache.getSession();
        try {
            cache.getSession();
            fail();
        } catch (Exception e) {
            assertEquals("Cannot create BIPS session. Maximum session limit is reached.", e.getMessage());
        }
        h1.close();
        assertEquals(h1.getSessionID(), cache.getSession().getSessionID());
        assertEquals(1, count(servers.get(0), "logon"));
    }

    @Test
    public void perServerCaches() throws Exception {
        BIPSSessionsCache cache = cache(2);
        for (SAWServerStandIn s : servers) {
            // A server hint gives a session from that server's own cache, as the key at the end of
            // the id shows; each server then sees exactly one logonex.
            BIPSSessionsCache.SessionHandle h = cache.getSessionWithServerHint(key(s));
            assertTrue(h.getSessionID().endsWith(key(s)));
            h.close();
        }
        assertEquals(1, count(servers.get(0), "logonex"));
        assertEquals(1, count(servers.get(1), "logonex"));
    }

    @Test
    public void housekeepingKeepsAliveAndLogsOffExpiredSessions() throws Exception {
        // 0.01 minutes is 0.6 seconds: the first housekeeping, right after the close, keeps the
        // idle session alive; after 700 ms it is past its lifetime, the second housekeeping logs
        // it off and getCurUser on it faults.
        BIPSSessionsCache cache = cache(1, "oracle.bi.presentation.soap.bipssessionscache.IdleSessionLifetimeMin", "0.01");
        BIPSSessionsCache.SessionHandle h = cache.getSession();
        h.close();
        cacheFactory.doHousekeeping();
        assertEquals(1, count(servers.get(0), "keepAlive"));
        assertEquals(0, count(servers.get(0), "logoff"));
        Thread.sleep(700);
        cacheFactory.doHousekeeping();
        assertEquals(1, count(servers.get(0), "logoff"));
        try {
            soap.getCurUser(h.getSessionID());
            fail();
        } catch (SOAPFaultException e) {
        }
    }

    @Test
    public void restartedServerInvalidatesTheCachedSessions() throws Exception {
        BIPSSessionsCache cache = cache(1);
        BIPSSessionsCache.SessionHandle h = cache.getSession();
        String old = h.getSessionID();
        h.close();

        // The new server takes the same port, so the cached session still routes there, but the
        // session does not exist in that process.
        int nPort = servers.get(0).getPort();
        servers.remove(0).stop();
        servers.add(new SAWServerStandIn(nPort));
        Thread.sleep(2500); // heartbeats find the new server process

        h = cache.getSession();
        // The cache still hands out the old id; closing the handle with the fault marks that
        // session as failed, so a later getSession logs on anew and returns a different, working
        // id.
        assertEquals(old, h.getSessionID());
        try {
            soap.getCurUser(h.getSessionID());
            fail();
        } catch (SOAPFaultException e) {
            h.close(e);
        }
        Thread.sleep(5);
        h = cache.getSession();
        assertNotEquals(old, h.getSessionID());
        assertEquals("cache", soap.getCurUser(h.getSessionID()));
    }
}
