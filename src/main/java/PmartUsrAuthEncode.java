/*
 * Builds a Basic authentication credential: setAuthEncode joins user and password with a colon,
 * Base64-encodes the bytes and keeps the result for getAuthEncode. Callers should check for a 0
 * return before reading it; on an exception the value is empty and -1 comes back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;

public class PmartUsrAuthEncode{
  /**
   * Null until setAuthEncode runs.
   */
  private String    _auth;
  Category cat = Category.getInstance(PmartUsrAuthEncode.class.getName()) ;
  private String basedir;

  // Constructor
  PmartUsrAuthEncode(String basedir){
    this.basedir = basedir;
  }

  // Authencode get
  public String getAuthEncode(){
    return _auth;
  }

  // Authencode set
  public int setAuthEncode(String user, String passwd){
    // Start logger
    PropertyConfigurator.configure(
      basedir+File.separator+"etc"+
      File.separator+"PmartClient.properties");
    
     try {
      // For example, user "ab" and password "cd" give "ab:cd", which encodes to "YWI6Y2Q=".
      String up = user+":"+passwd;
        
      // encode to Base64
      byte b64[] = up.getBytes();
      ByteArrayOutputStream bastream = new ByteArrayOutputStream();
      CharacterEncoder ec;
      ec = new BASE64Encoder();
      ec.encodeBuffer(new ByteArrayInputStream(b64), bastream);
      
      if (bastream!=null) {
        // encodeBuffer breaks lines every 76 characters and after the last one; a header
        // value takes none of them.
        _auth = bastream.toString().replaceAll("[\r\n]", "");
      }else{
        _auth = "";
        return -1;
      }
      return 0;
    } catch (Exception e){
      _auth = "";
      cat.error("  [err]                      ERROR : "+e+" (02463010)");
      return -1;
    }
  }
}
