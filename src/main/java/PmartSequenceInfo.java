/*
 * Keeps per-key sequence numbers in a text file of key=value lines, skipping lines that start with
 * "#". checkSeqenceNum compares an incoming number with the stored number plus one and returns 0
 * (in order), -10 (too small), -20 (one skipped), -30 (several skipped) or -1. It stores that
 * expected value in a field that getfileSequenceNum reads, so the getter only means something
 * after a check that parsed a matching line. setSeqenceNum rewrites the file through a ".work"
 * copy and a ".bak" rename. Both public methods reload log4j settings from basedir/etc and end the
 * process if the file is absent.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/** 
 ***ファイルシーケンス情報クラス
 */
public class PmartSequenceInfo {
	/** ファイルシーケンスファイル名 */
	private String fileName;

	/** シーケンス番号 */
	private String sequenceNum;

	/** ファイル上のシーケンス番号 + 1 */
	private int fileSequenceNumInt;

	/** ベースディレクトリ */
	private String basedir;

	/** シーケンスファイル */
	private File seqFile;

	/** ログ出力 */
	Category cat = Category.getInstance(PmartSequenceInfo.class.getName());

	/**
	 *** コンストラクタ
	 *
	 *@param  fileName    シーケンスファイルのパス
	 *@param  basedir   ベースディレクトリのパス
	 */
	PmartSequenceInfo(String fileName, String basedir) {
		this.fileName = fileName;
		this.basedir = basedir;
		// The File is built once here, but each public method checks again that it exists.
		seqFile = new File(this.fileName);
	}

