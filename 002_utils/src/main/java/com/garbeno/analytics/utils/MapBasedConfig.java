/*
 * Answers configuration lookups from a caller-supplied map and a fixed server-info string, both
 * kept exactly as passed to the constructor.
 */
package com.garbeno.analytics.utils;

import java.util.Map;

public class MapBasedConfig implements AbstractConfig {

    private Map<String, String> m_props;
    private String m_myServerInfo;

    public MapBasedConfig(Map<String, String> props, String myServerInfo) {
        m_props = props;
        m_myServerInfo = myServerInfo;
    }

    @Override
    public String getConfigParam(String paramName) throws AbstractConfigException {
        // The value is returned as stored in the map, with no trimming and no default.
        return m_props.get(paramName);
    }

    @Override
    public String getMyJavaServerInfo() throws AbstractConfigException {
        return m_myServerInfo;
    }

}
