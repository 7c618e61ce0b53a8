package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;

import java.util.Map;
import java.util.TreeMap;

/**
 * Class that constructs JAX-WS stubs.
 * It enables MTOM, schema validation, and http chunking
 * based on its config, with defaults from com/garbeno/analytics/web/jaxwsutils/BIPSSoapFactoryDefaultConfig.properties
 */
public abstract class BIPSSoapFactory
{
    /**
     * Holds arbitrary config parameters
     */
    public static class QuickHackConfig implements AbstractConfig {
        public QuickHackConfig() {}
        public QuickHackConfig(String sUrl) {setUrl(sUrl);}
        /**
         * sets the servers and switches to the SOAP over TCP transport (SAWSOAPTcpConnector)
         */
        public void setSawservers(String sValue) {
            // Setting servers also turns on the TCP transport. BIPSSoapFactoryImpl treats "yes" as
            // on.
            m_props.put("oracle.bi.presentation.sawservers", sValue);
            m_props.put("oracle.bi.presentation.usesoaptcptransport","yes");
        }
        public void setUrl(String sValue) {
            m_props.put("oracle.bi.presentation.url", sValue);
        }
        /**
         * Stored under the "oracle.bi.presentation.soap." prefix, which BIPSSoapFactoryImpl strips
         * before the reader looks up "useembeddedwsdl".
         */
        public void setUseEmbeddedWsdl() {m_props.put("oracle.bi.presentation.soap.useembeddedwsdl",          "yes");}
            /**
             * Returns null for any key never set.
             */
            public String getConfigParam(String s) {return m_props.get(s);}
            public String getMyJavaServerInfo() {return "Unknown";}
        private Map<String,String> m_props = new TreeMap<String, String>();
    }

    /**
     * Main entry point for constructing the factory
     */
    public static BIPSSoapFactory createBIPSSoapFactory(AbstractConfig config, String sMyJavaServerInfo) throws Exception {
        // The config passed in is merged with the bundled defaults file.
        return new BIPSSoapFactoryImpl(config, sMyJavaServerInfo);
    }

    /**
     * Instantiates a stub for the given port interface.
     *
     * @param sei - the generated port interface, named like *Soap
     * @return the stub
     */
    public abstract <T> T createService(Class<T> sei) throws Exception;

    public abstract void shutdown();

    /**
     * Passed to SAWSOAPTcpConnector when the TCP transport is used.
     */
    public static final String PUBLIC_PACKAGE_NAME = "oracle.bi.web.soap";

    public static final String INTERNAL_PACKAGE_NAME = "oracle.bi.web.soap.internal";
}
