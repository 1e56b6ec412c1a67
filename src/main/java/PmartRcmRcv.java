/*
 * Downloads one named item from a server over plain HTTP or HTTPS and saves it under basedir/rcm.
 * GetData opens a socket through PmartHttpSocket or PmartHttpsSocket and writes a GET request with
 * auth headers by hand. It reads the response header with PmartHeaderRead, takes Content-length
 * and Content-md5 from it through PmartResultInfo, then reads the body. The body's MD5 is checked
 * against the header, the body is optionally converted by PmartCodeChange, written to a
 * dot-prefixed temporary file and then renamed to its final name. The header's length is kept in a
 * field so getDataSize can report it after a call.
 */
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Security;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * ミドルウエア構成管理クライアントオブジェクトデータ受信
 *
 */
public class PmartRcmRcv {

    Category cat = Category.getInstance(PmartRcmRcv.class.getName());
    /**
     * Set from the Content-length header during GetData and read by getDataSize; it keeps the
     * previous call's value when a later call returns before that header is parsed, and is 0
     * before any call.
     */
    private int ContentLen;

    //ホームパラメータ
    private String basedir;
    /**
     * The value "1" sends the body through PmartCodeChange before it is written; any other value
     * writes the received bytes unchanged.
     */
    private String datatype;

    /**
     * Only stores the two values; no socket or file work happens until GetData.
     */
    PmartRcmRcv(String basedir, String datatype){
        this.basedir = basedir;
        this.datatype = datatype;
    }

