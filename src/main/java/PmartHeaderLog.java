import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Category;

/**
 *<p>Description: 受信ヘッダーログクラス (EOFDEBUGLOG=1)</p>
 *
 * Keeps every complete header of this run in log/PmartClientHeader.log, so that
 * PmartHeaderRead.dump can copy them next to a header that ended early.
 */
public class PmartHeaderLog {

    /** One instance a run; its file starts empty. */
    private static PmartHeaderLog headerLog = null;

    private String logFile;

    // LOGﾌｧｲﾙ出力用 ﾃﾞｨﾚｰﾀ名
    Category    cat = Category.getInstance(PmartHeaderLog.class.getName());

    private PmartHeaderLog(String basedir){
        logFile = basedir + File.separator + "log" + File.separator + "PmartClientHeader.log";
        // Because of the singleton this runs once a run. A missing file is not an error.
        new File(logFile).delete();
    }

   /**
    * <p>Description: インスタンスを取得する</p>
    *
    * @params  basedir
    * @return  PmartHeaderLog
    */
    public static synchronized PmartHeaderLog getInstance(String basedir){
        // Once the instance exists, basedir in later calls is ignored.
        if (headerLog == null) {
            headerLog = new PmartHeaderLog(basedir);
        }
        return headerLog;
    }

   /**
    * <p>Description: 読み込んだヘッダーを追記する</p>
    *
    * @params  buf
    * @params  len
    */
    public synchronized void append(byte[] buf, int len){
        try {
            // Opened in append mode and closed on each call. synchronized keeps one header's bytes
            // together.
            FileOutputStream out = new FileOutputStream(logFile, true);
            out.write(buf, 0, len);
            out.close();
        } catch (Exception e) {
            // A failed write is only logged; the caller is not told.
            cat.error( "  [err]                      ERROR : " + e + " (" + "02455060" + ")");
        }
    }

   /**
    * @return  ログファイル名
    */
    public String getLogFile(){
        return logFile;
    }
}
