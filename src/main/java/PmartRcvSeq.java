/*
 * Requests the current sequence number for a channel over HTTP or HTTPS, optionally through a
 * proxy, and checks it against the locally kept sequence state. GetSeq opens a socket wrapper and
 * sends a GET for the URL with "/current" appended, plus a Basic credential header. It reads the
 * response header and uses PmartResultInfo to take the Content-length, the status and the
 * sessionID and sequence cookies. The sequence is then passed to PmartRcvRcvSeqChk, which calls
 * PmartSequenceInfo and, for one result code, makes a received file visible under its final name
 * and stores the sequence. Callers read the two values through getSequenceValue and
 * getSessionIDValue once GetSeq has returned.
 */
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.security.Security;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * シーケンス番号要求取得モジュール
 */
public class PmartRcvSeq {

    Category cat = Category.getInstance( PmartRcvSeq.class.getName() );
	/** シーケンス番号　*/
	private String sequence;
	/** セッションID */
	private String sessionID;
	/** ベースディレクトリ */
	private String basedir;
	/**
	 * Path of the log4j properties file, basedir/etc/PmartClient.properties; it is reloaded at the
	 * start of GetSeq and of the sequence check.
	 */
	private String propertiesdir;


	/**
	* コンストラクタ
	*/
	PmartRcvSeq(String basedir) {
		this.basedir = basedir;
		propertiesdir = basedir + File.separator + "etc" + File.separator + "PmartClient.properties";
	}

