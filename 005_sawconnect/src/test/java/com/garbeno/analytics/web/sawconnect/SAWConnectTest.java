/*
 * Runs TcpBridge and ConnectionPool against SAWServerStandIn servers listening on the loopback
 * address. Each test first registers servers through server() and then builds a bridge through
 * bridge(), which lists the servers known at that moment, so that call order matters. Requests go
 * through the bridge or a pooled connection, and answers are read back with readAll(). The
 * server's DMS counters show what actually crossed the socket. tearDown releases everything the
 * helpers recorded in the shared lists.
 */
package com.garbeno.analytics.web.sawconnect;

import static org.junit.Assert.*;

import com.garbeno.analytics.utils.IWriteToStream;
import com.garbeno.analytics.utils.MapBasedConfig;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocol;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sawserver.SAWServerStandIn;

/** C6, C7, U7 and W3: TcpBridge and the connection pool against SAW server stand-ins */
public class SAWConnectTest {

    /**
     * Holds the keystore that sslToTheServer generates; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every server and bridge a test makes is recorded here so tearDown can release it even when
     * the test fails.
     */
    private final List<SAWServerStandIn> servers = new ArrayList<SAWServerStandIn>();
    private final List<TcpBridge> bridges = new ArrayList<TcpBridge>();

    /**
     * Bridges are shut down first, then servers are stopped; stop() closes every server connection
     * and waits for the accept thread.
     */
    @After
    public void tearDown() throws Exception {
        for (TcpBridge b : bridges) {
            b.shutdown();
        }
        for (SAWServerStandIn s : servers) {
            s.stop();
        }
    }

    /**
     * Port 0 lets the system choose a free port, which getPort() then reports. Passing an earlier
     * port reopens a server there, as the restart test does.
     */
    private SAWServerStandIn server(int nPort) throws IOException {
        SAWServerStandIn s = new SAWServerStandIn(nPort);
        servers.add(s);
        return s;
    }

