import java.io.File;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/** 
 ***送信ファイルチェッククラス
 *
 */
public class PmartSndChk {

	/** ベースディレクトリ */
	private String basedir;

	/** ログ出力 */
	Category cat = Category.getInstance(PmartSndChk.class.getName());

	/** 
	 ***コンストラクタ
	 *
	 *@param basedir :ベースディレクトリのパス
	 */
	PmartSndChk(String basedir) {
		this.basedir = basedir;
	}

	/**
	 *** 送信ファイルをsnd、sndworkの順に検索する
	 *
	 *@param  fileName  検索するファイル名
	 *	return  : sndworkでの検索結果
	 *			  -1 	: 見つからない、またはエラー
	 */
	public int SndFilChk(String fileName) {
		PropertyConfigurator.configure(basedir + File.separator + "etc" + File.separator
				+ "PmartClient.properties");

		PmartMessage pmsg = new PmartMessage(basedir + File.separator + "etc");
		int fileCount;

		try {
			PmartFileList lss = new PmartFileList();

			// Searches snd first, then sndwork into the same list.
			fileCount = lss.searchFileList(basedir + File.separator + "snd", fileName);

			if (fileCount == -1) {
				return -1;
			}

			// The second result counts the files of both folders.
			fileCount = lss.searchFileList(basedir + File.separator + "sndwork", fileName);

			if (fileCount == -1) {
				return -1;
			}

		} catch (IllegalArgumentException e) {
			System.out.println(e);
			String format1 = pmsg.getMessage("I00001");
			System.out.println(format1);

			cat.error("  [err]"
					+ "                      " + "ERROR : " + e + " (02460010)");

			return -1;
		} catch (Exception e) {
			System.out.println(e);
			cat.error("  [err]"
					+ "                      " + "ERROR : " + e + " (02460030)");

			return -1;
		}
		return fileCount;
	}
}
