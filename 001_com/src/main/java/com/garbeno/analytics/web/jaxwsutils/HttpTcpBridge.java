/*
 * Sends an HTTP request over a pooled persistent connection using the SAW protocol binding,
 * instead of opening a socket for each request. sendHttpRequest takes a connection ID from the
 * forced server ID or from the session, borrows a connection from that ID's pool, and writes the
 * request headers and payload. It then reads the response headers and either hands the body stream
 * to the caller or drains it. One ActionInFinally value, updated as the exchange goes on, decides
 * in the finally block how the connection goes back to the pool.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.web.sawconnect.ConnectionPool;
import com.garbeno.analytics.web.sawconnect.IHttpInteraction;
import com.garbeno.analytics.web.sawconnect.SAWConnection;
import com.garbeno.analytics.web.sawconnect.SAWHttpBinding;
import com.garbeno.analytics.web.sawconnect.TcpBridge;
import com.garbeno.analytics.web.sawconnect.base.ConnectionPoolFactoryBase;
import com.garbeno.analytics.web.sawconnect.base.LoadbalancerKeyFinder;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolInputStream;
import com.garbeno.analytics.web.sawconnect.sawprotocol.SAWProtocolOutputStream;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.ws.ProtocolException;

/**
 * This class allows to send an HTTP request to OBIS 
 * using previously created persistent TCP connection.
 *
 */
public class HttpTcpBridge extends TcpBridge implements IHttpInteraction {

  public HttpTcpBridge(AbstractConfig config) throws Exception {
    super(config);
  }
  
  /** 
   * Enum to determine which method should be invoked after sendHttpRequest finished
   * and which are not allowed   
   */
  private enum ActionInFinally {
    /**
     * Ownership has passed to the returned stream, so the finally block leaves the connection
     * alone.
     */
    kDoNothing,
    /**
     * Nothing was sent yet, so the connection is released without being marked used and its socket
     * stays open.
     */
    kReleaseConnectionAsNotUsed,
    /**
     * Failure after a connection was taken: it is released as used and failed, and its socket is
     * closed.
     */
    kReleaseConnectionWithErrorAndCloseSocket,
    /**
     * Released as used and failed, but with the socket kept open.
     */
    kReleaseConnectionWithError,
    /**
     * The response was read to the end, so the connection is released as used and without error.
     */
    kReleaseConnectionAsOK
  }
  
  /**
   * Sends an HTTP request to OBIS using this class facilities  
   */
  @Override
  public Response sendHttpRequest(final Request request, final String sObisSessionID) {
    
    
    
    SAWConnection conn = null;
    SAWProtocolInputStream is = null;
    ConnectionPool connPool = null;
    
    // Starts as not used, which stays the state if choosing the pool or borrowing the connection
    // throws.
    ActionInFinally cRelease = ActionInFinally.kReleaseConnectionAsNotUsed;

    try {
      final ConnectionPoolFactoryBase.ConnectionPools pools = m_ConnectionPools;
      // A forced server ID bypasses the session-based choice of connection.
      String sConnID = request.forceConnectionToServerID;
      if(sConnID == null) {
        sConnID = getSAWConnectionID(sObisSessionID, pools);
      }
      connPool = getSAWConnection(sConnID, pools);
      conn = (SAWConnection)connPool.getConnection();
      
      // From here on, a failure leaves the protocol stream at an unknown position, so the socket
      // is closed instead of reused.
      cRelease = ActionInFinally.kReleaseConnectionWithErrorAndCloseSocket;
      
      SAWProtocolOutputStream os = conn.getOutputStream();
      SAWHttpBinding.HttpRequest sawRequest = new SAWHttpBinding.HttpRequest();
      
      sawRequest.strMethod = request.sMethod;
      sawRequest.strQueryString = request.sQueryString;
      sawRequest.strPathInfo = request.sPathInfo;
      // The session cookie suffix is derived from the connection ID chosen above.
      sawRequest.strSessionSuffix = LoadbalancerKeyFinder.makeSessionCookieSuffix(sConnID);

      if(request.headers != null) {
        Iterator<?> itHeaders = request.headers.getAllHeaders(); 
        for(; itHeaders.hasNext(); ) {
          MimeHeader header = (MimeHeader) itHeaders.next();
          sawRequest.addHeader(header.getName(), header.getValue()); 
        }
      }    
      
      if(request.m_principal != null) {
        // The principal's name is passed on as the remote user.
        sawRequest.strRemoteUser = request.m_principal.getName();  
      }
      
      // Request headers go first, then the payload, and finishMessage ends the request on the
      // protocol stream.
      SAWHttpBinding.sendRequest(sawRequest, os);

      if(request.payload != null) {
        request.payload.writeTo(os);
      }
      os.finishMessage();


      is = conn.getInputStream();
      SAWHttpBinding.HTTPResponseHeaders r = SAWHttpBinding.beginReadingResponse(is);
      // An error status becomes an exception, so the connection is released as failed and its
      // socket closed.
      if(r.m_bErr) {
        throw new Exception("SAW returned HTTP error code " + r.m_nRespCode);
      } 

      MimeHeaders resHdrs = new MimeHeaders();
      {
        Iterator<SAWHttpBinding.HttpHeadersContainer.HttpHeader> itHeaders = r.getHeaders().iterator();
        for(; itHeaders.hasNext(); ) {
          SAWHttpBinding.HttpHeadersContainer.HttpHeader header = itHeaders.next();
          resHdrs.addHeader(header.m_name, header.m_value);
        }
      }
      
      InputStream httpResponseStream;
      if(request.returnStreamOptions == IHttpInteraction.ReturnStreamOptions.kNeedIt_And_Will_CLOSE_IT) {
        // The wrapper takes the stream, pool and connection, and the finally block does nothing,
        // so the caller's close is what ends the exchange.
        httpResponseStream = new TcpBridge.SkipAllCloseStream(is, connPool, conn);
        cRelease = ActionInFinally.kDoNothing; 
      } else {
        // The body is drained so the connection is left at the end of this response and can be
        // reused.
        is.skipAll();
        cRelease = ActionInFinally.kReleaseConnectionAsOK; 
        httpResponseStream = null;
      }
      

      
      return new Response(resHdrs, httpResponseStream);
      
      } catch(RuntimeException e) {
        throw e;
      } catch(Exception e) {
        throw new ProtocolException(e);
      } finally {
        // Connection state passed to the pool: 0 = unspecified, used, or used and failed
        int nConnState = 0;
        boolean bCloseSock = false;
        switch(cRelease) {
        case kDoNothing :
        case kReleaseConnectionAsNotUsed :
          nConnState = 0;
          bCloseSock = false;
          break;
        case kReleaseConnectionWithErrorAndCloseSocket :
          nConnState = ConnectionPool.RELEASE_CON_USED | ConnectionPool.RELEASE_CON_FAILED;
          bCloseSock = true;
          break;
        case kReleaseConnectionWithError :
          nConnState = ConnectionPool.RELEASE_CON_USED | ConnectionPool.RELEASE_CON_FAILED;
          bCloseSock = false;
          break;
        case  kReleaseConnectionAsOK:
          nConnState = ConnectionPool.RELEASE_CON_USED;
          bCloseSock = false;
          break;
        default :
          break;
        }
        
        // Any unread response bytes are skipped before release, and errors while skipping are
        // ignored; the socket-closing case still closes it afterwards.
        if(cRelease != ActionInFinally.kDoNothing) {
          try {
            if(is != null) is.skipAll();
          } catch(Exception ig) {
            
          }
          
          connPool.releaseConnection(conn, nConnState, bCloseSock);
        }
      }
  }
  
}
