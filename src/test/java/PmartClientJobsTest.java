/*
 * Runs the client script end to end against one file-exchange server shared by the whole class.
 * Each test seeds files on disk, either on the server's side under data/rcv or in its own BASEDIR,
 * then calls client(). It checks the exit code, the console codes, the files stored under
 * data/snd, the delivered files and etc/PmartClient.seq. The last test talks to a raw socket that
 * cuts the reply header short instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * snd, rcv and rcm end to end: bin/PmartClient against the stand-in server over HTTP. Each test
 * has a file ID of its own on the one server.
 */
public class PmartClientJobsTest extends PmartTestSupport {

    static File data;
    static Service server;

    /**
     * server() waits up to 30 seconds (300 polls of 100 ms) for the port to appear in its log.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("pmartdata").toFile();
        server = server(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each call makes a new BASEDIR aimed at the shared server over HTTP; extra lines such as
     * DATATYPE=1 go before the keys basedir() adds.
     */
    static File base(String... extra) throws Exception {
        return basedir(target("http", server.port, extra));
    }

    @Test
    public void sndJoinsFilesUnderOneSequenceThenFindsNothing() throws Exception {
        File base = base();
        // The .002 file is written first, so the joined result below shows the files are taken in
        // name order, not creation order.
        write(new File(base, "snd/SNDJOBAA.002"), "second\n");
        write(new File(base, "snd/SNDJOBAA.001"), "first\n");

        Run run = client(base, "", "snd", "SNDJOBAA");
        assertEquals(run.out, 0, run.exit);
        assertTrue(run.out.contains("(I00000)"));
        assertEquals("first\nsecond\n", read(new File(data, "snd/SNDJOBAA/00000001")));
        assertTrue(read(new File(base, "etc/PmartClient.seq")).contains("SNDJOBAA=00000001\n"));
        assertTrue(new File(base, "sndback/SNDJOBAA.001").isFile());
        assertTrue(new File(base, "sndback/SNDJOBAA.002").isFile());
        assertEquals(0, new File(base, "snd").list().length);
        assertEquals(0, new File(base, "sndwork").list().length);

        // With snd and sndwork now empty, a second run still exits 0 and reports I00002 instead.
        run = client(base, "", "snd", "SNDJOBAA");
        assertEquals(run.out, 0, run.exit);
        assertTrue(run.out.contains("(I00002)"));
    }

    @Test
    public void rcvTakesEachWaitingSequenceInTurn() throws Exception {
        write(new File(data, "rcv/RCVJOBAA/00000001"), "one\n");
        write(new File(data, "rcv/RCVJOBAA/00000002"), "two\n");
        File base = base();

        // Each run takes only the lowest waiting sequence and records it, so two runs are needed
        // for two files.
        assertEquals(0, client(base, "", "rcv", "RCVJOBAA").exit);
        // The delivered name is the file ID followed directly by the eight-digit sequence, with no
        // separator.
        assertEquals("one\n", read(new File(base, "rcv/RCVJOBAA00000001")));
        assertTrue(read(new File(base, "etc/PmartClient.seq")).contains("RCVJOBAA=00000001\n"));
        assertEquals(0, client(base, "", "rcv", "RCVJOBAA").exit);
        assertEquals("two\n", read(new File(base, "rcv/RCVJOBAA00000002")));
        assertTrue(read(new File(base, "etc/PmartClient.seq")).contains("RCVJOBAA=00000002\n"));

        Run run = client(base, "", "rcv", "RCVJOBAA");
        // Once nothing is waiting the run exits 1 with E00004, unlike snd, which exits 0 when
        // idle.
        assertEquals(run.out, 1, run.exit);
        assertTrue(run.out.contains("(E00004)"));
    }

    @Test
    public void rcmFetchesTheGivenSequence() throws Exception {
        write(new File(data, "rcv/RCMJOBAA/00000007"), "seven\n");
        File base = base();

        Run run = client(base, "", "rcm", "RCMJOBAA", "00000007");
        assertEquals(run.out, 0, run.exit);
        assertEquals("seven\n", read(new File(base, "rcm/RCMJOBAA00000007")));

        run = client(base, "", "rcm", "RCMJOBAA", "00000008");
        // A sequence the server does not hold gives exit 2 and W00001 rather than exit 1.
        assertEquals(run.out, 2, run.exit);
        assertTrue(run.out.contains("(W00001)"));
    }

    @Test
    public void textDataIsSentWithLfAndReceivedWithCrlf() throws Exception {
        File base = base("DATATYPE=1");
        write(new File(base, "snd/TXTJOBAA.txt"), "a\r\nb\rc\r\n");
        assertEquals(0, client(base, "", "snd", "TXTJOBAA").exit);
        // Only a CR directly before LF is dropped, as in cdDel: a\r\n becomes a\n, the lone CR in
        // b\rc stays.
        assertEquals("a\nb\rc\n", read(new File(data, "snd/TXTJOBAA/00000001")));

        write(new File(data, "rcv/TXTJOBBB/00000001"), "x\ny\r\n");
        assertEquals(0, client(base, "", "rcv", "TXTJOBBB").exit);
        // A CR is added only before an LF that lacks one, as in cdAdd, so x\n gains one and y\r\n
        // is not doubled.
        assertEquals("x\r\ny\r\n", read(new File(base, "rcv/TXTJOBBB00000001")));
    }

