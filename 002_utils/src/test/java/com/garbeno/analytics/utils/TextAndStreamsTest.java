/*
 * Tests utility classes through their public results. It covers Compressor round trips,
 * UrlRewriterWriter rewriting URLs across write calls, XmlUtils path lookup and element merging,
 * and the text, date, stream and notification helpers. It also covers stream length limits,
 * HttpUtils query parsing and form bodies, ConcurrentDoublyLinkedList iterator removal, and
 * EncryptionUtils digests and hash keys. Each test builds its own inputs and borrows only
 * MultipartTest.readAll to drain streams.
 */
package com.garbeno.analytics.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** U3 to U6: Compressor, UrlRewriterWriter, XmlUtils, text, time and stream helpers, and their rules */
public class TextAndStreamsTest {

    @Test
    public void compressorRoundTrip() throws Exception {
        Compressor c = new Compressor();
        String xml = "<sawx:expr xsi:type=\"sawx:comparison\" op=\"greaterOrEqual\">Zed</sawx:expr>";
        String enc = c.encode(xml);
        // The default dictionary must both shorten this expression and decode it back unchanged.
        assertTrue(enc.length() < xml.length());
        assertEquals(xml, c.decode(enc));
        // The Hashtable has the shape parseQueryString returns, name to array of values, and
        // decodeUrlParamsMap gives the original text back under the same name.
        Hashtable<String, String[]> params = new Hashtable<String, String[]>();
        params.put("p", c.encodeArray(new String[] { xml }));
        assertEquals(xml, ((String[]) c.decodeUrlParamsMap(params).get("p"))[0]);

        // entries past the 52 letters are encoded as digits
        String[] dict = new String[54];
        // 54 entries are indices 0 to 53, so the test string joins the two entries beyond the
        // first 52, in reverse order, and must round-trip.
        dict[0] = "~";
        for (int i = 1; i < dict.length; i++) {
            dict[i] = "<entry" + i + ">";
        }
        c = new Compressor(dict);
        assertEquals("<entry53><entry52>", c.decode(c.encode("<entry53><entry52>")));
    }

    @Test
    public void urlRewriterRewritesUrlsAcrossWrites() throws Exception {
        StringWriter out = new StringWriter();
        // The encoder brackets the text after the prefix, so the output shows exactly what was
        // taken as a URL and where it ended.
        UrlRewriterWriter w = new UrlRewriterWriter("http://saw/", new UrlRewriterWriter.EncodeUrl() {
            public void encodeUrl(char[] urlBuffer, int urlBeginIndex, int urlLen, Writer base) throws IOException {
                base.write("[" + new String(urlBuffer, urlBeginIndex, urlLen) + "]");
            }
        }, out);
        w.write("<a href=\"http://sa");
        w.write("w/x.dll?a=1&amp;b=2\">http:/</a> http://saw/end");
        w.close();
        // Each URL ends at the closing quote with &amp; kept inside it, and the last URL, with
        // nothing after it, still comes out once close() is called.
        assertEquals("<a href=\"[x.dll?a=1&amp;b=2]\">http:/</a> [end]", out.toString());

        // an &amp; split between two writes, and a partial prefix at the end
        out.getBuffer().setLength(0);
        // Reuses the first writer's encoder through its m_UrlEncoder field.
        w = new UrlRewriterWriter("http://saw/", w.m_UrlEncoder, out);
        w.write("<a href=\"http://saw/x.dll?a=1&am");
        w.write("p;b=2\">more http://sa");
        w.close();
        assertEquals("<a href=\"[x.dll?a=1&amp;b=2]\">more http://sa", out.toString());
    }

