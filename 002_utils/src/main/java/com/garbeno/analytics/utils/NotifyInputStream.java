/*
 * Forwards reads to a wrapped stream and calls a sink's onAfterClose after the wrapped stream is
 * closed; MultipartRelatedContentParser uses this to delete a part's temporary file.
 */
package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.InputStream;

/**  Wrapper for an InputStream that notifies a sink after the stream is closed */
public class NotifyInputStream extends InputStream {

    // Base stream
    InputStream m_base;

    // Sink for notifications
    NotifySink m_NotifySink;

    public static class NotifySink {

        /**
         * The default sink does nothing, so subclasses override only this hook.
         */
        public void onAfterClose() throws IOException {
            
        };

    };

    public NotifyInputStream(InputStream base, NotifySink notifySink) {
        m_base = base;
        m_NotifySink = notifySink;
    }

    @Override
    public boolean markSupported() {
        return m_base.markSupported();
    }

    @Override
    public void close() throws IOException {
        // If closing the base stream throws, the sink is not notified.
        m_base.close();
        m_NotifySink.onAfterClose();
    }

    @Override
    public int read() throws IOException {
        return m_base.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return m_base.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return m_base.read(b, off, len);
    }

}
