/*
 * Sends a JAXB request object as a SOAP call over a TCP bridge and returns the JAXB response
 * object, with no JAX-WS proxies involved. invokeSoapMethod builds a multipart/related XOP request
 * whose Content-Type names a random boundary and the root part's Content-ID. It hands the bridge
 * an InputMessage, which writes the body only when the bridge sends the request. InputMessage
 * marshals the object, cuts off its XML declaration, wraps it in a hand-written SOAP envelope and
 * then appends the MTOM attachments that AttachmentMarshallerImpl collected. The response is split
 * by MultipartRelatedContentParser, and AttachmentUnmarshallerImpl resolves cid references back to
 * the parsed parts through DataSourceImpl.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.EncryptionUtils;
import com.garbeno.analytics.utils.IOUtils;
import com.garbeno.analytics.utils.IWriteToStream;
import com.garbeno.analytics.utils.MultipartRelatedContentParser;
import com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects.EnvelopeType;
import com.garbeno.analytics.web.jaxwsutils.jaxbsoapobjects.FaultType;
import com.garbeno.analytics.web.sawconnect.IHttpInteraction;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.activation.DataHandler;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.attachment.AttachmentMarshaller;
import javax.xml.bind.attachment.AttachmentUnmarshaller;
import javax.xml.soap.MimeHeader;
import javax.xml.ws.soap.SOAPFaultException;

/**
 *
 * Class to call SOAP services directly via TCP bridge
 * without using JAX-WS at all
 *
 */
public class DirectSoapCaller {

  /**
   * Shared by both directions: each call creates a fresh marshaller for the request and a fresh
   * unmarshaller for the response from this context.
   */
  private JAXBContext    m_ctx;
  
  
  private HttpTcpBridge  m_tcpBridge;

  /**
   * Parser settings read once in the constructor and reused for every response.
   */
  MultipartRelatedContentParser.Configuration m_config;
  
  /**
   * Turns a FaultType body into a SOAPFault, so that a fault response is thrown instead of
   * returned.
   */
  SoapMessageParser m_soapMessageParser;

  
  /**
   * The JAXB context and the TCP handler both come from the connector, so this caller sends
   * through that connector's transport.
   */
  public DirectSoapCaller(SAWSOAPTcpConnector conn,
      AbstractConfig config
  ) throws Exception {
    m_ctx = conn.getJAXBContext();
    m_tcpBridge = conn.getTcpHandler();
    m_soapMessageParser = new SoapMessageParser(config);
    m_config = MultipartRelatedContentParser.ConfigReader.readConfig(config);
  }
  
  /**
   * Request body that is serialized only when the transport calls writeTo, so the multipart
   * message is streamed straight to the connection instead of being built first.
   */
  private class InputMessage implements IWriteToStream {
    
    private Object m_object;
    /**
     * Content-ID written into the root part's headers; it must match the start parameter of the
     * request's Content-Type header.
     */
    String m_sRequestID; 
    /**
     * Full boundary line, meaning two dashes followed by the boundary.
     */
    String m_partsSeparator;
    public InputMessage(Object object, String requestID, String partsSeparator) {
      super();
      m_object = object;
      m_partsSeparator = partsSeparator;
      m_sRequestID = requestID;
    }
    
