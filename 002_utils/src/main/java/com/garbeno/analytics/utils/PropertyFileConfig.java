/*
 * Loads Java properties from a file or from an open stream and answers parameter lookups. Values
 * are trimmed unless the file sets the no-trim switch.
 */
package com.garbeno.analytics.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyFileConfig implements AbstractConfig {

    public PropertyFileConfig(String strConfigFileName, String strMyJavaServerInfo) throws IOException {
        FileInputStream fis = new FileInputStream(strConfigFileName);
        this.m_strMyJavaServerInfo = strMyJavaServerInfo;
        try {
            // The finally block closes the file even when load throws.
            m_props.load(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        // Only this constructor reads the switch, so a config loaded from a stream always trims.
        // The accepted values are 1, y, yes and true, after trimming and lowercasing; any other
        // value leaves trimming on.
        String parameterDontTrim = m_props.getProperty("oracle.bi.dontrimpropertyvalues");
        if (parameterDontTrim != null) {
            parameterDontTrim = parameterDontTrim.trim().toLowerCase();

            m_bDontTrim = parameterDontTrim.equals("1") || parameterDontTrim.equals("y") || parameterDontTrim.equals("yes")
                    || parameterDontTrim.equals("true");
        }

    }

    /**
     * 
     * Loads the properties from an already opened stream; the stream is not
     * closed.
     * 
     * @param strMyJavaServerInfo
     * @throws IOException
     */
    public PropertyFileConfig(InputStream s, String strMyJavaServerInfo) throws IOException {
        this.m_strMyJavaServerInfo = strMyJavaServerInfo;
        m_props.load(s);
    }

    public String getConfigParam(String strParamName) throws AbstractConfigException {
        // An absent key gives null; otherwise a value such as "  abc " comes back as "abc" unless
        // trimming is off.
        String strValue = m_props.getProperty(strParamName);
        if (m_bDontTrim) {
            return strValue;
        }

        if (strValue != null) {
            strValue = strValue.trim();
        }
        return strValue;

    }

    public String getMyJavaServerInfo() throws AbstractConfigException {
        return m_strMyJavaServerInfo;
    }

    /**
     * Field initializers run before the constructor bodies, so m_props already exists when load is
     * called.
     */
    private Properties m_props = new Properties();
    private boolean m_bDontTrim = false;
    String m_strMyJavaServerInfo;
}
