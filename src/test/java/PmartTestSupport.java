import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lays out BASEDIRs from etc/, starts the stand-in server and tinyproxy, and runs bin/PmartClient
 * as a user does.
 */
public class PmartTestSupport {

    /**
     * The repository root, from which etc/, bin/ and stubs/ are found.
     */
    static final File HOME = new File(System.getProperty("user.dir"));

    /** Long enough that "user:" and it take more than one 76-character line of Base64. */
    static final String PASSWORD = "a-password-long-enough-that-base64-would-break-its-line-0123456789";

    /** The same for "puser:" and the proxy's password. */
    static final String PROXY_PASSWORD = "a-proxy-password-long-enough-that-base64-would-break-its-line-0123";

    /** A new BASEDIR with etc/ copied from the repository and a config holding the given lines. */
    static File basedir(String... confLines) throws IOException {
        File base = Files.createTempDirectory("pmart").toFile();
        // The folders under BASEDIR that the client uses.
        for (String dir : new String[] {"etc", "snd", "sndwork", "sndback", "rcv", "rcm", "log"}) {
            new File(base, dir).mkdir();
        }
        for (File f : new File(HOME, "etc").listFiles()) {
            Files.copy(f.toPath(), new File(base, "etc/" + f.getName()).toPath());
        }
        // The caller's lines go first. Properties keeps the last value of a repeated key, so
        // BASEDIR, USERID, PASSWD and HOST below always win.
        List<String> conf = new ArrayList<>(Arrays.asList(confLines));
        conf.add("BASEDIR=" + base);
        conf.add("USERID=user");
        // "user:" and the 66-character password make 71 bytes, which is 96 Base64 characters, more
        // than one 76-character line.
        conf.add("PASSWD=" + PASSWORD);
        conf.add("HOST=127.0.0.1");
        // DATATYPE=0 only when the caller gave none.
        if (conf.stream().noneMatch(l -> l.startsWith("DATATYPE="))) {
            conf.add("DATATYPE=0");
        }
        Files.write(conf(base).toPath(), conf);
        return base;
    }

    /** Config lines for the server on port, over scheme, followed by the extra lines. */
    static String[] target(String scheme, int port, String... extra) {
        List<String> lines = new ArrayList<>(Arrays.asList("BASEURI=" + scheme + "://127.0.0.1:" + port + "/",
                "PORT=" + port));
        lines.addAll(Arrays.asList(extra));
        return lines.toArray(new String[0]);
    }

    static File conf(File base) {
        return new File(base, "etc/PmartClient.conf");
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // ISO-8859-1 maps each char to one byte and back, so CRs and other bytes pass unchanged.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The exit code and the console output of one run. */
    static class Run {
        int exit;
        String out;
    }

    /** Runs bin/PmartClient with the config of base and the given arguments. */
    static Run client(File base, String javaOpts, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(HOME, "bin/PmartClient").getPath());
        cmd.add(conf(base).getPath());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Carries JVM options such as the trust store to bin/PmartClient.
        pb.environment().put("JAVA_OPTS", javaOpts);
        Process p = pb.start();
        Run run = new Run();
        // Output is read before waitFor, so the child never blocks on a full pipe.
        run.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        run.exit = p.waitFor();
        return run;
    }

    /** A started process and the file that gets its output. */
    static class Service {
        Process process;
        File log;
        int port;

        void stop() {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** Starts the stand-in server on a free port; with a keystore it serves TLS. */
    static Service server(File dataDir, String... keystore) throws Exception {
        // Port 0 lets the server pick one; it prints the port it got.
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "stubs/server/FileExchangeServer.java", "0",
                dataDir.getPath(), "user", PASSWORD));
        cmd.addAll(Arrays.asList(keystore));
        Service s = start(cmd);
        // Up to 300 × 100 ms, that is 30 s.
        for (int i = 0; i < 300 && s.port == 0; i++) {
            Thread.sleep(100);
            String out = read(s.log);
            int at = out.indexOf("listening on 127.0.0.1:");
            // Waits for the line end, so a port still being written is not parsed.
            if (at >= 0 && out.indexOf('\n', at) > 0) {
                s.port = Integer.parseInt(out.substring(at + 23, out.indexOf('\n', at)).trim());
            }
        }
        assertTrue("server did not start: " + read(s.log), s.port != 0);
        return s;
    }

    /** Starts tinyproxy on a free port with BasicAuth puser/PROXY_PASSWORD, for 127.0.0.1 only. */
    static Service tinyproxy() throws Exception {
        int port = freePort();
        File conf = File.createTempFile("tinyproxy", ".conf");
        // The proxy tests read request lines from this log; -d keeps tinyproxy in the foreground
        // so its output reaches the log.
        write(conf, "Port " + port + "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\n"
                + "BasicAuth puser " + PROXY_PASSWORD + "\nLogLevel Connect\n");
        Service s = start(Arrays.asList("tinyproxy", "-d", "-c", conf.getPath()));
        // Up to 100 × 100 ms; ready when a connection succeeds.
        for (int i = 0; i < 100 && s.port == 0; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                s.port = port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertTrue("tinyproxy did not start: " + read(s.log), s.port != 0);
        return s;
    }

    private static Service start(List<String> cmd) throws IOException {
        Service s = new Service();
        s.log = File.createTempFile("service", ".log");
        // Run from HOME so the relative stubs/ path resolves.
        s.process = new ProcessBuilder(cmd).directory(HOME).redirectErrorStream(true)
                .redirectOutput(s.log).start();
        return s;
    }
}
