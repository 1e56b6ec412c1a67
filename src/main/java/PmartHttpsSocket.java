/*
 * Opens a TLS connection to host and port, either directly or through an HTTP proxy tunnel, and
 * exposes the socket's streams in public fields for callers to use. With a proxy, open first
 * connects a plain socket to the proxy, sends a CONNECT request in doTunnelHandshake and checks
 * the reply, then layers the TLS socket over that tunnel; without one it connects straight to the
 * host. Host name checking is enabled and the TLS handshake is started inside open, so certificate
 * or protocol failures show up there as -1 and timeouts as -2.
 */
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 *<p>Description: HTTPS通信ソケットクラス</p>
 */
public class PmartHttpsSocket {

    private String _url;
    private String _host;
    private int    _port;
    private String _proxyHost;
    private int    _proxyPort;
    /**
     * The plain proxy connection that the TLS socket is layered over; set only when a proxy is
     * configured.
     */
    private Socket _tunnel;
    private SSLSocket _socket;
    /**
     * Proxy address read back from the system properties in open; it is also quoted in the tunnel
     * error message.
     */
    private String _tunnelHost;
    private int    _tunnelPort;
    private String _sttimeout;

    //---properties file dir name---
    private String basedir;
    private String propertiesdir;

    // Stream Name;
    public InputStream  fromServerStream = null;
    public OutputStream toServerStream  = null;

    // LOGﾌｧｲﾙ出力用 ﾃﾞｨﾚｰﾀ名
    Category    cat = Category.getInstance(PmartHttpsSocket.class.getName());

   /**
    *
    * <p>Description: コンストラクター</p>
    *
    * @params  url
    * @params  host
    * @params  port
    * @params  proxyHost
    * @params  proxyPort
    * @params  sttimeout
    * @params  basedir
    */
    PmartHttpsSocket(String url, String host, int port, String proxyHost, int proxyPort, String sttimeout, String basedir){
        super();
        _url  = url;
        _host = host;
        _port = port;
        _proxyHost = proxyHost;
        _proxyPort = proxyPort;
        _sttimeout = sttimeout;
        this.basedir = basedir;
        propertiesdir = this.basedir
            + File.separator
            + "etc"
            + File.separator
            + "PmartClient.properties";
    }

   /**
    * @params  class名
    * @return  class
    */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

   /**
    *
    * <p>Description: ストリームをクローズする</p>
    */
   public void close(){

        PropertyConfigurator.configure(propertiesdir);

        try{

            if(fromServerStream != null){
               fromServerStream.close();
            }

            if(toServerStream != null){
               toServerStream.close();
            }
        } catch(Exception e){
            cat.error( "  [err]                      ERROR : " + e + " (" + "02457020" + ")");
        }
    }

   /**
    *
    * <p>Description: トンネル処理</p>
    *
    * @params  socket
    * @params  host
    * @params  port
    */
    private void doTunnelHandshake(Socket tunnel, String host, int port)
    throws IOException {

        OutputStream out = tunnel.getOutputStream();
        // Builds the CONNECT request with a User-Agent header; every line ends in a bare LF.
        String msg = "CONNECT "
                      + host
                      + ":"
                      + _port
                      + " HTTP/1.0\n"
                      + "User-Agent: "
                      + HttpURLConnection.userAgent
                      + "\n";

        // The Proxy-Authorization line, if any, comes from PmartProxyAuth and already ends in LF,
        // so it needs no extra line break here.
        String defaultAut = PmartProxyAuth.getProxyAuthHeader();
        if (defaultAut != null) {
            msg = msg
                      + defaultAut;
        }

        // This final LF leaves an empty line, which ends the request header block.
        msg = msg + "\n";

        byte b[];
        try {
            // If this charset name is not supported, the platform default charset is used instead.
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            b = msg.getBytes();
        }
        out.write(b);
        out.flush();

        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;

        InputStream in = tunnel.getInputStream();
        boolean error = false;

        // Reads the reply one byte at a time until two LFs follow each other with only CRs between
        // them, which marks the end of the proxy's headers. A CR never resets the counter, so both
        // CRLF CRLF and LF LF end the loop.
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                // After the first LF the status line is complete; later header bytes are read but
                // not kept.
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                // At most the first 200 bytes of the status line are kept; a longer line is cut.
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }

