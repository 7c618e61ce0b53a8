/*
 * Builds the SOAP settings for one service from a config source, using the Config field values as
 * defaults. readConfig first decides where the WSDL comes from: an explicit wsdlurl, a URL built
 * from the root web services URL, or a classpath resource. It then reads the MTOM threshold,
 * schema validation and HTTP chunking flags.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the SOAP specific config params, with defaults.
 */
public class BIPSSoapFactoryConfigReader extends AbstractConfigReader
{
        public BIPSSoapFactoryConfigReader() {}

        /**
         * Defaults when a param is absent: MTOM threshold of 1 KB, WSDL fetched over the network,
         * no schema validation, chunking on.
         */
        public static class Config {
            public URL wsdlUrl;
            public int nEnableMtomThresholdKB = 1;
            public boolean useEmbeddedWsdl = false;
            public boolean bEnableSchemeValidation = false;
            public boolean bUseHTTPChunking = true;
        }

        /**
         * Filled from the service namespace; bUsePublicStubs picks between the public and private
         * WSDL locations.
         */
        public static class NSVersion {
            public String sVersion; //like /v10
            public boolean bUsePublicStubs;
        }

        /**
         * Reads the config, falling back to a wsdl url built from the root url or to the embedded wsdl.
         * @throws MalformedURLException - if the wsdl url is malformed
         */
        public BIPSSoapFactoryConfigReader.Config readConfig(AbstractConfig config, String sRootWebServicesUrl, NSVersion nsVersion, Class seiBridgeClass) throws AbstractConfigException, MalformedURLException {

            BIPSSoapFactoryConfigReader.Config ret = new BIPSSoapFactoryConfigReader.Config();

            String sWsdlUrl = getStringParam(config, "wsdlurl",null, false);
            ret.useEmbeddedWsdl = getBooleanParam(config, "useembeddedwsdl", ret.useEmbeddedWsdl, false);

            if(! ret.useEmbeddedWsdl) {
                // Example: root R with version /v6 gives R/wsdl/v6 for public stubs and
                // R/wsdl/v6/private otherwise.
                if(sWsdlUrl==null || sWsdlUrl.length()==0)
                    sWsdlUrl = sRootWebServicesUrl + (nsVersion.bUsePublicStubs? ("/wsdl"+nsVersion.sVersion) : ("/wsdl"+nsVersion.sVersion+"/private"));
                ret.wsdlUrl=new URL(sWsdlUrl);
            } else {

                if(sWsdlUrl==null || sWsdlUrl.length()==0)
                    sWsdlUrl = nsVersion.bUsePublicStubs? "/META-INF/wsdl/sawservices.wsdl" : "/META-INF/wsdl/sawservices-private.wsdl";
                // The default paths start with a slash, so they resolve from the classpath root of
                // the service class's loader; Class.getResource returns null when the resource is
                // absent.
                ret.wsdlUrl = seiBridgeClass.getResource(sWsdlUrl);
            }

            // A negative value here makes the factory build stubs without MTOM.
            ret.nEnableMtomThresholdKB = getIntParam(config, "EnableMtomThresholdInKb", ret.nEnableMtomThresholdKB, false);
            ret.bEnableSchemeValidation = getBooleanParam(config, "EnableSchemeValidation", ret.bEnableSchemeValidation, false);
            ret.bUseHTTPChunking = getBooleanParam(config, "EnableHTTPChunking", ret.bUseHTTPChunking, false);

            return ret;

        }
}
