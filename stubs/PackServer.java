/*
 * PackServer: a stand-in for the game's expansion-pack server (a game server no registry
 * serves). It answers the game's two POST requests (GameCore.fetchServerPacks and
 * GameCore.fetchDataFor, sent to the JAD property EPLINK) from the pack files it holds:
 * per pack, <id>.pack (the raw pack bytes, written by the data generator) and <id>.txt
 * (its one-line description). Files are read on every request, so new packs show up.
 *
 * Usage: java PackServer [port] [dir]   (defaults 8125 and stubs/packs; binds 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackServer {
    private final HttpServer server;
    private final File dir;

    private PackServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
    }

    public static PackServer start(int port, File dir) throws IOException {
        PackServer ps = new PackServer(port, dir);
        ps.server.start();
        return ps;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8125;
        File dir = new File(args.length > 1 ? args[1] : "stubs/packs");
        start(port, dir);
        System.out.println("PackServer listening on http://127.0.0.1:" + port + "/ serving " + dir);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, null);
            return;
        }
        Map<String, String> form = parseForm(ex.getRequestBody());
        if (form == null || !"j2me".equals(form.get("platform"))) {
            send(ex, 400, null);
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(0); // 4 leading bytes: httpPost drops them before parsing
        String id = form.get("dataid");
        if (id == null) {
            // List: int status 0; int n; n x { int len; label; int len; description }
            List<String> ids = listIds();
            out.writeInt(0);
            out.writeInt(ids.size());
            for (String each : ids) {
                writeLatin1(out, each);
                writeLatin1(out, description(each));
            }
        } else {
            // Pack: int status 1; the pack bytes (fetchDataFor installs everything after it)
            if (!validId(id) || !new File(dir, id + ".pack").isFile()) {
                send(ex, 404, null);
                return;
            }
            out.writeInt(1);
            out.write(Files.readAllBytes(new File(dir, id + ".pack").toPath()));
        }
        send(ex, 200, buf.toByteArray());
    }

    // Every <id>.pack in the directory, sorted by id.
    private List<String> listIds() {
        String[] names = dir.list();
        List<String> ids = new ArrayList<String>();
        if (names == null) {
            return ids;
        }
        Arrays.sort(names);
        for (String name : names) {
            String id = name.substring(0, Math.max(0, name.length() - 5));
            if (name.endsWith(".pack") && validId(id) && new File(dir, name).isFile()) {
                ids.add(id);
            }
        }
        return ids;
    }

    // First line of <id>.txt, or "" if absent.
    private String description(String id) throws IOException {
        File txt = new File(dir, id + ".txt");
        if (!txt.isFile()) {
            return "";
        }
        String text = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
        int end = text.indexOf('\n');
        return (end < 0 ? text : text.substring(0, end)).replace("\r", "");
    }

    // The game keys a pack by its id in 32 bytes, one char per byte; no path tricks.
    private static boolean validId(String id) {
        return id.length() > 0 && id.length() <= 32 && id.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*");
    }

    // The game reads one char per byte, so strings go out as Latin-1.
    private static void writeLatin1(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.writeInt(b.length);
        out.write(b);
    }

    // Parses the form body a=b&c=d; null if it is empty or malformed.
    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            body.write(chunk, 0, n);
        }
        String s = new String(body.toByteArray(), StandardCharsets.ISO_8859_1).trim();
        Map<String, String> form = new HashMap<String, String>();
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    return null;
                }
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
        return form;
    }

    // An error code (body == null) makes the game's httpPost fail.
    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
    }
}
