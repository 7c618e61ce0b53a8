/*
 * Rebuilds the payload of each inbound message that carries attachments so that JAXB can resolve
 * XOP references against them. handleMessage skips outbound messages and messages without
 * attachments. Otherwise it unmarshals the current payload with a fresh Unmarshaller, whose
 * AttachmentUnmarshaller looks up parts by content id in the context's inbound attachment map,
 * then sets the resulting object back as the payload using the same JAXBContext. Faults pass
 * through untouched, and any failure surfaces as a ProtocolException.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.attachment.AttachmentMarshaller;
import javax.xml.bind.attachment.AttachmentUnmarshaller;
import javax.xml.transform.Source;
import javax.xml.ws.LogicalMessage;
import javax.xml.ws.ProtocolException;
import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

/**Re-unmarshals inbound SOAP payloads with a JAXB AttachmentUnmarshaller so that
 * MTOM/XOP attachments on the inbound message can be read.
  */
public class AttachmentFixerLogicalHandler implements LogicalHandler<LogicalMessageContext> {
    /**
     * Shared by every message this handler processes; it must know the payload's root types,
     * because it both unmarshals the payload and is handed to setPayload to marshal the result
     * back.
     */
    JAXBContext m_ctx;

    public AttachmentFixerLogicalHandler(JAXBContext jaxbCtx) {
        m_ctx = jaxbCtx;
    }

    public AttachmentFixerLogicalHandler(String contextPath) throws Exception {
        m_ctx = JAXBContext.newInstance(contextPath);
    }

    public boolean handleMessage(LogicalMessageContext context)
    {
        try
        {
            // The outbound flag is cast and unboxed, so the context must carry it; returning true
            // lets the handler chain continue.
            if(((Boolean)context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)))
                return true; // we dont care about outbound

            Map mapAttachments =  (Map)context.get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);

            // An absent or empty map means there is nothing to resolve, so the payload is left
            // exactly as received.
            if(mapAttachments==null || mapAttachments.size()==0) {
                return true; // return quick if no attachments exist on incoming
            }

            LogicalMessage msgLogical = context.getMessage();
            Source srcRootBefore = msgLogical.getPayload();

            // A new Unmarshaller per message, since each one is bound to this message's attachment
            // map and JAXB unmarshallers are not meant to be shared between threads.
            Unmarshaller unmarshaller = m_ctx.createUnmarshaller();
            unmarshaller.setAttachmentUnmarshaller(new AttachmentUnmarshallerImpl(mapAttachments));
            Object rootAfter = unmarshaller.unmarshal(srcRootBefore);
            // After this, later handlers and the endpoint see content whose binary fields were
            // filled from the attachments rather than unresolved XOP references.
            msgLogical.setPayload(rootAfter, m_ctx);

            return true;
        }catch(JAXBException ex) {
            throw new ProtocolException(ex);
        }catch(Exception ex) {
            throw new ProtocolException(ex);
        }
    }

    public boolean handleFault(LogicalMessageContext context)
    {
         return true;
    }

    public void close(MessageContext context) {}

    /**
     * Resolves attachment references during unmarshalling against the map given at construction,
     * which is held rather than copied.
     */
    private static class AttachmentUnmarshallerImpl extends AttachmentUnmarshaller
    {
        private Map<String,DataHandler> m_mapAttachments;

        /**
         * @param mapAttachments key of the map is the attachment Content ID
         */
        AttachmentUnmarshallerImpl(Map<String,DataHandler> mapAttachments) {
            m_mapAttachments=mapAttachments;
        }

        /**
         * For example cid:part1 is looked up as part1; an id with no matching key yields null.
         */
        public DataHandler getAttachmentAsDataHandler(String sAttachmentContentId)
        {
            // strip off cid: prefix
            if(sAttachmentContentId.startsWith("cid:"))
                sAttachmentContentId = sAttachmentContentId.substring(4);

            return m_mapAttachments.get(sAttachmentContentId);
        }

        /**
         * Reads the whole attachment into memory; both streams are closed in the finally block
         * even if the copy throws, and an IOException becomes a ProtocolException.
         */
        public byte[] getAttachmentAsByteArray(String sAttachmentContentId)
        {
            try {

                DataHandler dh = this.getAttachmentAsDataHandler(sAttachmentContentId);

                InputStream fin = dh.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    IOUtils.copyStreams(fin,bos);
                }finally {
                    fin.close();
                    bos.close();
                }

            return bos.toByteArray();

            }catch(IOException ioex) {
                throw new ProtocolException(ioex);
            }
        }

        /**
         * Returning true tells JAXB to treat xop:Include elements as attachment references and
         * call the lookup methods above for them.
         */
        public boolean isXOPPackage() {
            return true;
        }
    }

    // hands out sequentially numbered attachment ids
    private static class AttachmentMarshallerImpl extends AttachmentMarshaller
    {
        public AttachmentMarshallerImpl() {}
        /**
         * One counter feeds all three add methods, so ids form a single sequence, e.g.
         * Attachement_1 then Attachement_2, whichever method is called.
         */
        int attachmentCounter=0;

        public String addMtomAttachment(DataHandler data, String elementNamespace, String elementLocalName)
        {
            return "Attachement_" + (++attachmentCounter);
        }

        public String addMtomAttachment(byte[] data, int offset, int length, String mimeType, String elementNamespace, String elementLocalName) {
            return "Attachement_" + (++attachmentCounter);
        }

        public boolean isXOPPackage() {
            return true;
        }

        public String addSwaRefAttachment(DataHandler data) {
            return "Attachement_" + (++attachmentCounter);
        }
    }
}
