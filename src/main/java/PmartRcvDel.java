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
 *The class that send the delete post template.
 * 
 */



public class PmartRcvDel{
	
    Category cat = Category.getInstance(PmartRcvDel.class.getName());
    
	/**
	 * Static and overwritten by every constructor call, so the last PmartRcvDel built decides the
	 * base directory for all instances and for the static DelRequest.
	 */
	public static String basedir;
	
	
	PmartRcvDel(String basedir_tmp) {
		basedir = basedir_tmp;
	}
	
	
	/**
	 * Send a template at the request of the sent file.
	 * 
	 * @param delfile  Name of sending file
	 * @param cookie   Cookie from server
	 * @param scheme   HTTP/HTTPS 
	 * @param fromServerStream Output stream to send file
	 * @param snybase  Snybase name used in the request path
	 * @param urlpath  URL (or path) for the sending request
	 * @param bindWebapp  Web application path
	 * @param user     User name for authentication
	 * @param passwd   Password for authentication
	 */


static void DelRequest(String delfile, 
		String cookie, 
		String scheme, 
		DataOutputStream fromServerStream,
		String snybase, 
		String urlpath, 
		String bindWebapp,
		String user,
		String passwd) {

	 // Local logger shadows the instance field, since this static method cannot reach it.
	 Category cat = Category.getInstance(PmartRcvDel.class.getName());
		
	 PropertyConfigurator.configure(basedir
         + File.separator
         + "etc" + File.separator + "PmartClient.properties");	 
	
    String destPath="";
 
    
    try {
    	// For https only the path part of urlpath goes in the request line; for http the whole
    	// urlpath is used as given.
    	if(scheme.equals("https")) {
    		URL url = new URL(urlpath);
            destPath = url.getFile();
    	} else {
    		destPath = urlpath;
    	}
    	
		PmartUsrAuthEncode primartUsrAuthEncode = new PmartUsrAuthEncode(basedir);
		primartUsrAuthEncode.setAuthEncode(user, passwd);
		String authEncode = primartUsrAuthEncode.getAuthEncode();
		
		
   	// Request target is destPath + bindWebapp + "/" + snybase + "/" + delfile, e.g. "/svc" +
   	// "/app" + "/" + "db1" + "/" + "001" gives "/svc/app/db1/001". No separator is added between
   	// destPath and bindWebapp.
   	String temp = destPath + bindWebapp + "/" + snybase + "/" + delfile;
   	
    // Lines end in "\n" only; the empty line after the authentication header ends the headers.
    fromServerStream.writeBytes("DELETE " + temp +  " HTTP/1.0\n");
    fromServerStream.writeBytes("Cookie: sessionID=" + cookie +";path=" + destPath + "\n");
    fromServerStream.writeBytes("Cookie: sequence=" + delfile +";path=" + destPath + "/" +
        bindWebapp + "/" + snybase + "\n");
    // Proxy headers go between the cookies and the authentication header, before the flush.
    PmartProxyAuth.setProxyAuthHeader(fromServerStream, scheme);
    fromServerStream.writeBytes("Authentication: Basic " + authEncode + "\n\n");
    fromServerStream.flush();
    
    
   	
    } catch (Exception e) {
        System.out.println(e);
 	   cat.error("  [err]  " + snybase + "  " + delfile + "  ERROR : " + e
		    + " (0245B080)");
   	// Any failure while building or writing the request ends the whole process, so callers never
   	// see an error return from this method.
   	if( PmartGetConfiginfo.EXIT01){
   		System.exit(1);
   	} else { 
   		System.exit(2);
   	}

    }   
}	
	
	
	
	/**
	 * Opens a server connection to send the template of the sent file.
	 *  Sends a template according to the sent file, and receives it. 
	 *  
	 * @param snybase Snybase name used in the request path.
	 * @param urlpath URL of the server. 
	 * @param bindWebapp  Web application path. 
	 * @param host  Host name or IP address of the server.
	 * @param port  Port number of the server. 
	 * @param delfile Sending file name. 
	 * @param deltemppath Path of the received temporary file.
	 */

