import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTPS to the stand-in server, and both schemes through tinyproxy with credentials. */
public class PmartHttpsProxyTest extends PmartTestSupport {

    static File data;
    static File keystore;
    static String trust;
    static Service http;
    static Service https;
    static Service proxy;

    @BeforeClass
    public static void start() throws Exception {
        data = Files.createTempDirectory("pmartdata").toFile();
        keystore = new File(data, "server.p12");
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The keystore doubles as truststore because the certificate is self-signed; client()
        // passes this string as JAVA_OPTS.
        trust = "-Djavax.net.ssl.trustStore=" + keystore + " -Djavax.net.ssl.trustStorePassword=changeit";
        http = server(data);
        https = server(data, keystore.getPath(), "changeit");
        proxy = tinyproxy();
    }

    @AfterClass
    public static void stop() {
        http.stop();
        https.stop();
        proxy.stop();
    }

    static String[] proxied(String scheme, int port, String password) {
        return target(scheme, port, "PROXYHOST=127.0.0.1", "PROXYPORT=" + proxy.port, "PROXYUSERID=puser",
                "PROXYPASSWD=" + password);
    }

    @Test
    public void sndOverHttps() throws Exception {
        File base = basedir(target("https", https.port));
        write(new File(base, "snd/TLSJOBAA.001"), "secret\n");

        Run run = client(base, trust, "snd", "TLSJOBAA");
        assertEquals(run.out, 0, run.exit);
        assertEquals("secret\n", read(new File(data, "snd/TLSJOBAA/00000001")));
    }

    @Test
    public void certificateForAnotherHostIsRefused() throws Exception {
        File base = basedir(target("https", https.port));
        // Only HOST changes; the logged error shows that the name checked against the certificate
        // comes from HOST.
        write(conf(base), read(conf(base)).replace("HOST=127.0.0.1", "HOST=localhost"));
        write(new File(base, "snd/HOSTJOBA.001"), "not for localhost\n");

        Run run = client(base, trust, "snd", "HOSTJOBA");
        assertEquals(run.out, 1, run.exit);
        assertTrue(read(new File(base, "log/PmartClient.log")).contains("No name matching localhost"));
        // The refused send leaves its file in snd.
        assertTrue(new File(base, "snd/HOSTJOBA.001").exists());
    }

    @Test
    public void rcvOverHttpThroughTheProxy() throws Exception {
        write(new File(data, "rcv/PRXJOBAA/00000001"), "proxied\n");
        File base = basedir(proxied("http", http.port, PROXY_PASSWORD));

        Run run = client(base, "", "rcv", "PRXJOBAA");
        assertEquals(run.out, 0, run.exit);
        assertEquals("proxied\n", read(new File(base, "rcv/PRXJOBAA00000001")));
        // Plain HTTP goes through the proxy as a GET with the absolute URI, here for
        // /rcv/PRXJOBAA/current.
        assertTrue(read(proxy.log).contains("GET http://127.0.0.1:" + http.port + "/rcv/PRXJOBAA/current"));
    }

    @Test
    public void sndOverHttpsThroughTheProxyTunnel() throws Exception {
        File base = basedir(proxied("https", https.port, PROXY_PASSWORD));
        write(new File(base, "snd/TUNJOBAA.001"), "tunnelled\n");

        Run run = client(base, trust, "snd", "TUNJOBAA");
        assertEquals(run.out, 0, run.exit);
        assertEquals("tunnelled\n", read(new File(data, "snd/TUNJOBAA/00000001")));
        // HTTPS goes through a CONNECT tunnel to the server's host and port.
        assertTrue(read(proxy.log).contains("CONNECT 127.0.0.1:" + https.port));
    }

    @Test
    public void wrongProxyPasswordEndsTheRun() throws Exception {
        write(new File(data, "rcv/BADJOBAA/00000001"), "kept\n");
        File base = basedir(proxied("http", http.port, "wrong"));

        Run run = client(base, "", "rcv", "BADJOBAA");
        assertEquals(run.out, 1, run.exit);
        // Exit 1 with an empty rcv: the refused proxy login leaves no file there, not even a
        // partial one.
        assertEquals(0, new File(base, "rcv").list().length);
    }
}
