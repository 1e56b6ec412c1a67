/*
 * Reads one server reply off a stream in two steps. headerRead collects header bytes into the
 * shared 4096-byte buffer until a blank line ends the header, and bodyRead then pulls exactly the
 * announced number of body bytes into bodyBuffer. Both return 0 on success and -1 on error;
 * headerRead also returns -2 on end of stream or read timeout. Each logs through log4j after
 * reconfiguring it from etc/PmartClient.properties under basedir. When the EOF debug setting is
 * on, a complete header is appended to the header log, and a cut-short header is written with its
 * stack trace to log/PmartClientDebug.log by dump.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 *<p>Description: HeaderRead Classクラス</p>
 */
public class PmartHeaderRead {

    public DataInputStream fromServerStream;
    /**
     * Length of the last complete header in buffer, set by headerRead; a header cut short by end
     * of stream leaves it unchanged.
     */
    public int len = 0;
    /**
     * Holds the header bytes; storeHeaderByte rejects any byte beyond index 4095, so a header
     * longer than 4096 bytes fails the read.
     */
    public byte[] buffer = new byte[4096];
    /**
     * bodyLen and bodyBuffer are set together by bodyRead, and only once the whole body has
     * arrived.
     */
    public int bodyLen;
    public byte[] bodyBuffer;

    //---JAKARTA CATEGORY---
    Category    cat = Category.getInstance(PmartHeaderRead.class.getName());

    //---properties file dir name---
    public String basedir;
    public String propertiesdir;

