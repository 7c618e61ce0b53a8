package com.garbeno.analytics.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** HTTP helpers: header values, query strings, form bodies, multipart parts */
public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Splits a header value such as
     * <code>multipart/related; boundary="b1"; start="&lt;a@b&gt;"</code> into
     * its parameters (name to value, quotes removed). A part without '=' maps
     * to an empty string. Null gives an empty map.
     */
    public static Map<String, String> splitCompositeHttpHeaderValue(String strValue) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        if (strValue == null) {
            return ret;
        }

        for (String strPart : splitOutsideQuotes(strValue)) {
            strPart = strPart.trim();
            if (strPart.length() == 0) {
                continue;
            }
            int nEq = strPart.indexOf('=');
            if (nEq < 0) {
                ret.put(strPart, "");
                continue;
            }
            String strParamValue = strPart.substring(nEq + 1).trim();
            if (strParamValue.length() >= 2 && strParamValue.startsWith("\"") && strParamValue.endsWith("\"")) {
                strParamValue = strParamValue.substring(1, strParamValue.length() - 1);
            }
            ret.put(strPart.substring(0, nEq).trim(), strParamValue);
        }
        return ret;
    }

    private static List<String> splitOutsideQuotes(String strValue) {
        List<String> ret = new ArrayList<String>();
        boolean bInQuotes = false;
        int nStart = 0;
        for (int i = 0; i < strValue.length(); i++) {
            char c = strValue.charAt(i);
            if (c == '"') {
                bInQuotes = !bInQuotes;
            } else if (c == ';' && !bInQuotes) {
                ret.add(strValue.substring(nStart, i));
                nStart = i + 1;
            }
        }
        ret.add(strValue.substring(nStart));
        return ret;
    }

    /** Parses a query string (or a form body) into names and their decoded values */
    public static Hashtable<String, String[]> parseQueryString(String strQuery, String strCharset)
            throws UnsupportedEncodingException {
        Hashtable<String, String[]> ret = new Hashtable<String, String[]>();
        if (strQuery == null) {
            return ret;
        }

        for (String strPair : strQuery.split("&")) {
            if (strPair.length() == 0) {
                continue;
            }
            int nEq = strPair.indexOf('=');
            String strName = URLDecoder.decode(nEq < 0 ? strPair : strPair.substring(0, nEq), strCharset);
            String strValue = nEq < 0 ? "" : URLDecoder.decode(strPair.substring(nEq + 1), strCharset);

            String[] astrOld = ret.get(strName);
            String[] astrNew = astrOld == null ? new String[1] : Arrays.copyOf(astrOld, astrOld.length + 1);
            astrNew[astrNew.length - 1] = strValue;
            ret.put(strName, astrNew);
        }
        return ret;
    }

    /**
     * Composes a form-encoded (UTF-8) body from a servlet parameter map, leaving
     * out the values that came from the query string (the exclusions).
     */
    public static String composeRequestBodyFromParamsMap(Map paramsMap, Map exclusions)
            throws UnsupportedEncodingException {
        StringBuilder ret = new StringBuilder();
        for (Iterator it = paramsMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String strName = (String) entry.getKey();
            List<String> excluded = new ArrayList<String>();
            String[] astrExcluded = exclusions == null ? null : (String[]) exclusions.get(strName);
            if (astrExcluded != null) {
                excluded.addAll(Arrays.asList(astrExcluded));
            }

            for (String strValue : (String[]) entry.getValue()) {
                // each value of the query string stands once in the map
                if (excluded.remove(strValue)) {
                    continue;
                }
                if (ret.length() > 0) {
                    ret.append('&');
                }
                ret.append(URLEncoder.encode(strName, "UTF-8")).append('=').append(URLEncoder.encode(strValue, "UTF-8"));
            }
        }
        return ret.toString();
    }

    /** A part of a multipart body: its headers (names lower-cased) and its data */
    public static class MultipartPartData {

        public Map<String, ArrayList<String>> headers = new TreeMap<String, ArrayList<String>>();

        /** Reads the part's body, up to the next boundary */
        public InputStream dataStream;

        public String getFirstHeaderValue(String strName) {
            ArrayList<String> values = headers.get(strName);
            return (values == null || values.isEmpty()) ? null : values.get(0);
        }

    }

    /**
     * Reads the header lines of a multipart part from a stream whose barrier is
     * the boundary, and leaves dataStream reading that part's body. The stream
     * may stand before the boundary or right after it. After the closing
     * boundary (or at the end of the stream) the part has no headers.
     */
    public static MultipartPartData startReadingMultipartRelatedPart(BarrierInputStream bis) throws IOException {
        MultipartPartData ret = new MultipartPartData();
        ret.dataStream = bis;

        // the rest of the boundary line: "--" after the closing boundary
        String strLine = readLine(bis, true);
        if (strLine == null || strLine.startsWith("--")) {
            return ret;
        }

        while ((strLine = readLine(bis, false)) != null && strLine.length() > 0) {
            int nColon = strLine.indexOf(':');
            if (nColon <= 0) {
                continue;
            }
            String strName = strLine.substring(0, nColon).trim().toLowerCase();
            ArrayList<String> values = ret.headers.get(strName);
            if (values == null) {
                values = new ArrayList<String>();
                ret.headers.put(strName, values);
            }
            values.add(strLine.substring(nColon + 1).trim());
        }
        return ret;
    }

    /**
     * Reads a line without its CRLF; null at the end of the data. With
     * bPassBarrier, a barrier met before the end of the line is passed first.
     */
    private static String readLine(BarrierInputStream bis, boolean bPassBarrier) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = bis.read();
            if (b < 0) {
                if (bPassBarrier && bis.isAtBarrier()) {
                    bis.skipBarrier();
                    bPassBarrier = false;
                    line.reset();
                    continue;
                }
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (b == '\n') {
                String strLine = line.toString("UTF-8");
                return strLine.endsWith("\r") ? strLine.substring(0, strLine.length() - 1) : strLine;
            }
            line.write(b);
        }
    }

}
