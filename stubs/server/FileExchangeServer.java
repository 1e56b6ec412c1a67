/*
 * Stand-in for the file-exchange server that PmartClient talks to, which can't be had here. It
 * speaks the wire protocol of ../../../shared/DESIGN.md and keeps its files on disk:
 *   <data dir>/snd/<ID>/<seq>   bodies sent by the client (snd)
 *   <data dir>/rcv/<ID>/<seq>   files waiting for the client, put there by hand (rcv, rcm)
 *   <data dir>/rcv/<ID>/.delivered   the last sequence that rcv deleted
 * Runs without a build:
 *   java stubs/server/FileExchangeServer.java <port> <data dir> <user> <password> [<keystore> <keystore password>]
 * It listens on 127.0.0.1 (port 0 takes a free one), over TLS when a keystore is given, and prints
 * "listening on 127.0.0.1:<port>" once it accepts connections.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileExchangeServer {

    private static final Pattern ROUTE = Pattern.compile(".*/(snd|rcv|rcm)/([^/]+)(?:/([^/]+))?");

    private final File dataDir;
    private final String credentials;
    private final Set<String> sessions = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    FileExchangeServer(File dataDir, String user, String password) {
        this.dataDir = dataDir;
        this.credentials = user + ":" + password;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 6) {
            System.err.println("usage: java stubs/server/FileExchangeServer.java <port> <data dir> <user> <password> [<keystore> <keystore password>]");
            System.exit(2);
        }
        FileExchangeServer server = new FileExchangeServer(new File(args[1]), args[2], args[3]);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port = Integer.parseInt(args[0]);
        ServerSocket listener;
        if (args.length == 6) {
            char[] pass = args[5].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[4])) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            listener = tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
        } else {
            listener = new ServerSocket(port, 50, loopback);
        }
        System.out.println("listening on 127.0.0.1:" + listener.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    /** One request a connection, as HTTP/1.0 has it. */
    void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).trim().split(" +");
            Map<String, String> headers = new HashMap<>();
            Map<String, String> cookies = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                headers.put(name, value);
                if (name.equals("cookie")) {
                    String[] pair = value.split(";")[0].split("=", 2);
                    cookies.put(pair[0].trim().toLowerCase(), pair.length > 1 ? pair[1].trim() : "");
                }
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Reply reply = handle(requestLine, headers, cookies, body);
            System.out.println(String.join(" ", requestLine) + " -> " + reply.status);
            reply.write(socket.getOutputStream());
            // Reads on until the client closes, so that bytes it sent after the request don't make
            // the close a reset.
            socket.setSoTimeout(10000);
            while (in.read() >= 0) {
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    Reply handle(String[] requestLine, Map<String, String> headers, Map<String, String> cookies,
            byte[] body) throws Exception {
        if (requestLine.length < 3) {
            return new Reply("400 Bad Request");
        }
        String auth = headers.get("authentication");
        if (auth == null || !auth.startsWith("Basic ")
                || !credentials.equals(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8))) {
            return new Reply("401 Unauthorized");
        }
        String method = requestLine[0];
        URI target = new URI(requestLine[1]);
        Matcher route = ROUTE.matcher(target.getRawPath());
        if (!route.matches()) {
            return new Reply("404 Not Found");
        }
        String job = route.group(1);
        String id = route.group(2);
        String seq = route.group(3);
        if (job.equals("snd") && seq == null && method.equals("GET") && "current-sequence".equals(target.getRawQuery())) {
            return newSession("200 OK", nextSendSequence(id));
        }
        if (job.equals("rcv") && "current".equals(seq) && method.equals("GET")) {
            String waiting = waitingSequence(id);
            return waiting == null ? new Reply("404 Not Found") : newSession("302 Found", waiting);
        }
        if (seq == null || !seq.matches("[0-9]{8}")) {
            return new Reply("404 Not Found");
        }
        if (job.equals("rcm") && method.equals("GET")) {
            return fileReply(new File(dataDir, "rcv/" + id + "/" + seq));
        }
        if (!hasSession(cookies.get("sessionid"))) {
            return new Reply("403 Forbidden");
        }
        if (job.equals("snd") && method.equals("PUT")) {
            return store(id, seq, headers.get("content-md5"), body);
        }
        if (job.equals("rcv") && method.equals("GET")) {
            return fileReply(new File(dataDir, "rcv/" + id + "/" + seq));
        }
        if (job.equals("rcv") && method.equals("DELETE")) {
            return deliver(id, seq);
        }
        return new Reply("405 Method Not Allowed");
    }

    private synchronized Reply newSession(String status, String sequence) {
        String session = Long.toHexString(random.nextLong());
        sessions.add(session);
        Reply reply = new Reply(status);
        // Both cookies in one header, comma-joined as RFC 2109 allows: tinyproxy 1.11 passes on
        // only one of several Set-Cookie headers.
        reply.headers = "Set-Cookie: sessionID=" + session + ";path=/, sequence=" + sequence + ";path=/\r\n";
        return reply;
    }

    private synchronized boolean hasSession(String session) {
        return session != null && sessions.contains(session);
    }

    /** The highest stored sequence for the ID plus one. */
    private synchronized String nextSendSequence(String id) {
        int highest = 0;
        for (int seq : sequences(new File(dataDir, "snd/" + id))) {
            highest = Math.max(highest, seq);
        }
        return String.format("%08d", highest + 1);
    }

    private synchronized Reply store(String id, String seq, String digest, byte[] body) throws Exception {
        if (!seq.equals(nextSendSequence(id))) {
            return new Reply("409 Conflict");
        }
        if (!md5(body).equals(digest)) {
            return new Reply("400 Bad Request");
        }
        File dir = new File(dataDir, "snd/" + id);
        dir.mkdirs();
        Files.write(new File(dir, seq).toPath(), body);
        return new Reply("201 Created");
    }

    /** The lowest waiting sequence above the last delivered one, or null. */
    private synchronized String waitingSequence(String id) throws IOException {
        int delivered = delivered(id);
        int lowest = Integer.MAX_VALUE;
        for (int seq : sequences(new File(dataDir, "rcv/" + id))) {
            if (seq > delivered) {
                lowest = Math.min(lowest, seq);
            }
        }
        return lowest == Integer.MAX_VALUE ? null : String.format("%08d", lowest);
    }

    private synchronized Reply deliver(String id, String seq) throws IOException {
        if (!new File(dataDir, "rcv/" + id + "/" + seq).isFile()) {
            return new Reply("404 Not Found");
        }
        if (Integer.parseInt(seq) > delivered(id)) {
            Files.writeString(new File(dataDir, "rcv/" + id + "/.delivered").toPath(), seq);
        }
        return new Reply("200 OK");
    }

    private int delivered(String id) throws IOException {
        File mark = new File(dataDir, "rcv/" + id + "/.delivered");
        return mark.isFile() ? Integer.parseInt(Files.readString(mark.toPath()).trim()) : 0;
    }

    private static int[] sequences(File dir) {
        String[] names = dir.list((d, name) -> name.matches("[0-9]{8}"));
        if (names == null) {
            return new int[0];
        }
        int[] seqs = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            seqs[i] = Integer.parseInt(names[i]);
        }
        return seqs;
    }

    private static Reply fileReply(File file) throws IOException {
        if (!file.isFile()) {
            return new Reply("404 Not Found");
        }
        Reply reply = new Reply("200 OK");
        reply.body = Files.readAllBytes(file.toPath());
        return reply;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Reads one header line, ended by LF or CRLF, without its line end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) {
                throw new IOException("connection closed inside the header");
            }
            line.write(ch);
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /** A reply; every one carries Content-length and the Content-md5 of its body. */
    static class Reply {
        final String status;
        String headers = "";
        byte[] body;

        Reply(String status) {
            this.status = status;
            this.body = status.startsWith("2") || status.startsWith("3") ? new byte[0]
                    : (status + "\n").getBytes(StandardCharsets.US_ASCII);
        }

        void write(OutputStream out) throws Exception {
            String head = "HTTP/1.0 " + status + "\r\n" + headers
                    + "Content-length: " + body.length + "\r\n"
                    + "Content-md5: " + md5(body) + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }
}