    /*****************************************************************************/
    /* GetData():                                                                */
    /*  1)データ受信処理                                                         */
    /*    ・名称を指定して、サーバからデータを受信し、ファイルに保存             */
    /*                                                                           */
    /*****************************************************************************/
    public int GetData(String name, String url, String usrPath, String host, int port, String userId, String password, String suffix, String protocol, String ProxyHost, int ProxyPort, String timeout){
        // 0 means success, -1 marks failures logged in this method, and other nonzero values from
        // open() or headerRead (such as -2) are passed back unchanged.
        int retCode = 0;
        PmartHttpSocket  httpSocket = null;
        PmartHttpsSocket httpsSocket = null;

        //Logオブジェクト
        PropertyConfigurator.configure(basedir + File.separator + "etc" + File.separator + "PmartClient.properties");

        try{

            // 標準出力オープン
            OutputStream out = System.out;
            // Never changed, so the request always announces an empty body with Content-Length 0.
            int conlen = 0;

            DataInputStream  dis;
            DataOutputStream  dos;

            /****************************************************************/
            /* [1] プロパティーオブジェクト生成                             */
            /****************************************************************/
            PmartMessage message = new PmartMessage(basedir + File.separator + "etc");

            /*****************************************************************/
            /* [2] httpオブジェクトインスタンス生成                          */
            /*****************************************************************/
            if ( protocol.equals("https") ) {

                // Registers the JSSE provider and its URL handler package before the HTTPS socket
                // is built; both are process-wide settings and are applied again on each https
                // call.
                Security.addProvider(new Provider());
                System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

                httpsSocket = new PmartHttpsSocket(url, host, port, ProxyHost, ProxyPort, timeout, basedir);

                // ソケットオープン
                retCode = httpsSocket.open();
                // The socket field is already assigned here, so the finally block still closes it
                // on this early return.
                if(retCode != 0){
                    return retCode;
                }

                // 送受信ストリーム生成
                dis = new DataInputStream(httpsSocket.fromServerStream);
                dos = new DataOutputStream(httpsSocket.toServerStream);

            }
            else {

                // A proxy is used only when ProxyHost is non-null and ProxyPort is nonzero;
                // otherwise the connection goes straight to host and port.
                if ((ProxyHost != null) && (ProxyPort != 0)) {
                    httpSocket = new PmartHttpSocket(url, ProxyHost, ProxyPort, timeout, basedir);
                } else {
                    httpSocket = new PmartHttpSocket(url, host, port, timeout, basedir);
                }

                // ソケットオープン
                retCode = httpSocket.open();
                if(retCode != 0){
                    return retCode;
                }

                // 送受信ストリーム生成
                dis = new DataInputStream(httpSocket.fromServerStream);
                dos = new DataOutputStream(httpSocket.toServerStream);
            }
            /*****************************************************************/
            /* [3] ヘッダーに送信する URLファイルを得る                      */
            /*****************************************************************/
            URL u = new URL(url);
            String urlFile = u.getFile();

            /*****************************************************************/
            /* [4] 認証情報編集                                              */
            /*****************************************************************/
            PmartUsrAuthEncode usrAuthEncode = new PmartUsrAuthEncode(basedir);
            usrAuthEncode.setAuthEncode(userId, password);
            String authStr = usrAuthEncode.getAuthEncode();

            /*****************************************************************/
            /* [6] サーバーに要求情報を送信                                  */
            /*****************************************************************/
            if ( protocol.equals("https") ) {
                dos.writeBytes("GET " + urlFile + usrPath + "/" + name + "/" + suffix + "  HTTP/1.0\n");
            } else {
                dos.writeBytes("GET " + url + usrPath + "/" + name + "/" + suffix + "  HTTP/1.0\n");
            }
            dos.writeBytes("Content-Type: application/octet-stream\n");
            dos.writeBytes("Content-Length: " + conlen + "\n");
            // The proxy header goes before the Authentication line, because the blank line after
            // Authentication ends the request header and must stay last.
            PmartProxyAuth.setProxyAuthHeader(dos, protocol);
            dos.writeBytes("Authentication: Basic " + authStr + "\n\n");
            dos.flush();

            /*****************************************************************/
            /* ヘッダ入力                                                    */
            /*****************************************************************/
            PmartHeaderRead headerRead = new PmartHeaderRead(basedir);
            retCode = headerRead.headerRead(dis);

            // -1 is a header read failure and is logged here; -2 is returned without a log entry.
            if(retCode == -1){
                //ヘッダ受信失敗
                String msg = message.getMessage("E00006");
                cat.error("  [err]  " + name + "  " + suffix + "  " + msg + " (0245A010)");
                retCode = -1;
                return retCode;
            }
            if(retCode == -2){

                return retCode;
            }

            //受信したヘッダ部を解析
            PmartResultInfo receiveHeaderInfo = new PmartResultInfo(headerRead.len, headerRead.buffer, basedir);

            //ヘッダCONTENT-LENGTH
            if(receiveHeaderInfo.serachHeaderValue("Content-length") != 0){
                // Any nonzero result from the Content-length search counts as missing.
                String msg = message.getMessage("E00007");
                cat.error("  [err]  " + name + "  " + suffix + "  " + msg + " (0245A020)");
                retCode = -1;
                return retCode;
            }
            // getHeaderValue returns the value from the latest search. A non-numeric value throws
            // NumberFormatException, which the catch below turns into process exit.
            ContentLen = Integer.valueOf(receiveHeaderInfo.getHeaderValue()).intValue();

            //ヘッダMD5
            if(receiveHeaderInfo.serachHeaderValue("Content-md5") == -1){
                // For Content-md5 only -1 counts as a failure, unlike the Content-length check
                // above, which rejects any nonzero result.
                String msg = message.getMessage("E00027");
                cat.error("  [err]  " + name + "  " + suffix + "  " + msg + " (0245A030)");
                retCode = -1;
                return retCode;
            }
            String md5Str = receiveHeaderInfo.getHeaderValue();

            /****************************************************************/
            /* [7] 受信処理                                                 */
            /****************************************************************/
            if ( !receiveHeaderInfo.getStatus().equals("200") ){

                // On a non-200 status the body is still read for ContentLen bytes and copied to
                // standard output, nothing is written to disk, and -1 is returned.
                System.out.println("error " + receiveHeaderInfo.getStatus());
                headerRead.bodyRead(dis, ContentLen);

                // データ出力
                out.write(headerRead.bodyBuffer, 0, headerRead.bodyLen);
                retCode = -1;
                return retCode;
            }

            /*  ファイルダウンロード時 */
            headerRead.bodyRead(dis, ContentLen);

            // データ出力
            String TmpFile = basedir + File.separator + "rcm" + File.separator + "." + name + suffix;

            // The body is first written as basedir/rcm/.cfg.txt for name "cfg" and suffix ".txt",
            // and is renamed to basedir/rcm/cfg.txt only after the whole write succeeds.
            System.out.println(TmpFile + " receiving ...");

            // ファイルに出力
            FileOutputStream fos = new FileOutputStream(TmpFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            //ＭＤ５の整合性をチェックする
            GetMD5 md5;
            md5 = new GetMD5();
            // The digest is taken on the raw received body before any code conversion, so the
            // server's Content-md5 must describe the unconverted bytes.
            String md5StrTmp = md5.toDigestString(headerRead.bodyBuffer);

            if(!md5StrTmp.equals(md5Str)){

                String msg = message.getMessage("E00028");
                cat.error("  [err]  " + name + "  " + suffix + "  " + msg + " (0245A040)");
                bos.close();
                retCode = -1;
                return retCode;
            }

            /*
            * テキストファイルの場合
            * cdChangeを呼び出し、コード変換を行う
            */
            if(datatype.equals("1")){
                // On success the converted buffer and its size replace the body, so the write
                // below outputs the converted data.
                PmartCodeChange cdChange = new PmartCodeChange();
                if(cdChange.cdAdd(headerRead.bodyBuffer, headerRead.bodyLen) != 0){
                    String msg = message.getMessage("E00039");
                    cat.error("  [err]  " + name + "  " + suffix + "  " + msg + " (0245A042)");
                    bos.close();
                    retCode = -1;
                    return retCode;
                }
                headerRead.bodyBuffer = cdChange.outDataBuf;
                headerRead.bodyLen = cdChange.outDataBufSize;
            }

            // Writes exactly bodyLen bytes of the (possibly converted) buffer.
            bos.write(headerRead.bodyBuffer, 0, headerRead.bodyLen);
            bos.flush();
            bos.close();

            File beforeTmpFileF = new File(TmpFile);
            String afterTmpFile = basedir + File.separator + "rcm" + File.separator + name + suffix;
            File afterTmpFileF = new File(afterTmpFile);

            // renameTo reports failure by returning false rather than throwing, so the failure is
            // logged with both paths and -1 is returned.
            if(!beforeTmpFileF.renameTo(afterTmpFileF)){
                String msg = message.getMessage("E00040");
                System.out.println(msg + " " + TmpFile + " to " + afterTmpFile);
                cat.error("  [err]  " + name + "  " + suffix + "  " + msg + " (0245A038)");
                retCode = -1;
                return retCode;
            }

            // Logs the combined file name, the suffix and the Content-length value from the
            // header.
            cat.info("  [rcm]  " + name + suffix + "  " + suffix + "  " + ContentLen);


        }catch(Exception exc){

            // Any exception ends the whole JVM, with exit code 1 when PmartGetConfiginfo.EXIT01 is
            // true and 2 otherwise; System.exit does not return, so neither the finally block nor
            // the final return runs on this path.
            System.out.println(exc);
            cat.error("  [err]  " + name + "  " + suffix + "  ERROR : " + exc + " (0245A050)");
            if(PmartGetConfiginfo.EXIT01){
                System.exit(1);
            }else{
                System.exit(2);
            }

        }finally{
            // The protocol test matches the one used to open the socket. Close errors are only
            // logged and do not change the value returned.
            try{
                if(protocol.equals ("https")){
                    if (httpsSocket != null){
                        // ソケットクローズ
                        httpsSocket.close();
                    }
                } else {
                    if (httpSocket != null) {
                        // ソケットクローズ
                        httpSocket.close();
                    }
                }
            }catch(Exception exc){
                cat.error("  [err]  " + name + "  " + suffix + "  ERROR : " + exc + " (0245A060)");
            }
        }  // End of try-catch

        // Reached only when every step succeeded; each early return above still runs the finally
        // block first.
        return 0;
    }

    /**
     * Returns the Content-length from the most recently parsed response header.
     */
    public int getDataSize(){
        return this.ContentLen;
    }
}
