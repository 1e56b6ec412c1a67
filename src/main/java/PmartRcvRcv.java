/*
 * Downloads one file from a server over plain HTTP (directly or through a proxy) or over HTTPS. It
 * writes a hand-built HTTP/1.0 GET with session and sequence cookies and Basic credentials, then
 * reads the headers and body through helper classes. The response must carry Content-length and
 * Content-md5 headers and status 200, and the body's MD5 must match before the file is saved under
 * basedir/rcv. The saved path is kept in the static FILENAME and the declared length in
 * ContentLen, which getDataSize reads back after GetData.
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class PmartRcvRcv {

    Category cat = Category.getInstance(PmartRcvRcv.class.getName());

    /**
     * Holds the Content-length of the last response parsed by GetData; it stays at its previous
     * value if a call fails earlier.
     */
    private int ContentLen;
    // ホームディレクトリ(フルパス)
    private String basedir;
    // データタイプ
    private String datatype;
    // 受信ファイル名(フルパス)
    public static String FILENAME;

//--------------------------------------------------------------------------
    /**
     * @param basedir ホームディレクトリ(フルパス)
     */
     PmartRcvRcv(String basedir, String datatype ) {
	// Nothing is checked here; a null datatype only fails later, when GetData compares it with
	// "1".
	this.basedir = basedir;
	this.datatype = datatype;
    }

