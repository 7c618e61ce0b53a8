/*
 * Loads key/value pairs once, at class initialization, from a versioninfo.txt resource beside this
 * class, and exposes four SOAP-related entries from them; if the resource is absent or unreadable,
 * the getters return null.
 */
package com.garbeno.analytics.utils;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
    static Properties props = new Properties();

    static {
        // The name is relative, so the resource is looked up in this class's own package
        // directory.
        InputStream in = VersionInfo.class.getResourceAsStream("versioninfo.txt");
        try {
            if (in != null)
                props.load(in);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                in.close();
            }
            catch (Exception e) {
            }
        }
    }

    public static String getSoapVersionString() {
        return (String) props.get("oracle.bi.soapversion");
    }
    
    public static String getSoapPublicNamespace() {
        return (String) props.get("oracle.bi.soap.namespace");
    }
    
    public static String getSoapPrivateNamespace() {
        return (String) props.get("oracle.bi.soap.privatenamespace");
    }
    
    public static String getSoapNamespacePrefix() {
        return (String) props.get("oracle.bi.soap.namespace.prefix");
    }
}
