/*
 * The SOAP part of the SAW server stand-in (see SAWServerStandIn): the services of
 * the stand-in WSDL META-INF/wsdl/sawservices.wsdl, read through SAAJ and the JAXB
 * classes that wsimport makes from it (oracle.bi.web.soap). Attachments come and go
 * as MTOM/XOP parts. Sessions live as long as the stand-in; an unknown or logged-off
 * session gets a fault whose detail is Error/Code IAI2Z2JJ.
 */
package sawserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.xml.ws.util.ByteArrayDataSource;

import javax.activation.DataHandler;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.attachment.AttachmentMarshaller;
import javax.xml.bind.attachment.AttachmentUnmarshaller;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import oracle.bi.web.soap.EchoContent;
import oracle.bi.web.soap.EchoContentResult;
import oracle.bi.web.soap.GetCurUser;
import oracle.bi.web.soap.GetCurUserResult;
import oracle.bi.web.soap.KeepAlive;
import oracle.bi.web.soap.KeepAliveResult;
import oracle.bi.web.soap.Logoff;
import oracle.bi.web.soap.LogoffResult;
import oracle.bi.web.soap.Logon;
import oracle.bi.web.soap.LogonResult;
import oracle.bi.web.soap.Logonex;
import oracle.bi.web.soap.LogonexResult;

import org.w3c.dom.Node;

/**
 * Answers Logon, Logonex, Logoff, KeepAlive, GetCurUser and EchoContent, writing each reply or
 * fault envelope by hand. Unlike the real SAW server, which checks credentials and lets idle
 * sessions expire, logon here accepts any user name with any non-empty password, and a session
 * ends only on Logoff. KeepAlive therefore only checks that each given session exists and extends
 * nothing.
 */
class SoapServices
{
	static final String SESSION_INVALID = "IAI2Z2JJ";
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final JAXBContext m_ctx;
	private final MessageFactory m_messageFactory;
	/** session id to user name */
	private final Map<String, String> m_sessions = new ConcurrentHashMap<String, String>();

	private static class Fault extends Exception
	{
		final String code;

