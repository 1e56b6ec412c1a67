/*
 * Sends a set of files for one name and sequence to a server as a single HTTP or HTTPS PUT, and
 * moves the sent files between work and backup directories under basedir. PutData checks the
 * sequence through seqCheck and validates the send with PmartSndChk. It then gathers matching
 * files, sorts their paths, reads them end to end into one byte buffer, optionally converts that
 * buffer, hashes it with MD5, opens a socket and calls PutRequest to write the headers and body.
 * Afterwards it moves the files to sndwork and reads the response; on status 201 it stores the
 * sequence and moves the sndwork files to sndback. Every method builds its paths from the static
 * basedir, so the constructor must set it first.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;



public class PmartSndSnd
{
  /**
   * Total readable size of the sorted file list, set by PutData through FileLen; -1 if FileLen
   * failed, 0 until PutData reaches that step, and returned by getDataSize.
   */
  private int      AllLen     ;
  /**
   * Static, so each new instance overwrites it for all instances and for the static methods
   * FileLen and PutRequest.
   */
  public  static   String basedir;
	/**
	 * When equal to "1", PutData runs the buffer through PmartCodeChange before hashing and
	 * sending.
	 */
	public  static   String datatype;
  Category   cat   = Category.getInstance(PmartSndSnd.class.getName());


  /**
   * Sets the shared static fields, so the most recently built instance decides the base directory
   * and data type for every instance.
   */
  PmartSndSnd(String base,String datatypeg)
  {
        basedir  = base;
	datatype = datatypeg;
  }


  //読み込み可能なファイルの合計サイズを返す
  static int FileLen(Vector taisyoufile)
  {
    // Sums the lengths of the readable paths in the list, using each element's toString as the
    // path; unreadable entries are reported and skipped, and any exception gives -1. For example,
    // files of 100 and 250 bytes plus one unreadable file give 350.
    int     fileLength = 0;
    Category cat = Category.getInstance(PmartSndSnd.class.getName());
    // Logging is configured from etc/PmartClient.properties on each call, as it is in every method
    // here.
    PropertyConfigurator.configure(basedir
                                   +File.separator+"etc"
                                   +File.separator+"PmartClient.properties");
    PmartMessage message = new PmartMessage(basedir+File.separator+"etc");


    try
    {
      File              file;
      for(Enumeration e = taisyoufile.elements(); e.hasMoreElements() ;)
      {
        Object eee = e.nextElement();
        file  =  new File(eee.toString());

        // An unreadable file is reported but does not stop the sum; PutData skips the same files
        // when it fills its buffer.
        if(!file.canRead())
        {

          String mes = message.getMessage("E00020");
          System.out.println(mes);
          System.out.println("File : "+file);
          cat.error("  [err]                      "
                    +mes+" : "+file+" (02462180)");
  	  continue;
        }

        // Each length is cast to int before it is added.
        fileLength = fileLength + (int)file.length();
      }

      return(fileLength);
    }
    catch (Exception e)
    {
      cat.error("  [err]                      ERROR : "+e
                +" (02462190)");
      return(-1);
    }
  }

  //sequenceのチェックを行う
  private  int seqCheck (String filename,String sequence)
  {
    // Asks PmartSequenceInfo about the sequence and returns 0 to let the send go on, or -1 to stop
    // it. Codes -10, -30 and -1 stop it. Code -20 starts a recovery: files for this name in
    // sndwork are moved to sndback, the stored sequence is set to one less, and 0 is returned. Any
    // other code reaches the final return 0.
    PropertyConfigurator.configure(basedir
                                   +File.separator+"etc"
                                   +File.separator+"PmartClient.properties");
    PmartMessage message = new PmartMessage(basedir+File.separator+"etc");

    try
    {
      int       ret;

      PmartSequenceInfo ps = new PmartSequenceInfo(basedir+File.separator+"etc"
                                             +File.separator
                                             +"PmartClient.seq",basedir);

      ret = ps.checkSeqenceNum(filename,sequence);

      if (ret == -10)
      {
        return(-1);
      }
      else if (ret == -20)
      {
        PmartFileList   pfl = new PmartFileList();

        // A result of -1 is an error and 0 means no files were found; both return -1, so the
        // recovery runs only when sndwork holds at least one matching file.
        ret = pfl.searchFileList(basedir+File.separator+"sndwork",
                                 filename);
        if (ret == -1)
        {
          String mes = message.getMessage("E00013");
          System.out.println(mes);

          cat.error("  [err]  "+filename+"  "+sequence+"  ERROR : "+mes
                    +" (02462140)");
          return(-1);
        }
        if (ret != 0)
        {
          Vector                tsfl;

          tsfl = pfl.getFileList();

          //移動前にファイルサイズを保持する
          File              file;
          int               i = 0,ii = 0;
          // Lengths are captured before the move, because after the move the paths in tsfl no
          // longer name the files, and the log lines below still need the sizes.
          int []            lenn = new int [tsfl.size()];

          for(Enumeration e = tsfl.elements(); e.hasMoreElements() ;i++)
          {
            Object eee = e.nextElement();
            file  =  new File(eee.toString());
            lenn[i] = (int)file.length();
          }

          //sndwork のファイルを sndback へ移動する
          PmartMoveFile pmf = new PmartMoveFile();
          ret = pmf.moveFile(tsfl,basedir+File.separator+"sndback");
          if (ret == -1)
          {
            String mes = message.getMessage("E00017");
            System.out.println(mes);

            cat.error("  [err]  "+filename+"  "+sequence+"  ERROR : "+mes
                      +" (02462130)");
            return(-1);
          }

          // The sequence is parsed as an integer, decremented and left-padded with zeros to eight
          // digits: "00000120" becomes 119 and then "00000119". A non-numeric value throws and
          // ends in the catch with -1.
          sequence = new Integer(Integer.valueOf(sequence).intValue()-1).toString();
          if (sequence.length() != 8)
          {
            int len = (8 - sequence.length());

            for(int i1 = 0;i1 < len;i1++)
            {
              sequence = "0"+sequence;

            }
          }

          // A failure to store the sequence is only logged; the method still returns 0 below.
          ret = ps.setSeqenceNum(filename,sequence);
          if (ret == -1)
          {
            String mes = message.getMessage("E00016");
            System.out.println(mes);

            cat.error("  [err]  "+filename+"  "+sequence+"  ERROR : "+mes
                      +" (02462150)");
          }

          // ii walks the same Vector in the same order as the loop that filled lenn, so each
          // logged size matches its file.
          for(Enumeration e = tsfl.elements(); e.hasMoreElements() ;ii++)
          {
            Object eee = e.nextElement();
            file  =  new File(eee.toString());

            String mes = message.getMessage("I00007");

            cat.info("  [snd]  "+file.getName()+"  "+sequence+"  "+lenn[ii]+"  "+mes);
          }

          return(0);
        }
        else
        {
          return(-1);
        }
      }
      else if (ret == -30)
      {
        return(-1);
      }
      else if (ret == -1)
      {
        return(-1);
      }
    }
    catch (Exception e)
    {
      System.out.println(e);
      cat.error("  [err]  "+filename+"  "+sequence+"  ERROR : "+e
                +" (02462160)");
      return(-1);
    }

    // Reached for any other code from checkSeqenceNum, such as 0.
    return(0);
  }

  /**
   * Returns 0 on success and -1 on most failures. Codes from opening the socket and -2 from
   * reading the header are returned unchanged. A SndFilChk result of 0, a failed code conversion
   * or a failure inside PutRequest ends the process with System.exit, using 1 or 2 depending on
   * PmartGetConfiginfo.EXIT01.
   */
  public  int PutData(String filename,String url,
                      String file_post_dir,
                      String host,int port,
                      String userID,String passWord,String sequence,
                      String sessionID,String protcol,
                      String proxyHost,int proxyPort,
                      String timeout
                     )
  {
    PropertyConfigurator.configure(basedir
                                   +File.separator+"etc"
                                   +File.separator+"PmartClient.properties");
    PmartMessage message = new PmartMessage(basedir+File.separator+"etc");

    OutputStream pps      ;
    int          ret;

    PmartHttpSocket        pm = null;
    PmartHttpsSocket       ps = null;

    DataInputStream    ts;
    DataOutputStream     tro;
    try
    {
        int                file_count     = 0,file_no = 0;


        //出力ストリームの作成
        pps = System.out;
	byte[] intBuf;    
	int intBufSize = 0;
	int intPos = 0;
	
	
	// This placeholder is replaced once the exact total size is known.
	intBuf= new byte[4096];
	

        //sequenceのチェックを行う
        ret = seqCheck(filename,sequence);
        if (ret != 0)
        {
          String mes = message.getMessage("E00011");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462010)");
          return(-1);
        }

        //送信ファイルチェック
        PmartSndChk ps1 =new PmartSndChk(basedir);

        // -1 is an error; 0 ends the whole process rather than returning.
        ret = ps1.SndFilChk(filename);
        if (ret == -1)
        {
          String mes = message.getMessage("E00012");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462020)");
          return(-1);
        }
        else if(ret == 0)
        {
          String mes = message.getMessage("E00044");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes);
         if (PmartGetConfiginfo.EXIT01)
	         System.exit(1);
	        else
		        System.exit(2);
        }
 
        PmartFileList   pfl    = new PmartFileList();

        // Both searches use the same PmartFileList, and tsfl is taken from it after both; each
        // result is checked for -1 below.
        ret = pfl.searchFileList(basedir+File.separator+file_post_dir,
                                 filename);

        file_count = ret;

        ret = pfl.searchFileList(basedir+File.separator+"sndwork",
                                 filename);

        int wk_count = ret;

        if (file_count == -1 ||
            ret == -1
           )
        {
          String mes = message.getMessage("E00012");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462030)");

          return(-1);
        }

        //ファイルの一覧を取得
        Vector                tsfl;

        tsfl = pfl.getFileList();

        //ファイルリストを配列に入れる（ソートするため）
        String []             tsfla = new String[tsfl.size()];

        // The paths are copied into an array so they can be sorted, which fixes the order in which
        // files are concatenated into the body.
        for(Enumeration j = tsfl.elements();
            j.hasMoreElements() ;)
        {
           Object eee = j.nextElement();
           String eeee  =  new File(eee.toString()).toString();
           tsfla[file_no++] = eeee;
        }

        //配列をソート
        java.util.Arrays.sort(tsfla);

        //配列からリストに変換
        Vector                tsfl_sort = new Vector();

        for(int kk = 0;kk < tsfl.size();kk++)
        {
                tsfl_sort.addElement(tsfla[kk]);
        }

        //送信ファイルの合計サイズを求める
        file_no = 0;
        File              file;

  	// The total is kept in AllLen and passed to PutRequest as total_len.
  	AllLen = FileLen(tsfl_sort);
        if (AllLen == -1)
        {
          String mes = message.getMessage("E00014");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462040)");
          return(-1);
        }

        //ファイル単位のサイズとファイル内容をBufferへ取り出す
        file_no = 0;      
        int fileSize;
        // The first pass only sizes the buffer, counting readable files exactly as the filling
        // pass below does, so the offsets add up to intBufSize.
        for(Enumeration e = tsfl_sort.elements() ; e.hasMoreElements() ;)
        {
          file_no++;
          Object eee = e.nextElement();
          file  =  new File(eee.toString());

          if(!file.canRead()) continue;
          fileSize = (int)file.length();
          intBufSize=intBufSize + fileSize;
        }
	intBuf= new byte[intBufSize];
	
	
        file_no = 0;
        for(Enumeration e = tsfl_sort.elements() ; e.hasMoreElements() ;)
        {
          file_no++;
          Object eee = e.nextElement();
          file  =  new File(eee.toString());

          if(!file.canRead()) continue;
            System.out.println(file+" sending ...");
          long   filelen      =  file.length();
          // endpoint is the number of bytes still to read from this file, and each read lands at
          // intPos plus readlen. For example, with files of 100 and 50 bytes, the first fills
          // offsets 0–99, intPos becomes 100, and the second fills 100–149.
          int    endpoint     =  (int)filelen;
          int    readlen      =  0;
          int    len          =  0;

          cat.info("  [snd]  "+file.getName()+"  "
                    +sequence+"  "+file.length());

          FileInputStream    fd     = new FileInputStream(file);
          BufferedInputStream    fs     = new BufferedInputStream(fd);

          while(endpoint > 0)
          {
              // Every file is read into the one shared buffer at offset intPos, so files are laid
              // end to end in sorted-name order; readlen counts bytes already read from this file.
              // A file that ended early (read returns -1) ends the send with an error.
              len      =  fs.read(intBuf, readlen+intPos, endpoint);
              if (len < 0) throw new IOException(file + ": shorter than " + filelen);
              endpoint -=  len;
              readlen  +=  len;
          }

	  // Advancing by the file's length places the next file directly after this one.
	  intPos = intPos + (int)filelen;
          fd.close();

        }


	/* ------ コード変換　--------*/
        if (datatype.equals("1")) {
          // cdDel works on the first intPos bytes; a nonzero result ends the process.
          PmartCodeChange ccg = new PmartCodeChange() ;
          ret =   ccg.cdDel(intBuf,intPos);

          if(ret != 0) {
            String mes = message.getMessage("E00039");
            cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                      +" (02462165)");
  		  	  if (PmartGetConfiginfo.EXIT01)
		  	  	  System.exit(1);
		  	  else
			  	  System.exit(2);
          }
          // The converter's output buffer and length replace the originals, so the body, its
          // digest and the Content-Length all reflect the converted data.
          intBuf = ccg.outDataBuf;
          intPos = ccg.outDataBufSize;
        }	
	/* ------ コード変換 --------*/

        GetMD5 md5= new GetMD5();

        // The digest is taken over the whole intBuf array and sent as the Content-md5 header.
        String digest = md5.toDigestString(intBuf);

        if (protcol.equals("https"))
        {
          ps = new PmartHttpsSocket(url,host,port,
                                    proxyHost,proxyPort,
                                    timeout,basedir);

          ret = ps.open();
          if (ret != 0)
          {
            return(ret);
          }

          ts  = new DataInputStream(ps.fromServerStream);
          tro = new DataOutputStream(ps.toServerStream);
        }
        else
        {
          // For plain HTTP a proxy is used only when a proxy host is given and the proxy port is
          // nonzero; otherwise the socket connects directly to host and port.
          if(proxyHost != null && proxyPort != 0)
          {
              pm = new PmartHttpSocket(url,
                                     proxyHost,proxyPort,
                                     timeout,basedir);
          }
          else
          {
              pm = new PmartHttpSocket(url,host,port,
                                     timeout,basedir);
          }

          ret = pm.open();
          if (ret != 0)
          {
            // Any nonzero code from open is handed back to the caller unchanged.
            return(ret);
          }

          ts  = new DataInputStream(pm.fromServerStream);
          tro = new DataOutputStream(pm.toServerStream);
        }

        // The body length sent is intPos, the bytes actually filled or converted; errors inside
        // PutRequest end the process instead of returning.
        PutRequest(sequence,sessionID,protcol,AllLen,
                   tsfl_sort,
                   wk_count,tro,filename,
                   url,
                   file_post_dir,userID,passWord,
                   intBuf,intPos,
                   digest);


        // The files move into sndwork after the request is written and before the response is
        // read. If the status is not 201 they stay there, and seqCheck's -20 branch is what moves
        // files from sndwork to sndback.
        ret = new PmartMoveFile().moveFile(tsfl_sort,basedir+File.separator
                                                +"sndwork");
        if (ret == -1)
        {
          String mes = message.getMessage("E00015");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462050)");
          return(-1);
        }

        //サーバからの応答読み込み
        PmartHeaderRead   pmh = new PmartHeaderRead(basedir);

        // -1 is logged as an error; -2 is returned as it is.
        ret = pmh.headerRead(ts);
        if (ret == -1)
        {
          String mes = message.getMessage("E00006");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462060)");
          return(-1);
        }
        else if (ret == -2)
        {
          return(ret);
        }
  
        PmartResultInfo   pmi = new PmartResultInfo(pmh.len,pmh.buffer,basedir);

        // A Content-length header is required, because its value tells bodyRead how much of an
        // error response to read.
        ret = pmi.serachHeaderValue("Content-length");
        if (ret != 0)
        {
          String mes = message.getMessage("E00007");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462070)");

            return(-1);
        }

        // A non-numeric header value throws and ends in the catch with -1.
        int contentLength= Integer.valueOf(pmi.getHeaderValue()).intValue();

        // Only status 201 counts as success; for any other status the response body is read and
        // written to standard output.
        if (!pmi.getStatus().equals("201"))
        {
          String    mes;

          mes = message.getMessage("E00008");
          System.out.println(mes);
          System.out.println(pmi.getStatus());

          pmh.bodyRead(ts,contentLength);

          pps.write(pmh.bodyBuffer,0,pmh.bodyLen);

          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" : "+pmi.getStatus()+" (02462080)");

          return(-1);
        }
        else
        {
          PmartSequenceInfo ff = new PmartSequenceInfo(basedir+File.separator+"etc"
                                                 +File.separator
                                                 +"PmartClient.seq",basedir);

          // The sequence is stored only after a 201, so a failed send leaves the previous stored
          // value.
          ret = ff.setSeqenceNum(filename,sequence);
          if (ret == -1)
          {
            String mes = message.getMessage("E00016");
            cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                      +" (02462090)");

            return(-1);
          }
        }

        PmartFileList   pfl2 = new PmartFileList();

        // sndwork is searched again to pick up every file for this name, including those just
        // moved there, and all of them move to sndback.
        ret = pfl2.searchFileList(basedir+File.separator+"sndwork",
                                  filename);
        if (ret == -1)
        {
          String mes = message.getMessage("E00012");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462095)");

          return(-1);
        }

        Vector                vf;

        vf = pfl2.getFileList();


        //ファイルの移動処理
        ret = new PmartMoveFile().moveFile(vf,
                                           basedir+File.separator
                                          +"sndback");
        if (ret == -1)
        {
          String mes = message.getMessage("E00017");
          cat.error("  [err]  "+filename+"  "+sequence+"  "+mes
                    +" (02462100)");
          return(-1);
        }
    }
    catch (Exception e)
    {
      System.out.println(e);
      cat.error("  [err]  "+filename+"  "+sequence+"  ERROR : "+e
                +" (02462110)");

      return(-1);
    }
    finally
    {
        // A failure while closing returns -1 from the finally block, which replaces whatever the
        // method was about to return.
        try
        {
          if (protcol.equals("https"))
          {
                  if(ps != null){
                 ps.close();
                  }
          }
          else if(pm!= null)
          {
                  pm.close();
          }
        }
        catch (Exception e)
        {
          cat.error("  [err]  "+filename+"  "+sequence+"  ERROR : "+e
                    +" (02462120)");
          return(-1);
        }
    }

    return(0);
  }

  //PUTリクエスト送信処理
  static void PutRequest(String  sequence   ,
                         String  sessionID  ,
                         String  protcol    ,
                         int     total_len  ,
                         Vector  vf         ,
                         int     file_count ,
                         DataOutputStream tro,

                         String  filename   ,
                         String  url        ,
                         String  file_post_dir ,
                         String  userID     ,
                         String  passWord   ,
                         byte [] body       ,
                         int  fileLength,
                         String digest
                        )

  {
    // Writes one PUT request with \n line endings: the request line, type, length, digest, two
    // cookies, an optional proxy header and the credentials, followed by the body. The path is
    // accessPath, file_post_dir, filename and sequence; for example "/pm", "snd", "A" and
    // "00000120" give "/pmsnd/A/00000120", since no slash is inserted before file_post_dir.
    Category cat = Category.getInstance(PmartSndSnd.class.getName());
    PropertyConfigurator.configure(basedir
                                   +File.separator+"etc"
                                   +File.separator+"PmartClient.properties");
    new PmartMessage(basedir+File.separator+"etc");

    try
    {
        String                    dat;
        StringBuffer              send;
        PmartUsrAuthEncode UsrAuth =
                        new PmartUsrAuthEncode(basedir);

        // The user ID and password are encoded by PmartUsrAuthEncode and sent in the Basic
        // credentials header.
        UsrAuth.setAuthEncode(userID,passWord);

        String authEncode = UsrAuth.getAuthEncode();

        String accessPath;
        // For https the path part of url is used as the request path; for http the whole
        // value is sent, which suits a request made through a proxy.
        if (protcol.equals("https"))
        {
                 URL u;
                 u = new URL(url);
                 accessPath=u.getFile();
        }
        else
        {
                 accessPath=url;
        }

        dat = accessPath + file_post_dir + "/" + filename + "/" + sequence;

        tro.writeBytes("PUT " + dat + " HTTP/1.0\n");
        tro.writeBytes("Content-Type: application/octet-stream\n");

        send = new StringBuffer
               ("Content-Length: "+fileLength+"\n");

        tro.writeBytes(send.toString());

        send = new StringBuffer
               ("Content-md5: "+digest+"\n");

        tro.writeBytes(send.toString());



       // The session cookie is scoped to accessPath; the sequence cookie below is scoped to the
       // full path without the sequence.
       send = new StringBuffer("Cookie: sessionID="+sessionID+";path="
                                                       +accessPath+"\n");

        tro.writeBytes(send.toString());

       send = new StringBuffer("Cookie: sequence="+sequence+";path="
                                                      +accessPath+"/"+file_post_dir
                                                      +"/"+filename
                                                       +"\n");

        tro.writeBytes(send.toString());

        // Any proxy header must be written here, before the credentials line, because that line
        // ends the header block.
        PmartProxyAuth.setProxyAuthHeader(tro,protcol);

        // The extra \n produces the blank line that ends the headers, so any new header has to be
        // written before this one.
        send = new StringBuffer ("Authentication: Basic "+authEncode+"\n\n");

        tro.writeBytes(send.toString());

        // The whole body is written, even when fileLength is smaller.
        tro.write(body);
  
        tro.flush();     
    }
    catch (Exception e)
    {
      System.out.println(e);
      cat.error("  [err]  "+filename+"  "+sequence+"  ERROR : "+e
                +" (02462170)");
      // A write failure ends the process, so PutData never sees an error from this method.
      if (PmartGetConfiginfo.EXIT01)
	      System.exit(1);
      else
	      System.exit(2);
    }

    return;
  }

  public  int getDataSize()
  {

    // Gives the total computed by the last PutData run on this instance, or 0 if that step was not
    // reached.
    return(AllLen);

  }

    

}
