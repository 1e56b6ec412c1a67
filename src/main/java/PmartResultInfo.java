/*
 * Holds a received HTTP response header as text and pulls single values out of it by plain
 * substring search. The constructor decodes the first len bytes of the buffer and keeps a
 * lowercased copy, and all the lookups search that copy. Header and cookie names therefore match
 * regardless of case, and the values returned are lowercase. serachHeaderValue and
 * serachCookieValue store their result in a field that is later read through getHeaderValue or
 * getCookieValue, so each search must come before its getter.
 */
import java.io.File;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class PmartResultInfo {

    Category cat = Category.getInstance( PmartResultInfo.class.getName() );
	/** リザルトデータを文字列化したもの(小文字) */
	private String resultString;
	/** リザルトデータを文字列化したもの */
	private String tmpresultString;
	/** クッキー情報 */
	private String cookieValue;
	/** ヘッダ情報 */
	private String headerValue;
	/** ステータス */
	private String headerStatus;
	/** ベースディレクトリ */
	private String basedir;
	/**
	 * Path of the log4j properties file, which is reloaded at the start of every lookup method.
	 */
	private String propertiesdir;


	/**
	* コンストラクタ
	*/
	PmartResultInfo(int len, byte[] buffer, String basedir) {
		// リザルトデータの格納
		tmpresultString = new String(buffer,0, len);

		// リザルトデータを小文字にする。
		resultString = tmpresultString.toLowerCase();
		this.basedir = basedir;
		propertiesdir = basedir + File.separator + "etc" + File.separator + "PmartClient.properties";
	}

	/**
	 * クッキー値取得メソッド。
	 *
	 * @return クッキー値
	 */    
	public String getCookieValue() {
		return cookieValue;
	}

	/**
	 * ヘッダ値取得メソッド。
	 *
	 * @return ヘッダ値
	 */    
	public String getHeaderValue() {
		return headerValue;
	}

	/**
	 * ステータス文字列取得メソッド。
	 *
	 * @return ステータス文字列
	 */    
	public String getStatus() {
		// log4j Property fileの読み込み
		PropertyConfigurator.configure( propertiesdir );

		// ステータスを返却する。
		try {
			// Takes the three characters after the first space. For example, "http/1.0 302 found"
			// gives "302". If the text is too short, the exception is logged and "" is returned.
			String ret_val = resultString.substring(resultString.indexOf(" ")+1,
													resultString.indexOf(" ")+4);
			return ret_val;
		}catch (Exception e) {
			cat.error( "  [err]                      " + "ERROR : " + e + " (0245E030)" );
			return "";
		}
	}

	/**
	 * クッキーの取得
	 *
	 * @param	cookiestring	String		クッキー名
	 * @return  int             		0:取得成功、1:見つからない、-1:エラー
	 */    
	public int serachCookieValue(String cookiestring) {
		// log4j Property fileの読み込み
		PropertyConfigurator.configure( propertiesdir );

		try{
			// The match needs the name directly followed by "=", and the value ends at the next
			// ";". A cookie that is last on its line with no trailing ";" is reported as not found
			// (1).
			String serachstring = cookiestring.toLowerCase() + "=";

			int serachpos = resultString.indexOf(serachstring);
			if( serachpos < 0 ) {
				return 1;
			}
		
			String tmpstring = resultString.substring(serachpos);
			// The search runs to the end of the whole header, so this ";" can lie on a later line
			// if the cookie's own line has none.
			serachpos = tmpstring.indexOf(";");
		
			if( serachpos < 0 ) {
				return 1;
			}
			// 取得したクッキー値は変数に格納する。
			cookieValue = tmpstring.substring(serachstring.length(), serachpos);
		}catch (Exception e) {
			cat.error( "  [err]                      " + "ERROR : " + e + " (0245E010)" );
			return -1;
		}

		return 0;
	}

	/**
	 * ヘッダ値の取得
	 *
	 * @param	headerstring	String		ヘッダ名
	 * @return  int             		0:取得成功、1:見つからない、-1:エラー
	 */    
	public int serachHeaderValue(String headerstring) {
		// log4j Property fileの読み込み
		PropertyConfigurator.configure( propertiesdir );
    
		try {
			// Matching needs exactly one space after the colon, as in "content-length: 42".
			String serachstring = headerstring.toLowerCase() + ": ";

			int serachpos = resultString.indexOf(serachstring);
			if( serachpos < 0 ) {
				return 1;
			}
		
			String tmpstring = resultString.substring(serachpos);
			// The value ends at the first "\r", so a header whose lines end with only "\n" gives 1
			// (not found).
			serachpos = tmpstring.indexOf("\r");
		
			if( serachpos < 0 ) {
				return 1;
			}
			// 取得したヘッダ値は変数に格納する。
			headerValue = tmpstring.substring(serachstring.length(), serachpos);
		}catch (Exception e) {
			cat.error( "  [err]                      " + "ERROR : " + e + " (0245E020)" );
			return -1;
		}

		return 0;
	}

}