		Fault(String code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	SoapServices() throws Exception
	{
		m_ctx = JAXBContext.newInstance("oracle.bi.web.soap");
		m_messageFactory = MessageFactory.newInstance();
	}

	/** Answers a SOAP request; the operation's name is given to count it */
	SAWServerStandIn.HttpResponse handle(SAWServerStandIn.HttpRequest req, java.util.function.Consumer<String> count) throws IOException
	{
		SAWServerStandIn.HttpResponse resp = new SAWServerStandIn.HttpResponse();
		try
		{
			MimeHeaders headers = new MimeHeaders();
			for (String[] h : req.headers)
				headers.addHeader(h[0], h[1]);
			final SOAPMessage msg = m_messageFactory.createMessage(headers, new ByteArrayInputStream(req.body));
			Node op = msg.getSOAPBody().getFirstChild();
			while (op != null && op.getNodeType() != Node.ELEMENT_NODE)
				op = op.getNextSibling();
			if (op == null)
				throw new Fault("NoOperation", "The SOAP body is empty");
			count.accept("soap." + op.getLocalName());

			Unmarshaller u = m_ctx.createUnmarshaller();
			u.setAttachmentUnmarshaller(new AttachmentUnmarshaller()
			{
				@Override
				public DataHandler getAttachmentAsDataHandler(String cid)
				{
					try
					{
						String id = "<" + java.net.URLDecoder.decode(cid.substring(cid.indexOf(':') + 1), "UTF-8") + ">";
						for (Iterator<?> it = msg.getAttachments(); it.hasNext();)
						{
							AttachmentPart p = (AttachmentPart) it.next();
							if (id.equals(p.getContentId()))
								return new DataHandler(new ByteArrayDataSource(p.getRawContentBytes(), p.getContentType()));
						}
						throw new IllegalArgumentException("No attachment " + cid);
					}
					catch (Exception e)
					{
						throw new IllegalArgumentException(e);
					}
				}

				@Override
				public byte[] getAttachmentAsByteArray(String cid)
				{
					try
					{
						return getAttachmentAsDataHandler(cid).getInputStream().readAllBytes();
					}
					catch (IOException e)
					{
						throw new IllegalArgumentException(e);
					}
				}

				@Override
				public boolean isXOPPackage()
				{
					return true;
				}
			});
			Object out = call(u.unmarshal(new DOMSource(op)), req.variables.get("SESSION_COOKIE_SUFFIX"));
			writeResult(out, resp);
		}
		catch (Fault f)
		{
			writeFault(f.code, f.getMessage(), resp);
		}
		catch (Exception e)
		{
			writeFault("Exception", String.valueOf(e), resp);
		}
		return resp;
	}

	private String user(String sessionID) throws Fault
	{
		String user = sessionID == null ? null : m_sessions.get(sessionID);
		if (user == null)
			throw new Fault(SESSION_INVALID, "Invalid session ID or session expired");
		return user;
	}

	private String logon(String name, String password, String suffix) throws Fault
	{
		if (password == null || password.length() == 0)
			throw new Fault("AuthenticationFailed", "Invalid username or password");
		String id = SAWServerStandIn.newSessionID(suffix);
		m_sessions.put(id, name);
		return id;
	}

	private Object call(Object in, String suffix) throws Exception
	{
		if (in instanceof Logon)
		{
			LogonResult r = new LogonResult();
			r.setSessionID(logon(((Logon) in).getName(), ((Logon) in).getPassword(), suffix));
			return r;
		}
		if (in instanceof Logonex)
		{
			LogonexResult r = new LogonexResult();
			r.setSessionID(logon(((Logonex) in).getName(), ((Logonex) in).getPassword(), suffix));
			return r;
		}
		if (in instanceof Logoff)
		{
			user(((Logoff) in).getSessionID());
			m_sessions.remove(((Logoff) in).getSessionID());
			return new LogoffResult();
		}
		if (in instanceof KeepAlive)
		{
			for (String id : ((KeepAlive) in).getSessionID())
				user(id);
			return new KeepAliveResult();
		}
		if (in instanceof GetCurUser)
		{
			GetCurUserResult r = new GetCurUserResult();
			r.setReturn(user(((GetCurUser) in).getSessionID()));
			return r;
		}
		if (in instanceof EchoContent)
		{
			user(((EchoContent) in).getSessionID());
			EchoContentResult r = new EchoContentResult();
			byte[] content = ((EchoContent) in).getContent().getInputStream().readAllBytes();
			r.setContent(new DataHandler(new ByteArrayDataSource(content, "application/octet-stream")));
			return r;
		}
		throw new Fault("UnknownOperation", "Unknown operation " + in.getClass().getSimpleName());
	}

	/** Writes the result in an envelope; with attachments, as an MTOM multipart message */
	private void writeResult(Object out, SAWServerStandIn.HttpResponse resp) throws Exception
	{
		final List<Object[]> attachments = new ArrayList<Object[]>();
		Marshaller m = m_ctx.createMarshaller();
		m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		m.setAttachmentMarshaller(new AttachmentMarshaller()
		{
			@Override
			public String addMtomAttachment(DataHandler data, String ns, String name)
			{
				String id = "part" + (attachments.size() + 1) + "@sawserver";
				attachments.add(new Object[] { id, data });
				return "cid:" + id;
			}

			@Override
			public String addMtomAttachment(byte[] data, int offset, int length, String mimeType, String ns, String name)
			{
				byte[] copy = java.util.Arrays.copyOfRange(data, offset, offset + length);
				return addMtomAttachment(new DataHandler(new ByteArrayDataSource(copy, mimeType == null ? "application/octet-stream" : mimeType)), ns, name);
			}

			@Override
			public String addSwaRefAttachment(DataHandler data)
			{
				return addMtomAttachment(data, null, null);
			}

			@Override
			public boolean isXOPPackage()
			{
				return true;
			}
		});
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		xml.write(("<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>").getBytes(StandardCharsets.UTF_8));
		m.marshal(out, xml);
		xml.write("</soap:Body></soap:Envelope>".getBytes(StandardCharsets.UTF_8));

		if (attachments.isEmpty())
		{
			resp.headers.add(new String[] { "Content-Type", "text/xml; charset=utf-8" });
			resp.body = xml.toByteArray();
			return;
		}
		String boundary = "uuid:" + java.util.UUID.randomUUID();
		resp.headers.add(new String[] { "Content-Type", "multipart/related; type=\"application/xop+xml\"; boundary=\"" + boundary
				+ "\"; start=\"<root@sawserver>\"; start-info=\"text/xml\"" });
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("\r\n--" + boundary + "\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"text/xml\"\r\n"
				+ "Content-ID: <root@sawserver>\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		xml.writeTo(body);
		for (Object[] a : attachments)
		{
			DataHandler data = (DataHandler) a[1];
			body.write(("\r\n--" + boundary + "\r\nContent-Type: " + data.getContentType() + "\r\nContent-ID: <" + a[0]
					+ ">\r\nContent-Transfer-Encoding: binary\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			try (InputStream is = data.getInputStream())
			{
				is.transferTo(body);
			}
		}
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		resp.body = body.toByteArray();
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A SOAP fault, status 500; its detail is Error/Code in the OBIPS error namespace */
	private static void writeFault(String code, String message, SAWServerStandIn.HttpResponse resp)
	{
		resp.status = 500;
		resp.headers.add(new String[] { "Content-Type", "text/xml; charset=utf-8" });
		resp.body = ("<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><soap:Fault>"
				+ "<faultcode>soap:Server</faultcode><faultstring>" + escape(message) + "</faultstring>"
				+ "<detail><sawsoape:Error xmlns:sawsoape=\"urn://oracle.bi.webservices/error/v1\">"
				+ "<sawsoape:Code>" + escape(code) + "</sawsoape:Code><sawsoape:Message>" + escape(message)
				+ "</sawsoape:Message></sawsoape:Error></detail>"
				+ "</soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}
}
