import java.io.FileInputStream;
import java.util.Properties;

/**
 *** コンフィグ情報取得クラス
 *
 * Reads the KEY=VALUE config file into the static fields that every class reads. Optional keys
 * stay null when absent, and the flags are on only when their value is 1.
 */
public class PmartGetConfiginfo {

	public static String BASEURI;
	public static String USERID;
	public static String PASSWD;
	public static String HOST;
	public static String PORT;
	public static String BASEDIR;
	public static String DATATYPE;
	public static String PROXYHOST;
	public static String PROXYPORT;
	public static String PROXYUSERID;
	public static String PROXYPASSWD;
	public static String TIMEOUT;
	public static String RETRY;
	public static String RETRYTIME;
	public static boolean EXIT01 = false;
	public static boolean EOFDEBUGLOG = false;
	public static boolean DELFILEZERO = false;

	/**
	 *** コンフィグファイルを読み込む
	 *
	 *@param  path  コンフィグファイルのパス
	 *	return  : 0 	: 正常
	 *			  -1 	: 読み込めない、または必須のキーがない
	 */
	public int getinfo(String path) {
		// Properties treats a backslash as an escape, so a Windows path in BASEDIR needs doubled
		// backslashes.
		Properties p = new Properties();

		try {
			FileInputStream in = new FileInputStream(path);
			p.load(in);
			in.close();
		} catch (Exception e) {
			System.out.println(e);
			// On a read failure every field keeps its value from the previous call.
			return -1;
		}

		// Every field is overwritten on each successful read, so a key missing from a later file
		// becomes null even if an earlier file set it.
		BASEURI = p.getProperty("BASEURI");
		USERID = p.getProperty("USERID");
		PASSWD = p.getProperty("PASSWD");
		HOST = p.getProperty("HOST");
		PORT = p.getProperty("PORT");
		BASEDIR = p.getProperty("BASEDIR");
		DATATYPE = p.getProperty("DATATYPE");
		PROXYHOST = p.getProperty("PROXYHOST");
		PROXYPORT = p.getProperty("PROXYPORT");
		PROXYUSERID = p.getProperty("PROXYUSERID");
		PROXYPASSWD = p.getProperty("PROXYPASSWD");
		TIMEOUT = p.getProperty("TIMEOUT");
		RETRY = p.getProperty("RETRY");
		RETRYTIME = p.getProperty("RETRYTIME");
		// Any value other than "1", "true" included, leaves the flag false.
		EXIT01 = "1".equals(p.getProperty("EXIT01"));
		EOFDEBUGLOG = "1".equals(p.getProperty("EOFDEBUGLOG"));
		DELFILEZERO = "1".equals(p.getProperty("DELFILEZERO"));

		// These are used without a null check everywhere else.
		if (BASEURI == null || USERID == null || PASSWD == null || HOST == null
				|| PORT == null || BASEDIR == null || DATATYPE == null) {
			// The fields are already assigned here, so a caller that gets -1 still sees what the
			// file held.
			return -1;
		}
		return 0;
	}
}
