package com.garbeno.analytics.web.sawconnect.base;

import java.io.IOException;

/**
 * A connection is an abstraction of underlying socket connection.
 *    
 */
public abstract class SAWConnectionBase
{
    /**
     * Opens a stream that writes one message with the given type and version.
     */
    public abstract SAWProtocolOutputStreamBase openMessageOutputStream( int messageType, short messageVersion ) throws IOException;
  
    public abstract SAWProtocolInputStreamBase openMessageInputStream() throws IOException;
}
