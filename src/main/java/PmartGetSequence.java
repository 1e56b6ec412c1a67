import java.io.BufferedReader;
import java.io.FileReader;

/**
 *** 次回シーケンス番号取得クラス
 *
 * Finds the sequence this run expects for a file ID from PmartClient.seq, for the log lines
 * written before the server's sequence is known.
 */
public class PmartGetSequence {

	/** 次回のシーケンス番号(8桁)、「*」の場合はそのまま */
	public static String fileSequenceNum;

	/**
	 *** シーケンスファイルから次回のシーケンス番号を求める
	 *
	 *@param  fileId       ファイルID
	 *@param  seqFilePath  シーケンスファイルのパス
	 *@param  basedir      ベースディレクトリのパス
	 *	return  : 0 	: 正常
	 *			  -1 	: 読み込めない
	 */
	public int GetSeqenceNum(String fileId, String seqFilePath, String basedir) {
		// キーが未登録の場合は1番
		fileSequenceNum = "00000001";

		try {
			BufferedReader in = new BufferedReader(new FileReader(seqFilePath));
			String line;
			while ((line = in.readLine()) != null) {
				// The "=" makes the match exact, so SEQNUMAAB= is not taken for SEQNUMAA.
				if (line.startsWith("#") || !line.startsWith(fileId + "=")) {
					continue;
				}
				String value = line.substring(fileId.length() + 1).trim();
				if (value.startsWith("*")) {
					// The whole value is kept, not only the "*".
					fileSequenceNum = value;
				} else {
					// 00000041 gives 00000042. A value that is not a number throws, and the result
					// is -1.
					fileSequenceNum = String.format("%08d", Integer.parseInt(value) + 1);
				}
				// The first matching line wins.
				break;
			}
			in.close();
		} catch (Exception e) {
			System.out.println(e);
			return -1;
		}
		return 0;
	}
}