    /**
     * Writes, in this order, the root part headers, the envelope prefix, the marshalled object,
     * the envelope postfix, one part per attachment and the closing boundary; the root part has to
     * come first because the start parameter points at it.
     */
    public void writeTo(OutputStream os) throws IOException {
      try {
        // Create JAXB marshaller and attachmentMarshaller 
        javax.xml.bind.Marshaller marshaler = m_ctx.createMarshaller();
        // Collects DataHandler attachments while marshalling runs; they can only be written after
        // the envelope, because the marshaller leaves cid references in their place.
        AttachmentMarshallerImpl attachmentMarshaller = new AttachmentMarshallerImpl();
        marshaler.setAttachmentMarshaller(attachmentMarshaller);

        
        writeMtomPartHeaders(m_partsSeparator, 
            m_sRequestID, 
            "application/xop+xml; charset=utf-8",
            os);
        
        String prefix =   
             "<soap:Envelope " +
             "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
             "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
             "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
             "xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" > " +
          " <soap:Body> ";
          
        String postfix = 
         "</soap:Body> " +
        "</soap:Envelope>";
      
        os.write(prefix.getBytes("UTF-8"));
        
        // Marshalled to memory first so that a leading XML declaration can be cut off; a
        // declaration inside soap:Body would not be well-formed XML.
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        marshaler.marshal(m_object, bao);
        
        byte[] bb = bao.toByteArray();
        final String xmlDeclStart = "<?xml";
        byte[] xmlDeclStartBytes = xmlDeclStart.getBytes("UTF-8");
        int pos = 0;
        {
          
          
          // Compares the first bytes with the bytes of "<?xml"; only if all of them match is a
          // declaration skipped.
          boolean bEq = true;
          // Check if stuff starts with <?xml
          for(int i = 0; i < xmlDeclStartBytes.length; ++i) {
            if(xmlDeclStartBytes[i] != bb[i]) {
              bEq = false;
              break;
            }  
          }
          
          // Moves to the first '?' after "<?xml" and then two more bytes to pass "?>"; for <?xml
          // version="1.0"?><a/> pos ends on the '<' of <a/>.
          if(bEq) {
            // Find when stuff ends with '?>'
            pos += xmlDeclStartBytes.length;
            for(; pos < bb.length; ++pos) {
              if(bb[pos] == '?') break;
            }
            pos += 2;
          }
          
        }
        
        // Copies the remaining bytes in chunks of at most 4096; with 10000 bytes left that is
        // 4096, 4096 and then 1808.
        while(pos < bb.length) {
          int bytesToWrite = Math.min(4096, bb.length - pos);
          os.write(bb, pos, bytesToWrite);
          pos += bytesToWrite;
        }
        
        os.write(postfix.getBytes("UTF-8"));
        
        
        
        attachmentMarshaller.writeAttachmentsTo(os, m_partsSeparator);
        
        finishMtomMessage(m_partsSeparator, os);
        
      } catch(IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      }
      return;
    }
    
  }

  
  /**
   * When set, the request is also written to standard output, which marshals it a second time, and
   * the root response part is echoed before it is parsed.
   */
  boolean bLogMethodInvoke = false;
  /**
   * forceConnectionToServerID is copied onto the request so that the bridge uses that server's
   * connection instead of choosing one from the connection key.
   */
  public static class SoapMethodCallOptions {
    public String forceConnectionToServerID; 
  }
  
