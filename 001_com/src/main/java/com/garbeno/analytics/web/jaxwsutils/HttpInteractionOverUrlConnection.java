/*
 * Sends an IHttpInteraction request through HttpURLConnection to a base URL read from
 * configuration, instead of through the TCP bridge. The constructor reads the base URL once.
 * sendHttpRequest appends the path and query string, copies the request headers and streams the
 * payload if there is one. It then collects the response headers and returns the body stream only
 * when the caller asked for it.
 */
package com.garbeno.analytics.web.jaxwsutils;

import com.garbeno.analytics.utils.AbstractConfig;
import com.garbeno.analytics.utils.AbstractConfigException;
import com.garbeno.analytics.utils.AbstractConfigReader;
import com.garbeno.analytics.web.sawconnect.IHttpInteraction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;

/**
 * 
 * This class allows to send HTTP request to OBIS using java.net.URL
 */

public class HttpInteractionOverUrlConnection implements IHttpInteraction {

  
  /**
   * Config class for the URL connection. 
   *
   */
  private static class Config {
    
    // Base URL of the presentation service
    public String sUrl;
  }
  
  /**
   * Config reader class for the URL connection. 
   *
   */
  private static class ConfigReader extends AbstractConfigReader {
    public Config readConfig(AbstractConfig config) throws AbstractConfigException {
      Config result = new Config();
      // Reads the base URL as a string parameter with no default value; every request URL starts
      // with it.
      result.sUrl = getStringParam(config, "oracle.bi.presentation.url", null, true);  
      
      return result;
    }
  }
  
  
  Config m_Config;
  
  public HttpInteractionOverUrlConnection(AbstractConfig config) throws AbstractConfigException {
    m_Config = new ConfigReader().readConfig(config);
  }

  @Override
  public Response sendHttpRequest(Request payload, String obisSessionID) throws IOException {
    
    
    // A principal cannot be carried over a plain URL connection, so such a request is refused
    // before any connection is opened.
    if(payload.m_principal != null) {
      throw new RuntimeException("Pricipal cannot be passed with  URL connection");  
    }
    
    
    
    try {
      String sUrl = m_Config.sUrl; 
      
      if(payload.sPathInfo != null) {
        sUrl += payload.sPathInfo;  
      }
      
      if(payload.sQueryString != null && payload.sQueryString.length() != 0) {
        sUrl += "?"; 
        sUrl += payload.sQueryString;    
      }
      URL url = new URL(sUrl);
      HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
    
      httpConnection.setRequestMethod(payload.sMethod);
      // Output is enabled only when there is a body to write.
      httpConnection.setDoOutput(payload.payload != null);
      httpConnection.setDoInput(true);
      boolean bReturnOS = payload.returnStreamOptions == IHttpInteraction.ReturnStreamOptions.kNeedIt_And_Will_CLOSE_IT;
    
      MimeHeaders headers = payload.headers;
      // Set request header
      if(headers != null) {
        Iterator<?> itHeaders = headers.getAllHeaders();
        for(; itHeaders.hasNext(); ) {
          MimeHeader header = (MimeHeader) itHeaders.next();
          httpConnection.setRequestProperty(header.getName(), header.getValue());
        }
      }
    
      // Closing the output stream ends the request body before the response is read.
      if(payload.payload != null) {
        // Write request     
        OutputStream os = httpConnection.getOutputStream();
      
        try {
          payload.payload.writeTo(os);
        } finally {
          if(os != null)
            os.close();
        }
      }
    
      // Read HTTP response
      MimeHeaders httpHdrs = new MimeHeaders();
      // getHeaderFields sends the request and waits for the response if that has not already
      // happened.
      Map<String, List<String>> mapHeaderFields = httpConnection.getHeaderFields();
    
      {  
        Iterator<Map.Entry<String, List<String>> > itFields  = mapHeaderFields.entrySet().iterator();
        for(; itFields.hasNext(); ) {
          Map.Entry<String, List<String>> field = itFields.next();
          String key = field.getKey();
          if(key == null) continue; // The HTTP status line has no header name
          List<String> vl = field.getValue();

          Iterator<String> itValues = vl.iterator();
          for(; itValues.hasNext(); ) {
            String sValue = itValues.next();
            httpHdrs.addHeader(key, sValue);  
          }
        }
      }  
    
      // The body stream is opened only on request; otherwise the response carries a null stream
      // and the caller gets the headers only.
      InputStream is = bReturnOS ? httpConnection.getInputStream() : null;
      return new Response(httpHdrs, is);
    } catch(Exception e) {
     // Every failure, including a malformed URL or a failing payload writer, is reported as
     // IOException.
     throw new IOException(e);
    }
  }
  
  
}