	/**
	* シーケンス番号設定
	*
	* @param	url				String		URL
	* @param	User			String		user
	* @param	password		String		password
	* @param	channel			String		channel
	* @param	host			String		host
	* @param	port			int			port
	* @param	scheme			String		scheme
	* @param	proxyHost		String		プロキシホスト
	* @param	proxyPort		int			プロキシポート
	* @param	timeout			String		タイムアウト(分)
	* @return	int
	*/
	public int GetSeq( String url, String User, String password, String channel,
						String host, int port, String scheme,
						String proxyHost, int proxyPort, String timeout ) {

		// Result codes: 0 on success, a nonzero code from open() or -2 from headerRead passed
		// through unchanged, and -1 for every other failure.
		int			ret_val = 0;							// 戻り値
		PmartMessage	msgclass = null;						// 共通メッセージ

		PmartHttpSocket		httpclass = null;			// リクエスト処理 
		PmartHttpsSocket	httpsclass = null;			// リクエスト処理 
		// log4j Property fileの読み込み
		PropertyConfigurator.configure( propertiesdir );
    
		msgclass = new PmartMessage(basedir + File.separator + "etc");

		try {
			// データの転送
			DataInputStream	fromserverstream;					// 入力用のデータストリーム
			DataOutputStream toserverstream;					// 出力用のデータストリーム
			OutputStream outstream = System.out;				// コンソール出力ストリーム

			// httpとhttpsで処理を分ける
			if( scheme.equals("https") ) {
				// HTTPSの場合の処理

				// SSLプロバイダの登録
				Security.addProvider( new Provider() );
				// プロトコルハンドラの設定
				System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");

				// The proxy is used only when a host is given and the port is nonzero. These
				// system properties apply to the whole JVM and stay set after this call.
				if( proxyHost != null && proxyPort != 0 ) {
					// プロキシサーバを指定されている場合
					System.setProperty("https.proxyHost",proxyHost);
					System.setProperty("https.proxyPort",Integer.toString(proxyPort));
				}

				// ソケットに接続する
				httpsclass = new PmartHttpsSocket(url, host, port, proxyHost, proxyPort, timeout, basedir);
				// Any nonzero code is returned as is. The finally block still closes the wrapper,
				// because it was already created.
				ret_val = httpsclass.open();

				if( ret_val != 0 ) {
					// 接続エラーの場合
					return ret_val;
				}

				// 受信ストリームの取得
				fromserverstream = new DataInputStream(httpsclass.fromServerStream);

				// 送信ストリームの取得
				toserverstream = new DataOutputStream(httpsclass.toServerStream);

			}else{
				// HTTPの場合の処理

				if( proxyHost != null && proxyPort != 0 ) {
					// プロキシが指定されている場合
					// ソケットに接続する(プロキシ使用時)
					httpclass = new PmartHttpSocket(url, proxyHost, proxyPort, timeout, basedir);

				}else{
					// ソケットに接続する(プロキシ未使用時)
					httpclass = new PmartHttpSocket(url, host, port, timeout, basedir);
				}

				ret_val = httpclass.open();
				if( ret_val != 0 ) {
					// 接続エラーの場合
					return ret_val;
				}

				// 受信ストリームの取得
				fromserverstream = new DataInputStream(httpclass.fromServerStream);

				// 送信ストリームの取得
				toserverstream = new DataOutputStream(httpclass.toServerStream);
			}

			// URLのファイル部分のみを取得
			URL				tmp_url = new URL(url);
			String			fname = tmp_url.getFile();

			// 認証エンコードの作成
			PmartUsrAuthEncode encode = new PmartUsrAuthEncode(basedir);
			// Credentials are encoded before anything is written to the server, so a failure here
			// sends no request at all.
			if( encode.setAuthEncode(User, password) == -1 ) {
				// エラーの場合
				String errmsg = msgclass.getMessage("E00005");
				cat.error( "  [err]  " + channel + "            " + errmsg + " (0245D010)" );
				return -1; 
			}
			String authencode = encode.getAuthEncode();

			// The HTTPS request line uses only the path, while the HTTP one sends the full url.
			// Both append "/current" and end the line with a bare "\n".
			if( scheme.equals("https") ) {
				// リクエストの送信
				toserverstream.writeBytes("GET " + fname + "/current HTTP/1.0\n");
			}else{
				// リクエストの送信
				toserverstream.writeBytes("GET " + url + "/current HTTP/1.0\n");
			}

			// プロキシ認証データを送信する
			PmartProxyAuth.setProxyAuthHeader(toserverstream, scheme);

			// The double "\n" ends the header block, so this must be the last header written. The
			// proxy header from the call above must come before it.
			toserverstream.writeBytes("Authentication: Basic " + authencode + "\n\n");

			// バッファクリア
			toserverstream.flush();

			// ヘッダ情報の読み込み(エラーの場合は終了する)
			PmartHeaderRead	headerread = new PmartHeaderRead(basedir);

			// A -1 is logged as a header read error, and -2 is returned to the caller without a
			// log entry.
			ret_val = headerread.headerRead(fromserverstream);
			if( ret_val == -1 ) {
				// ヘッダ読み込みエラーの場合で終了
				String errmsg = msgclass.getMessage("E00006");
				cat.error( "  [err]  " + channel + "            " + errmsg + " (0245D020)" );
				return -1;	
			}else if( ret_val == -2 ) {
				return ret_val;
			}

			// 初期値設定
			sessionID = "";
			// Reset before parsing, so after a later failure the getters return "" and not a value
			// left over from an earlier call.
			sequence = "";

			// 受信ストリームの解析のためのクラスのインスタンスを作成する
			PmartResultInfo resultinfo = new PmartResultInfo(headerread.len, headerread.buffer, basedir);
		
			// サーバ側のデータ長を取得する。
			ret_val = resultinfo.serachHeaderValue("Content-length");
			// Content-length must be present even for a successful reply. A non-302 reply without
			// it is therefore reported as E00007, not E00008.
			if( ret_val != 0 ) {
				// Content-lengthの取得エラー
				String errmsg = msgclass.getMessage("E00007");
				cat.error( "  [err]  " + channel + "            " + errmsg + " (0245D030)" );
				return -1; 
			}
			// サーバ側のデータ長を取得する
			int contentlen = (Integer.valueOf(resultinfo.getHeaderValue())).intValue();

			// Only a 302 reply counts as success; any other status has its body copied to the
			// console.
			if( ! resultinfo.getStatus().equals("302") ) {
				// status = 302以外の場合
				String errmsg = msgclass.getMessage("E00008");
				System.out.println( errmsg); 
				System.out.println( resultinfo.getStatus() ); 

				// Reads exactly contentlen body bytes. A non-numeric Content-length has already
				// thrown from Integer.valueOf and ended in the catch with -1.
				headerread.bodyRead( fromserverstream, contentlen );
				outstream.write( headerread.bodyBuffer, 0, headerread.bodyLen );
				cat.error( "  [err]                      " + errmsg + " : " + resultinfo.getStatus() + " (0245D040)" );
				return -1; 
			}
		
			// Cookie情報をチェックする(sessionIDがない場合エラー)
			ret_val = resultinfo.serachCookieValue("sessionID");
			if( ret_val != 0 ) {
				// sessionIDがない場合のエラー
				String errmsg = msgclass.getMessage("E00009");
				cat.error( "  [err]  " + channel + "            " + errmsg + " (0245D050)" );
				return -1; 
			}
			// Each cookie search overwrites the single cookieValue field, so each value must be
			// read right after its own search.
			sessionID = resultinfo.getCookieValue();

			ret_val = resultinfo.serachCookieValue("sequence");
			if( ret_val != 0 ) {
				// sequenceがない場合のエラー
				String errmsg = msgclass.getMessage("E00010");
				cat.error( "  [err]  " + channel + "            " + errmsg + " (0245D060)" );
				return -1; 
			}
			sequence = resultinfo.getCookieValue();

			// シーケンス番号のチェック 0:正常
			int chkret = PmartRcvRcvSeqChk( channel, sequence );

			// 正常終了
			if( chkret == 0) {
				// Any nonzero check result skips this return and falls through to the final -1
				// after the finally block.
				return 0;
			}

		}catch(Exception e) {
			System.out.println(e);
			cat.error( "  [err]  " + channel + "            " + "ERROR : " + e + " (0245D070)" );
			return -1;
						
		}finally {
			// Runs on every return path after the socket is created, including the early
			// connection-error returns.
			try {            
				// httpかhttpsかで分けておく
				if( scheme.equals("https") ) {
					if( httpsclass != null ) {
						httpsclass.close();
					}
				}else{
					if( httpclass != null ) {
						httpclass.close();
					}
				}
			}catch (Exception endex){
				cat.error( "  [err]  " + channel + "            " + "ERROR : " + endex + " (0245D080)" );
			}
		}

		// シーケンス番号チェックがエラーの場合
		return -1;
	}