  /**
   * Invokes SOAP method via direct TCP connection without using JAX-WS.<br/> 
   * Parameters and return values can have attachments. 
   * 
   * NOTE: JAXWS proxies are not necessary to generate as this function does not use them
   * 
   * @param requestObject JAXB-annotated request object  
   * @param pathInfo e.g. "/soap/MyWebServiceSoap"
   * @param dirSoapCallOptions 
   * @param connectionKey
   * @return JAXB-annotated response object 
   * @throws Exception
   */
  Object invokeSoapMethod(Object requestObject, 
      String pathInfo, 
      SoapMethodCallOptions dirSoapCallOptions,
      String connectionKey 
      ) throws Exception{
    
    // A new random boundary is made for each call.
    String sBoundary = new String(EncryptionUtils.generateRandomPWD()); 
    String boundaryLine = "--" + 
       sBoundary;
    // Random Content-ID for the root part; it appears both in the part headers and in the start
    // parameter below.
    String sRequestContentID = new String(EncryptionUtils.generateRandomPWD()) + "@bips";
    InputMessage writableRequest = new InputMessage(requestObject, 
        sRequestContentID, 
        boundaryLine);

    
    if(bLogMethodInvoke) {
      writableRequest.writeTo(System.out);
    }
    
    
    // Construct request from request object
    javax.xml.soap.MimeHeaders httpHeaders = new javax.xml.soap.MimeHeaders();
    {
      StringBuilder sbCT = new StringBuilder();
      // Declares an XOP package whose parts are separated by sBoundary and whose root part is the
      // one identified by sRequestContentID.
      sbCT.append("Multipart/Related; type=\"application/xop+xml\"; boundary=\"").
        append(sBoundary).
        append("\"; start=\"<").
        append(sRequestContentID).
        append(">\"; start-info=\"text/xml\";charset=utf-8");
      
      httpHeaders.addHeader("Content-Type", sbCT.toString());
    }
    // kNeedIt_And_Will_CLOSE_IT asks the transport to return the body stream and makes this method
    // responsible for closing it, which the finally block does.
    IHttpInteraction.Request oRequest = new IHttpInteraction.Request(httpHeaders,
        writableRequest, 
        pathInfo,
        IHttpInteraction.ReturnStreamOptions.kNeedIt_And_Will_CLOSE_IT );
    
    if(dirSoapCallOptions != null) {
      oRequest.forceConnectionToServerID = dirSoapCallOptions.forceConnectionToServerID;
    }
    
    // Fire the request
    IHttpInteraction.Response oResponse = m_tcpBridge.sendHttpRequest(oRequest, connectionKey);
    try {
      
      MultipartRelatedContentParser p = new MultipartRelatedContentParser(m_config);
      // Groups header values by name because the parser takes a map from name to a list; repeated
      // headers keep every value in the order they arrived.
      Map<String, ArrayList<String> > mapHeaders = new TreeMap<String, ArrayList<String> >();
      
      {
        Iterator itHeaders =  oResponse.headers.getAllHeaders();
        for(; itHeaders.hasNext(); ) {
          javax.xml.soap.MimeHeader header = (MimeHeader) itHeaders.next();
          String name = header.getName();
          ArrayList<String> arr = mapHeaders.get(name);
          if(arr == null) {
             arr = new ArrayList<String>(1); 
             mapHeaders.put(name, arr);  
          }
          arr.add(header.getValue());
        }
      }
      
      // Parse the responses
      MultipartRelatedContentParser.ParsingResult pr = p.parse(mapHeaders, oResponse.is);  
      
      // Create JAXB unmarshaller and - attachment unmarshaller 
      
      javax.xml.bind.Unmarshaller unmarshaler = m_ctx.createUnmarshaller();
      // Gives the unmarshaller the parsed parts, so that cid references in the body resolve to
      // attachment data.
      unmarshaler.setAttachmentUnmarshaller(new AttachmentUnmarshallerImpl(pr.m_mapParts));

      InputStream isMainPart = pr.mainPart.is;
      
      if(bLogMethodInvoke) {
        // The buffered stream is marked with a 1 MiB read limit, so the part can be echoed and
        // then rewound for unmarshalling.
        isMainPart = new BufferedInputStream(pr.mainPart.is);
        isMainPart.mark(1024 * 1024);
        IOUtils.copyStreams(isMainPart, System.out, 1024 * 1024);
        isMainPart.reset();
      }
      
      // Unmarshall and extract payload object
      @SuppressWarnings("unchecked")
      JAXBElement<EnvelopeType> env = (JAXBElement<EnvelopeType>) unmarshaler.unmarshal(isMainPart);
      
      // Only the first child of soap:Body is taken as the payload.
      Object responseObject = env.getValue().getBody().getAny().get(0);

      // A SOAP fault arrives as a JAXBElement wrapping FaultType and is thrown as
      // SOAPFaultException; if getFault returns null, the element is returned like a normal
      // response.
      if(responseObject instanceof JAXBElement<?>){
        Object jaxbVal = ((JAXBElement<?>) responseObject).getValue();
        if(jaxbVal instanceof FaultType) {
          javax.xml.soap.SOAPFault fault = m_soapMessageParser.getFault((FaultType) jaxbVal);
          if(fault != null) {
            throw new SOAPFaultException(fault);  
          }
        }
      }
      
      return responseObject;
    } finally {
      // Closed on every path, both after success and after a parse error or a thrown fault, as the
      // chosen return-stream option requires.
      oResponse.is.close();  
    }
    
  }

  /**
   * Writes a part header block: CRLF, the boundary line, Content-Type, Content-ID in angle
   * brackets and a binary transfer encoding, then the blank line after which the part body starts.
   * The leading CRLF also ends the previous part's body.
   */
  private static void writeMtomPartHeaders(String sPartsSeparator,
      String sContentID, 
      String sContentType,
      OutputStream os) throws IOException {
    StringBuilder sbHdr = new StringBuilder();
    
    
    sbHdr.append("\r\n").
      append(sPartsSeparator).append("\r\n").
      append("Content-Type: ").append(sContentType).append("\r\n").
      append("Content-ID: <").append(sContentID).append(">\r\n").
      append("Content-Transfer-Encoding: binary\r\n\r\n");
    
    os.write(sbHdr.toString().getBytes("UTF-8"));
  }

  
  /**
   * Writes end sequence of parts separator boundary.
   * @param sPartsSeparator 
   * @param os
   * @throws IOException
   */
  private static void finishMtomMessage(String sPartsSeparator, 
      OutputStream os
      ) throws IOException {
    // Produces CRLF, the boundary line and "--", the closing delimiter that ends the multipart
    // body.
    StringBuilder sbHdr = new StringBuilder();
    sbHdr.append("\r\n").append(sPartsSeparator)
     .append("--");
    os.write(sbHdr.toString().getBytes("UTF-8"));
  }
  
  
  /**
   * Records MTOM attachments while marshalling runs and writes them afterwards as separate parts;
   * only the DataHandler form is supported.
   */
  private static class AttachmentMarshallerImpl extends AttachmentMarshaller {
    private static class AttachmentDefinition {
       public String key;
       public DataHandler data;
       
