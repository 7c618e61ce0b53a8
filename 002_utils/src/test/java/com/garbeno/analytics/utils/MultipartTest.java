/*
 * Tests the multipart/related path in three ways. MultipartRelatedContentParser splits a body into
 * parts keyed by Content-ID and picks the main part. BarrierInputStream with
 * HttpUtils.startReadingMultipartRelatedPart reads one part per boundary.
 * splitCompositeHttpHeaderValue parses the Content-Type parameters. body() builds the shared
 * input: a preamble, two parts and a closing boundary.
 */
package com.garbeno.analytics.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** U2: MultipartRelatedContentParser, BarrierInputStream and the multipart helpers of HttpUtils */
public class MultipartTest {

    /**
     * Fresh directory per test; the first test counts its files to see the spill file appear and
     * vanish.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String BOUNDARY = "MIME_Boundary-Ab12";

    /**
     * The two parts spell their header names in different case, so lookups must not depend on
     * case; the CRLF before each boundary belongs to the delimiter, not to the part data.
     */
    static byte[] body(String rootPart, String attachment) throws Exception {
        String s = "preamble\r\n--" + BOUNDARY + "\r\n"
                + "Content-Type: text/xml; charset=utf-8\r\nContent-ID: <Root@Part>\r\n\r\n" + rootPart
                + "\r\n--" + BOUNDARY + "\r\n"
                + "content-type: application/octet-stream\r\nCONTENT-ID: <att1>\r\n\r\n" + attachment
                + "\r\n--" + BOUNDARY + "--\r\n";
        return s.getBytes("UTF-8");
    }

    static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        IOUtils.copyStreams(is, bos);
        return bos.toString("UTF-8");
    }

    @Test
    public void parsesPartsAndMovesBigOnesToATempFileDeletedOnClose() throws Exception {
        // 20000 bytes is past the 4096-byte threshold set below, so this part is spilled to a file
        // in tmp; the trailing boundary-like line must stay part of the data.
        char[] big = new char[20000];
        Arrays.fill(big, 'x');
        String strAttachment = new String(big) + "\r\n--almost a boundary";

        MultipartRelatedContentParser.Configuration cfg = new MultipartRelatedContentParser.Configuration();
        cfg.tempDir = tmp.getRoot();
        cfg.nTempDirThresholdBytes = 4096;
        Map<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
        headers.put("Content-Type", new ArrayList<String>(Arrays.asList(
                "Multipart/Related; boundary=\"" + BOUNDARY + "\"; type=\"text/xml\"; start=\"<Root@Part>\"")));

        MultipartRelatedContentParser.ParsingResult res = new MultipartRelatedContentParser(cfg)
                .parse(headers, new ByteArrayInputStream(body("<a>root</a>", strAttachment)));

        assertEquals(2, res.m_mapParts.size());
        assertEquals("<a>root</a>", readAll(res.mainPart.is));
        assertEquals("text/xml; charset=utf-8", res.mainPart.getFirstHeaderValue("content-type"));
        MultipartRelatedContentParser.Part att = res.m_mapParts.get("<att1>");
        // While the attachment stream is open exactly one temp file exists; closing that stream
        // removes it.
        assertEquals(1, tmp.getRoot().list().length);
        assertEquals(strAttachment, readAll(att.is));
        att.is.close();
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void withoutStartTheFirstPartIsMainAndWithoutContentTypeTheWholeBody() throws Exception {
        Map<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
        headers.put("Content-Type", new ArrayList<String>(Arrays.asList("Multipart/Related; boundary=" + BOUNDARY)));
        // With no start parameter and the root's Content-ID removed, the first part still becomes
        // main.
        String s = new String(body("<a>root</a>", "bin"), "UTF-8").replace("Content-ID: <Root@Part>\r\n", "");

        MultipartRelatedContentParser.ParsingResult res = new MultipartRelatedContentParser()
                .parse(headers, new ByteArrayInputStream(s.getBytes("UTF-8")));
        assertEquals("<a>root</a>", readAll(res.mainPart.is));
        assertEquals("bin", readAll(res.m_mapParts.get("<att1>").is));

        // Without any Content-Type header the whole body is the main part.
        res = new MultipartRelatedContentParser().parse(new HashMap<String, ArrayList<String>>(),
                new ByteArrayInputStream("<plain/>".getBytes("UTF-8")));
        assertEquals("<plain/>", readAll(res.mainPart.is));
    }

    @Test
    public void partsReadFromAStreamThatStartsWithTheBoundary() throws Exception {
        // the way LoadBalancerHTTPFilter reads: the barrier has no leading CRLF
        byte[] barrier = ("--" + BOUNDARY).getBytes("UTF-8");
        // Drops the preamble so the data begins with the boundary itself; the barrier has no
        // leading CRLF, which is why each part read back below ends in CRLF.
        byte[] data = Arrays.copyOfRange(body("<r/>", "bin"), "preamble\r\n".length(), body("<r/>", "bin").length);
        BarrierInputStream bis = new BarrierInputStream(barrier, barrier.length, new ByteArrayInputStream(data));

        // The stream stands before the boundary, so readLine with bPassBarrier skips it, reads the
        // empty rest of that line, then the headers.
        HttpUtils.MultipartPartData part = HttpUtils.startReadingMultipartRelatedPart(bis);
        assertEquals("<Root@Part>", part.getFirstHeaderValue("content-id"));
        assertEquals("<r/>\r\n", readAll(part.dataStream));
        assertTrue(bis.isAtBarrier());
        bis.skipBarrier();
        part = HttpUtils.startReadingMultipartRelatedPart(bis);
        assertEquals("application/octet-stream", part.getFirstHeaderValue("content-type"));
        assertEquals("bin\r\n", readAll(part.dataStream));
        bis.skipBarrier();
        // After the closing boundary the rest of the line starts with "--", so no headers are
        // read.
        assertTrue(HttpUtils.startReadingMultipartRelatedPart(bis).headers.isEmpty());
    }

    @Test
    public void splitsCompositeHeaderValues() {
        // The quoted boundary holds a ';' that must not split it; the media type has no '=' and
        // maps to an empty string.
        Map<String, String> m = HttpUtils.splitCompositeHttpHeaderValue(
                "multipart/related; boundary=\"b;1\"; start=\"<a@b>\"; charset=utf-8");
        assertEquals("b;1", m.get("boundary"));
        assertEquals("<a@b>", m.get("start"));
        assertEquals("utf-8", m.get("charset"));
        assertTrue(m.containsKey("multipart/related"));
        assertTrue(HttpUtils.splitCompositeHttpHeaderValue(null).isEmpty());
    }
}
