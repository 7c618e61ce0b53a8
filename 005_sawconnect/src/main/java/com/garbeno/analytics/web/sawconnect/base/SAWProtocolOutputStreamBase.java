package com.garbeno.analytics.web.sawconnect.base;

import java.io.IOException;

/**
 * Writes a message in chunks. finishChunk's bMore says whether more chunks follow.
 */
public abstract class SAWProtocolOutputStreamBase extends java.io.OutputStream {
	/**
	 * Return the base stream that this wraps around.
	 * 
	 * @return the stream that this wraps around, or itself if it's not wrapper
	 */
	public abstract java.io.OutputStream getBaseStream();
	
    /**
     * Called to finish a chunk of the message.
     * 
     * @throws IOException Thrown if there is an error writing the message header data.
     */
    public abstract void finishChunk( boolean bMore ) throws IOException;
}
