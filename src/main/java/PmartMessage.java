/*
 * Looks up message texts by ID in MSGFILE.txt under the given etc directory, a
 * java.util.Properties file that getMessage reloads on each call so edits take effect at once.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 *<p>Description: メッセージID取得Classクラス</p>
 */
public class PmartMessage {

    // LOGﾌｧｲﾙ出力用 ﾃﾞｨﾚｰﾀ名
    Category    cat = Category.getInstance(PmartMessage.class.getName());

    public static String etcdir;
    public static String MSGFILE = null;

    // コンストラクター
    PmartMessage(String etcdir){
        this.etcdir = etcdir;
        // These fields are static, so each construction sets the directory and file for every
        // instance, and the last directory passed wins.
        this.MSGFILE = this.etcdir
                        + File.separator
                        + "MSGFILE.txt";
    }

   /**
    * @params  class名
    * @return  class
    */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

   /**
    *
    *<p>Description: MSGIDからメッセージを取得する。</p>
    *
    *<p>1-1.プロパティファイルを読み込む。</p>
    *<p>  Logを作成する。</p>
    *
    *<p>1-2.MSGFILEを読み込む。</p>
    *<p>  MSGID に対応したメッセージを取得する。</p>
    *
    * @params  MSGID
    * @return  メッセージ
    */
    public String getMessage(String msgid) {

        PropertyConfigurator.configure(etcdir + File.separator + "PmartClient.properties");
        Properties p  = new Properties();
        try {
            // File is reloaded on each call.
            FileInputStream in = new FileInputStream(MSGFILE);
            p.load(in);
            in.close();
            String msg = p.getProperty(msgid);
            String logmsg = "(" + msgid + ") " + msg;
            // A found ID gives "(ID) text", e.g. "(E00029) " followed by its text; a missing one
            // gives "Not found Message(E00029)".
            if (msg == null) {
                logmsg = "Not found Message(" + msgid + ")";
            }
            return logmsg;
        } catch (Exception e) {
            System.out.println("Exception Error : " + e);
            cat.error("  [err]                      ERROR : " + e + " (" + "02458010" + ")");
            // A missing or unreadable file is printed, logged and answered with a fixed error
            // string instead of an exception.
            return "getMessage Error Occured.";
        }

    }
}
