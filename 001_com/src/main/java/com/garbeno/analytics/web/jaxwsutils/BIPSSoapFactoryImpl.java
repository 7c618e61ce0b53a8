/*
 * Creates JAX-WS client stubs for the presentation web services and carries out HTTP requests for
 * them. The constructor merges the caller's config with bundled defaults and picks a transport.
 * With the SOAP-over-TCP flag set, a SAWSOAPTcpConnector both builds proxies and supplies the HTTP
 * interaction; otherwise requests go over URL connections. createService maps the port interface's
 * simple name to a SoapImpl query string. It then either hands off to the connector, or loads the
 * matching generated service class, reads per-service settings and requests a port with the
 * configured MTOM, streaming and validation features.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.ConfigWithPrefix;
import com.garbeno.analytics.utils.DualConfig;
import com.garbeno.analytics.utils.PropertyFileConfig;
import com.garbeno.analytics.web.sawconnect.IHttpInteraction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.soap.MTOMFeature;

public class BIPSSoapFactoryImpl extends BIPSSoapFactory implements IHttpInteraction
{
        /**
         * Caller config listed ahead of the bundled defaults; used for the transport choice, the
         * root URL and the per-service settings.
         */
        private AbstractConfig m_config;
        /**
         * Non-null only when the TCP transport was chosen; its presence decides which branch
         * createService takes and whether shutdown has anything to close.
         */
        private SAWSOAPTcpConnector m_soapconnector;
        /**
         * Directory passed to the streaming attachment feature, taken from java.io.tmpdir.
         */
        private String m_tempDir;
        private IHttpInteraction m_HttpInteraction;

        protected BIPSSoapFactoryImpl(AbstractConfig config, String sMyJavaServerInfo) throws Exception
        {
            // The defaults resource is read through this class's loader, and the stream is closed
            // once it has been parsed.
            InputStream strm = getClass().getClassLoader().getResourceAsStream("com/garbeno/analytics/web/jaxwsutils/BIPSSoapFactoryDefaultConfig.properties");
            try {
               PropertyFileConfig def = new PropertyFileConfig(strm, "Unknown");
               m_config = new DualConfig(new AbstractConfig[]{config,def});
            } finally {
                strm.close();
            }

            String sUseTcpTransport = m_config.getConfigParam("oracle.bi.presentation.usesoaptcptransport");
            if(sUseTcpTransport!=null)
                sUseTcpTransport = sUseTcpTransport.toLowerCase();

            m_tempDir = System.getProperty("java.io.tmpdir");

            // The flag is compared in lower case, so Y, YES and True all count; any other value,
            // or none, selects URL connections.
            if(sUseTcpTransport!=null && (sUseTcpTransport.equals("y") || sUseTcpTransport.equals("yes") || sUseTcpTransport.equals("true")))
            {
                    m_soapconnector = SAWSOAPTcpConnector.createInstance(config, PUBLIC_PACKAGE_NAME);
                    m_HttpInteraction = m_soapconnector.getHttpInteraction();
            } else {
                m_HttpInteraction = new HttpInteractionOverUrlConnection(m_config);
                // fall through to jax-ws support based on urlconnection
            }
        }

        /**
         * Delegates to whichever transport the constructor chose.
         */
        public Response sendHttpRequest(Request reqOrigin, String url) throws IOException {
            return m_HttpInteraction.sendHttpRequest(reqOrigin, url);
        }

        /**
         * @param sei - the generated port interface, named like *Soap
         * @return the stub
         */
        public <T> T createService(Class<T> sei) throws Exception
        {
            String sSei = sei.getName();
            String[] parts = sSei.split("\\.");
            String sClassNameOnly = parts[parts.length-1]; // like WebCatalogServiceSoap
            // Only interfaces listed in mapClassNameToQS are supported; anything else fails here,
            // before any class loading.
            String sQsForExeFileOrEmbeddedSoapImpl = mapClassNameToQS.get(sClassNameOnly);
            if(sQsForExeFileOrEmbeddedSoapImpl==null)
                throw new Exception("Unknown stub class: " + sSei);

            // just strip "Soap"
            String sServiceClassName = sSei.substring(0, sSei.length() - "Soap".length()); // full name of the service class
            // Relies on the simple name ending in Soap, as every map key does; e.g.
            // a.b.WebCatalogServiceSoap gives a.b.WebCatalogService and WebCatalogService.
            String sProvService = sClassNameOnly.substring(0, sClassNameOnly.length() - "Soap".length());// like WebCatalogService

            // if using the SOAP over TCP transport, let the connector create the proxy
            if(m_soapconnector != null) {
                        // The connector builds the proxy from the query string and interface
                        // alone, so none of the WSDL, feature or chunking settings below apply on
                        // this path.
                        return (T)m_soapconnector.createJAXWSFreeSoapProxy(sQsForExeFileOrEmbeddedSoapImpl, sei);
             }
            else {

                // Settings are looked up under the shared soap prefix and under a per-service
                // prefix ending in the lowercased service name, e.g. webcatalogservice. followed
                // by a dot; the per-service view is listed first in the merged config.
                AbstractConfig soapConfig = new ConfigWithPrefix(m_config,           "oracle.bi.presentation.soap.");
                AbstractConfig serviceConfig = new ConfigWithPrefix(m_config, "oracle.bi.presentation.soap." + sProvService.toLowerCase() + ".");
                AbstractConfig dualConfig = new DualConfig(new AbstractConfig[]{serviceConfig,soapConfig});

                String rootWebServicesUrl = m_config.getConfigParam("oracle.bi.presentation.url");

                BIPSSoapFactoryConfigReader webservicesConfig = new BIPSSoapFactoryConfigReader();

                // The service class is loaded through the interface's own loader so both come from
                // the same generated package.
                Class serviceClass = sei.getClassLoader().loadClass(sServiceClassName);

                // The WebServiceClient annotation supplies the namespace, which fixes the version
                // and the choice of public or private stubs, and the local part of the service
                // QName.
                WebServiceClient wscannotation = (WebServiceClient) serviceClass.getAnnotation(WebServiceClient.class);
                String sNamespace = wscannotation.targetNamespace();
                BIPSSoapFactoryConfigReader.NSVersion nsv = determineNSVersion(sNamespace);

                String sProvServiceLocalPart =  wscannotation.name();
                BIPSSoapFactoryConfigReader.Config cfg = webservicesConfig.readConfig(dualConfig, rootWebServicesUrl, nsv, serviceClass);

                URL targetUrl = cfg.wsdlUrl;
                // Calls the generated Service constructor that takes a WSDL URL and a service
                // QName.
                Object svc = serviceClass.getConstructor(new Class[]{URL.class, javax.xml.namespace.QName.class}).newInstance(new Object[]{targetUrl, new QName(sNamespace,sProvServiceLocalPart)});

                Object ret = null;

                // port getter, like getWebCatalogServiceSoap
                String sJavaPortEndpointLocalPart = (sProvService.equals("HtmlViewService")? "getHtmlViewService" : ("get" + parts[parts.length -1]));

                WebServiceFeature wsfMtom = null;
                // A threshold of zero or more enables MTOM with the value converted to bytes, e.g.
                // the default 1 becomes 1024; a negative value leaves both MTOM and streaming off.
                if(cfg.nEnableMtomThresholdKB>=0)
                    wsfMtom = new MTOMFeature(cfg.nEnableMtomThresholdKB * 1024);

                WebServiceFeature wsfSchemaValidation = null;
                WebServiceFeature wsfStreaming = null;
                if(wsfMtom!=null) {
                    // Built reflectively from the JAX-WS reference implementation with the temp
                    // directory and a 1048576-byte (1 MiB) limit; if the class is absent or
                    // construction fails, the stub is simply built without it.
                    try {
                        wsfStreaming = (WebServiceFeature)Class.forName("com.sun.xml.ws.developer.StreamingAttachmentFeature").getConstructor(new Class[]{String.class, boolean.class, long.class}).newInstance(
                            new Object[]{m_tempDir, new Boolean(false),new Long(1048576)});
                    }catch(Exception ex) {
                        // feature not available
                    }
                }

                // Schema validation likewise depends on that implementation's class and is dropped
                // without notice when it is unavailable.
                if(cfg.bEnableSchemeValidation) {
                    try {
                        wsfSchemaValidation = (WebServiceFeature)Class.forName("com.sun.xml.ws.developer.SchemaValidationFeature").getConstructor(new Class[]{}).newInstance(new Object[]{});
                    }catch(Exception ex) {
                        // feature not available
                    }
                }

                List list = new ArrayList(5);
                if(wsfMtom!=null) list.add(wsfMtom);
                if(wsfStreaming!=null) list.add(wsfStreaming);
                if(wsfSchemaValidation!=null) list.add(wsfSchemaValidation);

                WebServiceFeature[] webfServiceClientFeatures = (WebServiceFeature[])list.toArray(new WebServiceFeature[list.size()]);

                // The getter is looked up with a WebServiceFeature[] parameter, matching the
                // varargs port getter of the generated service; an empty array still selects that
                // overload.
                ret = serviceClass.getMethod(sJavaPortEndpointLocalPart, new Class[]{webfServiceClientFeatures.getClass()}).invoke(svc, new Object[]{webfServiceClientFeatures});

                BindingProvider bp = (BindingProvider) ret;

                // Sets a 4096-byte chunk size through the reference implementation's request
                // context property.
                if(cfg.bUseHTTPChunking)
                    bp.getRequestContext().put("com.sun.xml.ws.transport.http.client.streaming.chunk.size",4096);

                // With an embedded WSDL the endpoint is set explicitly to the root URL plus a
                // question mark and the query string, e.g. root?SoapImpl=webCatalogService.
                if(cfg.useEmbeddedWsdl)
                    bp.getRequestContext().put(javax.xml.ws.BindingProvider.ENDPOINT_ADDRESS_PROPERTY, rootWebServicesUrl + "?" + sQsForExeFileOrEmbeddedSoapImpl);

                return (T) ret;

            }

        }

        public void shutdown()
        {
            // There is nothing to close on the URL-connection path.
            if(m_soapconnector!=null)
                m_soapconnector.close();
        }

        // extracts the version part (like /v10) from the namespace; namespaces containing /private/ use the private stubs
        private static BIPSSoapFactoryConfigReader.NSVersion determineNSVersion(String sNS) {
            // The slash is appended so that a namespace ending in its version still splits into
            // two parts: urn:x/v6 becomes urn:x/v6/, the split gives urn:x and /, and sVersion is
            // the text between them, /v6. No version segment, or more than one, gives another
            // count and throws.
            String sAddSlash = sNS + "/";
            String[] parts = sAddSlash.split("/v[0-9]+");

            BIPSSoapFactoryConfigReader.NSVersion ret = new BIPSSoapFactoryConfigReader.NSVersion();
            switch(parts.length) {
            case 2:
                ret.sVersion = sAddSlash.substring(parts[0].length(), sAddSlash.length() - parts[1].length());

                // Tested on the namespace without the added slash; e.g. urn:x/private/v6 selects
                // the private stubs.
                ret.bUsePublicStubs = sNS.indexOf("/private/")<0;
                return ret;
            default:
                throw new RuntimeException("Cannot determine version from SOAP namespace:" + sNS);
            }
        }

        // maps stub interface names to the SoapImpl query string of the service
        private static final Map<String,String> mapClassNameToQS = new TreeMap<String,String>(); static {
            // Keys must be simple interface names ending in Soap; each value serves as the query
            // string for the TCP proxy and for the embedded-WSDL endpoint address.
            mapClassNameToQS.put("WebCatalogServiceSoap",               "SoapImpl=webCatalogService");
            mapClassNameToQS.put("XmlViewServiceSoap",                  "SoapImpl=xmlViewService");
            mapClassNameToQS.put("SAWSessionServiceSoap",               "SoapImpl=nQSessionService");
            mapClassNameToQS.put("SecurityServiceSoap",                 "SoapImpl=securityService");
            mapClassNameToQS.put("HtmlViewServiceSoap",                 "SoapImpl=htmlViewService");
            mapClassNameToQS.put("ReplicationServiceSoap",              "SoapImpl=replicationService");
            mapClassNameToQS.put("ReportEditingServiceSoap",            "SoapImpl=reportService");
            mapClassNameToQS.put("MetadataServiceSoap",                 "SoapImpl=metadataService");
            mapClassNameToQS.put("IBotServiceSoap",                     "SoapImpl=ibotService");
            mapClassNameToQS.put("CatalogIndexingServiceSoap",          "SoapImpl=catalogIndexingService");
            mapClassNameToQS.put("ConditionServiceSoap",                "SoapImpl=conditionService");
            mapClassNameToQS.put("DashboardServiceSoap",                "SoapImpl=dashboardService");
            mapClassNameToQS.put("JobManagementServiceSoap",            "SoapImpl=jobManagementService");
            mapClassNameToQS.put("KPIAssessmentServiceSoap",            "SoapImpl=kpiAssessmentService");
            mapClassNameToQS.put("ScorecardAssessmentServiceSoap",      "SoapImpl=scorecardAssessmentService");
            mapClassNameToQS.put("ScorecardMetadataServiceSoap",        "SoapImpl=scorecardMetadataService");
            mapClassNameToQS.put("AnalysisExportViewsServiceSoap",      "SoapImpl=analysisExportViewsService");
        }
}