   public int RcvDel(String snybase,
		   String urlpath, 
		   String bindWebapp, 
		   String host,
		   int port,
		   String user,
		   String passwd,
		   String delfile,
		   String cookie,
		   String scheme,
		   String proxyHost,
		   int proxyPort,
		   String proxyAuth,
		   String deltemppath) 
	{ 
	        
	        int sendStatus = 0;
	        
	    	
	    	PropertyConfigurator.configure(basedir
                                       + File.separator
		                               + "etc" + File.separator + "PmartClient.properties");
	        PmartMessage snyMessage = 
	             new PmartMessage(basedir + File.separator + "etc");
	        
	    
	    	PmartHttpSocket socket = null;
	        PmartHttpsSocket socketH = null;
	    
	        
		    DataOutputStream fromServerStream;
		    DataInputStream toServerStream;
		    
	        try {
	      	// Error response bodies are copied straight to standard output through this stream.
	      	OutputStream controlout = System.out;
        int  savebyte = 0;
        byte[] buffer = new byte[4096];
        PmartHeaderRead headRead;
        int readStatus = 0;
        int status;
        PmartResultInfo resultInfo;
        int length = 0;
        int inByte = 0;
        
        if(scheme.equals("https")) {

            // Registers the provider and handler package for the whole JVM on every https call,
            // not just for this connection.
            Security.addProvider(new Provider());
            System.setProperty("java.protocol.handler.pkgs", 
            	   "com.sun.net.ssl.internal.www.protocol");
            // A proxy is used only when both a host and a nonzero port are given.
            if (proxyHost != null && proxyPort != 0) {
                System.setProperty("https.proxyHost",proxyHost);
                System.setProperty("https.proxyPort", Integer.toString(proxyPort));
            }

            socketH = new PmartHttpsSocket(urlpath, host, port, proxyHost, proxyPort, proxyAuth, basedir);
        	// A nonzero open status is returned as is, and finally still closes the socket.
        	readStatus = socketH.open();
        	if(readStatus != 0 ){
        	   return readStatus;        		
        	}
            // The names are swapped: toServerStream reads replies from the server and
            // fromServerStream writes the request.
            toServerStream = new DataInputStream(socketH.fromServerStream);  
            fromServerStream = new DataOutputStream(socketH.toServerStream);  

        } else {
            if (proxyHost != null && proxyPort != 0) {
     		   socket = new PmartHttpSocket(urlpath, proxyHost, proxyPort, proxyAuth, basedir);
     	   } else {
     		   socket = new PmartHttpSocket(urlpath, host, port, proxyAuth, basedir);
     	   }
	        readStatus = socket.open();
	    	if(readStatus != 0 ){
	    		return readStatus;
	    	}

	        toServerStream = new DataInputStream(socket.fromServerStream);  
	        fromServerStream = new DataOutputStream(socket.toServerStream);  
        	
        }

     			
        /** 
         * Send Request    
         */
        DelRequest(delfile,cookie,scheme,fromServerStream,snybase, urlpath, bindWebapp, user, passwd);  
        
	    headRead = new PmartHeaderRead(basedir);
	   
        readStatus = headRead.headerRead(toServerStream);

        // -1 is logged as a header read error; -2 is returned without logging.
        if(readStatus == -1){
            String msg = snyMessage.getMessage("E00006");
            cat.error("  [err]  "
                    + snybase + "  " + delfile + "  " + msg
                    + " (0245B010)"); 
            sendStatus = -1;
            return sendStatus;
        } else if (readStatus == -2) {
       	   sendStatus = -2;
       	   return sendStatus;
       }
        
        resultInfo = new PmartResultInfo(headRead.len, headRead.buffer, basedir);          
        
        /**
         * Get the response length
         */
        status = resultInfo.serachHeaderValue("Content-length");
        if(status != 0) {
            String msg = snyMessage.getMessage("E00007");
            cat.error("  [err]  "
                    + snybase + "  " + delfile + "  " + msg
                    + " (0245B020)"); 
            sendStatus = -1;
        return sendStatus;
        }

     	
        // Throws NumberFormatException on a non-numeric Content-length, and the
        // IllegalArgumentException handler below exits the process.
        length =Integer.valueOf(resultInfo.getHeaderValue()).intValue();
        // The body is read and shown only for non-200 replies; on 200 nothing more is read from
        // the stream here.
        if(!resultInfo.getStatus().equals("200")) {
        	
        	String errormessage = snyMessage.getMessage("E00008");
             System.out.println(errormessage);
             System.out.println(resultInfo.getStatus());
            
             headRead.bodyRead(toServerStream, length);
             controlout.write(headRead.bodyBuffer, 0,headRead.bodyLen);
             sendStatus = -1;
             return sendStatus;
         }
        
        boolean flagDelfiledZero = PmartGetConfiginfo.DELFILEZERO;
        File delfl = new File(deltemppath);
        
        // snybase and delfile are joined with no separator, e.g. "db1" and "001" give rcv/db1001.
        String filepath = basedir + File.separator + "rcv" + File.separator + 
                          snybase +  delfile;
        File fl = new File(filepath);
               
        // When DELFILEZERO is set, an empty temp file is deleted rather than moved into rcv.
        if(flagDelfiledZero && delfl.length() == 0){
          boolean delSts = delfl.delete();
         
         if(!delSts){
        	 String errormessage = snyMessage.getMessage("E00043");
        	 System.out.println(errormessage + " " + deltemppath + " to " + filepath);
       	     cat.error("  [err]  "
                     + snybase + "  " + delfile + "  " + errormessage
                     + " (0245B070)"); 
       	     sendStatus = -1;
             return sendStatus;
         } else {
   	        	 cat.info("  [trc]"
   	                     + "                      INFO :"
   	                     + "file size zero. delete path :" + deltemppath
   	                     + " (0245B075)"); 
         }
        } else {
    	 	// renameTo can fail when the target already exists or lies on another file system.
    	 	boolean renSts = delfl.renameTo(fl); 
    	 	if(!renSts) {
    	 		String errormessage = snyMessage.getMessage("E00040");
    	 		System.out.println(errormessage + " " + deltemppath + " to " + filepath );
    	 		cat.error("  [err]  "
                    + snybase + "  " + delfile + "  " + errormessage
                    + " (0245B025)"); 
    	 		sendStatus = -1;
    	        return sendStatus;
    	 	 }
        }
        
        cat.info("  [rcv]  "
        + snybase + delfile + "  " + delfile + "  " + length);
        
        /**
         * Update sequence file if normal end 
         */
        String seqFileName = basedir + File.separator + "etc" +
                          File.separator + "PmartClient.seq";
 	    PmartSequenceInfo snySequenceInfo = 
 	        new PmartSequenceInfo(seqFileName, basedir);
 	    // The sequence is advanced only after the file has been moved or removed, so a failure
 	    // earlier leaves it unchanged for a retry.
 	    status = snySequenceInfo.setSeqenceNum(snybase, delfile);
     if(status  == -1){
     	String errormessage = snyMessage.getMessage("E00016");
        cat.error("  [err]  "
                + snybase + "  " + delfile + "            " + errormessage
                + " (0245B030)"); 
        sendStatus = -1;
        return sendStatus;
     }
	        
	
	    } catch (IllegalArgumentException e) {
	        System.out.println(e);
	        String fileerr = snyMessage.getMessage("I00001");
            System.out.println(fileerr); 
 	        cat.error("  [err]  "
		        + snybase + "  " + delfile + "  ERROR : " + e
		        + " (0245B040)");
        	// Exit code 1 or 2 depends on the EXIT01 setting; the finally block does not run once
        	// System.exit succeeds.
        	if( PmartGetConfiginfo.EXIT01){
        		System.exit(1);
        	} else { 
        		System.exit(2);
        	}
	    } catch (Exception e) {
	        System.out.println(e);
 	        cat.error("  [err]  "
           	        	         + snybase + "  " + delfile + "  ERROR : " + e
           	        		     + " (0245B050)");
        	if( PmartGetConfiginfo.EXIT01){
        		System.exit(1);
        	} else { 
        		System.exit(2);
        	}
	    } finally {
	        try {
		       if(scheme.equals("https")) {
		    	  if (socketH != null) {
		    		  socketH.close();
		    	  }
		       } else if(socket != null) {
		    	  socket.close();
		       }
	        } catch (Exception e) {
		        cat.error("  [err]  "
		    	         + snybase + "  " + delfile + "  ERROR : " + e
		         + " (0245B060)");
	        }
            
	    }
       // Reached only on success, where sendStatus is still 0.
       return(sendStatus);
	}
}
