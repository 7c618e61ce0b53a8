/*
 * Inspects each incoming HTTP request to find the server key that ties it to a back-end server,
 * and records that key for the rest of the request. doFilter passes the configured source order to
 * the order-driven determineServerFromRequest. That method tries each source in turn until one
 * yields a key: GET query string, SOAP or form POST body, cookies, or the HTTP session. Reading a
 * body consumes it, so the body bytes are put into a request wrapper, and that wrapper is what
 * continues down the chain. The key is then stored in a LoadBalancerServerKeyKeeper request
 * attribute. init reads the limits, timeout, cookie name, source order and flags from
 * configuration once, and every later request uses those instance fields.
 */
package com.garbeno.analytics.web.integration;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.BarrierInputStream;
import com.garbeno.analytics.utils.EnforceLengthInputStream;
import com.garbeno.analytics.utils.HttpUtils;
import com.garbeno.analytics.web.j2eeutils.AbstractConfigLoader;
import com.garbeno.analytics.web.j2eeutils.SAWHttpServletRequestWrapper;
import com.garbeno.analytics.web.j2eeutils.SAWHttpUtils;
import com.garbeno.analytics.web.sawconnect.base.ConnectionPoolBase;
import com.garbeno.analytics.web.sawconnect.base.LoadbalancerKeyFinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HTTP Servlet Filter responsible for detecting the load balancer request key.
 * It extracts the request key and puts it in a request attribute specfied by
 * {@link LoadBalancerServerKeyKeeper#m_strServerSessionAttrName}). This
 * attribute is an instance of {@link LoadBalancerServerKeyKeeper}.
 */

public class LoadBalancerHTTPFilter implements Filter
{
    /**
     * FINE-level logger for key discovery and cookie handling; each debug message is built only
     * after isLoggable(Level.FINE) passes.
     */
    private final Logger debugLogger =
            Logger.getLogger("saw.init.loadBalancerFilter");

    /**
     * Limit to the SOAP server input stream.
     */
    private static final String SOAP_INPUT_STREAM_LIMIT_IN_KB = "oracle.bi.presentation.soap.InputStreamLimitInKB";
    /**
     * Configuration parameter names read in init; any that is unset or empty leaves the matching
     * field's default in place.
     */
    private static final String INPUT_STREAM_LIMIT_IN_KB = "oracle.bi.presentation.InputStreamLimitInKB";
    private static final String IDLE_USER_TIMEOUT_SEC_PARAM = "oracle.bi.presentation.loadbalance.IdleUserTimeout";
    private static final String NQ_SESSION_COOKIE_PARAM = "oracle.bi.presentation.SesssionCookieName";
    private static final String SERVER_KEY_SOURCES_ORDER = "oracle.bi.presentation.loadbalance.ServerKeySources";
    private static final String ENABLE_DIAGNOSTICS_URL = "oracle.bi.presentation.sawconnect.loadbalance.EnableDiagnosticsURL";
    private static final String HTTP_ONLY_COOKIES = "oracle.bi.presentation.sawconnect.loadbalance.HttpOnlyCookies";

    /**
     * Reads each optional parameter in turn; because the SOAP limit is assigned before the overall
     * limit, the overall limit wins when both are set.
     */
    public void init(FilterConfig filConfig) throws ServletException
    {
        AbstractConfig config =
                AbstractConfigLoader.createAbstractConfig(filConfig,
                        Logger.getLogger("saw.init.loadBalancerFilter"));

        // Any parse failure, e.g. a timeout of "abc" raising NumberFormatException, becomes a
        // ServletException, so the filter fails to start rather than running with half-applied
        // settings.
        try
        {
            String soapInputLimitInKBStr =
                    config.getConfigParam(SOAP_INPUT_STREAM_LIMIT_IN_KB);

            if (soapInputLimitInKBStr != null
                    && soapInputLimitInKBStr.length() != 0)
            {
                // Converts kilobytes to bytes, e.g. 512 becomes 524,288.
                m_nInputLimitBytes =
                        Long.parseLong(soapInputLimitInKBStr) * 1024;
            }

            String overallinputLimitInKBStr =
                    config.getConfigParam(INPUT_STREAM_LIMIT_IN_KB);

            if (overallinputLimitInKBStr != null
                    && overallinputLimitInKBStr.length() != 0)
            {
                m_nInputLimitBytes =
                        Long.parseLong(overallinputLimitInKBStr) * 1024;
            }

            String strIdleUserTimeoutSec =
                    config.getConfigParam(IDLE_USER_TIMEOUT_SEC_PARAM);

            if (strIdleUserTimeoutSec != null
                    && strIdleUserTimeoutSec.length() != 0)
            {
                // Converts seconds to milliseconds, e.g. 600 becomes 600,000.
                m_nIdleUserTimeoutMls =
                        Integer.parseInt(strIdleUserTimeoutSec) * 1000;
            }

            String sessionCookieName =
                    config.getConfigParam(NQ_SESSION_COOKIE_PARAM);
            if (sessionCookieName != null && sessionCookieName.length() != 0)
            {
                m_strSessionCookieName = sessionCookieName;
            }

            String strSourcesOrder =
                    config.getConfigParam(SERVER_KEY_SOURCES_ORDER);
            if (strSourcesOrder != null && strSourcesOrder.length() != 0)
            {
                // Splits on each comma, semicolon, space, CR or LF separately, so "GET, COOKIE"
                // yields ["GET", "", "COOKIE"]. The empty or unknown token keeps 0 in
                // m_currentOrder, and the switch in determineServerFromRequest has no case for 0,
                // so the order becomes [GET, skip, COOKIE].
                String[] sources = strSourcesOrder.split("[,; \r\n]");

                m_currentOrder = new int[sources.length];
                for (int i = 0; i < sources.length; i++)
                {
                    String strSource = sources[i].trim();
                    if (strSource.equalsIgnoreCase("GET"))
                    {
                        m_currentOrder[i] = FORM_GET_REQUEST;
                    } else if (strSource.equalsIgnoreCase("POST"))
                    {
                        m_currentOrder[i] = FORM_POST_REQUEST;
                    } else if (strSource.equalsIgnoreCase("COOKIE"))
                    {
                        m_currentOrder[i] = REQUEST_COOKIE;
                    } else if (strSource.equalsIgnoreCase("SESSION"))
                    {
                        m_currentOrder[i] = SERVER_SESSION;
                    }
                }
            }

            String strEnableDiagnosticsURL =
                    config.getConfigParam(ENABLE_DIAGNOSTICS_URL);

            // Only y, yes, true or 1 (any case) turn diagnostics on; any other value leaves them
            // off.
            if (strEnableDiagnosticsURL != null
                    && (strEnableDiagnosticsURL.equalsIgnoreCase("y")
                            || strEnableDiagnosticsURL.equalsIgnoreCase("yes")
                            || strEnableDiagnosticsURL.equalsIgnoreCase("true") || strEnableDiagnosticsURL
                            .equalsIgnoreCase("1")))
            {
                m_bEnableLBDiagnostics = true;
            }

            String strEnableHttpOnlyCookies =
                    config.getConfigParam(HTTP_ONLY_COOKIES);
            if (strEnableHttpOnlyCookies != null
                    && strEnableHttpOnlyCookies.length() != 0)
            {
                // Unlike diagnostics, a non-empty value other than y/yes/true/1 switches HttpOnly
                // off, while an unset value keeps the default of on.
                m_bHttpOnlyCookies =
                        strEnableHttpOnlyCookies.equalsIgnoreCase("y")
                                || strEnableHttpOnlyCookies
                                        .equalsIgnoreCase("yes")
                                || strEnableHttpOnlyCookies
                                        .equalsIgnoreCase("true")
                                || strEnableHttpOnlyCookies
                                        .equalsIgnoreCase("1");
            }
        } catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * Order in which key sources are tried; init replaces it with the configured list, otherwise
     * it shares the static defaultOrder array.
     */
    private int[] m_currentOrder = defaultOrder;
    private String m_strSessionCookieName = "ORA_BIPS_NQID";

    /**
     * Upper and lower case forms of the query parameter name, matched byte by byte. Both must have
     * the same length because byteArrayNoCaseStartsWith indexes them in step.
     */
    private final byte[] m_byteArrSessionURLParamUpper = "NQID".getBytes();
    private final byte[] m_byteArrSessionURLParamLower = "nqid".getBytes();
    /**
     * Marker searched for in the session cookie value; the server key is the fixed-length text
     * right after it.
     */
    private final String sessionCookieSuffix = "zOr07UFe9W";

    /**
     * Limit to the input stream size.
     */
    private long m_nInputLimitBytes = 10 * 1024 * 1024; // 10M by default

    /**
     * Cookie holding the hex time of the last refresh, kept by maintainSessionTimeout.
     */
    private final String m_strLastClickCookieName = "ORA_BIPS_LBINFO";
    /**
     * 180 × 60 × 1000 = 10,800,000 ms.
     */
    private int m_nIdleUserTimeoutMls = 180 * 60 * 1000; // 3 hours by default
    private boolean m_bEnableLBDiagnostics = false;
    private boolean m_bHttpOnlyCookies = true;

    /**
     * Both casts assume an HTTP container; a non-HTTP request would raise ClassCastException here.
     */
    public void doFilter(ServletRequest oReq, ServletResponse oRes,
            FilterChain chain) throws IOException, ServletException
    {
        // Find the request key in the request and initialize the
        // LoadBalancerServerKeyKeeper object stored as a request attribute.
        RequestAndServer requestAndServer =
                determineServerFromRequest((HttpServletRequest) oReq,
                        (HttpServletResponse) oRes, m_currentOrder);

        // Stores the keeper as an attribute of the original request, even when a wrapper is what
        // goes down the chain.
        LoadBalancerServerKeyKeeper serverKeyKeeper =
                LoadBalancerServerKeyKeeper.setRequestInstance(
                        (HttpServletRequest) oReq, requestAndServer.m_serverKey);

        serverKeyKeeper.enableLBDiagnostics(m_bEnableLBDiagnostics);

        // Let the request to go through.
        chain.doFilter(requestAndServer.m_newRequest, oRes);
    }

    /**
     * The result carries forward between sources, so a wrapper made by a body-reading source is
     * reused by later ones. With the default order, SOAP and POST share a case and may both run;
     * the second pass reads the bytes from the wrapper the first created. The loop ends at the
     * first non-null key, or after all sources with a null key.
     */
    protected RequestAndServer determineServerFromRequest(
            HttpServletRequest oReq, HttpServletResponse res, int[] order)
            throws IOException
    {
        RequestAndServer result = new RequestAndServer();
        // Starts from the original request so the result is valid even when no source matches.
        result.m_newRequest = oReq;

        String queryString = oReq.getQueryString();
        for (int i = 0; i < order.length; ++i)
        {
            switch (order[i])
            {
            case SOAP_REQUEST:
            case FORM_POST_REQUEST:
                // The SOAP check lowercases the query, so "SOAP", "soap" or "Soap..." all take the
                // SOAP path; other POSTs are read only when form-urlencoded, so other bodies are
                // left untouched.
                if (queryString != null
                        && queryString.toLowerCase().startsWith("soap"))
                {
                    result =
                            determineServerFromRequest(result.m_newRequest,
                                    SOAP_REQUEST);
                } else if ("POST".equals(oReq.getMethod())
                        && oReq.getContentType() != null
                        && oReq.getContentType().startsWith("application/x-www-form-urlencoded"))
                {
                    result =
                            determineServerFromRequest(result.m_newRequest,
                                    FORM_POST_REQUEST);
                }
                break;
            case FORM_GET_REQUEST:
                // GET is tried whatever the HTTP method, since it reads only the query string.
                result =
                        determineServerFromRequest(result.m_newRequest,
                                FORM_GET_REQUEST);
                break;
            case REQUEST_COOKIE:
                // Cookies are read from the original request; this also refreshes the last-click
                // cookie via maintainSessionTimeout.
                result.m_serverKey = determineServerFromCookie(oReq, res);
                break;
            case SERVER_SESSION:
                // Passing false never creates a session; without one this source yields nothing.
                HttpSession session = oReq.getSession(false);
                if (session != null)
                {
                    result.m_serverKey =
                            (String) session
                                    .getAttribute(LoadBalancerServerKeyKeeper.m_strServerSessionKeyAttrName);
                }
                break;
            }
            // A key found here stops the search, so earlier sources in the order take precedence.
            if (result.m_serverKey != null)
            {
                logServerKeyDebugMessage(result.m_serverKey, queryString,
                        order[i]);
                break;
            }
        }

        return result;
    }

    public void destroy()
    {
    }

    /**
     * Determine the server domain based on the session ID. The content of the
     * stream will be preserved by substituting the original input stream.
     * 
     */
    protected RequestAndServer determineServerFromRequest(
            HttpServletRequest oReq, int typeOfRequest) throws IOException
    {
        // An already wrapped request holds its body bytes, which are reused instead of reading the
        // stream a second time.
        SAWHttpServletRequestWrapper wrappedReq = null;
        if (oReq instanceof SAWHttpServletRequestWrapper)
        {
            wrappedReq = (SAWHttpServletRequestWrapper) oReq;
        }
        if (typeOfRequest == SOAP_REQUEST)
        {
            String strContentType = oReq.getContentType();
            if (strContentType == null)
            {
                throw new IOException("Invalid SOAP request. No content-type header.");
            }
            // Multipart SOAP bodies are split by boundary in a separate path, so the key is
            // searched only inside the SOAP part.
            if (strContentType.toLowerCase().startsWith("multipart/related"))
            {
                return findSessionIDInMultipartRelatedSoapRequest(oReq);
            }
        }

        // Find the session cookie in the URL with no encoding.

        byte[] bytArrUrlWithoutEncoding = null;

        // Body-based types read the whole body, capped at m_nInputLimitBytes. GET reads only the
        // query string, encoded as UTF-8.
        if (typeOfRequest != FORM_GET_REQUEST)
        {
            if (wrappedReq != null)
            {
                bytArrUrlWithoutEncoding = wrappedReq.getBytes();
            } else
            {
                bytArrUrlWithoutEncoding =
                        SAWHttpUtils.getRequestBytes(oReq, m_nInputLimitBytes);
            }
        } else
        {
            String queryString = oReq.getQueryString();
            if (queryString == null)
            {
                // Without a query string there is nothing to search, and the request is returned
                // unchanged.
                return new RequestAndServer(oReq, null);
            }
            bytArrUrlWithoutEncoding = queryString.getBytes("UTF-8");
        }

        String serverKey = null;

        if (typeOfRequest == SOAP_REQUEST)
        {
            // Wrap in input stream and request-encoded reader.

            ByteArrayInputStream bais =
                    new ByteArrayInputStream(bytArrUrlWithoutEncoding);

            // Decodes the SOAP body with the request charset, stripping one surrounding quote at
            // each end, e.g. "\"UTF-8\"" becomes UTF-8; without a charset the platform default is
            // used.
            String strEncoding = oReq.getCharacterEncoding();

            java.io.InputStreamReader reader = null;

            if (strEncoding != null && strEncoding.length() != 0)
            {
                strEncoding = strEncoding.trim();

                int start = 0;
                int length = strEncoding.length();

                if (strEncoding.startsWith("\"") || strEncoding.startsWith("\'"))
                {
                    start = 1;
                }

                if (strEncoding.endsWith("\"") || strEncoding.endsWith("\'"))
                {
                    length = strEncoding.length() - 1;
                }

                strEncoding = strEncoding.substring(start, length);
                reader = new java.io.InputStreamReader(bais, strEncoding);
            } else
            {
                reader = new java.io.InputStreamReader(bais);
            }

            // For SOAP the whole decoded body goes to LoadbalancerKeyFinder.findLBKeyInTheInput,
            // and its result becomes the key.
            serverKey = LoadbalancerKeyFinder.findLBKeyInTheInput(reader);
        } else
        {
            // Search for nqid in the URL string.
            boolean bFound = false;
            // nPos marks where the matching parameter starts: 0 when the name opens the data,
            // otherwise the index of the '&' before it.
            int nPos = -1;
            // First check if it is in the beginning of the string.
            if (byteArrayNoCaseStartsWith(bytArrUrlWithoutEncoding, 0,
                    m_byteArrSessionURLParamUpper,
                    m_byteArrSessionURLParamLower))
            {
                bFound = true;
            }
            if (!bFound)
            {
                // Otherwise look for it after each '&'.
                for (int i = 0; i < bytArrUrlWithoutEncoding.length; ++i)
                {
                    // Each '&' is a possible parameter start; the first case-insensitive match of
                    // the name wins.
                    if (bytArrUrlWithoutEncoding[i] == '&')
                    {
                        if (byteArrayNoCaseStartsWith(
                                bytArrUrlWithoutEncoding, i + 1,
                                m_byteArrSessionURLParamUpper,
                                m_byteArrSessionURLParamLower))
                        {
                            bFound = true;
                            nPos = i;
                            break;
                        }
                    }
                }
            } else
                nPos = 0;

            // Found nqid
            if (bFound && nPos != -1)
            {
                // Scans to the next '&' or the end. For "a=1&nqid=XYZ&b=2", nPos is 3 and nEndPos
                // is 12, so the slice is the 9 bytes "&nqid=XYZ".
                int nEndPos = 0;
                for (nEndPos = nPos + 1; nEndPos < bytArrUrlWithoutEncoding.length; ++nEndPos)
                {
                    if (bytArrUrlWithoutEncoding[nEndPos] == '&')
                    {
                        break;
                    }
                }

                // Now limit the stream to values andextract the value.
                ByteArrayInputStream bais =
                        new ByteArrayInputStream(bytArrUrlWithoutEncoding);
                // Skips to nPos and caps the stream at nEndPos − nPos bytes, so the key finder
                // sees only that one parameter, decoded as UTF-8.
                bais.skip(nPos);
                EnforceLengthInputStream limitStream =
                        new EnforceLengthInputStream(bais, nEndPos - nPos);

                serverKey =
                        LoadbalancerKeyFinder
                                .findLBKeyInTheInput(new java.io.InputStreamReader(
                                        limitStream, "UTF-8"));
            }
        }

        RequestAndServer res = null;

        // GET requests and existing wrappers keep their body stream, so they are returned as they
        // are. Otherwise the body was consumed above, so a new wrapper gets a ByteArrayInputStream
        // over the same bytes for later readers.
        if (typeOfRequest == FORM_GET_REQUEST
                || oReq instanceof SAWHttpServletRequestWrapper)
        {
            res = new RequestAndServer(oReq, serverKey);
        } else
        {
            // Create a wrapped request that has the byte array as the input
            // stream.
            SAWHttpServletRequestWrapper newOReq =
                    new SAWHttpServletRequestWrapper(oReq,
                            new ByteArrayInputStream(bytArrUrlWithoutEncoding),
                            bytArrUrlWithoutEncoding.length + 1);

            res = new RequestAndServer(newOReq, serverKey);
        }

        return res;
    }

    /**
     * Case-insensitive prefix test per byte, each byte matching either the upper or the lower
     * form, so "NqId" also matches. It returns false when fewer bytes than the pattern remain. For
     * example, after a trailing '&' startPoint equals the array length.
     */
    private final static boolean byteArrayNoCaseStartsWith(byte[] inByteArray,
            int startPoint, byte[] searchUpper, byte[] searchLower)
    {
        if (inByteArray.length - startPoint < searchUpper.length)
        {
            return false;
        }

        for (int i = 0; i < searchUpper.length; ++i)
        {
            if (inByteArray[startPoint + i] != searchUpper[i])
            {
                if (inByteArray[startPoint + i] != searchLower[i])
                    return false;
            }
        }

        return true;
    }

    /**
     * Determine the server domain based on the session ID. The content of the
     * stream will be preserved by substituting the original input stream.
     * 
     */
    protected RequestAndServer findSessionIDInMultipartRelatedSoapRequest(
            HttpServletRequest oReq) throws IOException
    {
        // A new wrapper reads the live input stream, capped by m_nInputLimitBytes cast to int.
        SAWHttpServletRequestWrapper wrappedReq = null;
        String resultKey = null;
        if (oReq instanceof SAWHttpServletRequestWrapper)
        {
            wrappedReq = (SAWHttpServletRequestWrapper) oReq;
        } else
        {
            wrappedReq =
                    new SAWHttpServletRequestWrapper(oReq,
                            oReq.getInputStream(), (int) m_nInputLimitBytes);
        }

        // Locate and parse content type header value
        String strContentTypeValue = wrappedReq.getContentType();
        Map parsedContentTypeHeader =
                HttpUtils.splitCompositeHttpHeaderValue(strContentTypeValue);

        // The boundary and start values come from the Content-Type header parameters.
        String strBoundary = (String) parsedContentTypeHeader.get("boundary");

        // There is no boundary, unusual, return null.
        if (strBoundary == null)
        {
            // Calls reset on the wrapper's stream so the body can be read again downstream even
            // when no key is searched.
            wrappedReq.getInputStream().reset();
            return new RequestAndServer(oReq, null);
        }

        // Locate start body part of the SOAP body.

        String strStart = (String) parsedContentTypeHeader.get("start");

        // Part delimiters in the body are the boundary prefixed with "--", so that is the barrier
        // the stream stops at.
        strBoundary = "--" + strBoundary;

        // Read the stream and find the part containing the SOAP request
        byte[] byteArrBarrier = strBoundary.getBytes("UTF-8");

        // BarrierInputStream stops reading at each barrier, which gives one part at a time.
        BarrierInputStream bis =
                new BarrierInputStream(byteArrBarrier, byteArrBarrier.length,
                        wrappedReq.getInputStream());

        // Read all parts until the SOAP body a found
        while (true)
        {
            // Now parse headers
            HttpUtils.MultipartPartData partData =
                    HttpUtils.startReadingMultipartRelatedPart(bis);

            // Headers of the current part are read first, and its content-id is compared with the
            // start parameter.
            String strContentID = partData.getFirstHeaderValue("content-id");

            String strContentType =
                    partData.getFirstHeaderValue("content-type");
            // The SOAP part is the one whose content-id equals start. Without a start parameter,
            // the first part that has a content type is used.
            if (strContentType != null
                    && (strStart == null || strStart.equals(strContentID)))
            {
                // Find the encoding for reader
                String strEncoding =
                        (String) HttpUtils
                                .splitCompositeHttpHeaderValue(strContentType)
                                .get("charset");

                // Decodes the part with its own charset parameter, or with the platform default
                // when none is given.
                java.io.InputStream is = partData.dataStream;
                InputStreamReader reader = null;

                if (strEncoding == null || strEncoding.length() == 0)
                {
                    reader = new java.io.InputStreamReader(is);
                } else
                {
                    reader = new java.io.InputStreamReader(is, strEncoding);
                }

                resultKey =
                        LoadbalancerKeyFinder.findLBKeyInTheInput(reader);

                // Resets the stream before returning so the wrapper passed down the chain offers
                // the whole body again.
                wrappedReq.getInputStream().reset();

                return new RequestAndServer(wrappedReq, resultKey);
            } else
            {
                // Skip the unneeded part
                while (true)
                {
                    // Drains the unwanted part in 4096-byte steps until skip reports nothing left
                    // before the barrier.
                    long skipped = bis.skip(4096);
                    if (skipped <= 0)
                    {
                        break;
                    }
                }

                // If end of stream, break.
                if (bis.isAtBarrier() == false)
                {
                    // Not stopping at a barrier means the stream ended with no matching part, so
                    // no key is returned.
                    wrappedReq.getInputStream().reset();
                    return new RequestAndServer(wrappedReq, null);
                }
                // Skip the next barrier
                bis.skipBarrier();
            }
        }
    }

    /**
     * Implements maintaining the cookie where last click timeout is stored.
     * Need to do it as a seperate cookie not to interefere with BI Core
     * session cookie.
     * 
     * @param strCookieName
     *            - name of the cookie
     * @param strCookieValue
     *            - value of this cookie in the request (if any), hex time stamp
     * @param oReq
     *            - request
     * @param oRes
     *            - response
     * @param nIdleTimeoutMls
     *            - idle user timeout in milliseconds
     * @return true if the cookie holds a time stamp within the idle timeout
     */
    boolean maintainSessionTimeout(String strCookieName,
            String strCookieValue, HttpServletRequest oReq,
            HttpServletResponse oRes, int nIdleTimeoutMls)
    {
        // Result stays true only if a parseable stamp no older than the idle timeout is present.
        boolean bWithinIdleTimeout = true;

        long dwSavedTime = 0;
        if (strCookieValue == null)
        { // e.g. the first page
            bWithinIdleTimeout = false;
        } else
        {
            try
            {
                // The cookie value is hex milliseconds; a malformed value counts as expired and
                // leaves dwSavedTime at 0.
                dwSavedTime = Long.parseLong(strCookieValue, 16);
            } catch (Exception ex)
            {
                bWithinIdleTimeout = false;
            }
        }

        // get current time
        long dwCurTime = System.currentTimeMillis();

        // if over nIdleUserTimeout since last request
        if (dwCurTime - dwSavedTime > nIdleTimeoutMls)
        {
            // With dwSavedTime 0 (no or bad cookie), the elapsed time is the whole epoch offset,
            // so the request is always treated as timed out and the cookie is always rewritten.
            bWithinIdleTimeout = false;
        }

        // update last access time in the cookie only if more than some fraction
        // of the idle time has expired, but than always. This is a
        // performance/robustness tradeoff. Less cookie updates less
        // possibility of problems.
        if (dwCurTime - dwSavedTime > nIdleTimeoutMls / 5)
        {
            // The cookie is rewritten only after a fifth of the timeout has passed. For the 3-hour
            // default that is 2,160,000 ms, 36 minutes. This limits Set-Cookie headers, while the
            // stored stamp lags by at most that amount.
            StringBuffer newCookieValue = new StringBuffer();

            // append cookies values and comments to the string buffer
            newCookieValue.append(strCookieName);
            newCookieValue.append("=");
            newCookieValue.append(Long.toHexString(dwCurTime));

            // Domain and path are not set. They can be added by proxy on the
            // way back.
            // If HTTPS is used, then mark the cookie as secure.
            if (oReq.isSecure())
            {
                // Built as a raw Set-Cookie header so the secure and httponly flags can be
                // appended directly to the text.
                newCookieValue.append("; secure");
            }

            if (m_bHttpOnlyCookies)
            {
                newCookieValue.append("; httponly");
            }
            // update the stored last access time in the cookie
            oRes.addHeader("Set-Cookie", newCookieValue.toString());

            // Logs the full header, which contains only the timestamp cookie.
            if (debugLogger.isLoggable(Level.FINE))
            {
                String msg = "Set-Cookie " + newCookieValue.toString();
                debugLogger.log(Level.FINE, msg);
            }
        }

        return bWithinIdleTimeout;
    }

    protected String determineServerFromCookie(HttpServletRequest oReq,
            HttpServletResponse oRes)
    {
        // Case-insensitive name match. If a name repeats, the last cookie with that name wins.
        Cookie[] cookies = oReq.getCookies();
        String sessionCookie = null;
        String lastClickCookie = null;

        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            { // loop thru cookies
                Cookie c = cookies[i];
                String cookieName = c.getName();

                if (cookieName.equalsIgnoreCase(m_strSessionCookieName))
                {
                    sessionCookie = c.getValue();
                } else if (cookieName.equalsIgnoreCase(m_strLastClickCookieName))
                {
                    lastClickCookie = c.getValue();
                }
            }

            if (debugLogger.isLoggable(Level.FINE))
            {
                // The session cookie value is never logged; only whether it was present.
                String cookieValues =
                        "Cookies in Request: " + m_strLastClickCookieName
                                + ":" + lastClickCookie + ";ORA_BIPS_NQID"
                                + ": "
                                + (sessionCookie == null ? ""
                                        : "NOT LOGGABLE");

                debugLogger.log(Level.FINE, cookieValues);
            }
        }

        // Runs even when the request has no cookies, so a fresh last-click cookie is issued.
        boolean bNotTimedout =
                maintainSessionTimeout(m_strLastClickCookieName,
                        lastClickCookie, oReq, oRes, m_nIdleUserTimeoutMls);

        if (sessionCookie != null)
        {
            if (bNotTimedout)
            {
                // Uses the last occurrence of the suffix and requires at least SERVERID_LENGTH
                // characters after it. For example, a suffix found at index 10 yields characters
                // 20 up to 20 + SERVERID_LENGTH. Shorter values give no key.
                int suffixIdx = sessionCookie.lastIndexOf(sessionCookieSuffix);
                if (suffixIdx >= 0 && sessionCookie.length() >= suffixIdx
                        + sessionCookieSuffix.length() + ConnectionPoolBase.SERVERID_LENGTH)
                {
                    return sessionCookie.substring(suffixIdx
                            + sessionCookieSuffix.length(), suffixIdx
                            + sessionCookieSuffix.length() + ConnectionPoolBase.SERVERID_LENGTH);
                }
            } else
            {
                // An expired or missing last-click cookie makes the session cookie be ignored, so
                // this source gives no key.
                if (debugLogger.isLoggable(Level.FINE))
                {
                    debugLogger
                            .log(Level.FINE,
                                    "NQID in Cookie but breaking session affinity as ORA_BIPS_LBINFO has been reset");
                }
            }
        }

        // No key from cookies; the caller moves on to the next source.
        return null;
    }

    /**
     * Skips the work unless FINE logging is on and a key was found.
     */
    protected void logServerKeyDebugMessage(String strServerKey,
            String queryString, int typeOfRequest)
    {
        if (!debugLogger.isLoggable(Level.FINE) || strServerKey == null)
        {
            return;
        }

        String strOrderName = orderIntToString(queryString, typeOfRequest);

        String debugMessage =
                "Found SAW Server Key " + strServerKey + " in " + strOrderName;
        debugLogger.log(Level.FINE, debugMessage);
    }

    /**
     * Maps a source constant to a label for log messages; unknown values give "UnKnown".
     */
    protected String orderIntToString(String queryString, int typeOfRequest)
    {
        String strOrderName = "";
        switch (typeOfRequest)
        {
        case SOAP_REQUEST:
        case FORM_POST_REQUEST:
            // Unlike the lowercase test in determineServerFromRequest, this check is
            // case-sensitive, so a lowercase "soap" query is labelled POST here.
            if (queryString != null && queryString.startsWith("SOAP"))
            {
                strOrderName = "SOAP";
            } else
            {
                strOrderName = "POST";
            }
            break;
        case FORM_GET_REQUEST:
            strOrderName = "GET";
            break;
        case REQUEST_COOKIE:
            strOrderName = "REQUEST COOKIE";
            break;
        case SERVER_SESSION:
            strOrderName = "SERVER_SESSION";
            break;
        default:
            strOrderName = "UnKnown";
        }

        return strOrderName;
    }

    /**
     * Source codes used in m_currentOrder and its switch statements; 0 matches none of them.
     */
    private static final int SOAP_REQUEST = 1;
    private static final int FORM_POST_REQUEST = 2;
    private static final int FORM_GET_REQUEST = 3;
    private static final int REQUEST_COOKIE = 4;
    private static final int SERVER_SESSION = 5;

    /**
     * Default search order: query string, SOAP body, form body, cookie, then session.
     */
    public static final int[] defaultOrder =
            { FORM_GET_REQUEST, SOAP_REQUEST, FORM_POST_REQUEST,
              REQUEST_COOKIE, SERVER_SESSION };
    /**
     * Carries the request to pass on, which may be a wrapper holding the consumed body, together
     * with the key found; a null key means this source found none.
     */
    public class RequestAndServer
    {
        public HttpServletRequest m_newRequest;
        public String m_serverKey;

        RequestAndServer(){}
        RequestAndServer(HttpServletRequest req, String serverKey)
        {
            m_newRequest = req;
            m_serverKey = serverKey;
        }
    }
}
