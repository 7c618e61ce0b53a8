/*
 * Text helpers: splitting that drops empty tokens, byte-to-hex conversion through a 256-entry
 * table built at class load and its reverse, joining items with the platform path separator,
 * minimal HTML entity decoding and encoding, parsing delimited enum names, and case-insensitive
 * ordering. The methods are independent of each other, except that both hex encoders share the
 * table.
 */
package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Miscelaneous text utilities
 * 
 * 1. Byte array to hex converted 
 * 2. splitting
 * 
 */
public class TextUtils 
{
    /**
    * Text-safe split of string.
    * The problem with String.split is that it may return empty elements.
    * If there are 0-length tokens, they are very difficult to deal with
    */
    public static String[] split(String s, String strSplitter) {
        // strSplitter is a regular expression, so "." or "|" must be escaped. For example,
        // split("a,,b", ",") gives {"a","","b"} here and returns {"a","b"}.
        String[] parts = s.split(strSplitter);
        Vector<String> finalParts = new Vector<String>();
        for (int i = 0; i < parts.length; i++) {
            String piece = parts[i];
            if ((piece == null) || (piece.length() == 0)) {
                // skip this piece
                continue;
            }
            finalParts.add(piece);
        }

        return finalParts.toArray(new String[finalParts.size()]);
    }

    /**
     * Lowercase digits, so every hex string produced here is lowercase.
     */
    private static char[] hexDigits = "0123456789abcdef".toCharArray();
    private static String[] byteSignature = new String[256];

    static {
        // The table is indexed by the signed byte plus 128. For example, byte -1 gives ui 255 and
        // "ff" at index 127, and byte 16 gives "10" at index 144.
        for (int i = -128; i <= 127; i++) {
            int ui = (i < 0) ? 256 + i : i;
            int nHigh = ui / 16;
            int nLow = ui % 16;
            byteSignature[i + 128] = "" + hexDigits[nHigh] + hexDigits[nLow];
        }
    }

    public static char[] toHexCharArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.ensureCapacity(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            sb.append(byteSignature[b + 128]);
        }

        // The result has exactly two chars per input byte.
        char[] retArray = new char[sb.length()];

        sb.getChars(0, sb.length(), retArray, 0);

        // this is to prevent accidental leaking on memory content
        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, 'S');
        }

        return retArray;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.ensureCapacity(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            sb.append(byteSignature[b + 128]);
        }
        return sb.toString();
    }

    /**
     * Digits a to f are accepted in either case; any other char, including whitespace, throws.
     */
    public static int hexToInt(char c) throws NumberFormatException {
        switch (c) {
        case '0':
            return 0;
        case '1':
            return 1;
        case '2':
            return 2;
        case '3':
            return 3;
        case '4':
            return 4;
        case '5':
            return 5;
        case '6':
            return 6;
        case '7':
            return 7;
        case '8':
            return 8;
        case '9':
            return 9;
        case 'a':
        case 'A':
            return 10;
        case 'b':
        case 'B':
            return 11;
        case 'c':
        case 'C':
            return 12;
        case 'd':
        case 'D':
            return 13;
        case 'e':
        case 'E':
            return 14;
        case 'f':
        case 'F':
            return 15;
        default:
            throw new NumberFormatException();
        }
    }

    public static byte[] fromHexString(String hexString) throws NumberFormatException {
        char[] hexChars = hexString.toCharArray();
        // An odd length is rejected; an empty string yields an empty array.
        if ((hexChars.length % 2) != 0) {
            throw new NumberFormatException();
        }

        byte[] bytes = new byte[hexChars.length / 2];
        for (int i = 0; i < bytes.length; i++) {
            char upper = hexChars[2 * i];
            char lower = hexChars[2 * i + 1];

            // The high digit is weighted by 16. For example, "ff" gives 255, which becomes -1;
            // "7f" gives 127 and is kept as is.
            int nVal = 16 * hexToInt(upper) + hexToInt(lower);
            if (nVal > 127)
                nVal -= 256;

            bytes[i] = (byte) nVal;
        }
        return bytes;
    }

    /**
     * Read once at class load, with ":" used when the property is unset.
     */
    static private String m_pathSeparator = System.getProperty("path.separator", ":");

     /**
      * Joins each element's toString with the path separator; for example, ["a","b"] with ":"
      * gives "a:b". An empty collection gives "", and a single element gives its own string.
      */
     public static CharSequence asFilePath(Collection list)
    {
        if (list.size() == 0)
            return "";
        if (list.size() == 1) {
            // optimize single-string case
            return list.iterator().next().toString();
        }

        StringBuffer strBuf = new StringBuffer();
        Iterator it = list.iterator();
        for (;;) {
            String strNext = it.next().toString();

            strBuf.append(strNext);

            if (!it.hasNext()) {
                break;
            }
            strBuf.append(m_pathSeparator);
        }

       return strBuf;
    } 
     
     public static String htmlDecode(String arg)
     {
         // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<"; no other entities
         // are decoded.
         return arg.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
     }

     public static String htmlEncode(String arg)
     {
         StringWriter sw= new StringWriter();

         // The encoded text is written into a StringWriter; if the write throws IOException,
         // whatever already reached the StringWriter is returned.
         HtmlEncodingWriter hw= new HtmlEncodingWriter(sw);
         try {
             hw.write(arg);
         } catch (IOException e) {
         }

         return sw.toString();
     }     

     /** Encode string to enum set, eg "Fruit,Vegetable" */
    public static <T extends Enum<T>> Set<T> enumSetFromString(String p, Class<T> enumClass) {

        // A null input gives null. The TreeSet orders constants by declaration order and drops
        // duplicates, so "Vegetable,Fruit,Fruit" gives {Fruit, Vegetable} when Fruit is declared
        // first.
        List<T> qList = enumListFromString(p, enumClass);
        if (qList == null)
        {
            return null;
        }
        
        Set<T> qRet = new TreeSet<T>();
        qRet.addAll(qList);
        return qRet;

    }

    /** Encode string to enum list , eg "Fruit, Vegetable" */
    public static <T extends Enum<T>> List<T> enumListFromString(String p, Class<T> enumClass) {
        if (p == null) {
            return null;
        }

        // Each comma, semicolon, space, CR or LF is a separator on its own, so "Fruit, Vegetable"
        // produces an empty token between the two names. Names must match constants exactly, and
        // an unknown name throws IllegalArgumentException; duplicates stay in the list.
        String[] asPrefs = p.split("[,; \r\n]");
        List<T> qRet= new ArrayList<T>();        
        for(String strPref: asPrefs)
        {
            // adjacent separators give empty tokens
            if (strPref.length() == 0)
                continue;
            qRet.add(Enum.valueOf(enumClass,strPref));
        }
        return qRet;

    }
    
    static public class NoCaseComparator implements Comparator<String>
    {
        public int compare(String arg0, String arg1) {
            // Strings differing only in case compare equal, so a TreeSet using this comparator
            // keeps one of "abc" and "ABC"; a null argument throws NullPointerException.
            return arg0.compareToIgnoreCase(arg1);
        }
    }

    
}
