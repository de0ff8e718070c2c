/*
 * A stand-in for the content server (the client's SKServer + SKServlet), which is not available
 * here: it answers what com.sk.jclient.util.SyncStatus sends with the files of a folder given
 * when it starts, on this machine's loopback (the JDK's com.sun.net.httpserver).
 *
 * The exchange (the same text heads SyncStatus):
 *   request: POST, Content-Type multipart/form-data; boundary=B, parts
 *     "segment"  the client's SurfSyncSegment,
 *     "ssuid"    the session id of an earlier answer (absent on the first exchange; an id
 *                this server does not know starts a new session),
 *     "request"  one part per request line, each form-encoded, no percent-encoding:
 *                application=sync&activity=doSync                  the files this session was
 *                                                                   not sent yet or that changed since
 *                application=sync&activity=grabPackage&package=P   the files under folder P
 *                application=sync&activity=send&key=value&...      (additem + send) logged only
 *                application=channelManager&channelId=...&activity=...         logged only
 *   answer: 200, header ssuid, body a sequence of entries "path\nlength\n<length bytes>", path
 *   from the folder's root with a leading '/'; an empty body stores nothing.
 *
 * Every request line is printed to the log, so a person or a test sees it. With --status CODE
 * (or the field status) every request is answered with that status and no body.
 *
 *   java -cp target/classes stubs.server.ContentServer --port 8080 --root content/ [--status 500]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ContentServer {

    /** Answers every request with this status; 200 answers with content. */
    public volatile int status = 200;
    /** Where the request lines are printed. */
    public volatile PrintStream log = System.out;

    private final HttpServer server;
    private final File root;
    /** Session id to what it was sent: path to the hash of the content. */
    private final Map<String, Map<String, Integer>> sessions = new HashMap<String, Map<String, Integer>>();
    private int lastSession;

    public ContentServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String root = ".";
        int status = 200;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--root".equals(args[i])) {
                root = args[i + 1];
            } else if ("--status".equals(args[i])) {
                status = Integer.parseInt(args[i + 1]);
            }
        }
        ContentServer server = new ContentServer(port, new File(root));
        server.status = status;
        System.out.println("ContentServer on http://127.0.0.1:" + server.port() + "/ serving " + new File(root).getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, List<String>> parts = parse(exchange);
            List<String> lines = parts.containsKey("request") ? parts.get("request") : new ArrayList<String>();
            String session = parts.containsKey("ssuid") ? parts.get("ssuid").get(0) : null;
            String segment = parts.containsKey("segment") ? parts.get("segment").get(0) : "";
            if (status != 200) {
                for (String line : lines) {
                    log.println("ContentServer: " + status + " segment=" + segment + " " + line);
                }
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            synchronized (sessions) {
                if (session == null || !sessions.containsKey(session)) {
                    session = Integer.toString(++lastSession);
                    sessions.put(session, new HashMap<String, Integer>());
                }
                Map<String, Integer> sent = sessions.get(session);
                for (String line : lines) {
                    log.println("ContentServer: ssuid=" + session + " segment=" + segment + " " + line);
                    Map<String, String> request = decode(line);
                    if (!"sync".equals(request.get("application"))) {
                        continue;
                    }
                    if ("doSync".equals(request.get("activity"))) {
                        collect(root, sent, false, files);
                    } else if ("grabPackage".equals(request.get("activity"))) {
                        String pack = request.get("package");
                        collect(new File(root, pack.startsWith("/") ? pack.substring(1) : pack), sent, true, files);
                    }
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                body.write((entry.getKey() + "\n" + entry.getValue().length + "\n").getBytes("UTF-8"));
                body.write(entry.getValue());
            }
            exchange.getResponseHeaders().set("ssuid", session);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
            if (body.size() > 0) {
                OutputStream out = exchange.getResponseBody();
                body.writeTo(out);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Adds the files under dir by their path from the root: all, or those sent does not hold as
     * they are now; sent then holds them.
     */
    private void collect(File dir, Map<String, Integer> sent, boolean all, Map<String, byte[]> files) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, sent, all, files);
                continue;
            }
            String path = "/" + root.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
            byte[] data = Files.readAllBytes(child.toPath());
            Integer hash = Integer.valueOf(Arrays.hashCode(data));
            if (!hash.equals(sent.put(path, hash)) || all) {
                files.put(path, data);
            }
        }
    }

    /** The multipart/form-data parts of the request, by name, in order. */
    private static Map<String, List<String>> parse(HttpExchange exchange) throws IOException {
        Map<String, List<String>> parts = new HashMap<String, List<String>>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        if (type == null || type.indexOf("boundary=") < 0) {
            return parts;
        }
        String body = new String(bytes.toByteArray(), "UTF-8");
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9), -1)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            parts.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
        return parts;
    }

    /** The values of a request line; like the client, no percent-encoding. */
    private static Map<String, String> decode(String line) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : line.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return values;
    }
}
