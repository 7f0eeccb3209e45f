/*
 * StubServer: a STAND-IN for the game's network services, for runs and tests on 127.0.0.1.
 * It is not the real portal or billing service. It plays:
 *   POST /portal/sns          the portal server, in the format PortalCanvas.handleResponse reads
 *                             (registration, login, score and votes, comments, game lists, player
 *                             log, new-game advert, game info, achievement reports);
 *   POST /pay/largecharge.do  the billing charge, in PaymentApi's binary format: ALWAYS unpaid;
 *   GET  /pay/largecheck.do   the order check, in PaymentApi's binary format: ALWAYS unpaid;
 *   POST /gs/upstore.do       the save upload: stores the body it gets.
 * Accounts, sessions, votes, comments, achievements, orders and uploads are kept in memory; the
 * game lists, the player log, the advert and the game infos come from portal-data.txt beside it.
 *
 * Start from the repository root:  java stubs/StubServer.java [port]   (default port 8081)
 * From a test:  stubs.StubServer s = stubs.StubServer.start(port); ... s.stop();   (port 0: any free port, see port())
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class StubServer {
    /** Every request received, as "path body" (query in the path for GET). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Save uploads: query string -> body. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Map<String, Integer>> votes = new HashMap<>();
    private final List<String[]> comments = new ArrayList<>();          // {id, gameCode, uname, content}
    private final Map<String, List<String[]>> replies = new HashMap<>(); // comment id -> {uname, content}
    private final Map<String, String> achievements = new HashMap<>();    // user/gameCode -> points
    private final Map<String, String> orders = new HashMap<>();          // payid -> orderId
    private final Map<String, List<String[]>> data = new HashMap<>();    // portal-data.txt rows by section
    private final byte[] image;
    private final HttpServer server;

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port);
        System.out.println("StubServer (stand-in portal, billing and save upload) on http://127.0.0.1:" + port);
    }

    private StubServer(int port) throws IOException {
        File file = new File("stubs", "portal-data.txt");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] cols = line.split("\\|", -1);
                data.computeIfAbsent(cols[0], k -> new ArrayList<>()).add(cols);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png); // blank placeholder
        image = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        requests.add(path + (query == null ? "" : "?" + query) + " " + new String(body, StandardCharsets.UTF_8));
        byte[] reply;
        String type = "application/octet-stream";
        if (path.equals("/portal/sns")) {
            reply = portal(form(new String(body, StandardCharsets.UTF_8)));
            type = "audio/midi"; // PortalCanvas.postForm takes only audio/midi or image/ replies
        } else if (path.equals("/pay/largecharge.do")) {
            reply = charge(new String(body, StandardCharsets.UTF_8).split("&", -1));
        } else if (path.equals("/pay/largecheck.do")) {
            String payid = query != null && query.startsWith("payid=") ? query.substring(6) : "";
            reply = check(payid);
        } else if (path.equals("/gs/upstore.do")) {
            uploads.put(String.valueOf(query), body);
            reply = "ok".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    // ---- billing: int code + 6 UTF (charge), int status + UTF (check); 0 = unpaid, -1 = error

    private byte[] charge(String[] f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (f.length < 7) {
            out.writeInt(-1);
            for (String s : new String[] {"", "-1", "bad request", "-1", "bad request", ""}) out.writeUTF(s);
        } else {
            String payid = "P" + (orders.size() + 1);
            orders.put(payid, f[2]);
            out.writeInt(0);
            for (String s : new String[] {payid, "0", "unpaid", "0", "unpaid", f[2]}) out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    private byte[] check(String payid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(orders.containsKey(payid) ? 0 : -1);
        out.writeUTF(orders.containsKey(payid) ? "unpaid" : "no such order");
        return bytes.toByteArray();
    }

    // ---- portal: UTF JSON header [{q,r,d}], one UTF section per entry, then the image of cre/qgi

    private byte[] portal(Map<String, String> f) throws IOException {
        String game = f.getOrDefault("gameCode", "");
        String user = null;
        String authError = "\u8bf7\u5148\u767b\u5f55"; // please log in first
        if (f.containsKey("key")) {
            user = sessions.get(f.get("key"));
            if (user == null) authError = "\u767b\u5f55\u5df2\u8fc7\u671f"; // login expired
        } else if (f.containsKey("u") && !f.get("u").isEmpty()) {
            if (f.getOrDefault("p", "").equals(passwords.get(f.get("u")))) user = f.get("u");
            else authError = "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef"; // wrong user name or password
        }
        List<String> header = new ArrayList<>();
        List<String> sections = new ArrayList<>();
        boolean withImage = false;
        for (String q : f.getOrDefault("keytext", "").split(":")) {
            if (q.isEmpty()) continue;
            String r = "0";
            String d = "";
            String section = "null";
            boolean needsLogin = q.equals("userinfo") || q.equals("doscore") || q.equals("playedgame")
                    || q.equals("plog") || q.equals("achievement");
            if (needsLogin && user == null) {
                r = "-1";
                d = authError;
            } else if (q.equals("reg")) {
                String u = f.getOrDefault("u", "");
                String p = f.getOrDefault("p", "");
                if (u.isEmpty() || p.isEmpty()) {
                    r = "-1";
                    d = "\u8bf7\u8f93\u5165\u7528\u6237\u540d\u548c\u5bc6\u7801"; // enter user name and password
                } else if (passwords.containsKey(u)) {
                    r = "-2";
                    d = "\u7528\u6237\u540d\u5df2\u5b58\u5728"; // user name taken
                } else {
                    passwords.put(u, p);
                }
            } else if (q.equals("userinfo")) {
                String key = "k" + (sessions.size() + 1) + "x" + Math.abs(user.hashCode() % 10000);
                sessions.put(key, user);
                int uid = new ArrayList<>(passwords.keySet()).indexOf(user) + 1;
                section = array(Collections.singletonList(obj("key", key, "uid", String.valueOf(uid))));
            } else if (q.equals("loadscore") || q.equals("doscore")) {
                Map<String, Integer> gameVotes = votes.computeIfAbsent(game, k -> new HashMap<>());
                if (q.equals("doscore")) {
                    int score = parse(f.get("score"));
                    if (score < 1 || score > 5) {
                        r = "-1";
                        d = "\u8bc4\u5206\u65e0\u6548"; // invalid score
                    } else {
                        gameVotes.put(user, score);
                    }
                }
                if (r.equals("0") && !gameVotes.isEmpty()) {
                    double sum = 0;
                    for (int v : gameVotes.values()) sum += v;
                    section = array(Collections.singletonList(obj("score",
                            String.format(Locale.ROOT, "%.1f", sum / gameVotes.size()),
                            "count", String.valueOf(gameVotes.size()))));
                }
            } else if (q.equals("gc")) {
                String t = f.getOrDefault("t", "v");
                String uname = user == null ? "" : user;
                if (t.equals("d")) {
                    String[] c = findComment(f.get("oid"));
                    if (c == null) {
                        r = "-1";
                        d = "\u8bc4\u8bba\u4e0d\u5b58\u5728"; // no such comment
                    } else {
                        List<String> rows = new ArrayList<>();
                        rows.add(obj("uname", c[2], "floorNum", "", "content", c[3]));
                        List<String[]> rs = replies.getOrDefault(c[0], Collections.<String[]>emptyList());
                        for (int i = 0; i < rs.size(); i++) {
                            rows.add(obj("uname", rs.get(i)[0], "floorNum", String.valueOf(i + 1), "content", rs.get(i)[1]));
                        }
                        section = array(rows);
                    }
                } else {
                    String cnt = f.getOrDefault("cnt", "");
                    if ((t.equals("s") || t.equals("r")) && cnt.isEmpty()) {
                        r = "-1";
                        d = "\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a"; // empty content
                    } else if (t.equals("s")) {
                        comments.add(new String[] {String.valueOf(comments.size() + 1), game, uname, cnt});
                    } else if (t.equals("r")) {
                        String[] c = findComment(f.get("oid"));
                        if (c == null) {
                            r = "-1";
                            d = "\u8bc4\u8bba\u4e0d\u5b58\u5728"; // no such comment
                        } else {
                            replies.computeIfAbsent(c[0], k -> new ArrayList<>()).add(new String[] {uname, cnt});
                        }
                    }
                    List<String[]> list = new ArrayList<>();
                    for (String[] c : comments) if (c[1].equals(game)) list.add(0, c); // newest first
                    List<String> rows = new ArrayList<>();
                    int from = t.equals("v") ? Math.max(0, parse(f.get("pn"))) : 0;
                    for (int i = from; i < list.size() && i < from + 5; i++) {
                        rows.add(obj("total", String.valueOf(list.size()), "content", list.get(i)[3], "id", list.get(i)[0]));
                    }
                    section = array(rows);
                }
            } else if (q.equals("gameuser")) {
                section = rows(q, "name");
            } else if (q.equals("willplay") || q.equals("playedgame") || q.equals("hotgame")) {
                section = rows(q, "title", "code");
            } else if (q.equals("plog")) {
                section = rows(q, "title", "desc");
                String points = achievements.get(user + "/" + game);
                if (points != null) { // the achievement reported last shows in the log
                    String row = obj("title", "\u6210\u5c31\u503c " + points, "desc", "");
                    section = section.equals("null") ? "[" + row + "]" : section.substring(0, section.length() - 1) + "," + row + "]";
                }
            } else if (q.equals("cre") || q.equals("qgi")) {
                String[] info = null;
                for (String[] row : data.getOrDefault(q.equals("cre") ? "cre" : "game", Collections.<String[]>emptyList())) {
                    if (q.equals("cre") || row[1].equals(game)) info = row;
                }
                if (info != null) {
                    section = array(Collections.singletonList(obj("title", info[2], "context", info[3], "url", info[4],
                            "size", String.valueOf(image.length))));
                    withImage = true;
                }
            } else if (q.equals("achievement")) {
                achievements.put(user + "/" + game, f.getOrDefault("score", ""));
            } else {
                r = "-1";
                d = "unknown request " + q;
            }
            header.add(obj("q", q, "r", r, "d", d));
            sections.add(section);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(array(header).equals("null") ? "[]" : array(header));
        for (String s : sections) out.writeUTF(s);
        if (withImage) out.write(image);
        return bytes.toByteArray();
    }

    private String[] findComment(String id) {
        for (String[] c : comments) if (c[0].equals(id)) return c;
        return null;
    }

    /** The data file's rows of a section as JSON objects with the given keys (columns 1..n). */
    private String rows(String section, String... keys) {
        List<String> list = new ArrayList<>();
        for (String[] row : data.getOrDefault(section, Collections.<String[]>emptyList())) {
            String[] kv = new String[keys.length * 2];
            for (int i = 0; i < keys.length; i++) {
                kv[2 * i] = keys[i];
                kv[2 * i + 1] = i + 1 < row.length ? row[i + 1] : "";
            }
            list.add(obj(kv));
        }
        return array(list);
    }

    // ---- helpers

    private static String array(List<String> items) {
        return items.isEmpty() ? "null" : "[" + String.join(",", items) + "]";
    }

    private static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** The client's form body: fields split at '&' and the first '=', values URL-decoded. */
    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