       AttachmentDefinition(String key, DataHandler data) {
         this.key = key;
         this.data = data;
       }
       
       private void writeTo(OutputStream os) throws Exception {
         data.writeTo(os);

       }
    }
    /**
     * Insertion order is kept, so parts are written in the order the marshaller met them.
     */
    private ArrayList<AttachmentDefinition> listAttachments = new ArrayList<AttachmentDefinition>();
    
    public AttachmentMarshallerImpl() {
    }
    
    public void writeAttachmentsTo(OutputStream os, String sPartsSeparator) throws Exception {
      for(AttachmentDefinition d: listAttachments) {
        writeMtomPartHeaders(sPartsSeparator, d.key, d.data.getContentType(), os);
        d.writeTo(os);
      }
      return;
    }
    

    int attachmentCount = 0;
    
    @Override
    public String addMtomAttachment(DataHandler handler,
        String elementNamespace, String elementLocalName) {
      // Keys are numbered from 1 for each marshaller instance, such as part1 and then part2, so
      // the Content-IDs within one message differ; the returned cid: form is what the marshaller
      // writes into the body.
      String sKey = "part" + (++attachmentCount) + "@obips";
      listAttachments.add(new AttachmentDefinition(sKey, handler));
      return "cid:" + sKey;
    }

    
    @Override
    public String addMtomAttachment(byte[] data, int start, int length,
        String mimeType, String elementNamespace, String elementLocalName) {
      throw new RuntimeException("AttachmentMarshallerImpl::addMtomAttachment(byte[]) not implemented");
    }

    @Override
    public boolean isXOPPackage() {
      // Returning true makes JAXB hand binary data to addMtomAttachment instead of inlining it.
      return true;
    }

    @Override
    public String addSwaRefAttachment(DataHandler handler) {
      throw new RuntimeException("AttachmentMarshallerImpl::addSwaRefAttachment not implemented");
    }
    
    
    
  }
  
  /**
   * Resolves the cid references in a response to parts produced by MultipartRelatedContentParser.
   */
  private static class AttachmentUnmarshallerImpl extends AttachmentUnmarshaller {
    private Map<String, MultipartRelatedContentParser.Part> m_mapAttachments;

    AttachmentUnmarshallerImpl(Map<String, MultipartRelatedContentParser.Part> mapParts) {
      m_mapAttachments = mapParts;
    }
    
    @Override
    public DataHandler getAttachmentAsDataHandler(String sContentId) {
      // Turns a reference such as cid:abc into <abc>, the form in which it is looked up in the
      // parts map.
      if(sContentId.startsWith("cid:")) {
        sContentId = sContentId.substring(4);
      }
      sContentId = "<" + sContentId + ">";
      MultipartRelatedContentParser.Part p = m_mapAttachments.get(sContentId);
      return new DataHandler( new DataSourceImpl(p));
    }
    
    
    @Override
    public byte[] getAttachmentAsByteArray(String sContentId) {
    
      
      try {

        // Reads the whole part into memory and closes the part stream afterwards.
        InputStream is = this.getAttachmentAsDataHandler(sContentId).getInputStream();
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
          IOUtils.copyStreams(is, bao);
        } finally {
          is.close();
          bao.close();
        }
        return bao.toByteArray();
      } catch (IOException e) {
        // The IOException is wrapped because this JAXB callback cannot throw checked exceptions.
        throw new RuntimeException(e);
      }
      
    }

    @Override
    public boolean isXOPPackage() {
      return true;
    }
    
  }
  
  /**
   * Read-only DataSource over a parsed part, so that a DataHandler can expose the part's headers
   * and stream.
   */
  private static class DataSourceImpl implements javax.activation.DataSource {
    
    
    MultipartRelatedContentParser.Part m_part;

    public DataSourceImpl(com.garbeno.analytics.utils.MultipartRelatedContentParser.Part part) {
      m_part = part;
    }

    @Override
    public String getContentType() {
      // The content type comes from the part's own Content-Type header.
      return m_part.getFirstHeaderValue("content-type");
    }

    @Override
    public InputStream getInputStream() {
      // Returns the same stream object on every call, so the part's data can be read through it
      // only once.
      return m_part.is;
    }

    @Override
    public OutputStream getOutputStream() {
      throw new RuntimeException("com.garbeno.analytics.web.jaxwsutils.DirectSoapCaller.DataSourceImpl.getOutputStream is not implemented");
    }

    @Override
    public String getName() {
      return "noname";
    }

    
  }
    

}
