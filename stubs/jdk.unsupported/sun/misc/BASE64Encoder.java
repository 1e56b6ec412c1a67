/*
 * Stand-in for sun.misc.BASE64Encoder, which JDK 17 no longer has. The work is handed on to
 * java.util.Base64; output is broken into lines of 76 characters. Compiled into jdk.unsupported
 * with --patch-module (see pom.xml and bin/PmartClient).
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder extends CharacterEncoder {

    public String encode(byte[] buf) {
        // Always LF; the JDK class used the platform line separator.
        return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(buf);
    }
}
