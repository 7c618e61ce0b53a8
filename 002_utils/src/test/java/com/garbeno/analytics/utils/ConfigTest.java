/*
 * Tests the config classes: a MapBasedConfig and a PropertyFileConfig combined by DualConfig are
 * read through AbstractConfigReader's typed getters and through ConfigWithPrefix, and a required
 * parameter that no source holds must raise AbstractConfigException naming it.
 */
package com.garbeno.analytics.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** U1: the config classes and AbstractConfigReader */
public class ConfigTest {

    /**
     * Empty subclass, so that inherited instance getters such as getIntParam can be called on an
     * object.
     */
    static class Reader extends AbstractConfigReader {
    }

    /**
     * Pairs the arguments as name, value, name, value, so config("a", "1") maps a to 1; an odd
     * count fails with ArrayIndexOutOfBoundsException at the last name.
     */
    private static MapBasedConfig config(String... namesAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return new MapBasedConfig(map, "server1");
    }

    @Test
    public void typedReadsThroughPrefixAliases() throws Exception {
        // the old prefix is found under the new one, and a lower-cased class part too
        AbstractConfig config = new DualConfig(config("oracle.bi.presentation.Pool.Max", "7"),
                new PropertyFileConfig(new ByteArrayInputStream(
                        "oracle.bi.presentation.pool.Wait = 2.5\noracle.bi.Secure=yes\n".getBytes("UTF-8")), null));
        Reader r = new Reader();
        assertEquals(7, r.getIntParam(config, "com.garbeno.analytics.web.Pool.Max", 1, true));
        assertEquals(7L, r.getLongParam(config, "oracle.bi.presentation.Pool.Max", 1, true));
        // The property file stores it as lower-case pool, and it is asked for as Pool under yet
        // another prefix, yet it still yields 2.5.
        assertEquals(2.5, r.getDoubleParam(config, "com.garbeno.analytics.Pool.Wait", 0, true), 0);
        assertTrue(AbstractConfigReader.getBooleanParam(config, "oracle.bi.Secure", false, true));
        assertEquals("d", AbstractConfigReader.getStringParam(config, "oracle.bi.None", "d", false));
        assertEquals("server1", config.getMyJavaServerInfo());
        assertEquals("7", new ConfigWithPrefix(config, "oracle.bi.presentation.").getConfigParam("Pool.Max"));
    }

    @Test
    public void missingRequiredParamThrows() throws Exception {
        try {
            // No source has this name and the required flag is true, so the default 1 must not
            // come back.
            new Reader().getIntParam(config(), "oracle.bi.Required", 1, true);
            fail();
        } catch (AbstractConfigException e) {
            assertTrue(e.getMessage().contains("oracle.bi.Required"));
        }
    }
}
