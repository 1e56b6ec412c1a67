import java.io.File;
import java.util.Vector;

/**
 *** ファイル一覧作成クラス
 *
 * Collects the paths of the files whose names start with a file ID. Each search adds to the same
 * list, so a search of snd and then sndwork on one object lists both folders.
 */
public class PmartFileList {

	/** 見つかったファイルのパス */
	private Vector fileList = new Vector();

	/**
	 *** ディレクトリからファイル名で始まるファイルを探して一覧に加える
	 *
	 *@param  dir       検索するディレクトリ
	 *@param  fileName  ファイル名の先頭部分
	 *	return  : 一覧に入っているファイルの数
	 *			  -1 	: ディレクトリが読めない
	 */
	public int searchFileList(String dir, String fileName) {
		// listFiles gives null for a missing or non-directory path; the list is then left as it
		// was.
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return -1;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().startsWith(fileName)) {
				// Nothing is cleared, so searching the same folder twice lists its files twice.
				fileList.addElement(dir + File.separator + files[i].getName());
			}
		}
		return fileList.size();
	}

	/**
	 *** ファイル一覧を返す
	 */
	public Vector getFileList() {
		return fileList;
	}
}
