/*
 * Stand-in for the SAW server (Oracle BI Presentation Services), which these
 * machines cannot have. It speaks the SAW protocol of shared/sawprotocol.md
 * with its own DataInputStream/DataOutputStream code: the opening, heartbeats,
 * HTTP requests (SOAP with SoapImpl=, see SoapServices; the WSDL at /wsdl/v6;
 * anything else answered with a page that lists what arrived), DMS metrics,
 * and any other message type (answered with the same body).
 *
 * Run: SAWServerStandIn PORT[,PORT...] [--ssl] [--versions MIN-MAX]
 *   --ssl       listen with SSL, using the javax.net.ssl.keyStore system properties
 *   --versions  the protocol versions it supports (default 1-2)
 */
package sawserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLServerSocketFactory;

public class SAWServerStandIn
{
	static final int HEARTBEAT = 65537;
	static final int HTTP = 1507329;
	static final int DMS = 1638402;
	static final String SESSION_COOKIE = "ORA_BIPS_NQID";

	private static final SecureRandom random = new SecureRandom();

	private final ServerSocket m_server;
	private final int m_nServerProcessID = random.nextInt();
	private final short m_nMinVersion, m_nMaxVersion;
	private final Set<Socket> m_sockets = ConcurrentHashMap.newKeySet();
	private final Thread m_acceptThread;
	private final Map<String, AtomicLong> m_counters = new ConcurrentHashMap<String, AtomicLong>();
	private final SoapServices m_soap;

	/** An HTTP request as it arrived */
	public static class HttpRequest
	{
		public String method, query;
		public Map<String, String> variables = new LinkedHashMap<String, String>();
		public List<String[]> headers = new ArrayList<String[]>();
		public byte[] body;
	}

	/** An HTTP response to send back */
	public static class HttpResponse
	{
		public int status = 200;
		public boolean sendError;
		public List<String[]> headers = new ArrayList<String[]>();
		public byte[] body = new byte[0];
	}

