/*
 * Runs a command-line transfer that validates its arguments, loads settings from a config file
 * given by absolute path, takes a lock under the configured base directory, and then runs one of
 * three HTTP flows chosen by the second argument: snd, rcv or rcm. Settings are read from static
 * fields of PmartGetConfiginfo after getinfo succeeds. Each flow repeats its remote calls in a
 * loop bounded by the retry count: a result of -2 means sleep and try again, and any other nonzero
 * result ends the run. Results are printed, logged through log4j and reported as System.exit
 * codes, with 0 for success.
 */
import java.io.File;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class PmartClient extends Thread {

	/**
	 * Arguments are the config path, the command, an 8-character file id and, for rcm only, an
	 * 8-character sequence number, e.g. "config rcm AB12CD34 00000017". Each failed check calls
	 * System.exit, which does not return, so code after a check runs only when the check passed.
	 */
	public static void main(String args[]) {
		String sequenceValue = "";
		String sessionIDValue = "";
		String tmpSequence = "";
		String fileSequenceNum = "";
		String proxyPort;

		int portInt;
		int sndDatesize = 0;
		int rcvDatesize = 0;
		int retryInt = 0;
		int retryTimeInt = 0;
		int proxyPortInt = 0;
		int result = 0;

		// Starts true and is replaced by the result of Lock below.
		boolean lockStatus = true;
		// These three flags only pick the wording of trace lines, adding the RETRY label. Each is
		// set when its step returns -2 and is about to be tried again.
		boolean getSeqRetryFlag = false;
		boolean sendRetryFlag = false;
		boolean deleteRetryFlag = false;

		try {
			// The logger is fetched here, but no logging call happens until
			// PropertyConfigurator.configure has run below, so all log output follows the
			// properties file.
			Category cat = Category.getInstance(PmartClient.class.getName());

			// usage check
			if ((args.length < 3) || (args.length > 4)) {
				// Only 3 or 4 arguments are accepted. The EXIT01 choice here is read before
				// getinfo has run, so it sees that field's initial value.
				System.out
						.println("ProcureMART HTTPClient version2.6.1\n"
								+ "Usage : PmartClient config snd|rcv fileid\n"
								+ "        PmartClient config rcm fileid sequence_no");

				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			// usage check
			if (args[1].equals("rcm") && (args.length != 4)) {
				// rcm needs the caller's sequence number, so it must have exactly 4 arguments.
				System.out
						.println("ProcureMART HTTPClient version2.6.1\n"
								+ "Usage : PmartClient config snd|rcv fileid\n"
								+ "        PmartClient config rcm fileid sequence_no");

				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			// fileid check
			if (args[2].length() != 8) {
				// Only the length is checked, not the characters.
				System.out.println("ERROR : fileid is not 8 characters");

				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			// sequence number check
			if (args.length == 4) {
				// A 4th argument is length-checked for every command, although only rcm reads it.
				if (args[3].length() != 8) {
					System.out
							.println("ERROR : sequence number is not 8 characters");

					if (PmartGetConfiginfo.EXIT01)
						System.exit(1);
					else
						System.exit(2);
				}
			}

			// path check
			File configFile = new File(args[0]);
			// isAbsolute inspects only the form of the path; whether the file exists is left to
			// getinfo.
			if (!configFile.isAbsolute()) {
				System.out.println("ERROR : configfile is not full path");

				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			String configInfo = args[0];

			// get config file information
			PmartGetConfiginfo config = new PmartGetConfiginfo();
			// A nonzero result stops the run before any static setting below is read.
			result = config.getinfo(configInfo);
			if (result != 0) {
				System.out.println("Cannot get configfile info");

				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			String url = PmartGetConfiginfo.BASEURI;
			String userID = PmartGetConfiginfo.USERID;
			String passWord = PmartGetConfiginfo.PASSWD;
			String host = PmartGetConfiginfo.HOST;
			// The port is kept as text and parsed after the lock is taken. A missing or
			// non-numeric value throws NumberFormatException, which reaches the outer catch.
			String port = PmartGetConfiginfo.PORT;
			// Address for the sequence request, made from the base URI, the command and the file
			// id: a BASEURI of "B/" with snd and AB12CD34 gives "B/snd/AB12CD34".
			String clientMonitor = PmartGetConfiginfo.BASEURI + args[1] + "/"
					+ args[2];
			String directory = PmartGetConfiginfo.BASEDIR;
			String dataDirectory = PmartGetConfiginfo.DATATYPE;

			// Both log4j and PmartMessage load from the etc subdirectory of BASEDIR, so that
			// folder must hold PmartClient.properties before any message or log line can be
			// produced.
			PropertyConfigurator.configure(directory + File.separator + "etc"
					+ File.separator + "PmartClient.properties");
			PmartMessage message = new PmartMessage(directory + File.separator
					+ "etc");

			// set directory to lock
			PmartLock lock = PmartLock.getInstance(".PmartClient");
			// If Lock(true) returns false, the run ends with exit code 1 whatever EXIT01 says.
			lock.RegisterLockDir(directory);
			lockStatus = lock.Lock(true);
			if (lockStatus == false) {
				String messageText = message.getMessage("E00042");
				System.out.println(messageText);
				// out message
				cat.error("  [err]  " + args[2] + "  " + "          "
						+ messageText + " (02451010)");

				System.exit(1);
			}

			// change string to integer (port)
			portInt = Integer.valueOf(port).intValue();

			// proxy
			String proxyHost = PmartGetConfiginfo.PROXYHOST;
			// Proxy settings are optional. The port stays 0 when unset, and proxy credentials are
			// registered with the BASIC scheme only when a proxy host is set.
			proxyPort = PmartGetConfiginfo.PROXYPORT;
			if (proxyPort != null)
				proxyPortInt = Integer.valueOf(proxyPort).intValue();

			// proxy authorize
			if (proxyHost != null)
				PmartProxyAuth.setProxyAuthInfo(
						PmartGetConfiginfo.PROXYUSERID,
						PmartGetConfiginfo.PROXYPASSWD, PmartProxyAuth.BASIC);

			// timeout
			String timeout = PmartGetConfiginfo.TIMEOUT;

			// get retry information
			String retry = PmartGetConfiginfo.RETRY;
			// The timeout is passed on as text. The retry count defaults to 0, which gives each
			// loop exactly one attempt.
			if (retry != null)
				retryInt = Integer.valueOf(retry).intValue();
			String retryTime = PmartGetConfiginfo.RETRYTIME;
			if (retryTime != null)
				retryTimeInt = Integer.valueOf(retryTime).intValue();
			// RETRYTIME is given in minutes. For example, 5 becomes 5*60*1000 = 300000 ms for
			// Thread.sleep. When it is unset the value is 0, so retries follow at once.
			retryTimeInt = retryTimeInt * 60 * 1000;

			// get protocol
			String protocol = "";
			// "https" is tested first because "http" is a substring of it; "https" URLs would
			// otherwise be classed as http. A URL with neither exits, and protocol prints as
			// empty.
			if (url.indexOf("https") >= 0)
				protocol = "https";
			else if (url.indexOf("http") >= 0)
				protocol = "http";
			else {
				String messageText = message.getMessage("E00003");
				System.out.println(messageText);
				System.out.println("protocol : " + protocol);
				cat.error("  [err]  " + args[2] + "  " + "          "
						+ messageText + " : protocol=" + protocol
						+ " (02451020)");

				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			// get sequence number
			PmartGetSequence seqNumber = new PmartGetSequence();
			String seqFilePath = directory + File.separator + "etc"
					+ File.separator + "PmartClient.seq";
			// Gets a local sequence for this file id from etc/PmartClient.seq. A nonzero result
			// exits before any network step.
			result = seqNumber.GetSeqenceNum(args[2], seqFilePath, directory);
			if (result != 0) {
				String messageText = message.getMessage("E00013");
				System.out.println(messageText);
				cat.error("  [err]  " + args[2] + "  " + "          "
						+ messageText + "  (02451025)");

				if (PmartGetConfiginfo.EXIT01)
					System.exit(1);
				else
					System.exit(2);
			}

			// Read from a static field after GetSeqenceNum. It serves as the log key until the
			// server's sequence value is known.
			fileSequenceNum = PmartGetSequence.fileSequenceNum;

			// The inner try catches only InterruptedException from the retry sleeps. Other
			// exceptions reach the outer handler.
			try {
				// send command
				if (args[1].equals("snd")) {

					// send file check
					PmartSndChk chkSndField = new PmartSndChk(directory);
					// Three outcomes: -1 exits as an error, 0 prints a message and exits with 0
					// without sending, and any other value goes on to the send loop.
					result = chkSndField.SndFilChk(args[2]);
					if (result == -1) {
						String messageText = message.getMessage("E00012");
						System.out.println(messageText);
						cat.error("  [err]  " + args[2] + "  "
								+ fileSequenceNum + "  " + messageText
								+ " (02451030)");
						cat
								.info("  [trc]  " + args[2] + "  "
										+ fileSequenceNum + "  SndFilChk          NG (02451040)");
						if (PmartGetConfiginfo.EXIT01)
							System.exit(1);
						else
							System.exit(2);
					} else if (result == 0) {
						String messageText = message.getMessage("I00002");
						System.out.println(messageText);
						cat.info("  [trc]  " + args[2] + "  "
								+ fileSequenceNum + "  " + messageText
								+ " (02451035)");

						System.exit(0);
					} else
						cat.info("  [trc]  " + args[2] + "  "
								+ fileSequenceNum + "  SndFilChk          OK");

					// Runs at most retryInt+1 passes. With retryInt 2, the passes are loopCount 0,
					// 1 and 2, and a -2 on pass 2 exits with 1. Each pass creates a new
					// PmartSndSeq.
					for (int loopCount = 0; loopCount <= retryInt; loopCount++) {
						// sequence number
						PmartSndSeq sndSeq = new PmartSndSeq(directory);
						result = sndSeq.GetSeq(clientMonitor, userID,
								passWord, args[2], host, portInt, protocol,
								proxyHost, proxyPortInt, timeout);
						if (result != 0) {
							// -2 is the only result that is retried. Any other nonzero value logs
							// an error and exits with 1 at once.
							if (result == -2) {
								if (loopCount == retryInt) {
									// max retry over
									String messageText = message
											.getMessage("E00031");
									System.out.println(messageText + " : "
											+ retryInt);
									cat
											.warn("  [rto]  " + retryInt);
									cat
											.info("  [trc]  " + args[2] + "  "
													+ fileSequenceNum + "  GET_SEQ RETRY              NG (02451080)");
									System.exit(1);
								}

								if (getSeqRetryFlag)
									cat
											.info("  [trc]  " + args[2] + "  "
													+ fileSequenceNum + "  GET_SEQ RETRY              NG (02451090)");
								else
									cat
											.info("  [trc]  " + args[2] + "  "
													+ fileSequenceNum + "  GET_SEQ            NG (02451100)");

								System.out.println("retry ...");
								cat.warn("  [rty]  " + args[2] + "  "
										+ fileSequenceNum + "  "
										+ (loopCount + 1));
								// An interrupt here lands in the InterruptedException handler,
								// which exits with 2.
								Thread.sleep(retryTimeInt);
								getSeqRetryFlag = true;
								continue;
							}

							String messageText = message.getMessage("E00004");
							System.out.println(messageText);
							cat.error("  [err]  " + args[2] + "  "
									+ fileSequenceNum + "  " + messageText
									+ " (02451120)");

							if (getSeqRetryFlag)
								cat.info("  [trc]  " + args[2]
										+ "  " + fileSequenceNum + "  GET_SEQ RETRY              NG (02451130)");
							else
								cat.info("  [trc]  " + args[2]
										+ "  " + fileSequenceNum + "  GET_SEQ            NG (02451140)");
							System.exit(1);
						}

						// set sequence value and sessionID value
						sequenceValue = sndSeq.getSequenceValue();
						sessionIDValue = sndSeq.getSessionIDValue();

						if (getSeqRetryFlag)
							cat.info("  [trc]  " + args[2]
									+ "  " + fileSequenceNum + "  GET_SEQ RETRY              OK");
						else
							cat.info("  [trc]  " + args[2]
									+ "  " + fileSequenceNum + "  GET_SEQ            OK");

						// Reset so that a later pass, reached when the send fails with -2, logs
						// its sequence step without the RETRY label.
						getSeqRetryFlag = false;

						// send data
						PmartSndSnd sndData = new PmartSndSnd(directory,
								dataDirectory);
						// Sends with the sequence value and session id from this pass's GetSeq. A
						// -2 continues the loop, which requests a fresh sequence before the next
						// send.
						result = sndData.PutData(args[2], url, args[1], host,
								portInt, userID, passWord, sequenceValue,
								sessionIDValue, protocol, proxyHost, proxyPortInt,
								timeout);
						if (result != 0) {
							if (result == -2) {
								if (loopCount == retryInt) {
									// max retry over
									String messageText = message
											.getMessage("E00031");
									System.out.println(messageText + " : "
											+ retryInt);
									cat
											.warn("  [rto]  " + retryInt);
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "  SEND RETRY              NG (02451180)");
									System.exit(1);
								}

								if (sendRetryFlag)
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "  SEND RETRY              NG (02451190)");
								else
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "  SEND               NG (02451200)");

								System.out.println("retry ...");
								cat.warn("  [rty]  " + args[2] + "  "
										+ sequenceValue + "  "
										+ (loopCount + 1));
								Thread.sleep(retryTimeInt);
								sendRetryFlag = true;
								continue;
							}

							String messageText = message.getMessage("E00021");
							System.out.println(messageText);
							cat.error("  [err]  " + args[2] + "  "
									+ sequenceValue + "  " + messageText
									+ " (02451220)");
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  SEND               NG (02451230)");
							System.exit(1);
						}

						// datasize
						sndDatesize = sndData.getDataSize();

						if (sendRetryFlag == true) {
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  SEND RETRY  "
									+ sndDatesize + "  OK");
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  SEND DID "
									+ sessionIDValue);
						} else {
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  SEND  " + sndDatesize
									+ "  OK");
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  SEND DID "
									+ sessionIDValue);
						}
						// Leaves the loop after a successful send; the final success message and
						// exit 0 follow after the command branches.
						break;
					}

					// receive command
				} else if (args[1].equals("rcv")) {

					// Each pass runs three steps in order: sequence request, data fetch and
					// delete. A -2 from any of them restarts the pass at the sequence request, so
					// a retried delete refetches the data first.
					for (int loopCount = 0; loopCount <= retryInt; loopCount++) {
						// sequence number
						PmartRcvSeq rcvSeq = new PmartRcvSeq(directory);
						result = rcvSeq.GetSeq(clientMonitor, userID,
								passWord, args[2], host, portInt, protocol,
								proxyHost, proxyPortInt, timeout);
						if (result != 0) {
							if (result == -2) {
								if (loopCount == retryInt) {
									// max retry over
									String messageText = message
											.getMessage("E00031");
									System.out.println(messageText + " : "
											+ retryInt);
									cat
											.warn("  [rto]  " + retryInt);
									cat
											.info("  [trc]  " + args[2] + "  "
													+ fileSequenceNum + "  GET_SEQ RETRY              NG (02451270)");
									System.exit(1);
								}
								if (getSeqRetryFlag)
									cat
											.info("  [trc]  " + args[2] + "  "
													+ fileSequenceNum + "  GET_SEQ RETRY              NG (02451280)");
								else
									cat
											.info("  [trc]  " + args[2] + "  "
													+ fileSequenceNum + "  GET_SEQ            NG (02451290)");

								System.out.println("retry ...");
								cat.warn("  [rty]  " + args[2] + "  "
										+ fileSequenceNum + "  "
										+ (loopCount + 1));
								Thread.sleep(retryTimeInt);
								getSeqRetryFlag = true;
								continue;
							}
							String messageText = message.getMessage("E00004");
							System.out.println(messageText);
							cat.error("  [err]  " + args[2] + "  "
									+ fileSequenceNum + "  " + messageText
									+ " (02451310)");
							cat
									.info("  [trc]  " + args[2] + "  "
											+ fileSequenceNum + "  GET_SEQ            NG (02451320)");
							System.exit(1);
						}

						// sequence value ,sessionID value
						sequenceValue = rcvSeq.getSequenceValue();
						sessionIDValue = rcvSeq.getSessionIDValue();

						if (getSeqRetryFlag)
							cat.info("  [trc]  " + args[2]
									+ "  " + sequenceValue + "  GET_SEQ RETRY              OK");
						else
							cat.info("  [trc]  " + args[2]
									+ "  " + sequenceValue + "  GET_SEQ            OK");

						getSeqRetryFlag = false;

						// receive data
						PmartRcvRcv rcvData = new PmartRcvRcv(directory,
								dataDirectory);
						// The fetch uses the sequence value and session id of this pass. Its RETRY
						// label is driven by sendRetryFlag, which is reset after a successful
						// fetch.
						result = rcvData.GetData(args[2], url, args[1], host,
								portInt, userID, passWord, sequenceValue,
								sessionIDValue, protocol, proxyHost, proxyPortInt,
								timeout);
						if (result != 0) {
							if (result == -2) {
								if (loopCount == retryInt) {
									// max retry over
									String messageText = message
											.getMessage("E00031");
									System.out.println(messageText + " : "
											+ retryInt);
									cat
											.warn("  [rto]  " + retryInt);
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "  GET_DATA RETRY              NG (02451360)");
									System.exit(1);
								}

								if (sendRetryFlag)
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "   GET_DATA RETRY              NG (02451370)");
								else
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "  GET_DATA           NG (02451380)");

								System.out.println("retry ...");
								cat.info("  [rty]  " + args[2] + "  "
										+ sequenceValue + "  "
										+ (loopCount + 1));
								Thread.sleep(retryTimeInt);
								sendRetryFlag = true;
								continue;
							}
							String messageText = message.getMessage("E00024");
							System.out.println(messageText);
							cat.error("  [err]  " + args[2] + "  "
									+ sequenceValue + "  " + messageText
									+ " (02451400)");
							cat
									.info("  [trc]  " + args[2] + "  "
											+ sequenceValue + "  GET_DATA           NG (02451410)");
							System.exit(1);
						}

						// datasize
						rcvDatesize = rcvData.getDataSize();

						if (sendRetryFlag == true)
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  GET_DATA RETRY  "
									+ rcvDatesize + "  OK");
						else
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  GET_DATA  "
									+ rcvDatesize + "  OK");

						sendRetryFlag = false;

						// receive delete
						PmartRcvDel rcvDel = new PmartRcvDel(directory);
						// The delete gets the static PmartRcvRcv.FILENAME, read after GetData has
						// run in this pass, along with the same sequence value and session id.
						result = rcvDel.RcvDel(args[2], url, args[1], host,
								portInt, userID, passWord, sequenceValue,
								sessionIDValue, protocol, proxyHost, proxyPortInt,
								timeout, PmartRcvRcv.FILENAME);
						if (result != 0) {
							if (result == -2) {
								if (loopCount == retryInt) {
									// max retry over
									String messageText = message
											.getMessage("E00031");
									System.out.println(messageText + " : "
											+ retryInt);
									cat
											.warn("  [rto]  " + retryInt);
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "  DEL_DATA RETRY              NG (02451450)");
									System.exit(1);
								}
								if (deleteRetryFlag)
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "  DEL_DATA RETRY              NG (02451460)");
								else
									cat
											.info("  [trc]  " + args[2] + "  "
													+ sequenceValue + "  DEL_DATA           NG (02451470)");
								cat.warn("  [rty]  " + args[2]
										+ "   " + sequenceValue + "  "
										+ (loopCount + 1));
								System.out.println("retry ...");
								Thread.sleep(retryTimeInt);
								deleteRetryFlag = true;
								continue;
							}
							String messageText = message.getMessage("E00025");
							System.out.println(messageText);
							cat.error("  [err]  " + args[2] + "  "
									+ sequenceValue + "  " + messageText
									+ " (02451490)");
							cat
									.info("  [trc]  " + args[2] + "  "
											+ sequenceValue + "  DEL_DATA           NG (02451500)");
							System.exit(1);
						}

						// rcvDatesize here is the size from this pass's successful fetch; the
						// delete step reports no size of its own.
						if (deleteRetryFlag) {
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  DEL_DATA RETRY  "
									+ rcvDatesize + "  OK");
							cat
									.info("  [trc]  " + args[2] + "  "
											+ sequenceValue + "  RCV DID "
											+ sessionIDValue);
						} else {
							cat.info("  [trc]  " + args[2] + "  "
									+ sequenceValue + "  DEL_DATA  "
									+ rcvDatesize + "  OK");
							cat
									.info("  [trc]  " + args[2] + "  "
											+ sequenceValue + "  RCV DID "
											+ sessionIDValue);
						}
						break;
					}
					// client monitor command
				} else if (args[1].equals("rcm")) {

					// set sequence number
					tmpSequence = args[3];
					// Declared outside the loop so that its value afterwards shows whether the
					// loop ended by a break on success.
					int loopCount = 0;
					PmartRcmRcv rcmData = null;
					for (; loopCount <= retryInt; loopCount++) {
						// receive data
						rcmData = new PmartRcmRcv(directory,
								dataDirectory);
						result = rcmData.GetData(args[2], url, args[1], host,
								portInt, userID, passWord, tmpSequence,
								protocol, proxyHost, proxyPortInt, timeout);
						// Success breaks with loopCount still at most retryInt. The -2 and
						// other-failure paths end the process through System.exit instead of
						// leaving the loop.
						if (result == 0)
							break;
						if (result == -2) {
							if (loopCount == retryInt) {
								// max retry over
								String messageText = message
										.getMessage("E00031");
								System.out.println(messageText + " : "
										+ retryInt);
								cat.warn("  [rto]  " + retryInt);
								cat
										.info("  [trc]  " + args[2] + "  "
												+ args[3] + "  GET_DATA RETRY              NG (02451540)");
								System.exit(1);
							}

							// Unlike snd and rcv, the RETRY label here comes from the pass number
							// rather than a flag: pass 0 logs plain, later passes log RETRY.
							if (loopCount != 0)
								cat
										.info("  [trc]  " + args[2] + "  "
												+ args[3] + "  GET_DATA RETRY              NG (02451550)");
							else
								cat
										.info("  [trc]  " + args[2] + "  "
												+ args[3] + "  GET_DATA           NG (02451560)");

							System.out.println("retry ...");
							cat.warn("  [rty]  " + args[2] + "  "
									+ args[3] + "  " + (loopCount + 1));
							Thread.sleep(retryTimeInt);
						} else {
							// A non-retriable rcm failure exits with 1 or 2 as EXIT01 selects,
							// while the retry limit above always exits with 1.
							String messageText = message.getMessage("W00001");
							System.out.println(messageText);
							cat.error("  [err]  " + args[2] + "  "
									+ args[3] + "  " + messageText
									+ " (02451580)");
							cat
									.info("  [trc]  " + args[2] + "  "
											+ args[3] + "  GET_DATA           NG (02451590)");

							if (PmartGetConfiginfo.EXIT01)
								System.exit(1);
							else
								System.exit(2);
							break;
						}
					}
					// only reached through a successful receive
					if (loopCount <= retryInt) {
						// datasize
						rcvDatesize = rcmData.getDataSize();

						// For example, success on the third attempt (loopCount 2) logs "GET_DATA
						// RETRY" with the received size.
						if (loopCount != 0)
							cat.info("  [trc]  " + args[2] + "  " + args[3]
									+ "  GET_DATA RETRY  " + rcvDatesize + "  OK");
						else
							cat.info("  [trc]  " + args[2] + "  " + args[3]
									+ "  GET_DATA  " + rcvDatesize + "  OK");
					}
				} else {
					// Any command other than snd, rcv or rcm prints a message and exits with 1 or
					// 2. This check comes after the config, lock and local sequence steps have
					// already run.
					String messageText = message.getMessage("I00001");
					System.out.println(messageText);

					if (PmartGetConfiginfo.EXIT01)
						System.exit(1);
					else
						System.exit(2);
				}
			} catch (InterruptedException e) {
				// An interrupt during any retry sleep ends the run with code 2, independent of
				// EXIT01.
				String messageText = message.getMessage("E00030");
				System.out.println(messageText);
				cat.error("  [err]  " + args[2] + "            " + messageText
						+ " : " + e + " (02451660)");
				System.exit(2);
			}
			// Reached only after snd, rcv or rcm has succeeded, since every failure path exits
			// earlier.
			String messageText = message.getMessage("I00000");
			System.out.println(messageText);
			System.exit(0);
		} catch (Exception e) {

			// Catches any other exception, such as NumberFormatException from a config value. Like
			// most errors, it exits with 1 or 2 by EXIT01.
			System.out.println("Exception Error : " + e);

			if (PmartGetConfiginfo.EXIT01)
				System.exit(1);
			else
				System.exit(2);
		}

	}
}
