package com.garbeno.analytics.web.sawconnect.base;

import java.io.IOException;

/**
 * The SAWProtocolInputStreamBase provides the input stream logic for deciphering a 
 * message read from the SAW Server.
 * 
 * The skipAll method enables the socket to be reused by consuming all the data
 * left in the stream.
 * 
 * The isReadOverChunkBoundaries and clearReadOverChunkBoundariesFlag methods can be
 * used by a client stream for ensuring the whole stream works.
 *  
 */
public abstract class SAWProtocolInputStreamBase extends java.io.InputStream
{
	/**
     * Return the base stream that this wraps around.
     * 
     * @return the stream that this wraps around, or itself if it's not wrapper
     */
    public abstract java.io.InputStream getBaseStream();
    
    /**
     * Returns true if the current chunk of this stream has more data to be read.  This method
     * is used to determine whether the connection can be safely reused for additional requests.
     */
    
    public abstract boolean hasMoreData();
    
    /**
     * Reads the entire data stream from the SAW Server into the byte buffer specified.
     * 
     * @param b Data buffer.
     * 
     * @throws IOException Thrown if an error occurs reading from the stream.
     */
    
    public void readAll( byte[] b ) throws IOException
    {
        // Fills b from offset 0, up to its full length.
        readAll(b, 0, b.length);
    }
    
    /**
     * Reads the entire data stream from the SAW Server into the byte buffer specified.
     * 
     * @param b Data buffer.
     * @param nOffset Offset in the data buffer to start storing data.
     * @param nMaxLength Maximum number of bytes to store into the data buffer.
     * 
     * @throws IOException Thrown if an error occurs reading from the stream.
     */
    
    public abstract void readAll( byte[] b, int nOffset, int nMaxLength ) throws IOException;
    
    /**
     * Skips all the data from the stream to enable the socket to be reused later.
     * 
     * @throws IOException Thrown if an error occurs reading from the stream.
     */
    
    public abstract void skipAll() throws IOException;
    
    /**
     * Returns whether the last call for data to be read has requested more data
     * than what was available in the current chunk. This flag enables callers
     * to ensure that the stream reading process that they have used to get all
     * the data correctly deals with possible boundaries in the chunking of data.
     * 
     * @return True if attempts have been made to read over chunk boundaries.
     */
    
    public abstract boolean isReadOverChunkBoundaries();
    
    /**
     * Resets the flag that records reads over chunk boundaries.
     *
     */
    
    public abstract void clearReadOverChunkBoundariesFlag();
}
