/*
 * Escapes &, < and > as entities while writing to the wrapped writer. Array and string writes both
 * pass each character through write(int), so every path escapes the same way.
 */
package com.garbeno.analytics.utils;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/** Writer that escapes the characters that TextUtils.htmlDecode restores */
public class HtmlEncodingWriter extends FilterWriter {

    public HtmlEncodingWriter(Writer out) {
        super(out);
    }

    @Override
    public void write(int c) throws IOException {
        switch (c) {
        case '&':
            out.write("&amp;");
            break;
        case '<':
            out.write("&lt;");
            break;
        case '>':
            out.write("&gt;");
            break;
        default:
            out.write(c);
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // off + len marks the end, so writing "a<b" with off 0 and len 3 sends a, then &lt;, then
        // b.
        for (int i = off; i < off + len; i++) {
            write(cbuf[i]);
        }
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(str.charAt(i));
        }
    }

}