	public SAWServerStandIn(int nPort, boolean bSSL, short nMinVersion, short nMaxVersion) throws IOException
	{
		m_server = bSSL ? SSLServerSocketFactory.getDefault().createServerSocket() : new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort));
		m_nMinVersion = nMinVersion;
		m_nMaxVersion = nMaxVersion;
		try
		{
			m_soap = new SoapServices();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		m_acceptThread = new Thread(this::acceptLoop, "SAWServerStandIn-" + nPort);
		m_acceptThread.setDaemon(true);
		m_acceptThread.start();
	}

	public SAWServerStandIn(int nPort) throws IOException
	{
		this(nPort, false, (short) 1, (short) 2);
	}

	public int getPort()
	{
		return m_server.getLocalPort();
	}

	/** Closes the listening socket and every connection; the port is free when it returns */
	public void stop() throws IOException
	{
		m_server.close();
		for (Socket s : m_sockets)
			s.close();
		try
		{
			m_acceptThread.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void count(String strName)
	{
		m_counters.computeIfAbsent(strName, k -> new AtomicLong()).incrementAndGet();
	}

	private void acceptLoop()
	{
		while (!m_server.isClosed())
		{
			try
			{
				Socket s = m_server.accept();
				m_sockets.add(s);
				count("connections");
				Thread t = new Thread(() -> serve(s), "SAWServerStandIn-connection");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));

			short nClientMin = in.readShort(), nClientMax = in.readShort();
			short nVersion = (short) Math.min(nClientMax, m_nMaxVersion);
			if (nVersion < Math.max(nClientMin, m_nMinVersion))
				nVersion = 0;
			out.writeShort(nVersion);
			out.flush();
			if (nVersion == 0)
				return;
			in.readInt();	// client process id
			in.readInt();	// client process sub id
			out.writeInt(m_nServerProcessID);
			out.flush();

			for (;;)
			{
				int nType;
				try
				{
					nType = in.readInt();
				}
				catch (EOFException e)
				{
					return;
				}
				in.readShort();	// message version
				byte[] body = readBody(in);
				if (nType == HEARTBEAT)
				{
					count("heartbeats");
					if (body.length > 0 && body[0] == 1)
						writeMessage(out, HEARTBEAT, new byte[0]);
				}
				else if (nType == HTTP)
				{
					count("httpRequests");
					writeMessage(out, HTTP, answerHttp(parseHttp(body)));
				}
				else if (nType == DMS)
				{
					count("dmsRequests");
					writeMessage(out, DMS, answerDms(body));
				}
				else
				{
					count("otherRequests");
					writeMessage(out, nType, body);
				}
			}
		}
		catch (IOException e)
		{
			// the connection was closed
		}
		finally
		{
			m_sockets.remove(s);
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static byte[] readBody(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int nLen = in.readInt(); nLen != 0; nLen = in.readInt())
		{
			byte[] chunk = new byte[nLen];
			in.readFully(chunk);
			body.write(chunk);
		}
		return body.toByteArray();
	}

	/** Writes a message, its body in chunks of at most 8 KiB */
	private static void writeMessage(DataOutputStream out, int nType, byte[] body) throws IOException
	{
		out.writeInt(nType);
		out.writeShort(1);
		for (int nOff = 0; nOff < body.length; nOff += 8192)
		{
			int nLen = Math.min(8192, body.length - nOff);
			out.writeInt(nLen);
			out.write(body, nOff, nLen);
		}
		out.writeInt(0);
		out.flush();
	}

	private static String readUTF8(DataInputStream in) throws IOException
	{
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static String readASCII(DataInputStream in) throws IOException
	{
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static void writeASCII(DataOutputStream out, String str) throws IOException
	{
		byte[] b = str.getBytes(StandardCharsets.ISO_8859_1);
		out.writeShort(b.length);
		out.write(b);
	}

	static HttpRequest parseHttp(byte[] body) throws IOException
	{
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		HttpRequest req = new HttpRequest();
		req.method = readUTF8(in);
		req.query = readUTF8(in);
		int nLen = in.readInt();
		for (String strName = readUTF8(in); strName.length() != 0; strName = readUTF8(in))
			req.variables.put(strName, readUTF8(in));
		for (String strName = readASCII(in); strName.length() != 0; strName = readASCII(in))
			req.headers.add(new String[] { strName, readASCII(in) });
		if (nLen >= 0)
		{
			req.body = new byte[nLen];
			in.readFully(req.body);
		}
		else
			req.body = in.readAllBytes();
		return req;
	}

	private byte[] answerHttp(HttpRequest req) throws IOException
	{
		HttpResponse resp = handleHttp(req);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.write(resp.sendError ? 1 : 0);
		out.writeInt(resp.status);
		for (String[] h : resp.headers)
		{
			writeASCII(out, h[0]);
			writeASCII(out, h[1]);
		}
		writeASCII(out, "");
		out.write(resp.body);
		return bos.toByteArray();
	}

	/** Answers SOAP requests, the WSDL, and any other request with a page that lists what arrived */
	HttpResponse handleHttp(HttpRequest req) throws IOException
	{
		if (req.query.startsWith("SoapImpl="))
			return m_soap.handle(req, this::count);
		String strPathInfo = req.variables.get("PATH_INFO");
		if (strPathInfo != null && strPathInfo.matches("/wsdl/v6(/private)?"))
			return wsdl(req, strPathInfo);

		HttpResponse resp = new HttpResponse();
		resp.headers.add(new String[] { "Content-Type", "text/plain; charset=UTF-8" });

		String strCookies = req.variables.get("HTTP_COOKIE");
		boolean bHasSession = strCookies != null && strCookies.contains(SESSION_COOKIE + "=");
		if ("Logoff".equals(req.query))
		{
			resp.headers.add(new String[] { "OBIPSInternal_SessionDestroyed", "1" });
			resp.headers.add(new String[] { "Set-Cookie", SESSION_COOKIE + "=; Max-Age=0; Path=/" });
		}
		else if (!bHasSession)
			resp.headers.add(new String[] { "Set-Cookie", SESSION_COOKIE + "=" + newSessionID(req.variables.get("SESSION_COOKIE_SUFFIX")) + "; Path=/" });

		StringBuilder page = new StringBuilder();
		page.append("port=").append(getPort()).append('\n');
		page.append("method=").append(req.method).append('\n');
		page.append("query=").append(req.query).append('\n');
		for (Map.Entry<String, String> e : req.variables.entrySet())
			page.append("var.").append(e.getKey()).append('=').append(e.getValue()).append('\n');
		for (String[] h : req.headers)
			page.append("header.").append(h[0]).append('=').append(h[1]).append('\n');
		page.append("body=").append(new String(req.body, StandardCharsets.UTF_8));
		resp.body = page.toString().getBytes(StandardCharsets.UTF_8);
		return resp;
	}

	/** The stand-in WSDL, its addresses pointing at the URL that the request came to */
	private static HttpResponse wsdl(HttpRequest req, String strPathInfo) throws IOException
	{
		String strURL = req.variables.get("URL");
		String strBase = ("1".equals(req.variables.get("IS_SECURE")) ? "https://" : "http://") + req.variables.get("SERVER_NAME") + ":"
				+ req.variables.get("SERVER_PORT") + strURL.substring(0, strURL.length() - strPathInfo.length());
		byte[] wsdl;
		try (java.io.InputStream in = SAWServerStandIn.class.getResourceAsStream("/META-INF/wsdl/sawservices.wsdl"))
		{
			wsdl = in.readAllBytes();
		}
		HttpResponse resp = new HttpResponse();
		resp.headers.add(new String[] { "Content-Type", "text/xml; charset=UTF-8" });
		resp.body = new String(wsdl, StandardCharsets.UTF_8).replace("http://localhost/analytics/saw.dll", strBase)
				.getBytes(StandardCharsets.UTF_8);
		return resp;
	}

	/** A random session id that ends with the request's SESSION_COOKIE_SUFFIX (may be null) */
	static String newSessionID(String strSuffix)
	{
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder id = new StringBuilder();
		for (byte x : b)
			id.append(String.format("%02x", x));
		return strSuffix == null ? id.toString() : id + strSuffix;
	}

	/** Answers with the counters named in the request (all when none is named), one name=value a line */
	private byte[] answerDms(byte[] body) throws IOException
	{
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		in.readShort();
		byte[] names = new byte[in.readInt()];
		in.readFully(names);
		List<String> wanted = Arrays.asList(new String(names, StandardCharsets.UTF_8).split("[,; ]+"));
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<String, AtomicLong> e : new TreeMap<String, AtomicLong>(m_counters).entrySet())
		{
			if (wanted.contains(e.getKey()) || wanted.contains(""))
				ret.append(e.getKey()).append('=').append(e.getValue().get()).append('\n');
		}
		return ret.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception
	{
		boolean bSSL = false;
		short nMin = 1, nMax = 2;
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].equals("--ssl"))
				bSSL = true;
			else if (args[i].equals("--versions"))
			{
				String[] range = args[++i].split("-");
				nMin = Short.parseShort(range[0]);
				nMax = Short.parseShort(range[1]);
			}
		}
		for (String strPort : args[0].split(","))
		{
			SAWServerStandIn server = new SAWServerStandIn(Integer.parseInt(strPort), bSSL, nMin, nMax);
			System.out.println("SAW server stand-in listening on port " + server.getPort());
		}
		Thread.currentThread().join();
	}
}