    private TcpBridge bridge(String... namesAndValues) throws Exception {
        StringBuilder hosts = new StringBuilder();
        for (SAWServerStandIn s : servers) {
            hosts.append("127.0.0.1:").append(s.getPort()).append(',');
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("oracle.bi.presentation.sawservers", hosts.toString());
        map.put("oracle.bi.presentation.sawconnect.ConnectionPool.HeartbeatFreqInSec", "3600");
        map.put("oracle.bi.presentation.sawconnect.ConnectionPool.LongHeartbeatFreqInSec", "3600");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        TcpBridge b = new TcpBridge(new MapBasedConfig(map, null));
        bridges.add(b);
        return b;
    }

    /**
     * Takes the first pool in the bridge's pool map, so it is only meaningful when one server is
     * configured.
     */
    private static ConnectionPool onlyPool(TcpBridge b) {
        return (ConnectionPool) b.m_ConnectionPools.getConnectionPools().values().iterator().next();
    }

    /**
     * Decodes as ISO-8859-1 so that each byte becomes exactly one char and byte contents compare
     * as strings; the stream is closed once -1 is reached.
     */
    static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int n; (n = is.read(buf)) >= 0;) {
            bos.write(buf, 0, n);
        }
        is.close();
        return bos.toString("ISO-8859-1");
    }

    /**
     * Writes fields in the order SAWServerStandIn.parseHttp reads them: method, query, body length
     * 0, an empty name ending the variables, then an empty ASCII name ending the headers.
     */
    static final IWriteToStream HTTP_GET = os -> {
        SAWProtocol.writeStringUTF8("GET", os);
        SAWProtocol.writeStringUTF8("", os);
        SAWProtocol.writeInt(0, os);
        SAWProtocol.writeStringUTF8("", os);
        SAWProtocol.writeStringASCII("", os);
    };

    /**
     * The connection is released as used in every case, including when the request throws, so the
     * pool's count of connections in use stays correct.
     */
    private static String dms(ConnectionPool pool, String strNames) throws IOException {
        SAWConnection con = (SAWConnection) pool.getConnection();
        try {
            SAWStatusServiceBinding.sendDmsRequest(strNames, con.getOutputStream());
            return readAll(SAWStatusServiceBinding.readDmsResponse(con.getInputStream()));
        } finally {
            pool.releaseConnection(con, ConnectionPool.RELEASE_CON_USED, false);
        }
    }

    @Test
    public void requestAndResponseOverAReusedPooledConnection() throws Exception {
        server(0);
        TcpBridge b = bridge();
        // 20000 bytes exceeds the server's 8192-byte chunk size, so the echo arrives as chunks of
        // 8192, 8192 and 3616 bytes. Type 4242 is neither heartbeat, HTTP nor DMS, so the server
        // sends the body back unchanged.
        byte[] big = new byte[20000];
        java.util.Arrays.fill(big, (byte) 'b');
        assertTrue(new String(big, "ISO-8859-1").equals(readAll(b.sendRequest(4242, os -> os.write(big), null))));
        assertEquals("again", readAll(b.sendRequest(4242, os -> os.write("again".getBytes()), null)));
        // C7: the DMS answer, over the same single connection
        assertEquals("connections=1\notherRequests=2\n", dms(onlyPool(b), "connections,otherRequests"));
        // With a single configured server the test expects pickServer to give null.
        assertNull(b.pickServer());
    }

    @Test
    public void loadBalancingBetweenTwoServersFollowsTheKeyInTheRequestID() throws Exception {
        SAWServerStandIn s1 = server(0), s2 = server(0);
        TcpBridge b = bridge();
        String key2 = new ConnectionPoolSocketFactoryImpl("127.0.0.1", s2.getPort()).getHostAndPortId();
        String key1 = new ConnectionPoolSocketFactoryImpl("127.0.0.1", s1.getPort()).getHostAndPortId();
        // The request is repeated three times so that routing to s2 cannot pass by chance.
        for (int i = 0; i < 3; i++) {
            String id = "nqid=abc" + com.garbeno.analytics.web.sawconnect.base.LoadbalancerKeyFinder.makeSessionCookieSuffix(key2);
            // handleHttp begins its page with the port of the server that answered.
            assertTrue(readAll(b.sendRequest(SAWHttpBinding.HTTP_MSG_ID, HTTP_GET, id)).contains("port=" + s2.getPort() + "\n"));
        }
        // Here the key is passed as the fourth argument rather than inside the request id.
        assertTrue(readAll(b.sendRequest(SAWHttpBinding.HTTP_MSG_ID, HTTP_GET, null, key1)).contains("port=" + s1.getPort() + "\n"));
        // a key that names no configured server goes to a server the load balancer picks
        String answer = readAll(b.sendRequest(SAWHttpBinding.HTTP_MSG_ID, HTTP_GET, "nqid=abc"
                + com.garbeno.analytics.web.sawconnect.base.LoadbalancerKeyFinder.makeSessionCookieSuffix("zzzzz")));
        assertTrue(answer.contains("port=" + s1.getPort() + "\n") || answer.contains("port=" + s2.getPort() + "\n"));
        String picked = b.pickServer();
        assertTrue(picked.equals(key1) || picked.equals(key2));
    }

    @Test
    public void requestBodiesAreForwardedAsChunksUpToTheirEnd() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(), expected = new ByteArrayOutputStream();
        com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStreamImpl out =
                new com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStreamImpl(bos, (short) 2, false);
        // Copies the whole input, "body", as one chunk.
        SAWHttpBinding.forwardRequestBody(new java.io.ByteArrayInputStream("body".getBytes()), out);
        // With a known length of 5, only "known" is forwarded and " and more" is left unread.
        SAWHttpBinding.forwardRequestBodyWithKnownLen(new java.io.ByteArrayInputStream("known and more".getBytes()), out, 5);
        SAWProtocol.writeChunk("body".getBytes(), 4, expected);
        SAWProtocol.writeChunk("known".getBytes(), 5, expected);
        // The expected bytes are just these two chunks, so neither call may write the
        // end-of-message marker.
        assertArrayEquals(expected.toByteArray(), bos.toByteArray());
    }

    @Test
    public void restartedServerIsDetectedAndIdleSocketsDropped() throws Exception {
        SAWServerStandIn s = server(0);
        // The port is kept so the replacement server can listen on the same address.
        int nPort = s.getPort();
        // every heartbeat opens a new socket, which sees the server's process id
        TcpBridge b = bridge("oracle.bi.presentation.sawconnect.ConnectionPool.HeartbeatFreqInSec", "1",
                "oracle.bi.presentation.sawconnect.ConnectionPool.LongHeartbeatFreqInSec", "1");
        assertEquals("one", readAll(b.sendRequest(7, os -> os.write("one".getBytes()), null)));
        s.stop();
        servers.remove(s);
        // The new server draws a new random process id, which the once-a-second heartbeats on
        // fresh sockets will see.
        server(nPort);
        // 2500 ms spans more than two 1-second heartbeat periods.
        Thread.sleep(2500);
        // Succeeds only if the bridge no longer uses a socket to the stopped server.
        assertEquals("two", readAll(b.sendRequest(7, os -> os.write("two".getBytes()), null)));
    }

    @Test
    public void heartbeatsWithAndWithoutReplyKeepTheConnectionInStep() throws Exception {
        server(0);
        ConnectionPool pool = onlyPool(bridge());
        SAWConnection con = (SAWConnection) pool.getConnection();
        // The server replies to a heartbeat only when the first body byte is 1; the first call
        // passes an input stream to read a reply and the second passes none.
        SAWProtocol.sendHeartBeat(con.getOutputStream().getBaseStream(), con.getInputStream().getBaseStream());
        SAWProtocol.sendHeartBeat(con.getOutputStream().getBaseStream(), null);
        pool.releaseConnection(con, ConnectionPool.RELEASE_CON_USED, false);
        // Both heartbeats must be counted, and the DMS answer must still parse cleanly afterwards.
        assertEquals("heartbeats=2\n", dms(pool, "heartbeats"));
    }

    @Test
    public void maxConnectionsAndTheWaitTimeout() throws Exception {
        server(0);
        // MaxConnections 1 means the second getConnection below can only wait; 0.3 s is the limit
        // on that wait.
        ConnectionPool pool = onlyPool(bridge("oracle.bi.presentation.sawconnect.ConnectionPool.MaxConnections", "1",
                "oracle.bi.presentation.sawconnect.ConnectionPool.WaitForSocketTimeoutSec", "0.3"));
        SAWConnection con = (SAWConnection) pool.getConnection();
        long lStart = System.currentTimeMillis();
        try {
            pool.getConnection();
            fail();
        } catch (IOException e) {
            // The IOException must come only after the full 300 ms wait.
            assertTrue(System.currentTimeMillis() - lStart >= 300);
        }
        pool.releaseConnection(con, ConnectionPool.RELEASE_CON_USED, false);
        // Once released, the single connection is handed out again as the same object.
        assertSame(con, pool.getConnection());
    }

    @Test
    public void serverWithoutACommonProtocolVersionIsRefused() throws Exception {
        // The server supports versions 3 to 4. For a client range of 1 to 2, min(2,4)=2 is below
        // max(1,3)=3, so the server answers 0 and closes the socket.
        servers.add(new SAWServerStandIn(0, false, (short) 3, (short) 4));
        try {
            onlyPool(bridge()).getConnection();
            fail();
        } catch (SAWProtocolException e) {
        }
    }

    @Test
    public void sslToTheServer() throws Exception {
        File ks = new File(tmp.getRoot(), "server.p12");
        // Creates a self-signed RSA key in a PKCS12 keystore; keytool must exit with 0.
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "saw", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret1").inheritIO().start();
        assertEquals(0, p.waitFor());
        // Set before the SSL server is created so that SSLServerSocketFactory.getDefault() uses
        // this keystore; these properties stay set for the rest of the JVM.
        System.setProperty("javax.net.ssl.keyStore", ks.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "secret1");
        servers.add(new SAWServerStandIn(0, true, (short) 1, (short) 2));
        // The same keystore serves as the bridge's trust store, because its self-signed
        // certificate vouches for itself.
        TcpBridge b = bridge("oracle.bi.Secure", "true", "oracle.bi.ssl.TrustStore", ks.getPath(),
                "oracle.bi.ssl.TrustStorePassword", "secret1", "oracle.bi.ssl.TrustStoreType", "PKCS12");
        assertEquals("secure", readAll(b.sendRequest(7, os -> os.write("secure".getBytes()), null)));
    }

    @Test
    public void sawtcpUrlsAreMadeButNotOpened() throws Exception {
        // The explicit handler lets the sawtcp scheme parse, with 9710 taken as the port.
        URL u = new URL(null, "sawtcp://host:9710/analytics", new SAWTCPStreamHandler());
        assertEquals(9710, u.getPort());
        try {
            // Opening the connection is expected to fail with a RuntimeException.
            u.openConnection();
            fail();
        } catch (RuntimeException e) {
        }
    }
}
