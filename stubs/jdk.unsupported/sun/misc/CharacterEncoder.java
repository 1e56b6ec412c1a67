/*
 * Stand-in for sun.misc.CharacterEncoder, which JDK 17 no longer has. Only the members that
 * PmartUsrAuthEncode and PmartProxyAuth call are here; the encoding itself is done by the
 * subclass. Compiled into jdk.unsupported with --patch-module (see pom.xml and bin/PmartClient).
 */
package sun.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CharacterEncoder {

    /** Encodes the bytes as text broken into lines, with no line break after the last line. */
    public abstract String encode(byte[] buf);

    /** Encodes all of in to out, each line (the last one too) ended by a line break. */
    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        // Reads all input into memory first, where the JDK class read it line by line.
        out.write((encode(in.readAllBytes()) + "\n").getBytes("US-ASCII"));
    }
}