//--------------------------------------------------------------------------
    /** ファイル受信
     * @param dest 宛先
     * @param url ベースURI
     * @param path リクエストURLのContext RootからファイルのベースディレクトリまでのURLパス
     * @param host 接続先サーバ(IPアドレス)
     * @param port 接続先ポート番号
     * @param auth 利用者認証ID
     * @param pwd 利用者認証パスワード
     * @param sequence シーケンス番号(6桁)
     * @param sessionId セッションID
     * @param scheme スキーム(http, https)
     * @param proxyHost プロキシサーバ ホスト名(IPアドレス)
     * @param proxyPort プロキシサーバ ポート番号
     * @param timeout タイムアウト(分)
     * @return ステータスコード<br>
     * 　　　　　<ul>
     * 　　　　　<li>　　正常終了の場合、0を返す
     * 　　　　　<li>　　異常終了の場合、負の値またはソケット接続のエラーコードを返す
     * 　　　　　</ul>
     */
    public int GetData( String dest, String url, String path, String host,
	    int port, String auth, String pwd, String sequence, String sessionId,
	    String scheme, String proxyHost, int proxyPort, String timeout ) {

	FileOutputStream fp;
	DataInputStream dataInputStream = null;
	DataOutputStream dataOutputStream = null;
	BufferedOutputStream bos;
	// Bodies of non-200 responses are copied to standard output through this stream.
	OutputStream os = System.out;
	PmartHttpSocket smartClientHttpSocket = null;
	PmartHttpsSocket smartClientHttpsSocket = null;

	// Logging configuration is reloaded from etc/PmartClient.properties on every call.
	PropertyConfigurator.configure(basedir+File.separator+"etc"+File.separator+"PmartClient.properties");
	PmartMessage pmartmessage = new PmartMessage(basedir+File.separator+"etc");
	try {
	    if ( scheme.equals("https") ) {
		smartClientHttpsSocket = new PmartHttpsSocket( url, host,
			port, proxyHost, proxyPort, timeout, basedir );

		// A nonzero open status is returned to the caller unchanged, and the finally block still
		// closes the socket.
		int openStatus = smartClientHttpsSocket.open();
		if ( openStatus==0 ) {
		    dataInputStream = new DataInputStream(
			smartClientHttpsSocket.fromServerStream );

		    dataOutputStream = new DataOutputStream(
			smartClientHttpsSocket.toServerStream );

		} else {

		    return( openStatus );
		}
	    } else {
		// The proxy is used for HTTP only when both the proxy host and port are set; for HTTPS the
		// proxy settings always go to the socket constructor.
		if (proxyHost != null && proxyPort != 0) {
		    smartClientHttpSocket = new PmartHttpSocket( url,
			proxyHost, proxyPort, timeout, basedir );
		} else {
		    smartClientHttpSocket = new PmartHttpSocket( url,
			host, port, timeout, basedir );
   		}
		// ソケット接続
		int openStatus = smartClientHttpSocket.open();
		if ( openStatus==0 ) {
		    dataInputStream = new DataInputStream(
			smartClientHttpSocket.fromServerStream );
		    dataOutputStream = new DataOutputStream(
			smartClientHttpSocket.toServerStream );
		} else {
		    return( openStatus );
	       }
	    }

	    URL u = new URL( url );
	    String contextpath = u.getFile();
	    PmartUsrAuthEncode pmartusrauthencode = new PmartUsrAuthEncode( basedir );
	    pmartusrauthencode.setAuthEncode( auth, pwd );
	    String encodeaz = pmartusrauthencode.getAuthEncode();

	    String strbuf = null;
	    if ( scheme.equals("https") ) {
		strbuf = "GET " + contextpath + path
		    + "/" +  dest + "/" + sequence
		    + "  HTTP/1.0" + "\n";
	    } else {
		strbuf = "GET " + url + path
		    + "/" +  dest + "/" + sequence
		    + "  HTTP/1.0" + "\n";
	    }
	    // Each header line ends with "\n", and the extra "\n" after the Authentication line ends
	    // the header block, so any header must be written before that line.
	    dataOutputStream.writeBytes( strbuf );
	    dataOutputStream.writeBytes(
		"Content-Type: application/octet-stream" + "\n" );
	    dataOutputStream.writeBytes( "Content-Length: " + "0" +"\n" );
	    dataOutputStream.writeBytes( "Cookie: " + "sessionID="
		+ sessionId + ";path=" + url + "\n" );
	    String strptreq = "Cookie: " + "sequence=" + sequence
		+ ";path=" + url + "/" + path + "/" + dest + "\n";
	    dataOutputStream.writeBytes( strptreq );
	    // The proxy header must go here, before the Authentication line that closes the headers.
	    PmartProxyAuth.setProxyAuthHeader(dataOutputStream, scheme);

	    dataOutputStream.writeBytes( "Authentication: Basic "
		+ encodeaz + "\n\n" );
	    dataOutputStream.flush();
	    PmartHeaderRead pmartheaderread = null;
	    pmartheaderread = new PmartHeaderRead(basedir);
	    // A result of -1 is logged with E00006 before returning, while -2 is returned without
	    // logging.
	    int returnCode = pmartheaderread.headerRead( dataInputStream );
	    if (returnCode == -1) {
		String message = pmartmessage.getMessage("E00006");
		cat.error("  [err]  "+dest+"  "+sequence+"  "+message+" (0245C010)");
		return( -1 );
	    } else if (returnCode == -2) {
		return( -2 );
	    }

	    PmartResultInfo pmartresultinfo = new PmartResultInfo(
		pmartheaderread.len, pmartheaderread.buffer, basedir );
	    // データ数のヘッダ情報取り出し
	    int status = pmartresultinfo.serachHeaderValue( "Content-length" );
	    if ( status != 0) {
		String message = pmartmessage.getMessage("E00007");
		cat.error("  [err]  "+dest+"  "+sequence+"  "+message+" (0245C020)");
		return( -1 );
	    }
	    // A non-numeric length throws NumberFormatException, which is an IllegalArgumentException,
	    // so it lands in the first catch and exits the process.
	    ContentLen = Integer.valueOf( pmartresultinfo.getHeaderValue() )
		.intValue();
	    status = pmartresultinfo.serachHeaderValue( "Content-md5" );
            // Only -1 counts as a missing MD5 here, whereas any nonzero status failed the
            // Content-length lookup.
            if ( status == -1) {
		String message = pmartmessage.getMessage("E00027");
		cat.error("  [err]  "+dest+"  "+sequence+"  "+message+" (0245C030)");
		return( -1 );
	    }
	    String header_md5 = pmartresultinfo.getHeaderValue();

	    // ステータスが200ＯＫ以外の場合
	    if ( !pmartresultinfo.getStatus().equals("200")) {
		String message = pmartmessage.getMessage("E00008");
		System.out.println( message );
		System.out.println( pmartresultinfo.getStatus() );
		pmartheaderread.bodyRead( dataInputStream, ContentLen );
		os.write( pmartheaderread.bodyBuffer, 0, pmartheaderread.bodyLen );
		cat.error("  [err]  "+dest+"  "+sequence+"  "+message+" : "+pmartresultinfo.getStatus()+" (0245C040)");
		return( -1 );
	    }

	    // Builds a dot-prefixed name, e.g. basedir /home/p, dest A, sequence 000001 gives
	    // /home/p/rcv/.A000001.
	    String fs_tmp = basedir + File.separator+ "rcv" + File.separator + "."
			+ dest + sequence;
	    FILENAME = fs_tmp;
	    System.out.println(fs_tmp+" receiving ...");
	    // ファイルの保存

	    pmartheaderread.bodyRead( dataInputStream, ContentLen );
	    // The file is created before the MD5 check, so a mismatch or a conversion failure leaves
	    // an empty file at this path.
	    fp = new FileOutputStream( fs_tmp );
	    //バイトデータごとのバッファクラスを生成
	    bos = new BufferedOutputStream( fp );
	    // 受信データのMD5を算出
	    GetMD5 getmd5 = new GetMD5();
	    String body_md5 = getmd5.toDigestString(pmartheaderread.bodyBuffer);
	    if (!body_md5.equals(header_md5)) {
		String message = pmartmessage.getMessage("E00028");
		cat.error("  [err]  "+dest+"  "+sequence+"  "+message+" (0245C050)");
		bos.close();
		return( -1 );
	    }
	    // datatype=1の場合
	    if (datatype.equals("1")) {
		PmartCodeChange pmartcodechange = new PmartCodeChange();
		int cdstatus = pmartcodechange.cdAdd( pmartheaderread.bodyBuffer, pmartheaderread.bodyLen );

		if ( cdstatus != 0) {
		    String message = pmartmessage.getMessage("E00039");
		    cat.error("  [err]  "+dest+"  "+sequence+"  "+message+" (0245C051)");
		    bos.close();
		    return( -1 );
		}
		pmartheaderread.bodyBuffer = pmartcodechange.outDataBuf;
		pmartheaderread.bodyLen = pmartcodechange.outDataBufSize;
	    }
	    // A zero-length body still leaves an empty file behind.
	    if (pmartheaderread.bodyLen > 0) {
		bos.write( pmartheaderread.bodyBuffer, 0, pmartheaderread.bodyLen );
	    }
	    bos.flush();
	    bos.close();

	} catch (IllegalArgumentException e) {
	    System.out.println(e);
	    String message = pmartmessage.getMessage("I00001");
	    System.out.println( message );
	    cat.error("  [err]  "+dest+"  "+sequence+"  ERROR : "+e+" (0245C060)");
	    if (PmartGetConfiginfo.EXIT01) {
                 System.exit(1);
            } else
                 System.exit(2);
	} catch (Exception e) {
	    System.out.println( e );
	    cat.error("  [err]  "+dest+"  "+sequence+"  ERROR : "+e+" (0245C070)");
	    if (PmartGetConfiginfo.EXIT01) {
                 System.exit(1);
            } else
                 System.exit(2);
	} finally {
            // Closes whichever socket was created, including after the early returns; close errors
            // are only logged.
            try {
                if ( scheme.equals("https") ) {
		    if (smartClientHttpsSocket != null) {
                    	smartClientHttpsSocket.close();
		    }
		} else {
		    if (smartClientHttpSocket != null) {
                    	smartClientHttpSocket.close();
		    }
		}
            } catch (Exception e) {
		cat.error("  [err]  "+dest+"  "+sequence+"  "+"ERROR : "+e+" (0245C080)");
	    }
	}
	// Reached only after the file has been written, so 0 means success.
	return( 0 );
    }
	// getter method
	public int getDataSize() {
	    // Not reset between calls, so this can still hold an older length if the last call failed
	    // before parsing headers.
	    return ContentLen;
	}
}
