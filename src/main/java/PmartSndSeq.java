import com.sun.net.ssl.internal.ssl.Provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.security.Security;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Fetches the server's current sequence number and session ID with a GET request. Read them
 * through the getters only after GetSeq returns 0.
 */
public class PmartSndSeq{
  private String sequence;
  private String sessionID;
  private String basedir;

  Category cat = Category.getInstance(PmartSndSeq.class.getName()) ;

  // Constructor
  PmartSndSeq(String basedir){
    this.basedir = basedir;
  }

  /**
   * Returns 0 on success, -2 when the header reader returns -2, a non-zero open() result
   * unchanged, and -1 on any other failure. Only the exact string "https" selects HTTPS; any other
   * value goes over HTTP.
   */
  public int GetSeq(String url, String UsrID, String passwd, 
    String prefix, String sendingHost, int port, String protocol,
    String proxyServer, int proxyPort, String timeout){
    
    // Start logger
    PropertyConfigurator.configure(basedir+File.separator+"etc"
      +File.separator+"PmartClient.properties");

    DataOutputStream DataOut=null;
    DataInputStream DataIn=null;
    int ret;
    int clen;
    String filename = null;
    String msgText = null;


    // message instance create
    PmartMessage msg =
      new PmartMessage(basedir+File.separator+"etc");

    // socket instance
    PmartHttpSocket httpSock = null;  // HTTP
    PmartHttpsSocket httpsSock = null;  // HTTPS
 
    try {
      OutputStream out = System.out;

      if (protocol.equals("https")) {
        // https
        Security.addProvider(
          new Provider());

        // Set System Property
        System.setProperty("java.protocol.handler.pkgs",
          "com.sun.net.ssl.internal.www.protocol");

        // Proxy Access setup
        if (proxyServer != null && proxyPort != 0) {
          // These system properties are JVM-wide, so they stay set for later connections in the
          // same process.
          System.setProperty("https.proxyHost",proxyServer);
          System.setProperty("https.proxyPort",
                     Integer.toString(proxyPort));
        }

        // Create Socket
        httpsSock = new PmartHttpsSocket(
          url, sendingHost, port, proxyServer, 
          proxyPort, timeout, basedir);

        ret = httpsSock.open() ;
        if (ret!=0) {
          // socket is closed in finally
          return ret;
        }
        DataIn = new DataInputStream(httpsSock.fromServerStream);
        DataOut = new DataOutputStream(httpsSock.toServerStream);
      }
      else {
        // http
        // Proxy Access setup
        if (proxyServer != null && proxyPort != 0) {
          // proxy access
          httpSock = new PmartHttpSocket(
            url, proxyServer, proxyPort, timeout, basedir);
        }else{
          // normal connection
          httpSock = new PmartHttpSocket(url, sendingHost, port,
            timeout, basedir);
        }

        ret = httpSock.open() ;
        if (ret!=0) {
          // socket is closed in finally
          return ret;
        }
        DataIn = new DataInputStream(httpSock.fromServerStream);
        DataOut = new DataOutputStream(httpSock.toServerStream);
      }


      // get file name
      URL   _url = new URL(url);
      String path = _url.getFile();

      if (protocol.equals("https")) {
        filename = path ;
      }
      else {
        filename = url ;
      }

      // AuthEncode 

      PmartUsrAuthEncode userid_passwd = new PmartUsrAuthEncode(basedir);
      int ret2 = userid_passwd.setAuthEncode(UsrID,passwd);
      if (ret2 == -1) {
        // Take error message and write to log
        msgText = msg.getMessage("E00005");
        cat.error("  [err]  "+prefix+"            "
                    +msgText+" (02461010)");
        return -1;
      }
      String userinfo64 = userid_passwd.getAuthEncode();

      /**********************************************************
       * API sending
       **********************************************************/

      //////////////////////////////////////////////////////// 
      //  GET current-sequence
      ////////////////////////////////////////////////////////
      if (protocol.equals("https")) {
        DataOut.writeBytes("GET "+filename+"?current-sequence HTTP/1.0"+"\n");
      }else{
        DataOut.writeBytes("GET "+url+"?current-sequence HTTP/1.0"+"\n");
      }

      PmartProxyAuth.setProxyAuthHeader(DataOut, protocol);
      // The empty line ends the header block, so the proxy header above must be written before it.
      DataOut.writeBytes("Authentication: Basic "+userinfo64+"\n\n");
      DataOut.flush();


      // read HTTP response header
      PmartHeaderRead headDatas = new PmartHeaderRead(basedir);

        ret = headDatas.headerRead(DataIn);
         
        // System error control on PmartHeaderRead
        if(ret == -1){
          // Take error message and write to log
          msgText = msg.getMessage("E00006");
          cat.error("  [err]  "+prefix+"            "
                      +msgText+" (02461020)");
          return -1;
        }
      
        if(ret == -2){
          return -2;
        }

      // Cleared only once a header has been read. A failure before this point leaves the values
      // from the previous call.
      sequence  = "";
      sessionID = "";

      // get result information
       PmartResultInfo resultInfo =
        new PmartResultInfo(headDatas.len,headDatas.buffer, basedir);

      // Check content-length
      // and get it.
      ret = resultInfo.serachHeaderValue("Content-length");
      // Content-length is required even for error replies, because the error path reads exactly
      // that many body bytes.
      if (ret != 0) {
        // Can't get content-length
        // Take error message and write to log
        msgText = msg.getMessage("E00007");
        cat.error("  [err]  "+prefix+"            "
                    +msgText+" (02461030)");
        return -1;
      }else{
        // turn clen from String to Integer
        clen = Integer.valueOf(resultInfo.getHeaderValue()).intValue();
      } 

      // Check return status
      // On error, print the body, log the message and return -1
      String statusCheck = resultInfo.getStatus();
      // The status is compared as a string, so any status other than "200", including other 2xx
      // codes, is an error.
      if (!statusCheck.equals("200")) {
        msgText = msg.getMessage("E00008");
        System.out.println(msgText);
        System.out.println(resultInfo.getStatus());
        headDatas.bodyRead(DataIn, clen);

        out.write(headDatas.bodyBuffer,
                  0, headDatas.bodyLen);

        cat.error("  [err]  "+prefix+"            "
                  +msgText+" : "+resultInfo.getStatus()
                  +" (02461040)");

        return -1;
      }



      // get sequence and session ID

      if (resultInfo.serachCookieValue("sessionID") != 0) {
        // can't get session ID
        // Take error message and write to log
        msgText = msg.getMessage("E00009");
        cat.error("  [err]  "+prefix+"            "
                    +msgText+" (02461050)");
        return -1;
      } 
  
      // get session ID
      sessionID = resultInfo.getCookieValue();

      // The session ID is taken before this second search, since both lookups are read back
      // through getCookieValue.
      if (resultInfo.serachCookieValue("sequence") != 0) {
        // can't get sequence number 
        // Take error message and write to log
        msgText = msg.getMessage("E00010");
        cat.error("  [err]  "+prefix+"            "
                    +msgText+" (02461060)");
        return -1;
      }
      // get sequence number
      sequence = resultInfo.getCookieValue();

      // The finally block still runs after this return and closes the socket.
      return 0;
    }catch(Exception e){
      e.printStackTrace();
      System.out.println(e);
      cat.error("  [err]  "+prefix+"            ERROR : "+e+" (02461070)");
    }finally{
      try{
        if (protocol.equals("https")) {
          if (httpsSock != null) httpsSock.close();
        }
        else{
          if (httpSock != null) httpSock.close();
        }
      } catch(Exception e) {
        cat.error("  [err]  "+prefix+"            ERROR : "+e+" (02461080)");
        // A close failure returns -1 from finally and replaces any earlier return value, including
        // 0.
        return -1;
      }
    }
    // Reached only after an exception has been logged.
    return -1;
  }

  public String getSequenceValue(){
  return sequence;
  }
  public String getSessionIDValue(){
  return sessionID;
  }

}
