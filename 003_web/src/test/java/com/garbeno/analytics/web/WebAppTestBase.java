/*
 * Base for the web app tests: starts embedded Jetty on a free loopback port with the project's
 * real WEB-INF, backed by SAWServerStandIn servers the test makes first. A test calls server() for
 * each backend, then start() to write a config file that lists them with extra settings, then
 * sends requests with request() or get(), which return the status, headers and body in a Response.
 * Servers and system properties are recorded so tearDown can stop Jetty and the servers and clear
 * the properties after each test.
 */
package com.garbeno.analytics.web;

import com.garbeno.analytics.web.sawconnect.ConnectionPoolSocketFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import sawserver.SAWServerStandIn;

/** Runs the real web.xml in embedded Jetty against SAW server stand-ins started by the test */
public abstract class WebAppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each server made by server(), in order; serverList() and tearDown read it, so a server made
     * after start() is not in the config.
     */
    protected final List<SAWServerStandIn> servers = new ArrayList<SAWServerStandIn>();
    protected Server jetty;
    /**
     * The port Jetty bound, set once Jetty has started; request() builds every URL with it.
     */
    protected int port;
    /**
     * Names set through setSystemProperty; tearDown clears them so settings don't reach the next
     * test, and it does not restore any earlier value.
     */
    private final List<String> systemProperties = new ArrayList<String>();

    @After
    public void tearDown() throws Exception {
        if (jetty != null) {
            jetty.stop();
        }
        for (SAWServerStandIn s : servers) {
            s.stop();
        }
        for (String p : systemProperties) {
            System.clearProperty(p);
        }
    }

    protected void setSystemProperty(String name, String value) {
        systemProperties.add(name);
        System.setProperty(name, value);
    }

    protected SAWServerStandIn server() throws IOException {
        // Port 0 lets the server take any free port; getPort() returns the one it got.
        SAWServerStandIn s = new SAWServerStandIn(0);
        servers.add(s);
        return s;
    }

    protected static String key(SAWServerStandIn s) {
        // The key the connection pool makes for this host and port; tests put it at the end of
        // session ids so the load balancer can pick this server.
        return new ConnectionPoolSocketFactoryImpl("127.0.0.1", s.getPort()).getHostAndPortId();
    }

    protected String serverList() {
        StringBuilder hosts = new StringBuilder();
        for (SAWServerStandIn s : servers) {
            hosts.append("127.0.0.1:").append(s.getPort()).append(',');
        }
        return hosts.toString();
    }

    protected File writeProperties(File f, String... namesAndValues) throws IOException {
        Properties props = new Properties();
        // Pairs of a name and then a value; an odd count throws at i + 1.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            props.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        // Parent folders are made first, so a nested path such as biconfig/bridgeconfig.properties
        // can be written.
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            props.store(os, null);
        }
        return f;
    }

    /** Starts the web app with a bridge config file (ConfigFilePath) naming the stand-ins and the given settings */
    protected void start(String... namesAndValues) throws Exception {
        // The server list goes first, so a later pair with the same name replaces it, because
        // setProperty keeps the last value.
        String[] all = new String[namesAndValues.length + 2];
        all[0] = "oracle.bi.presentation.sawservers";
        all[1] = serverList();
        System.arraycopy(namesAndValues, 0, all, 2, namesAndValues.length);
        File config = writeProperties(new File(tmp.getRoot(), "bridgeconfig.properties"), all);
        // Recorded through setSystemProperty, so tearDown clears it.
        setSystemProperty("oracle.bi.presentation.sawbridge.ConfigFilePath", config.getPath());
        startJetty();
    }

    protected void startJetty() throws Exception {
        startJetty(null);
    }

    /** With an SslContextFactory the web app listens with HTTPS only, and requests go with clientSsl */
    protected SSLContext clientSsl;

    protected void startJetty(SslContextFactory.Server ssl) throws Exception {
        File base = new File(tmp.getRoot(), "webapp");
        // The static file that the versioned resource test reads back.
        new File(base, "res").mkdirs();
        Files.write(new File(base, "res/hello.txt").toPath(), "static hello".getBytes("UTF-8"));
        // the real WEB-INF: web.xml and sun-jaxws.xml
        new File(base, "WEB-INF").mkdirs();
        // The path is relative to the working directory, so the tests must run from the module
        // folder; otherwise listFiles returns null and the loop throws.
        for (File f : new File("src/main/webapp/WEB-INF").listFiles()) {
            // REPLACE_EXISTING lets startJetty run again in the same test, as tests that restart
            // the app do.
            Files.copy(f.toPath(), new File(base, "WEB-INF/" + f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        jetty = new Server();
        ServerConnector connector;
        if (ssl == null) {
            connector = new ServerConnector(jetty);
        } else {
            HttpConfiguration https = new HttpConfiguration();
            // SecureRequestCustomizer marks requests as secure and hands the client certificate on
            // to the app.
            https.addCustomizer(new SecureRequestCustomizer());
            connector = new ServerConnector(jetty, ssl, new HttpConnectionFactory(https));
        }
        // Loopback only; the port stays 0, so Jetty picks a free one.
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath("/analytics");
        ctx.setResourceBase(base.getPath());
        // A filter or servlet that fails at start makes jetty.start() throw, so a bad config fails
        // the test at once.
        ctx.setThrowUnavailableOnStartupException(true);
        jetty.setHandler(ctx);
        jetty.start();
        // The real port is only known after start.
        port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    protected static class Response {
        public int status;
        public Map<String, List<String>> headers;
        public String body;

        /**
         * Gives the first value for the name, or null when there is none.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        /**
         * Gives the value, without attributes, of the first Set-Cookie for the name: "NAME=abc;
         * Path=/" gives abc, "NAME=; Path=/" gives an empty string, and null means no header set
         * it.
         */
        public String cookie(String name) {
            List<String> values = headers.get("Set-Cookie");
            for (String v : values == null ? new ArrayList<String>() : values) {
                if (v.startsWith(name + "=")) {
                    return v.substring(name.length() + 1).split(";")[0];
                }
            }
            return null;
        }
    }

    /** Sends a request to the web app; contentType and body may be null */
    protected Response request(String method, String pathAndQuery, String cookie, String contentType, String body)
            throws IOException {
        // HTTPS only when clientSsl is set, to match the HTTPS-only connector that startJetty
        // makes with an SslContextFactory.
        HttpURLConnection c = (HttpURLConnection) new URL((clientSsl == null ? "http" : "https") + "://127.0.0.1:" + port
                + "/analytics" + pathAndQuery).openConnection();
        if (clientSsl != null) {
            ((HttpsURLConnection) c).setSSLSocketFactory(clientSsl.getSocketFactory());
            ((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
        }
        c.setRequestMethod(method);
        // Every request carries X-Test, which tests look for in the server's echo.
        c.setRequestProperty("X-Test", "test value");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream; the body is then sent with the given
            // method.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes("UTF-8"));
            }
        }
        Response r = new Response();
        r.status = c.getResponseCode();
        r.headers = c.getHeaderFields();
        // For status 400 and up the body is on the error stream and getInputStream would throw;
        // the error stream may be null, which gives an empty body.
        InputStream is = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (is != null) {
            is.transferTo(bos);
            is.close();
        }
        r.body = bos.toString("UTF-8");
        return r;
    }

    protected Response get(String pathAndQuery, String cookie) throws IOException {
        return request("GET", pathAndQuery, cookie, null, null);
    }
}
