/*
 * Opens a plain TCP connection to the configured host and port, optionally with a read timeout.
 * The socket's input and output streams are exposed through public fields for callers to read and
 * write, and close later shuts both. open returns 0 on success, -2 on timeout and -1 on other
 * failures, logging with log4j configured from etc/PmartClient.properties under basedir.
 */
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 *<p>Description: HTTP通信ソケットクラス</p>
 */
public class PmartHttpSocket {

    private String _url;
    private String _host;
    private int    _port;
    private String _sttimeout;
    private String basedir;

    // Stream Name;
    public InputStream  fromServerStream = null;
    /**
     * Both streams stay null until open succeeds, so close before open only reconfigures logging.
     */
    public OutputStream toServerStream  = null;

    // LOGﾌｧｲﾙ出力用 ﾃﾞｨﾚｰﾀ名
    Category    cat = Category.getInstance(PmartHttpSocket.class.getName());

   /**
    *
    * Constructor
    */
    PmartHttpSocket(String url, String host, int port, String sttimeout, String basedir){
        super();
        _url  = url;
        _host = host;
        _port = port;
        _sttimeout = sttimeout;
        this.basedir = basedir;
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

        PropertyConfigurator.configure(basedir + File.separator + "etc" + File.separator + "PmartClient.properties");

        try{

            // Each stream is closed only if open set it; closing either stream of a socket also
            // closes the socket.
            if(fromServerStream != null){
                 fromServerStream.close();
            }

            if(toServerStream != null){
               toServerStream.close();
            }
        } catch(Exception e){
            cat.error( "  [err]                      ERROR : " + e + " (" + "02456020" + ")");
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
        PropertyConfigurator.configure(basedir + File.separator + "etc" + File.separator + "PmartClient.properties");
        PmartMessage msg = new PmartMessage(basedir + File.separator + "etc");
            try {

                Socket sock = new Socket(_host,_port);

                if (_sttimeout != null) {
                    // The timeout string is in minutes and is converted to milliseconds, e.g. "5"
                    // gives 5 * 60 * 1000 = 300000. A non-numeric value throws
                    // NumberFormatException and open returns -1; a null value leaves reads without
                    // a timeout.
                    sock.setSoTimeout(Integer.valueOf(_sttimeout).intValue() * 60 * 1000);
                }

                //通信回線用のストリームを取得
                fromServerStream  = sock.getInputStream();
                toServerStream    = sock.getOutputStream();

                return 0;
            } catch (InterruptedIOException e) {
                String errmsg = msg.getMessage("E00029");
                // A timeout maps to -2 so callers can tell it apart from other failures, which
                // give -1.
                cat.error( "  [err]                      ERROR : " + e + " (" + "02456030" + ")");
                return -2;
            } catch (Exception e) {
                cat.error( "  [err]                      ERROR : " + e + " (" + "02456010" + ")");
                return -1;
            }

    }
}