    @Test
    public void xmlUtilsFindsTextByPoorManXPath() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // The path "a/c" carries no prefixes yet must find s:a and s:c in the urn:s namespace.
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<r xmlns:s='urn:s'><s:a><b>one</b><s:c>two</s:c></s:a></r>".getBytes("UTF-8")));
        assertEquals("two", new XmlUtils.PoorManXPath("a/c").getSingleElementText(doc.getDocumentElement()));
        assertEquals("one", XmlUtils.getElementText(new XmlUtils.PoorManXPath("a/b").getSingleElement(doc.getDocumentElement())));
        // A step that matches nothing gives null instead of throwing.
        assertNull(new XmlUtils.PoorManXPath("a/x").getSingleElement(doc.getDocumentElement()));
    }

    @Test
    public void xmlUtilsMergesElementsMatchedByCriteria() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document orig = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<r><i id='1'>one</i><i id='2'>two</i></r>".getBytes("UTF-8")));
        Document upd = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<r><i id='2'>TWO</i></r>".getBytes("UTF-8")));
        // Each criterion maps an element name to the attribute that identifies it, so <i> elements
        // with the same id count as the same item.
        Map<XmlUtils.QualifiedName, XmlUtils.QualifiedName> hashed = new HashMap<XmlUtils.QualifiedName, XmlUtils.QualifiedName>();
        hashed.put(new XmlUtils.QualifiedName("i", null), new XmlUtils.QualifiedName("id", null));
        // TreeMap(Map) sorts by natural order, so QualifiedName must be Comparable; the added
        // entry also gives a TreeMap key in the urn:s namespace whose value has both parts null.
        java.util.TreeMap<XmlUtils.QualifiedName, XmlUtils.QualifiedName> sorted = new java.util.TreeMap<XmlUtils.QualifiedName, XmlUtils.QualifiedName>(hashed);
        sorted.put(new XmlUtils.QualifiedName("i", "urn:s"), new XmlUtils.QualifiedName(null, null));
        for (Map<XmlUtils.QualifiedName, XmlUtils.QualifiedName> criteria : Arrays.asList(hashed, sorted)) {
            Document out = f.newDocumentBuilder().newDocument();
            out.appendChild(out.createElement("r"));
            XmlUtils.mergeElementBody(orig.getDocumentElement(), upd.getDocumentElement(), criteria, out.getDocumentElement());
            // Item 1 comes from the original, and item 2 is the update's TWO replacing two,
            // whichever map type holds the criteria.
            assertEquals("oneTWO", out.getDocumentElement().getTextContent());
        }
    }

    enum Fruit { Apple, Pear }

    @Test(timeout = 10000)
    public void textTimeAndStreamHelpers() throws Exception {
        // &, < and > are escaped, but the double quote is left as is.
        assertEquals("&lt;a href=\"x\"&gt;&amp;", TextUtils.htmlEncode("<a href=\"x\">&"));
        assertEquals("<b>&", TextUtils.htmlDecode(TextUtils.htmlEncode("<b>&")));
        // 0xAB is negative as a Java byte, and it must survive the hex round trip.
        assertArrayEquals(new byte[] { 1, (byte) 0xAB }, TextUtils.fromHexString(TextUtils.toHexString(new byte[] { 1, (byte) 0xAB })));
        // Names may be split by comma or semicolon, carry spaces or a trailing separator, and come
        // in any order.
        assertEquals(EnumSet.of(Fruit.Apple, Fruit.Pear), TextUtils.enumSetFromString("Pear, Apple;", Fruit.class));

        // GregorianCalendar months are zero-based, so month 1 with day 29 is a leap day in this
        // year; the XML calendar round trip must keep the same instant in milliseconds.
        GregorianCalendar cal = new GregorianCalendar(2020, 1, 29, 13, 5);
        assertEquals(cal.getTimeInMillis(), DateTimeUtils.xmlCalendarToCalendar(DateTimeUtils.calendarToXmlCalendar(cal)).getTimeInMillis());

        ByteArrayOutputStream o1 = new ByteArrayOutputStream(), o2 = new ByteArrayOutputStream();
        DualOutputStream dos = new DualOutputStream(o1, o2);
        // copyStreams returns the byte count, 3, and the DualOutputStream copies each byte into
        // both targets.
        assertEquals(3, IOUtils.copyStreams(new ByteArrayInputStream("abc".getBytes()), dos));
        assertEquals("abc", o2.toString());
        assertEquals("abc", o1.toString());
        // With a limit of 5000, only 5000 of the 9000 bytes are copied; o1 already held "abc", so
        // it ends at 5003.
        assertEquals(5000, IOUtils.copyStreams(new ByteArrayInputStream(new byte[9000]), o1, 5000));
        assertEquals(5003, o1.size());
        assertEquals("a", TextUtils.asFilePath(java.util.Collections.singleton(new java.io.File("a"))).toString());

        final AtomicBoolean closed = new AtomicBoolean();
        // The sink's onAfterClose runs on close; the AtomicBoolean carries that result out of the
        // anonymous class.
        new NotifyInputStream(new ByteArrayInputStream(new byte[1]), new NotifyInputStream.NotifySink() {
            public void onAfterClose() { closed.set(true); }
        }).close();
        assertTrue(closed.get());
        // Returns the count of chars read, 4 here, and -1 from a closed reader, whose read would
        // otherwise throw IOException.
        assertEquals(4, IOUtils.exceptionSafeRead(new StringReader("text"), new char[10]));
        StringReader closedReader = new StringReader("text");
        closedReader.close();
        assertEquals(-1, IOUtils.exceptionSafeRead(closedReader, new char[10]));
        assertEquals("urn://oracle.bi.webservices/v6", VersionInfo.getSoapPublicNamespace());
        assertEquals("v6", VersionInfo.getSoapVersionString());
    }

    @Test
    public void streamLimits() throws Exception {
        // EnforceLengthInputStream silently stops after 3 of the 6 bytes. InputStreamWithLimit
        // accepts a stream exactly at its limit and treats -1 as no limit. It throws IOException
        // once a stream goes past the limit.
        assertEquals("abc", MultipartTest.readAll(new EnforceLengthInputStream(new ByteArrayInputStream("abcdef".getBytes()), 3)));
        assertEquals("abc", MultipartTest.readAll(new InputStreamWithLimit(new ByteArrayInputStream("abc".getBytes()), 3)));
        assertEquals("abcd", MultipartTest.readAll(new InputStreamWithLimit(new ByteArrayInputStream("abcd".getBytes()), -1)));
        try {
            MultipartTest.readAll(new InputStreamWithLimit(new ByteArrayInputStream("abcd".getBytes()), 3));
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void queryStringsAndFormBodies() throws Exception {
        // A repeated name gathers its values in order, + becomes a space, %26 becomes &, and a
        // name without '=' gets an empty string.
        Hashtable<String, String[]> q = HttpUtils.parseQueryString("a=1&b=x+y%26&a=2&flag", "UTF-8");
        assertArrayEquals(new String[] { "1", "2" }, q.get("a"));
        assertArrayEquals(new String[] { "x y&" }, q.get("b"));
        assertArrayEquals(new String[] { "" }, q.get("flag"));
        assertTrue(HttpUtils.parseQueryString(null, "UTF-8").isEmpty());

        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("a", new String[] { "1", "form a" });
        params.put("c", new String[] { "é" });
        // The exclusions hold a=1, so one "1" of a is left out and only "form a" goes into the
        // body; é checks UTF-8 URL encoding survives the parse back.
        String body = HttpUtils.composeRequestBodyFromParamsMap(params, HttpUtils.parseQueryString("a=1", "UTF-8"));
        Map<String, String[]> back = HttpUtils.parseQueryString(body, "UTF-8");
        assertArrayEquals(new String[] { "form a" }, back.get("a"));
        assertArrayEquals(new String[] { "é" }, back.get("c"));
    }

    @Test
    public void concurrentListIteratorRemoval() {
        // Ends as x, a, b, c from front to back: push adds at the front, and
        // addFirstReturnIterator returns an iterator positioned before the new head.
        ConcurrentDoublyLinkedList<String> list = new ConcurrentDoublyLinkedList<String>();
        list.add("b");
        list.addLast("c");
        list.push("a");
        Iterator<String> first = list.addFirstReturnIterator("x");
        assertEquals("x", first.next());

        @SuppressWarnings("unchecked")
        Iterator<String> it = list.iterator();
        assertEquals("x", it.next());
        assertEquals("a", it.next());
        // Removes a, the element it last returned; first.remove then removes x, so removals
        // through two iterators on one list both take effect.
        it.remove();
        first.remove();
        assertEquals(Arrays.asList("b", "c"), toList(list));
        // an iterator standing on a removed element goes on
        assertEquals("b", it.next());
        // After clear, an iterator obtained earlier reports nothing more, and so does a new one.
        list.clear();
        assertFalse(it.hasNext());
        assertFalse(list.iterator().hasNext());
    }

    static java.util.List<String> toList(ConcurrentDoublyLinkedList<String> l) {
        java.util.List<String> ret = new java.util.ArrayList<String>();
        for (Iterator<String> it = l.iterator(); it.hasNext();) {
            ret.add(it.next());
        }
        return ret;
    }

    @Test
    public void secureHashKeysAndDigests() throws Exception {
        java.security.MessageDigest a = java.security.MessageDigest.getInstance("SHA-256");
        java.security.MessageDigest b = java.security.MessageDigest.getInstance("SHA-256");
        // Each string goes in as its 4-byte big-endian UTF-8 length, then its bytes: a digests
        // 2,a,b,1,c and b digests 1,a,2,b,c, so the digests differ although both texts read "abc".
        EncryptionUtils.addToMessageDigest(a, java.nio.charset.Charset.forName("UTF-8"), "ab");
        EncryptionUtils.addToMessageDigest(a, java.nio.charset.Charset.forName("UTF-8"), "c");
        EncryptionUtils.addToMessageDigest(b, java.nio.charset.Charset.forName("UTF-8"), "a");
        EncryptionUtils.addToMessageDigest(b, java.nio.charset.Charset.forName("UTF-8"), "bc");
        byte[] ha = a.digest(), hb = b.digest();
        assertFalse(Arrays.equals(ha, hb));
        // The TreeSet finds the key through compareTo and assertEquals uses equals, both comparing
        // the bytes, so a key built from a clone matches.
        java.util.TreeSet<EncryptionUtils.SecureHashkey> set = new java.util.TreeSet<EncryptionUtils.SecureHashkey>();
        set.add(new EncryptionUtils.SecureHashkey(ha));
        assertTrue(set.contains(new EncryptionUtils.SecureHashkey(ha.clone())));
        assertEquals(new EncryptionUtils.SecureHashkey(ha), new EncryptionUtils.SecureHashkey(ha.clone()));
        // Two 24-character values drawn from 62 letters and digits are expected to differ.
        assertFalse(new String(EncryptionUtils.generateRandomPWD()).equals(new String(EncryptionUtils.generateRandomPWD())));
    }
}
