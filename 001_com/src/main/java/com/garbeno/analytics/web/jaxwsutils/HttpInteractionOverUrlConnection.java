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
import java.net.URLConnection;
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
      URLConnection connection = url.openConnection();
      HttpURLConnection httpConnection = (HttpURLConnection) connection;
    
      httpConnection.setRequestMethod(payload.sMethod);
      httpConnection.setDoOutput(payload.payload != null);
      httpConnection.setDoInput(true);
      boolean bReturnOS = payload.returnStreamOptions == IHttpInteraction.ReturnStreamOptions.kNeedIt_And_Will_CLOSE_IT;
    
      MimeHeaders headers0 = payload.headers;
      // Set request header
      if(headers0 != null) {
        Iterator<?> itHeaders09 = headers0.getAllHeaders();
        for(; itHeaders09.hasNext(); ) {
          MimeHeader header0 = (MimeHeader) itHeaders09.next();
          httpConnection.setRequestProperty(header0.getName(), header0.getValue());
        }
      }
    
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
      MimeHeaders httpHdrs2 = new MimeHeaders();
      Map<String, List<String>> map2 = httpConnection.getHeaderFields();
    
      {  
        Iterator<Map.Entry<String, List<String>> > it3  = map2.entrySet().iterator();
        for(; it3.hasNext(); ) {
          Map.Entry<String, List<String>> e3 = it3.next();
          String key = e3.getKey();
          if(key == null) continue; // The HTTP status line has no header name
          List<String> vl = e3.getValue();

          Iterator<String> it34 = vl.iterator();
          for(; it34.hasNext(); ) {
            String v4 = it34.next();
            httpHdrs2.addHeader(key, v4);  
          }
        }
      }  
    
      InputStream is = bReturnOS ? httpConnection.getInputStream() : null;
      return new Response(httpHdrs2, is);
    } catch(Exception e) {
     throw new IOException(e);
    }
  }
  
  
}
