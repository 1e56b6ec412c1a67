import java.io.ByteArrayOutputStream;

import org.apache.log4j.Category;

/**
 *** 改行コード変換クラス (DATATYPE=1)
 *
 * Text data goes to the server with LF line ends and comes back to this side with CRLF.
 */
public class PmartCodeChange {

	/** 変換後のデータ(outDataBufSizeちょうどの長さ) */
	public byte[] outDataBuf;
	/** 変換後のデータ長 */
	public int outDataBufSize;

	/** ログ出力 */
	Category cat = Category.getInstance(PmartCodeChange.class.getName());

	/**
	 *** 送信前: LFの前のCRを取り除く
	 *
	 *@param  buf  変換するデータ
	 *@param  len  変換するデータ長
	 *	return  : 0 : 正常、-1 : 異常
	 */
	public int cdDel(byte[] buf, int len) {
		try {
			// The capacity len is only a starting size; cdAdd's output grows past it when CRs are
			// added.
			ByteArrayOutputStream out = new ByteArrayOutputStream(len);
			for (int i = 0; i < len; i++) {
				// Only a CR directly followed by LF is dropped, so "b\rc" keeps its lone CR.
				if (buf[i] == '\r' && i + 1 < len && buf[i + 1] == '\n') {
					continue;
				}
				out.write(buf[i]);
			}
			return setOutData(out);
		} catch (Exception e) {
			cat.error("  [err]                      ERROR : " + e + " (02464010)");
			return -1;
		}
	}

	/**
	 *** 受信後: CRのないLFの前にCRを加える
	 *
	 *@param  buf  変換するデータ
	 *@param  len  変換するデータ長
	 *	return  : 0 : 正常、-1 : 異常
	 */
	public int cdAdd(byte[] buf, int len) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(len);
			for (int i = 0; i < len; i++) {
				// An LF that already follows a CR gets no second one, so CRLF input passes
				// unchanged.
				if (buf[i] == '\n' && (i == 0 || buf[i - 1] != '\r')) {
					out.write('\r');
				}
				out.write(buf[i]);
			}
			return setOutData(out);
		} catch (Exception e) {
			cat.error("  [err]                      ERROR : " + e + " (02464020)");
			return -1;
		}
	}

	/**
	 * outDataBuf is always exactly outDataBufSize bytes long.
	 */
	private int setOutData(ByteArrayOutputStream out) {
		outDataBuf = out.toByteArray();
		outDataBufSize = outDataBuf.length;
		return 0;
	}
}
