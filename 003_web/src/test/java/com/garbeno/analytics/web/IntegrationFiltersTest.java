/*
 * Runs the preferences filter and the CSS token filter through the whole web app. The first test
 * writes a preferences file, turns on apps mode, and then checks which preferences reach the
 * server as request variables and when the state cookie stops them. The second passes tokens in
 * the query and in a form body and checks the user and auth schema the server sees.
 */
package com.garbeno.analytics.web;

import static org.junit.Assert.*;

import com.hyperion.css.CSSSystem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** W9 and W10: the ApplCore preferences and Hyperion CSS filters, with their stand-ins */
public class IntegrationFiltersTest extends WebAppTestBase {

    @Test
    public void applCorePreferencesBecomeRequestVariablesUntilTheStateCookieIsCurrent() throws Exception {
        File prefs = tmp.newFile("prefs.properties");
        // Language and TimeZone are expected as LANGUAGE and TIMEZONE; NotMapped has no mapping
        // and must not reach the server.
        Files.write(prefs.toPath(), "Language=fr\nTimeZone=UTC\nNotMapped=x\n".getBytes("UTF-8"));
        setSystemProperty("oracle.fusion.appsMode", "true");
        setSystemProperty("applcore.preferences.file", prefs.getPath());
        server();
        start();

        Response r = get("/saw.dll?Go", null);
        assertTrue(r.body, r.body.contains("var.LANGUAGE=fr\n"));
        assertTrue(r.body.contains("var.TIMEZONE=UTC\n"));
        assertTrue(r.body.contains("var.AUTHSCHEMA=SSO-ATG\n"));
        assertFalse(r.body.contains("NotMapped"));
        String state = "ORA_BIPS_ATGKEY=" + r.cookie("ORA_BIPS_ATGKEY");

        // With the cookie just handed out, the preferences count as current, so none are sent and
        // no new cookie is set.
        r = get("/saw.dll?Go", state);
        assertFalse(r.body.contains("LANGUAGE"));
        assertNull(r.cookie("ORA_BIPS_ATGKEY"));

        // Changing the file makes the same cookie stale, so the new language is sent again.
        Files.write(prefs.toPath(), "Language=de\n".getBytes("UTF-8"));
        assertTrue(get("/saw.dll?Go", state).body.contains("var.LANGUAGE=de\n"));
    }

    @Test
    public void hyperionTokenGivesTheUserToTheServer() throws Exception {
        server();
        start("oracle.bi.presentation.hyperioncssauthenticatorfilter.Enabled", "true",
                "oracle.bi.presentation.hyperioncssauthenticatorfilter.SetAuthSchema", "true");
        Response r = get("/saw.dll?Go&sso_token=" + CSSSystem.token("alice"), null);
        assertTrue(r.body, r.body.contains("var.HSS_REMOTE_USER=alice\n"));
        assertTrue(r.body.contains("var.AUTHSCHEMA=HyperionCSS\n"));

        String body = "a=1&sso_token=" + CSSSystem.token("bob");
        r = request("POST", "/saw.dll?Go", null, "application/x-www-form-urlencoded", body);
        assertTrue(r.body, r.body.contains("var.HSS_REMOTE_USER=bob\n"));
        assertTrue(r.body.endsWith("body=" + body));

        // A token that fails to check is not refused: the request gets 200 and goes on with no
        // user variable.
        r = get("/saw.dll?Go&sso_token=alice.0bad", null);
        assertEquals(200, r.status);
        assertFalse(r.body.contains("HSS_REMOTE_USER"));
    }
}