	/**
	 *** シーケンス番号をチェックする
	 *
	 *@param seqKey シーケンスのキー
	 *@param seqNum チェックするシーケンス番号
	 *return: -1 : エラー        -10: WARNING:番号が小さい
	 *        -20: WARNING:番号が1つ飛んでいる     -30: WARNING:番号が2つ以上飛んでいる
	 *		  0: 正常
	 */
	public int checkSeqenceNum(String seqKey, String seqNum) {
		PropertyConfigurator.configure(basedir + File.separator + "etc"
				+ File.separator + "PmartClient.properties");
		InputStreamReader isr = null;

		try {
			String seq = seqKey + "=";
			// A non-numeric seqNum throws NumberFormatException, which the catch at the end turns
			// into -1.
			int _seqNum = Integer.valueOf(seqNum).intValue();

			String format;

			PmartMessage pmsg = new PmartMessage(basedir + File.separator + "etc");

			if (!seqFile.exists()) {
				format = pmsg.getMessage("E00001");
				System.out.println(format + " : " + seqFile);

				cat.error("  [err]"
						+ "  "
						+ seqKey + "            ERROR : " + format + " : "
						+ seqFile + " (0245F001)");

				// The process ends here with status 1 or 2, depending on the flag, so the code
				// below never runs without the file.
				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			isr = new FileReader(fileName);

			BufferedReader bResult = new BufferedReader(isr);
			String strBuf;
			for (;;) {
				if ((strBuf = bResult.readLine()) == null) {
					break;
				}
				// Matching uses the prefix "key=", so key A does not match a line "AB=...".
				if (strBuf.startsWith("#")) {
					continue;
				}

				// The line must start with the key; the first non-comment match wins.
				if (strBuf.startsWith(seq)) {
					//「*」の場合はチェックしない
					if (strBuf.substring(seq.length(), seq.length() + 1).equals("*")) {
						isr.close();
						return 0;
					}
					//ファイル上の8桁のシーケンス番号
					String beforeSeqNum = strBuf.substring(seq.length(), seq
							.length()
							+ 8);

					// For example, "JOB=00000041" gives beforeNum 41 and an expected number of 42.
					// A line shorter than key= plus 8 characters throws, and the catch returns -1.
					int beforeNum = Integer.valueOf(beforeSeqNum).intValue();

					fileSequenceNumInt = beforeNum + 1;

					// With 42 expected: 42 returns 0, 40 returns -10, 43 returns -20 and 45
					// returns -30.
					if (fileSequenceNumInt == _seqNum) {
						isr.close();
						return 0;
					} else if (fileSequenceNumInt > _seqNum) {
						isr.close();

						format = pmsg.getMessage("E00023");
						System.out.print(format);
						System.out.println(seqNum);

						cat.error("  [err]"
								+ "  "
								+ seqKey
								+ "  "
								+ beforeSeqNum
								+ " "
								+ format
								+ seqNum + " (0245F010)");

						format = pmsg.getMessage("E00018");
						System.out.println(format);

						cat.error("  [err]"
								+ "  "
								+ seqKey
								+ "  "
								+ beforeSeqNum
								+ " "
								+ format
								+ " (0245F020)");

						return -10;
					} else if (fileSequenceNumInt + 1 < _seqNum) {
						isr.close();

						format = pmsg.getMessage("E00023");
						System.out.print(format);
						System.out.println(seqNum);

						cat.error("  [err]"
								+ "  "
								+ seqKey
								+ "  "
								+ beforeSeqNum
								+ " "
								+ format
								+ seqNum + " (0245F030)");

						format = pmsg.getMessage("E00022");
						System.out.println(format);

						cat.error("  [err]"
								+ "  "
								+ seqKey
								+ "  "
								+ beforeSeqNum
								+ " "
								+ format
								+ " (0245F040)");

						return -30;
					} else if (fileSequenceNumInt + 1 == _seqNum) {
						isr.close();

						// A single skipped number is reported only through the return value, with
						// no message or log.
						return -20;
					} else {
						isr.close();

						format = pmsg.getMessage("E00023");
						System.out.print(format);
						System.out.println(seqNum);

						cat.error("  [err]"
								+ "  "
								+ seqKey
								+ "  "
								+ beforeSeqNum
								+ " "
								+ format
								+ seqNum + " (0245F070)");

						format = pmsg.getMessage("E00019");
						System.out.println(format);

						cat.error("  [err]"
								+ "  "
								+ seqKey
								+ "  "
								+ beforeSeqNum
								+ " "
								+ format
								+ " (0245F080)");

						return -1;
					}
				}
			}

			// This is reached only when no non-comment line starts with the key, so
			// fileSequenceNumInt keeps its earlier value.
			isr.close();

			//キーが未登録の場合は1番のみ正常
			if (_seqNum == 1) {
				return 0;
			}

			// An unregistered key with any number other than 1 fails silently, without a message.
			return -1;

		} catch (Exception e) {
			cat.error("  [err]"
					+ "  "
					+ seqKey + "            ERROR : " + e + " (0245F090)");
			try {
				if (isr != null) isr.close();
			} catch (IOException ce) {
			}

			return -1;
		}
	}

	/**
	 *** 直前のチェックで求めた次のシーケンス番号を返す
	 *
	 *return:  ファイル上のシーケンス番号 + 1
	 */
	public int getfileSequenceNum() {
		// This holds 0 or a stale value unless the last check parsed a matching line without "*".
		return fileSequenceNumInt;
	}

	/**
	 *** シーケンス番号を書き込む
	 *
	 *@param  seqKey  シーケンスのキー
	 *@param  seqNum  書き込むシーケンス番号
	 *return:0     : 正常
	 *		-1    : エラー
	 */
	public int setSeqenceNum(String seqKey, String seqNum) {
		PropertyConfigurator.configure(basedir + File.separator + "etc"
				+ File.separator + "PmartClient.properties");
		InputStreamReader isr;
		String format;

		// A non-numeric seqNum throws before any file is opened, so the sequence file is left
		// untouched.
		try {
			String seq = seqKey + "=";
			//数値チェック
			Integer.valueOf(seqNum).intValue();

			if (!seqFile.exists()) {
				PmartMessage pmsg = new PmartMessage(basedir + File.separator + "etc");

				format = pmsg.getMessage("E00001");
				System.out.println(format + " : " + seqFile);

				cat.error("  [err]"
						+ "                      " + "ERROR : " + format + " : "
						+ seqFile + " (0245F011)");

				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			isr = new FileReader(fileName);

			BufferedReader bResult = new BufferedReader(isr);

			// The FileWriter truncates any earlier ".work" file.
			FileWriter fw = new FileWriter(fileName + ".work");
			BufferedWriter rc = new BufferedWriter(fw);
			boolean flag = false;

			String strBuf;
			while ((strBuf = bResult.readLine()) != null) {
				if (strBuf.startsWith("#")) {
					rc.write(strBuf + "\n");
					continue;
				}
				// Every line that starts with the key is replaced, and comment lines are copied
				// unchanged.
				if (strBuf.startsWith(seq)) {
					// The value is written as passed. checkSeqenceNum later reads exactly 8
					// characters after "=", so shorter values make later checks return -1.
					rc.write(seqKey + "=" + seqNum + "\n");
					flag = true;
				} else {
					strBuf += "\n";
					rc.write(strBuf);
				}
			}

			// A missing key is appended at the end. For example, "#c\nA=00000010" with B and
			// 00000001 becomes "#c\nA=00000010\nB=00000001".
			if (flag == false) {
				rc.write(seqKey + "=" + seqNum + "\n");
			}

			// The reader is closed and the writer flushed and closed before the renames, so the
			// work file is complete when it takes the original name.
			isr.close();
			rc.flush();
			fw.close();

			File inFile = new File(fileName);
			File outFile = new File(fileName + ".work");

			//元ファイルを.bakに変更
			inFile.renameTo(new File(fileName + ".bak"));

			//作業ファイルを元ファイル名に変更(失敗した場合は.bakを元に戻す)
			if (!outFile.renameTo(new File(fileName))) {
				// The original is moved back from ".bak" before the exception reaches the catch,
				// which then returns -1.
				new File(fileName + ".bak").renameTo(inFile);
				throw new IOException("Could not rename " + outFile + " to " + fileName);
			}

			File backup = new File(fileName + ".bak");
			// The backup is deleted only after the work file has taken the original name.
			backup.delete();

		} catch (Exception e) {
			cat.error("  [err]"
					+ "                      "
					+ "ERROR : " + e + " (0245F100)");

			return -1;
		}
		return 0;
	}
}
