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
	 * @param sequence  Sequence number of the received file
	 * @param sessionID   Session ID from the server's cookie
	 * @param scheme   HTTP/HTTPS 
	 * @param toServerStream Output stream to the server
	 * @param fileID  File ID used in the request path
	 * @param urlpath  URL (or path) for the sending request
	 * @param bindWebapp  Web application path
	 * @param user     User name for authentication
	 * @param passwd   Password for authentication
	 */


static void DelRequest(String sequence, 
		String sessionID, 
		String scheme, 
		DataOutputStream toServerStream,
		String fileID, 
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
    	
		PmartUsrAuthEncode usrAuthEncode = new PmartUsrAuthEncode(basedir);
		usrAuthEncode.setAuthEncode(user, passwd);
		String authEncode = usrAuthEncode.getAuthEncode();
		
		
   	// Request target is destPath + bindWebapp + "/" + fileID + "/" + sequence, e.g. "/svc" +
   	// "/app" + "/" + "db1" + "/" + "001" gives "/svc/app/db1/001". No separator is added between
   	// destPath and bindWebapp.
   	String temp = destPath + bindWebapp + "/" + fileID + "/" + sequence;
   	
    // Lines end in "\n" only; the empty line after the authentication header ends the headers.
    toServerStream.writeBytes("DELETE " + temp +  " HTTP/1.0\n");
    toServerStream.writeBytes("Cookie: sessionID=" + sessionID +";path=" + destPath + "\n");
    toServerStream.writeBytes("Cookie: sequence=" + sequence +";path=" + destPath + "/" +
        bindWebapp + "/" + fileID + "\n");
    // Proxy headers go between the cookies and the authentication header, before the flush.
    PmartProxyAuth.setProxyAuthHeader(toServerStream, scheme);
    toServerStream.writeBytes("Authentication: Basic " + authEncode + "\n\n");
    toServerStream.flush();
    
    
   	
    } catch (Exception e) {
        System.out.println(e);
 	   cat.error("  [err]  " + fileID + "  " + sequence + "  ERROR : " + e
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
	 * @param fileID File ID used in the request path.
	 * @param urlpath URL of the server. 
	 * @param bindWebapp  Web application path. 
	 * @param host  Host name or IP address of the server.
	 * @param port  Port number of the server. 
	 * @param sequence Sequence number of the received file. 
	 * @param deltemppath Path of the received temporary file.
	 */

   public int RcvDel(String fileID,
		   String urlpath, 
		   String bindWebapp, 
		   String host,
		   int port,
		   String user,
		   String passwd,
		   String sequence,
		   String sessionID,
		   String scheme,
		   String proxyHost,
		   int proxyPort,
		   String timeout,
		   String deltemppath) 
	{ 
	        
	        int sendStatus = 0;
	        
	    	
	    	PropertyConfigurator.configure(basedir
                                       + File.separator
		                               + "etc" + File.separator + "PmartClient.properties");
	        PmartMessage message = 
	             new PmartMessage(basedir + File.separator + "etc");
	        
	    
	    	PmartHttpSocket socket = null;
	        PmartHttpsSocket socketH = null;
	    
	        
		    DataOutputStream toServerStream;
		    DataInputStream fromServerStream;
		    
	        try {
	      	// Error response bodies are copied straight to standard output through this stream.
	      	OutputStream controlout = System.out;
        PmartHeaderRead headRead;
        int readStatus = 0;
        int status;
        PmartResultInfo resultInfo;
        int length = 0;
        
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

            socketH = new PmartHttpsSocket(urlpath, host, port, proxyHost, proxyPort, timeout, basedir);
        	// A nonzero open status is returned as is, and finally still closes the socket.
        	readStatus = socketH.open();
        	if(readStatus != 0 ){
        	   return readStatus;        		
        	}
            fromServerStream = new DataInputStream(socketH.fromServerStream);  
            toServerStream = new DataOutputStream(socketH.toServerStream);  

        } else {
            if (proxyHost != null && proxyPort != 0) {
     		   socket = new PmartHttpSocket(urlpath, proxyHost, proxyPort, timeout, basedir);
     	   } else {
     		   socket = new PmartHttpSocket(urlpath, host, port, timeout, basedir);
     	   }
	        readStatus = socket.open();
	    	if(readStatus != 0 ){
	    		return readStatus;
	    	}

	        fromServerStream = new DataInputStream(socket.fromServerStream);  
	        toServerStream = new DataOutputStream(socket.toServerStream);  
        	
        }

     			
        /** 
         * Send Request    
         */
        DelRequest(sequence,sessionID,scheme,toServerStream,fileID, urlpath, bindWebapp, user, passwd);  
        
	    headRead = new PmartHeaderRead(basedir);
	   
        readStatus = headRead.headerRead(fromServerStream);

        // -1 is logged as a header read error; -2 is returned without logging.
        if(readStatus == -1){
            String msg = message.getMessage("E00006");
            cat.error("  [err]  "
                    + fileID + "  " + sequence + "  " + msg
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
            String msg = message.getMessage("E00007");
            cat.error("  [err]  "
                    + fileID + "  " + sequence + "  " + msg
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
        	
        	String errormessage = message.getMessage("E00008");
             System.out.println(errormessage);
             System.out.println(resultInfo.getStatus());
            
             headRead.bodyRead(fromServerStream, length);
             controlout.write(headRead.bodyBuffer, 0,headRead.bodyLen);
             sendStatus = -1;
             return sendStatus;
         }
        
        boolean flagDelfiledZero = PmartGetConfiginfo.DELFILEZERO;
        File delfl = new File(deltemppath);
        
        // fileID and sequence are joined with no separator, e.g. "db1" and "001" give rcv/db1001.
        String filepath = basedir + File.separator + "rcv" + File.separator + 
                          fileID +  sequence;
        File fl = new File(filepath);
               
        // When DELFILEZERO is set, an empty temp file is deleted rather than moved into rcv.
        if(flagDelfiledZero && delfl.length() == 0){
          boolean delSts = delfl.delete();
         
         if(!delSts){
        	 String errormessage = message.getMessage("E00043");
        	 System.out.println(errormessage + " " + deltemppath + " to " + filepath);
       	     cat.error("  [err]  "
                     + fileID + "  " + sequence + "  " + errormessage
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
    	 		String errormessage = message.getMessage("E00040");
    	 		System.out.println(errormessage + " " + deltemppath + " to " + filepath );
    	 		cat.error("  [err]  "
                    + fileID + "  " + sequence + "  " + errormessage
                    + " (0245B025)"); 
    	 		sendStatus = -1;
    	        return sendStatus;
    	 	 }
        }
        
        cat.info("  [rcv]  "
        + fileID + sequence + "  " + sequence + "  " + length);
        
        /**
         * Update sequence file if normal end 
         */
        String seqFileName = basedir + File.separator + "etc" +
                          File.separator + "PmartClient.seq";
 	    PmartSequenceInfo sequenceInfo = 
 	        new PmartSequenceInfo(seqFileName, basedir);
 	    // The sequence is advanced only after the file has been moved or removed, so a failure
 	    // earlier leaves it unchanged for a retry.
 	    status = sequenceInfo.setSeqenceNum(fileID, sequence);
     if(status  == -1){
     	String errormessage = message.getMessage("E00016");
        cat.error("  [err]  "
                + fileID + "  " + sequence + "            " + errormessage
                + " (0245B030)"); 
        sendStatus = -1;
        return sendStatus;
     }
	        
	
	    } catch (IllegalArgumentException e) {
	        System.out.println(e);
	        String fileerr = message.getMessage("I00001");
            System.out.println(fileerr); 
 	        cat.error("  [err]  "
		        + fileID + "  " + sequence + "  ERROR : " + e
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
           	        	         + fileID + "  " + sequence + "  ERROR : " + e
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
		    	         + fileID + "  " + sequence + "  ERROR : " + e
		         + " (0245B060)");
	        }
            
	    }
       // Reached only on success, where sendStatus is still 0.
       return(sendStatus);
	}
}
