/*
 * Checks how the bridge servlet forwards requests to a SAWServerStandIn and how it reads its
 * settings. The tests cover the variables and headers sent on GET and POST, the concurrent session
 * limit and the end of a session, the request parameter map option, chunking turned off, the
 * server list from the domain config folder or the endpoint list, and the user taken from a client
 * certificate over HTTPS. Each test starts its servers and then the web app, and reads the
 * server's echo of what it received.
 */
package com.garbeno.analytics.web;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.util.ssl.SslContextFactory;

import org.junit.Test;

import sawserver.SAWServerStandIn;

/** W1, W4 and W5: SAWBridge forwarding, request options and configuration */
public class SAWBridgeTest extends WebAppTestBase {

    @Test
    public void forwardsGetAndPostAndStreamsTheAnswerBack() throws Exception {
        server();
        start();
        Response r = get("/saw.dll?Dashboard&x=1", "a=b");
        assertEquals(200, r.status);
        // Spaces are removed and case is lowered, so any spelling of text/plain; charset=utf-8
        // passes.
        assertEquals("text/plain;charset=utf-8", r.header("Content-Type").replace(" ", "").toLowerCase());
        assertNotNull(r.cookie("ORA_BIPS_NQID"));
        assertTrue(r.body, r.body.contains("method=GET\nquery=Dashboard&x=1\n"));
        // URL holds the context path plus the servlet path, with neither query nor path info.
        assertTrue(r.body.contains("var.URL=/analytics/saw.dll\n"));
        assertTrue(r.body.contains("var.HTTP_COOKIE=a=b\n"));
        assertTrue(r.body.contains("var.HTTP_CHUNKED_AWARE=1\n"));
        // request() sends X-Test on every call, so this shows that client headers are forwarded.
        assertTrue(r.body.contains("header.X-Test=test value\n"));

        r = request("POST", "/saw.dll/some/path?Go", null, "text/xml; charset=utf-8", "<x>posted body</x>");
        assertTrue(r.body, r.body.contains("method=POST\n"));
        // The part of the path after saw.dll arrives as PATH_INFO.
        assertTrue(r.body.contains("var.PATH_INFO=/some/path\n"));
        assertTrue(r.body.contains("var.CONTENT_TYPE=text/xml"));
        assertTrue(r.body.endsWith("body=<x>posted body</x>"));
    }

    @Test
    public void concurrentSessionsLimit() throws Exception {
        server();
        start("oracle.bi.presentation.ConcurrentSessionsLimit", "0",
                "oracle.bi.presentation.ConcurrentSessionsLimitWaitTimeoutSec", "0");
        // With a limit of zero and no wait, no session can be had and the request fails with 500.
        assertEquals(500, get("/saw.dll?Go", null).status);
        // Jetty must be stopped before start() runs again; start() rewrites the config file and
        // sets its system property again.
        jetty.stop();
        start("oracle.bi.presentation.ConcurrentSessionsLimit", "1");
        Response r = get("/saw.dll?Go", null);
        assertEquals(200, r.status);
        assertNotNull(r.cookie("JSESSIONID"));
    }

    @Test
    public void sessionDestroyedByTheServerInvalidatesTheHttpSession() throws Exception {
        server();
        start("oracle.bi.presentation.ConcurrentSessionsLimit", "2");
        String session = "JSESSIONID=" + get("/saw.dll?Go", null).cookie("JSESSIONID");
        // A second request with the same session cookie reuses the HTTP session, so no new
        // JSESSIONID is set.
        assertNull(get("/saw.dll?Go", session).cookie("JSESSIONID"));
        Response r = get("/saw.dll?Logoff", session);
        // Logoff clears the server's session cookie with an empty value, and the
        // OBIPSInternal_SessionDestroyed header must not be passed on to the client.
        assertEquals("", r.cookie("ORA_BIPS_NQID"));
        assertNull(r.header("OBIPSInternal_SessionDestroyed"));
        // the old session is gone: a new one is made
        assertNotNull(get("/saw.dll?Go", session).cookie("JSESSIONID"));
    }

    @Test
    public void requestParamsMapLeavesOutTheQueryValues() throws Exception {
        // The id ends with the same text as FiltersTest.SUFFIX followed by the server's key, so
        // the load balancer can find its server from the query alone.
        String nqid = "nqid=s1zOr07UFe9W" + key(server());
        start("oracle.bi.presentation.sawconnect.ConnectionPool.UseRequestParamsMap", "true");
        // nqid in the query: the load balancer filter leaves the body to the container's parameter map
        Response r = request("POST", "/saw.dll?Go&a=1&" + nqid, null, "application/x-www-form-urlencoded", "a=2&b=x+y");
        assertTrue(r.body, r.body.endsWith("body=a=2&b=x+y"));
        // 9 is the length of a=2&b=x+y, so the query's a=1 is not merged into the body sent on.
        assertTrue(r.body.contains("header.Content-Length=9\n"));
    }

