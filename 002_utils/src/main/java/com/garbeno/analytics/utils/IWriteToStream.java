package com.garbeno.analytics.utils;

import java.io.IOException;
import java.io.OutputStream;

/*
 * A simple interface to write content to stream
 */
public interface IWriteToStream {
    /**
     * Writes this object's content to o; IO failures propagate to the caller.
     */
    public void writeTo(OutputStream o) throws IOException;
}