        // The check ignores case and matches anywhere in the status line, so "HTTP/1.0 200
        // Connection established" passes. Any other status throws, which open reports as -1.
        if (replyStr.toLowerCase().indexOf("200 connection established")==-1) {

            throw new IOException("Unable to tunnel through "
                                + _tunnelHost
                                + ":"
                                + _tunnelPort
                                + ".  Proxy returns \""
                                + replyStr
                                + "\"");
        }

    }

   /**
    *
    * <p>Description: 通信接続処理</p>
    *
    *<p>1-1.プロパティファイルを読み込む。</p>
    *
    *<p>1-2.ソケット接続を行う。</p>
    *
    * @return  0 : 正常、 -1  : 異常、 -2 : タイムアウト
    */
    public int open() {
        PropertyConfigurator.configure(propertiesdir);

        PmartMessage msg = new PmartMessage(basedir + File.separator + "etc");

        try {
            // Registers the security provider and the protocol handler package on every call; both
            // are process-wide settings.
            Security.addProvider( new Provider());
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

            // Proxy経由の場合のみ
            if (_proxyHost != null && _proxyPort != 0 ) {
               // These proxy settings are JVM-wide system properties and are read straight back
               // below.
               System.setProperty("https.proxyHost", _proxyHost);
               System.setProperty("https.proxyPort", new Integer(_proxyPort).toString());
            }

            SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();

            // Proxy経由の場合のみ
            if (_proxyHost != null && _proxyPort != 0 ) {
                // The proxy address is taken from the properties just set, so it matches
                // _proxyHost and _proxyPort.
                _tunnelHost = System.getProperty("https.proxyHost");
                _tunnelPort = Integer.getInteger("https.proxyPort");

                _tunnel  = new Socket(_tunnelHost, _tunnelPort);

                if (_sttimeout != null) {
                    int timeOut;
                    timeOut = Integer.valueOf(_sttimeout).intValue() * 60 * 1000;
                    // The proxy socket gets the same minute-based timeout, so a proxy that does
                    // not answer the CONNECT raises InterruptedIOException and open returns -2.
                    _tunnel.setSoTimeout(timeOut);
                }

                doTunnelHandshake(_tunnel, _host, _port);
            }

            // Proxy経由の場合のみ
            if (_proxyHost != null && _proxyPort != 0) {
                // With autoClose true, closing the TLS socket also closes the tunnel socket
                // beneath it; host and port name the peer for the TLS session.
                _socket = (SSLSocket) factory.createSocket(_tunnel, _host, _port, true);
            } else {
                _socket = (SSLSocket) factory.createSocket(_host, _port);
            }

            // The server's certificate must be issued for _host, as HTTPS requires.
            SSLParameters sslParams = _socket.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            _socket.setSSLParameters(sslParams);

            if (_sttimeout != null) {
                int timeOut;
                timeOut = Integer.valueOf(_sttimeout).intValue() * 60 * 1000;
                // The timeout is given in minutes and converted to milliseconds, e.g. "2" gives
                // 120000; a null value leaves reads without a timeout.
                _socket.setSoTimeout(timeOut);
            }

            //通信回線用のストリームを取得
            fromServerStream = _socket.getInputStream();
            toServerStream   = _socket.getOutputStream();
            // Starting the handshake here, rather than on the first read or write, makes open
            // itself fail when the certificate or host name check fails.
            _socket.startHandshake();

            return 0;
        } catch (InterruptedIOException e) {
            String errmsg = msg.getMessage("E00029");
            cat.error( "  [err]                      ERROR : " + e + " (" + "02457030" + ")");
            return -2;
        }catch (Exception e) {
            cat.error( "  [err]                      ERROR : " + e + " (" + "02457010" + ")");
            return -1;
        }
    }
}