    @Test
    public void withoutChunkingTheHeadersStillArrive() throws Exception {
        server();
        // With HTTPChunkingCaps set to no, the response and its cookie must still arrive, and
        // HTTP_CHUNKED_AWARE is not sent.
        start("oracle.bi.presentation.sawconnect.ConnectionPool.HTTPChunkingCaps", "no");
        Response r = get("/saw.dll?Go", null);
        assertEquals(200, r.status);
        assertNotNull(r.cookie("ORA_BIPS_NQID"));
        assertTrue(r.body, r.body.startsWith("port="));
        assertFalse(r.body.contains("HTTP_CHUNKED_AWARE"));
    }

    @Test
    public void configFromTheDomainConfigDirAndTheEndpointManager() throws Exception {
        SAWServerStandIn s1 = server(), s2 = server();
        File domain = tmp.newFolder("domain");
        // The file goes under biconfig in the folder named by the domain config dir property;
        // startJetty() is called directly, so no ConfigFilePath is set.
        writeProperties(new File(domain, "biconfig/bridgeconfig.properties"),
                "oracle.bi.presentation.sawservers", "127.0.0.1:" + s1.getPort());
        setSystemProperty("oracle.domain.config.dir", domain.getPath());
        startJetty();
        assertTrue(get("/saw.dll?Go", null).body.startsWith("port=" + s1.getPort() + "\n"));
        jetty.stop();

        // 12c: the endpoint manager's list wins over the config file
        writeProperties(new File(domain, "endpoints.properties"), "OBIPS", "127.0.0.1:" + s2.getPort());
        // Both properties turn on the endpoint list in domain.home, whose OBIPS entry names the
        // second server; the request must reach that server, not the one in the file.
        setSystemProperty("oracle.bi.12c", "true");
        setSystemProperty("domain.home", domain.getPath());
        startJetty();
        assertTrue(get("/saw.dll?Go", null).body.startsWith("port=" + s2.getPort() + "\n"));
    }

    /** One store for the server's key and the clients' keys: the server trusts the certificates it holds */
    private File keyStore(String... aliasesAndDNs) throws Exception {
        // Every alias goes into the same PKCS12 file, so the server key and each client key share
        // one store.
        File ks = new File(tmp.getRoot(), "keys.p12");
        // Arguments come in pairs, an alias and then a DN; an odd count throws at i + 1.
        for (int i = 0; i < aliasesAndDNs.length; i += 2) {
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", aliasesAndDNs[i], "-dname",
                    aliasesAndDNs[i + 1], "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass",
                    "secret1").start();
            // keytool must exit with 0, or the key was not made and later steps would fail less
            // clearly.
            assertEquals(0, p.waitFor());
        }
        return ks;
    }

    /**
     * Builds a TLS context that presents only the named key: its entry is copied from the shared
     * store into a new store, because a key manager over the whole store could offer any of the
     * keys.
     */
    private SSLContext client(File ks, String alias) throws Exception {
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            all.load(in, "secret1".toCharArray());
        }
        KeyStore.PasswordProtection pw = new KeyStore.PasswordProtection("secret1".toCharArray());
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) sets up an empty store; setEntry throws on a store that was never
        // loaded.
        store.load(null, null);
        store.setEntry(alias, all.getEntry(alias, pw), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret1".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return ctx;
    }

    @Test
    public void trustedClientCertificateGivesTheRemoteUser() throws Exception {
        server();
        // The trusted DN suffix is OU=BI,O=Example; the first client's DN ends with it, and the
        // second client's has O=Other.
        File config = writeProperties(new File(tmp.getRoot(), "bridgeconfig.properties"),
                "oracle.bi.presentation.sawservers", serverList(), "oracle.bi.presentation.TrustedRemoteDNs", "OU=BI,O=Example");
        setSystemProperty("oracle.bi.presentation.sawbridge.ConfigFilePath", config.getPath());
        // One server key for the TLS connector and two client keys, one inside the trusted DNs and
        // one outside them.
        File ks = keyStore("server", "CN=localhost", "alice", "CN=alice,OU=BI,O=Example", "bob", "CN=bob,OU=BI,O=Other");
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(ks.getPath());
        ssl.setKeyStorePassword("secret1");
        ssl.setKeyStoreType("PKCS12");
        ssl.setCertAlias("server");
        // Wanted, not needed: a client without a certificate still connects, and the bridge then
        // has no certificate user to pass on.
        ssl.setWantClientAuth(true);
        startJetty(ssl);

        // request() reads clientSsl, switches to HTTPS and presents this key.
        clientSsl = client(ks, "alice");
        Response r = get("/saw.dll?Go", null);
        assertTrue(r.body, r.body.contains("var.IS_SECURE=1\n"));
        assertTrue(r.body, r.body.contains("var.REMOTE_USER=alice\n"));
        clientSsl = client(ks, "bob");
        // The second client's DN is outside the trusted set, so REMOTE_USER is not sent at all.
        assertFalse(get("/saw.dll?Go", null).body.contains("REMOTE_USER"));
    }
}