	/**
	 * 受信電文のシーケンス番号のチェックを行う。
	 *
	 * @param	connum				String		接続先番号
	 * @param	recseq				String		シーケンス番号
	 * @return	int					int			0:成功時、-1/-2/-10/-30:それ以外
	 */
	private int PmartRcvRcvSeqChk(String connum, String recseq ) {

		PmartSequenceInfo	seqinfo;		// シーケンス番号情報	
		// log4j Property fileの読み込み
		PropertyConfigurator.configure( propertiesdir );

		PmartMessage	msgclass = new PmartMessage(basedir + File.separator + "etc");

		try {
			// Sequence state is kept in basedir/etc/PmartClient.seq.
			seqinfo = new PmartSequenceInfo( basedir + File.separator + "etc" 
								+ File.separator + "PmartClient.seq", basedir);

			// シーケンス番号のチェックを行う
			int result = seqinfo.checkSeqenceNum(connum, recseq);

			// The codes -10, -30 and -1 are returned unchanged. Only -20 leads to the rename and
			// update. Any other value reaches the final return 0.
			if( result == -10 ) {
				return result;
			}else if( result == -20 ) {
				// シーケンス番号(受信シーケンス-1)
				int intseq = (Integer.valueOf(recseq)).intValue() - 1;

				// 受信シーケンス番号(8桁表示にする)
				Integer intobj = new Integer(intseq);
				// The number is zero-padded to eight digits. For example, recseq "00000125" parses
				// to 125, minus one gives 124, and that becomes "00000124". A value already eight
				// or more digits long is left as is, since the loop count is then zero or
				// negative.
				String strrecseq  = intobj.toString();
				if( strrecseq.length() != 8 ) {
					// 8桁以外の場合は8桁に調整する
					int zeronum = 8 - strrecseq.length(); 

					for( int i=0; i < zeronum; i++ ) {
						strrecseq = "0" + strrecseq;
					}
				}

				// バッファシーケンス番号(8桁表示にする)
				String strbufseq = intobj.toString();
				if( strbufseq.length() != 8 ) {
					// 8桁以外の場合は8桁に調整する
					int zeronum = 8 - strbufseq.length(); 

					for( int i=0; i < zeronum; i++ ) {
						strbufseq = "0" + strbufseq;
					}
				}

				// ファイルをリネームする
				String  original = basedir + File.separator + "rcv" + File.separator
							+ "." + connum + strbufseq;
				File	fileorigin = new File(original);
				// A file received under the hidden name ".<connum><seq>" is renamed to
				// "<connum><seq>" in basedir/rcv, for example ".CH0100000124" to "CH0100000124".
				String  afterchange = basedir + File.separator + "rcv" + File.separator
							+ connum + strbufseq;
				File	fileaftchg = new File(afterchange);

				// If the rename fails, -2 is returned and the stored sequence is left unchanged.
				boolean renameret = fileorigin.renameTo(fileaftchg);
				if(renameret != true) {
					// ファイルのリネームができなかった場合
					String errmsg = msgclass.getMessage("E00040");
					System.out.println( errmsg + " " + original + " to " + afterchange ); 
					cat.error( "  [err]  " + connum + "  " + strrecseq 
							+ "  " + errmsg + " (0245D085)");
					return -2;
				}


				// A failure to store the sequence is only logged. The received-file info entry is
				// still written and the method returns 0.
				result = seqinfo.setSeqenceNum(connum, strrecseq);
				if( result == -1 ) {
					// データ受信シーケンス設定エラーのメッセージ
					String errmsg = msgclass.getMessage("E00016");
					System.out.println( errmsg ); 
					// ファイル受信情報書き込みエラー
					cat.error( "  [err]                      " + "ERROR : " + errmsg 
									+ " (0245D100)" );
				}

				// 正常受信ログを出力する
				String errmsg = msgclass.getMessage("I00008");
				// The length is read from the renamed file, so it reports the size of the file as
				// stored under its final name.
				cat.info( "  [rcv]  " + fileaftchg.getName() + "  " + strrecseq + "  " + fileaftchg.length() + "  " + errmsg );

			}else if( result == -30 ) {
				return result;
			}else if( result == -1 ) {
				return result;			// その他のエラー
			}

		}catch (Exception e) {
			System.out.println(e);
			cat.error( "  [err]  " + connum + "            " + "ERROR : " + e + " (0245D090)" );

			// コンフィグキーを参照して、終了コードを変更する。
			if(PmartGetConfiginfo.EXIT01){
				// Any exception here ends the whole process instead of returning. The exit code is
				// 1 or 2, depending on the PmartGetConfiginfo.EXIT01 flag.
				System.exit(1);
			}else{
				System.exit(2);
			}

		}

		return 0;
	}

	/**
	 * シーケンス番号取得メソッド。
	 *
	 * @return シーケンス番号
	 */    
	public String getSequenceValue() {
		// Holds null until GetSeq has got far enough to reset it, and "" if parsing stopped before
		// the sequence cookie was read.
		return sequence;
	}

	/**
	 * セッションID取得メソッド。
	 *
	 * @return セッションID
	 */    
	public String getSessionIDValue() {
		return sessionID;
	}

}