    // Date format
    static final SimpleDateFormat fmtDate = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss.SSS]");


  /**
   *
   * <p>Description: PmartHeaderRead クラスのコンストラクタ</p>
   *
   * @params  basedir
   */
    PmartHeaderRead(String basedir){
        super();
        this.basedir = basedir;
        propertiesdir = this.basedir
            + File.separator
            + "etc"
            + File.separator
            + "PmartClient.properties";
    }


   /**
    *
    * <p>Description: Bodyを読み込む。</p>
    *
    *<p>1-1.Bodyのバッファを作る</p>
    *
    *<p>1-2.socketから指定された長さ分を読み込む。</p>
    *
    * @params  fromServerStream
    * @params  datalength
    * @return  0 : 正常、 -1  : 異常
    */
    public int bodyRead(DataInputStream fromServerStream
                            , long datalength) {
        // Reconfigures log4j from the properties file on every call, before anything can be
        // logged.
        PropertyConfigurator.configure(propertiesdir);

        try {
            int sbuf = 0;

            if(datalength == 0){
               bodyBuffer = null ;
            }

            // Bounds the length to 0..Integer.MAX_VALUE, so the cast below cannot overflow.
            if (datalength < 0 || datalength > Integer.MAX_VALUE) {
                throw new IOException("Invalid body length: " + datalength);
            }

            // Reads go through a chunk of at most 4096 bytes, and the output stream starts at that
            // size and grows as bytes arrive.
            int count  = (int)datalength;
            int chunkSize = Math.min(count, buffer.length);
            ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];

            // read may return fewer bytes than asked, so the loop repeats until count reaches
            // zero; for 10000 bytes at least three reads are needed, of up to 4096, 4096 and 1808
            // bytes. If the stream closes first, EOFException is thrown and the result becomes -1.
            while (count > 0) {
               sbuf = fromServerStream.read(chunk, 0, Math.min(count, chunk.length));
               if (sbuf < 0) {
                   throw new EOFException();
               }
               body.write(chunk, 0, sbuf);
               count -= sbuf;
            }

            bodyBuffer = body.toByteArray();

            bodyLen = (int)datalength;

            return 0;
        } catch (Exception e) {
            // Any failure, such as a length out of range or an early end of stream, is logged with
            // its code and reported as -1.
            cat.error( "  [err]                      ERROR : " + e + " (" + "02455030" + ")");
            return -1;
        }
    }

   /**
    * @params  s
    * @return  class
    */
    static Class classForName(String s) {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying
        // the same message, so callers need no throws clause.
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


   /**
    *
    * <p>Description: 現在日時を文字列に変換する</p>
    *
    * @return  日付
    */
    public static String currentTimeFormat(){
          // Formats the current time with the shared bracketed year.month.day
          // hour:minute:second.millisecond pattern that stamps each dump entry.
          return fmtDate.format(new Date());
    }

   /**
    *
    * <p>Description: Debug出力を行う。</p>
    *
    * @params  例外情報
    * @params  読み込んだデーター
    * @params  読み込んだ長さ
    * @params  出力するログファイル名
    */
    public void dump(Exception msg, byte[] headBuffer, int bufferLen, String debuglog) {

        // The dump file sits under basedir/log and is opened in append mode, so each call adds one
        // entry after the earlier ones.
        String dumplog  = new StringBuffer().append(basedir)
                                            .append(File.separator)
                                            .append("log")
                                            .append(File.separator)
                                            .append("PmartClientDebug.log")
                                            .toString();
        String exceptionmsg = toStackTraceString(msg);

        char[] cbuf = new char[4098];
        int len=0;

        try {
          FileWriter writer  = new FileWriter(dumplog, true);
          writer.write("==== " + currentTimeFormat() + " \n");
          writer.write(exceptionmsg);
          writer.write("==== head read length= " + bufferLen + " \n");
          // Only the first bufferLen bytes of headBuffer are written, decoded with the platform
          // default charset.
          writer.write(new String(headBuffer, 0, bufferLen));
          writer.write("==== head read end " + " \n");
          //Logファイルのdump
          File debuglogfiles = new File(debuglog);
          // If the file named by debuglog is readable, its whole content is copied after the
          // header in chunks of up to 4098 chars; otherwise a one-line note is written in its
          // place.
          if (debuglogfiles.canRead()) {
              FileReader reader  = new FileReader(debuglogfiles);
              while( (len=reader.read(cbuf)) > -1) {
                    writer.write(cbuf, 0, len);
              }
              reader.close();
          } else {
              writer.write("Not Exist File:" + debuglog + " \n");
          }
          writer.close();
        } catch (Exception e) {
            // Dump failures are only logged, so the caller goes on as if the dump had been
            // written.
            cat.error( "  [err]                      ERROR : DumpError=" + e + " (" + "02455050" + ")");
        }
    }

   /**
    *
    * <p>Description: Headerを読み込む。</p>
    *
    *<p>1-1.伝文の最後の判別をする。</p>
    *<p>  CRLF CRLF の判別を行う。</p>
    *
    *<p>1-2.伝文の最後の場合は終了する。</p>
    *<p>  伝文の最後以外は以下の処理を行う。</p>
    *
    *<p>2-1.バッファに読み込む。</p>
    *<p>  Headerの伝文１つを切り出す。(CRLFを上限とする。)</p>
    *
    * @params  fromServerStream
    * @return  0 : 正常、 -1  : 異常、 -2 : EOFまたはタイムアウト
    */
    public int headerRead(DataInputStream fromServerStream) {
        PmartHeaderLog headerLog = PmartHeaderLog.getInstance(basedir);
        PmartMessage msg = new PmartMessage(basedir + File.separator + "etc");
        PropertyConfigurator.configure(propertiesdir);

        int numOrder = 0;

        try {
            byte
            ch;
            // Each byte is stored before it is inspected, so the closing line breaks end up in
            // buffer too. Only a byte that follows LF is checked: LF LF or LF CR ends the header,
            // and anything else resumes the scan.
            for (;;) {
               ch = fromServerStream.readByte();
               numOrder = storeHeaderByte(numOrder, ch);
               if (ch == '\n') {
                   ch = fromServerStream.readByte();
                   numOrder = storeHeaderByte(numOrder, ch);
                   // 改行の後に改行が続いた場合は終了し、復帰が続いた場合はもう1バイト読み込んで終了する
                   if (ch == '\n' || ch == '\r') {
                       // After CR one more byte is consumed, so that for CRLF CRLF the closing LF is
                       // also taken; for LF LF the next byte already belongs to the body.
                       if (ch == '\r') {
                           // For example "A\r\n\r\n" stores A, CR, LF, CR and then this LF,
                           // leaving numOrder at 5.
                           ch = fromServerStream.readByte();
                           numOrder = storeHeaderByte(numOrder, ch);
                       }
                       break;
                   }
               }
            }

            // len is updated only on a complete header; on EOF the dump takes numOrder, the bytes
            // read so far.
            len = numOrder;

            // EOFﾃﾞﾊﾞｯｸﾞﾌｧｲﾙを出力しない場合
            if (!PmartGetConfiginfo.EOFDEBUGLOG) {
               return 0;
            }

            // Only reached when the EOF debug setting is on; the len bytes of the complete header
            // are appended to the header log.
            headerLog.append(buffer, len);

            return 0;
        } catch(EOFException eof) {
            // EOFﾃﾞﾊﾞｯｸﾞﾌｧｲﾙを出力しない場合
            if (!PmartGetConfiginfo.EOFDEBUGLOG) {
               return -2;
            }

            // buffer holds the numOrder bytes of this partial header.
            dump(eof, buffer, numOrder, headerLog.getLogFile());

            return -2;
        } catch (InterruptedIOException e) {
            // A read timeout surfaces as InterruptedIOException and is reported like end of
            // stream, as -2.
            String errmsg = msg.getMessage("E00029");
            cat.error( "  [err]                      " + e + " (" + "02455010" + ")");
            return -2;

        } catch (Exception e) {
            // Other I/O errors, including a header that overflows buffer, give -1; EOFException is
            // caught above first even though it is also an IOException.
            cat.error( "  [err]                      ERROR : " + e + " (" + "02455020" + ")");
            return -1;
        }
    }


    private int storeHeaderByte(int pos, byte ch) throws IOException {
        // Guards the fixed 4096-byte buffer: a position of 4096 or more throws IOException, which
        // headerRead turns into -1.
        if (pos >= buffer.length) {
            throw new IOException("Header exceeds buffer size: " + buffer.length);
        }
        buffer[pos] = ch;
        return pos + 1;
    }

   /**
    *
    * <p>Description: 例外をStringに変換する。</p>
    *
    * @params  例外情報
    * @return  例外情報文字列
    */
    public static String toStackTraceString(Throwable t){
          // Prints the full stack trace into an in-memory writer and returns it as one string,
          // line breaks included.
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          t.printStackTrace(pw);
          return sw.toString();
    }
}
