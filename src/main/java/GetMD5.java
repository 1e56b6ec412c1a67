/*
 * Hashes bytes with MD5 and returns the digest as lowercase hex.
 */
import java.security.MessageDigest;

/**
 *** MD5ダイジェスト作成クラス
 */
public class GetMD5 {

	/**
	 *** バイト列のMD5を16進数の小文字32桁で返す
	 *
	 *@param  buf  対象のバイト列
	 */
	public String toDigestString(byte[] buf) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(buf);
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xff keeps a byte such as -85 from printing as ffffffab instead of ab.
			hex.append(String.format("%02x", digest[i] & 0xff));
		}
		return hex.toString();
	}
}