    @Test
    public void sndRecoversWhenTheLastReplyWasLost() throws Exception {
        // The last exchange stored 00000002 on the server, but the client still holds 00000001
        // and the files in sndwork.
        File base = base();
        write(new File(base, "etc/PmartClient.seq"), "SNDLOSTA=00000001\n");
        write(new File(data, "snd/SNDLOSTA/00000002"), "lost\n");
        write(new File(base, "sndwork/SNDLOSTA.001"), "lost\n");
        write(new File(base, "snd/SNDLOSTA.002"), "new\n");

        Run run = client(base, "", "snd", "SNDLOSTA");
        assertEquals(run.out, 0, run.exit);
        // 00000003 holds only the new file, so the sndwork file is not sent again and the run
        // moves on to the next sequence.
        assertEquals("new\n", read(new File(data, "snd/SNDLOSTA/00000003")));
        assertTrue(read(new File(base, "etc/PmartClient.seq")).contains("SNDLOSTA=00000003\n"));
        assertTrue(new File(base, "sndback/SNDLOSTA.001").isFile());
        assertTrue(new File(base, "sndback/SNDLOSTA.002").isFile());
    }

    @Test
    public void rcvRecoversWhenTheLastReplyWasLost() throws Exception {
        // The server took the delete of 00000002, but the client kept its temporary file.
        File base = base();
        write(new File(base, "etc/PmartClient.seq"), "RCVLOSTA=00000001\n");
        write(new File(base, "rcv/.RCVLOSTA00000002"), "two\n");
        write(new File(data, "rcv/RCVLOSTA/00000002"), "two\n");
        write(new File(data, "rcv/RCVLOSTA/.delivered"), "00000002");
        write(new File(data, "rcv/RCVLOSTA/00000003"), "three\n");

        Run run = client(base, "", "rcv", "RCVLOSTA");
        assertEquals(run.out, 0, run.exit);
        assertEquals("two\n", read(new File(base, "rcv/RCVLOSTA00000002")));
        assertFalse(new File(base, "rcv/.RCVLOSTA00000002").exists());
        // The same run goes on to receive 00000003, so one run catches up both sequences and
        // records 00000003.
        assertEquals("three\n", read(new File(base, "rcv/RCVLOSTA00000003")));
        assertTrue(read(new File(base, "etc/PmartClient.seq")).contains("RCVLOSTA=00000003\n"));
    }

    @Test
    public void argumentAndLockErrors() throws Exception {
        File base = base();
        Run run = client(base, "", "snd", "ABCDEFG");
        assertEquals(run.out, 2, run.exit);
        assertTrue(run.out.contains("fileid is not 8 characters"));

        // An existing lock file in BASEDIR, even an empty one, makes the run stop with exit 1 and
        // E00042.
        write(new File(base, ".lock.PmartClient"), "");
        write(new File(base, "snd/LOCKJOBA.001"), "x");
        run = client(base, "", "snd", "LOCKJOBA");
        assertEquals(run.out, 1, run.exit);
        assertTrue(run.out.contains("(E00042)"));
        assertTrue(new File(base, "snd/LOCKJOBA.001").isFile());
    }

    @Test
    public void headerCutShortIsRetriedAndDumped() throws Exception {
        // A listener that reads each request, sends part of a reply header and closes.
        final AtomicInteger attempts = new AtomicInteger();
        final ServerSocket listener = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = listener.accept()) {
                        attempts.incrementAndGet();
                        InputStream in = s.getInputStream();
                        for (int last = 0, ch; (ch = in.read()) >= 0; last = ch) {
                            if (ch == '\n' && last == '\n') {
                                break;
                            }
                        }
                        OutputStream out = s.getOutputStream();
                        // 27 bytes: the status line with its CRLF and the first ten characters of
                        // a header name.
                        out.write("HTTP/1.0 200 OK\r\nContent-le".getBytes());
                        // Half-closing the output gives the client end of stream in the middle of
                        // the header, while the request side stays readable.
                        s.shutdownOutput();
                        while (in.read() >= 0) {
                        }
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        thread.start();
        try {
            // RETRY=1 allows one retry after the first try, and EOFDEBUGLOG=1 turns on the dump
            // checked below.
            File base = basedir(target("http", listener.getLocalPort(), "RETRY=1", "EOFDEBUGLOG=1"));
            Run run = client(base, "", "rcm", "EOFJOBAA", "00000001");
            assertEquals(run.out, 1, run.exit);
            assertTrue(run.out.contains("(E00031)"));
            assertEquals(2, attempts.get());
            String dump = read(new File(base, "log/PmartClientDebug.log"));
            // 27 is the length of the partial header written above: 15 for the status text, 2 for
            // CRLF and 10 for Content-le.
            assertTrue(dump, dump.contains("head read length= 27"));
            assertTrue(dump, dump.contains("HTTP/1.0 200 OK\r\nContent-le"));
        } finally {
            // Closing the listener makes the blocked accept() throw, which ends the thread's loop.
            listener.close();
        }
    }
}
