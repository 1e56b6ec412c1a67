/*
 * Calls the classes in-process rather than through the script, all against one BASEDIR laid out
 * once for the class. Each test drives one class with crafted inputs: the send-file count, the
 * file list, config loading, the sequence file, header reading and the sequence check. Static
 * fields of PmartGetConfiginfo and PmartGetSequence carry over between calls, so assertions read
 * them right after each call.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: the files to send, the config, and the sequence file. */
public class PmartRulesTest extends PmartTestSupport {

    static File base;

    @BeforeClass
    public static void layout() throws Exception {
        base = basedir("BASEURI=http://127.0.0.1:1/", "PORT=1");
        // what bin/PmartClient hands on to etc/PmartClient.properties
        System.setProperty("BASEDIR", base.getPath());
    }

    @Test
    public void sndCheckCountsSndAndSndwork() throws Exception {
        PmartSndChk check = new PmartSndChk(base.getPath());
        assertEquals(0, check.SndFilChk("FILELIST"));

        write(new File(base, "sndwork/FILELIST.001"), "left by a lost reply");
        // A file left in sndwork counts as well as one in snd, and OTHERFIL.001 does not match the
        // ID.
        assertEquals(1, check.SndFilChk("FILELIST"));

        write(new File(base, "snd/FILELIST.002"), "new");
        write(new File(base, "snd/OTHERFIL.001"), "another ID");
        assertEquals(2, check.SndFilChk("FILELIST"));

        PmartFileList list = new PmartFileList();
        list.searchFileList(base + File.separator + "snd", "FILELIST");
        // The list grows across calls: one file from snd plus one from sndwork gives 2, though the
        // first result is ignored.
        assertEquals(2, list.searchFileList(base + File.separator + "sndwork", "FILELIST"));
        assertEquals(2, list.getFileList().size());
        assertEquals(-1, list.searchFileList(base + File.separator + "none", "FILELIST"));
    }

    @Test
    public void getinfoNeedsEveryRequiredKey() throws Exception {
        PmartGetConfiginfo config = new PmartGetConfiginfo();
        assertEquals(0, config.getinfo(conf(base).getPath()));
        assertEquals(null, PmartGetConfiginfo.PROXYHOST);

        File lacking = new File(base, "etc/lacking.conf");
        write(lacking, read(conf(base)).replace("DATATYPE=0", "EXIT01=1"));
        assertEquals(-1, config.getinfo(lacking.getPath()));
        // getinfo assigns the flags before checking the required keys, so EXIT01 is already true
        // although the call failed.
        assertEquals(true, PmartGetConfiginfo.EXIT01);
        assertEquals(-1, config.getinfo(new File(base, "etc/none.conf").getPath()));
    }

    @Test
    public void getSeqenceNumIsTheNextOfTheStoredOne() throws Exception {
        File seq = new File(base, "etc/next.seq");
        // Lines starting with # and keys that merely contain the ID, such as XSEQNUMA, are
        // skipped.
        write(seq, "# comment\nXSEQNUMA=00000005\nSEQNUMAA=00000041\nSEQNUMBB=*\n");
        PmartGetSequence sequence = new PmartGetSequence();

        assertEquals(0, sequence.GetSeqenceNum("SEQNUMAA", seq.getPath(), base.getPath()));
        // Stored 00000041 plus one, formatted with %08d, gives 00000042.
        assertEquals("00000042", PmartGetSequence.fileSequenceNum);
        assertEquals(0, sequence.GetSeqenceNum("SEQNUMBB", seq.getPath(), base.getPath()));
        assertEquals("*", PmartGetSequence.fileSequenceNum);
        assertEquals(0, sequence.GetSeqenceNum("SEQNUMCC", seq.getPath(), base.getPath()));
        // An ID absent from the file keeps the default 00000001.
        assertEquals("00000001", PmartGetSequence.fileSequenceNum);
        assertEquals(-1, sequence.GetSeqenceNum("SEQNUMAA", seq.getPath() + ".none", base.getPath()));
    }

    @Test
    public void headerReadEndingInLfLfLeavesTheBody() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream("HTTP/1.0 200 OK\n\nbody".getBytes("US-ASCII")));
        PmartHeaderRead header = new PmartHeaderRead(base.getPath());

        assertEquals(0, header.headerRead(in));
        // 17 bytes, the 15-character status line plus both LFs, and nothing of the body.
        assertEquals("HTTP/1.0 200 OK\n\n", new String(header.buffer, 0, header.len, "US-ASCII"));
        // Reading b next shows headerRead stopped exactly at the blank line.
        assertEquals('b', in.readByte());
    }

    @Test
    public void checkSeqenceNumFollowsTheSequenceRule() throws Exception {
        File seq = new File(base, "etc/rule.seq");
        write(seq, "SEQRULEA=00000041\nSEQRULEB=*\n");
        PmartSequenceInfo info = new PmartSequenceInfo(seq.getPath(), base.getPath());

        // With 00000041 stored, 42 gives 0, 43 gives -20, 44 gives -30 and 41 again gives -10.
        assertEquals(0, info.checkSeqenceNum("SEQRULEA", "00000042"));
        assertEquals(-20, info.checkSeqenceNum("SEQRULEA", "00000043"));
        assertEquals(-30, info.checkSeqenceNum("SEQRULEA", "00000044"));
        assertEquals(-10, info.checkSeqenceNum("SEQRULEA", "00000041"));
        // A stored * lets 00000099 pass; an absent ID passes 00000001 but not 00000002.
        assertEquals(0, info.checkSeqenceNum("SEQRULEB", "00000099"));
        assertEquals(0, info.checkSeqenceNum("SEQRULEC", "00000001"));
        assertEquals(-1, info.checkSeqenceNum("SEQRULEC", "00000002"));
    }
}
