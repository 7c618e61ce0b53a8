package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.IWriteToStream;
import com.garbeno.analytics.web.sawconnect.IHttpInteraction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.ProtocolException;
import javax.xml.ws.handler.MessageContext;

/**
 * Carries SOAP messages to OBIPS over the TCP bridge, as HTTP requests.
 */
public class SoapTcpBridge extends HttpTcpBridge {

  /** The message comes from a client's JAX-WS handler: the query string is the one of its endpoint address */
  static final int MODE_CLIENT_HANDLER = 1;

  /**
   * One factory is made per bridge and parses every answer this bridge receives.
   */
  private MessageFactory m_messageFactory;

  /**
   * MessageFactory.newInstance() gives a SOAP 1.1 factory; the constructor fails if no factory can
   * be created.
   */
  public SoapTcpBridge(AbstractConfig config) throws Exception {
    super(config);
    m_messageFactory = MessageFactory.newInstance();
  }

  /**
   * Sends the SOAP message to OBIPS and returns its answer.
   *
   * @param message the request
   * @param context the message context of the request
   * @param mode MODE_CLIENT_HANDLER (1), or 2 for a SOAP endpoint, whose query string comes with the optional parameters
   * @param optionalParameters query string and principal; may be null
   * @return the answer of OBIPS, a fault included
   */
  public SOAPMessage handleMessage(SOAPMessage message, MessageContext context, int mode,
      IHttpInteraction.OptionalParameters optionalParameters) {
    try {
      // saveChanges brings the MIME headers, such as Content-Type and its multipart boundary, in
      // line with the body that writeTo produces.
      if (message.saveRequired()) {
        message.saveChanges();
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      message.writeTo(bos);
      final byte[] body = bos.toByteArray();

      MimeHeaders headers = new MimeHeaders();
      for (Iterator<?> it = message.getMimeHeaders().getAllHeaders(); it.hasNext();) {
        MimeHeader h = (MimeHeader) it.next();
        // The copied Content-Length may not match the serialized body, so it is dropped, matching
        // the name in any case.
        if (!h.getName().equalsIgnoreCase("Content-Length")) {
          headers.addHeader(h.getName(), h.getValue());
        }
      }
      // The length is the byte count of the body that is actually sent.
      headers.setHeader("Content-Length", Integer.toString(body.length));

      // A query string from the optional parameters always wins. For mode 2 without one, it stays
      // null.
      String sQueryString = null;
      if (optionalParameters != null) {
        sQueryString = optionalParameters.sQueryString;
      }
      if (sQueryString == null && mode == MODE_CLIENT_HANDLER) {
        String sAddress = (String) context.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
        if (sAddress != null) {
          sQueryString = new URI(sAddress).getRawQuery();
        }
      }

      Request request = new Request(headers, new IWriteToStream() {
        public void writeTo(OutputStream os) throws IOException {
          os.write(body);
        }
      }, sQueryString,
          IHttpInteraction.ReturnStreamOptions.kNeedIt_And_Will_CLOSE_IT);
      if (optionalParameters != null) {
        request.m_principal = optionalParameters.m_principal;
      }

      // the load balancer key is looked up in the message, such as in its session id
      Response response = sendHttpRequest(request, new String(body, "ISO-8859-1"));
      byte[] answer;
      InputStream is = response.is;
      try {
        // The whole answer is read first, so the stream can be closed before the message is
        // parsed.
        answer = is.readAllBytes();
      } finally {
        is.close();
      }
      // The response headers carry the Content-Type and its boundary, which are needed to split
      // attachments.
      return m_messageFactory.createMessage(response.headers, new ByteArrayInputStream(answer));
    } catch (RuntimeException e) {
      // Runtime exceptions pass through unchanged. Checked ones (I/O, SOAP, URI syntax) are
      // wrapped in ProtocolException.
      throw e;
    } catch (Exception e) {
      throw new ProtocolException(e);
    }
  }
}
