// Stands in for the Fanpoint open API server (the service behind com.ixleren.fanpoint.openapi.FanpointOpenApi
// and its sign-up web page). Local only: JDK com.sun.net.httpserver on 127.0.0.1, org.json, in-memory state
// seeded from fanpoint-seed.json beside this file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement Fanpoint server.
 *
 * <p>JSON API (POST, body a JSON object; headers X-Fanpoint-Product-Key and
 * X-Fanpoint-Access-Key must be non-empty; X-Fanpoint-Token optional). Every answer is HTTP 200
 * {"code":int,"message":string,...}, code 0 = OK; a body that cannot be read is HTTP 400, an unknown
 * path HTTP 404, a wrong method HTTP 405.
 * <ul>
 * <li>POST /openapi/v1/user/info {email, phone, countryCode}: 0 with userCode, point and
 * voteInfos [{num,name,point}] (the member's tickets), or 10200 not a member.</li>
 * <li>POST /openapi/v1/user/login {email}: 0 with a new session token, or 10200.</li>
 * <li>POST /openapi/v1/user/logout {email}: 0 ends the member's sessions, 10400 none open, 10200.</li>
 * <li>POST /openapi/v1/ticket/take {email, num}: 0 with num, name, point (the ticket is
 * gone from the member), 10200 unknown member, 10300 the member holds no such ticket.</li>
 * </ul>
 * Sign-up web page (no keys needed): GET /openapi/v1/signup?email&phone&countryCode shows the form;
 * its POST /openapi/v1/signup (form) registers the member and answers a page that calls
 * window.Fanpoint.showMypoint(myPoint, usablePoint); its Cancel button calls
 * window.Fanpoint.closeWebview().
 *
 * <p>In-process use (tests): {@link #start(int)}, {@link #stop()}, {@link #reset()}, {@link #baseUrl()},
 * {@link #isLoggedIn(String)}. stubserver.ApiServer takes tickets over HTTP (ticket/take).
 * The state is one per JVM and is usable without the HTTP server running.
 */
public final class FanpointServer {

    public static final int CODE_OK = 0;
    public static final int CODE_BAD_KEY = 10001;
    public static final int CODE_BAD_REQUEST = 10002;
    public static final int CODE_NOT_MEMBER = 10200;
    public static final int CODE_NO_TICKET = 10300;
    public static final int CODE_NOT_LOGGED_IN = 10400;
    public static final int CODE_BAD_TOKEN = 10401;

    static final String PREFIX = "/openapi/v1/";
    static final String SEED_NAME = "fanpoint-seed.json";

    /** A Fanpoint answer other than OK, with its code and message. */
    private static class FanpointException extends Exception {
        private final int code;

        public FanpointException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static final class Ticket {
        long num;
        String name;
        long point;
    }

    private static final class User {
        String email;
        String userCode;
        long point;
        final List<Ticket> tickets = new ArrayList<>();
    }

    private static final Object LOCK = new Object();
    private static List<User> users = null;
    private static int nextUserCode;
    /** Session token -> lower-cased email. */
    private static final Map<String, String> sessions = new HashMap<>();

    private static HttpServer server = null;
    private static ExecutorService executor = null;

    private FanpointServer() {
    }

    // ---------------------------------------------------------------- lifecycle

    /** Runs the server on the port in system property "fanpoint.port" (default 8091) until killed. */
    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("fanpoint.port", 8091));
        System.out.println("FanpointServer on " + baseUrl() + " (set -Dfanpoint.domain=" + baseUrl() + ")");
    }

    /**
     * Starts the HTTP server on 127.0.0.1:port (0 = any free port), stopping a running one first.
     * The state is kept (see reset). Returns the bound port.
     */
    public static int start(int port) {
        synchronized (LOCK) {
            stop();
            ensureLoaded();
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                s.createContext(PREFIX, new Handler());
                executor = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "FanpointServer");
                    t.setDaemon(true);
                    return t;
                });
                s.setExecutor(executor);
                s.start();
                server = s;
                return s.getAddress().getPort();
            } catch (IOException e) {
                throw new IllegalStateException("FanpointServer cannot listen on port " + port, e);
            }
        }
    }

    /** Stops the HTTP server if running. The state is kept. */
    public static void stop() {
        synchronized (LOCK) {
            if (server != null) {
                server.stop(0);
                server = null;
            }
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    /** Puts the state back to the seed file: users and tickets as seeded, no sessions. */
    public static void reset() {
        synchronized (LOCK) {
            users = null;
            sessions.clear();
            ensureLoaded();
        }
    }

    /** The bound port, or -1 when not running. */
    private static int port() {
        synchronized (LOCK) {
            return server == null ? -1 : server.getAddress().getPort();
        }
    }

    /** "http://127.0.0.1:<port>/", the value for the "fanpoint.domain" system property. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    // ---------------------------------------------------------------- in-process API

    /** True while the member with this email has a session from login that no logout ended. */
    public static boolean isLoggedIn(String email) {
        synchronized (LOCK) {
            return email != null && sessions.containsValue(email.trim().toLowerCase(Locale.ROOT));
        }
    }

    private static Ticket take(String userKey, long num) throws FanpointException {
        ensureLoaded();
        User user = findUser(userKey);
        if (user == null) {
            throw new FanpointException(CODE_NOT_MEMBER, "Not a Fanpoint member.");
        }
        for (Iterator<Ticket> it = user.tickets.iterator(); it.hasNext(); ) {
            Ticket ticket = it.next();
            if (ticket.num == num) {
                it.remove();
                return ticket;
            }
        }
        throw new FanpointException(CODE_NO_TICKET, "No such vote ticket.");
    }

    // ---------------------------------------------------------------- state

    private static User findUser(String key) {
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        String k = key.trim();
        for (User user : users) {
            if (user.email.equalsIgnoreCase(k) || user.userCode.equals(k)) {
                return user;
            }
        }
        return null;
    }

    private static void ensureLoaded() {
        if (users != null) {
            return;
        }
        JSONObject seed;
        try {
            seed = new JSONObject(readSeed(SEED_NAME, "fanpoint.seed"));
        } catch (JSONException e) {
            throw new IllegalStateException("FanpointServer: " + SEED_NAME + " is not a JSON object", e);
        }
        List<User> loaded = new ArrayList<>();
        List<Long> nums = new ArrayList<>();
        JSONArray array = seed.optJSONArray("users");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject u = array.optJSONObject(i);
            User user = new User();
            user.email = u.optString("email", "");
            user.userCode = u.optString("userCode", "");
            user.point = u.optLong("point", 0);
            JSONArray tickets = u.optJSONArray("tickets");
            for (int j = 0; tickets != null && j < tickets.length(); j++) {
                JSONObject t = tickets.optJSONObject(j);
                Ticket ticket = new Ticket();
                ticket.num = t.optLong("num");
                ticket.name = t.optString("name", "");
                ticket.point = t.optLong("point", 0);
                if (nums.contains(ticket.num)) {
                    throw new IllegalStateException("FanpointServer: ticket num " + ticket.num + " seeded twice");
                }
                nums.add(ticket.num);
                user.tickets.add(ticket);
            }
            loaded.add(user);
        }
        nextUserCode = seed.optInt("nextUserCode", loaded.size() + 1);
        users = loaded;
    }

    /**
     * A seed file (also ApiServer's): the file named by the system property, else
     * stubs/stubserver/<name> under the working directory or any parent of this class's location,
     * else the class path.
     */
    static String readSeed(String name, String property) {
        List<File> candidates = new ArrayList<>();
        String path = System.getProperty(property);
        if (path != null && !path.isEmpty()) {
            candidates.add(new File(path));
        }
        candidates.add(new File(System.getProperty("user.dir"), "stubs/stubserver/" + name));
        try {
            File dir = new File(FanpointServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                candidates.add(new File(dir, "stubs/stubserver/" + name));
                candidates.add(new File(dir, "stubserver/" + name));
            }
        } catch (Exception ignored) {
            // No code source: the other places remain.
        }
        try {
            for (File file : candidates) {
                if (file.isFile()) {
                    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
            }
            try (InputStream in = FanpointServer.class.getResourceAsStream(name)) {
                if (in != null) {
                    return new String(readAll(in), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
        throw new IllegalStateException(name + " not found (set -D" + property + "=<path>)");
    }

    private static long usablePoint(User user) {
        long sum = 0;
        for (Ticket ticket : user.tickets) {
            sum += ticket.point;
        }
        return sum;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
                String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
                if (path.equals("signup")) {
                    if (method.equals("GET")) {
                        Map<String, String> q = parseForm(exchange.getRequestURI().getRawQuery());
                        sendHtml(exchange, signupForm(q.get("email"), q.get("phone"), q.get("countryCode"), null));
                    } else if (method.equals("POST")) {
                        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                        sendHtml(exchange, signup(form));
                    } else {
                        sendJson(exchange, 405, error(405, "Method not allowed."));
                    }
                    return;
                }
                if (!path.equals("user/info") && !path.equals("user/login") && !path.equals("user/logout") && !path.equals("ticket/take")) {
                    sendJson(exchange, 404, error(404, "Not found: " + exchange.getRequestURI().getPath()));
                    return;
                }
                if (!method.equals("POST")) {
                    sendJson(exchange, 405, error(405, "Method not allowed."));
                    return;
                }
                Map<String, String> params;
                try {
                    params = readParams(exchange);
                } catch (JSONException e) {
                    sendJson(exchange, 400, error(CODE_BAD_REQUEST, "The body is not a JSON object."));
                    return;
                }
                if (isEmpty(exchange.getRequestHeaders().getFirst("X-Fanpoint-Product-Key"))
                        || isEmpty(exchange.getRequestHeaders().getFirst("X-Fanpoint-Access-Key"))) {
                    sendJson(exchange, 200, error(CODE_BAD_KEY, "Invalid API key."));
                    return;
                }
                String token = exchange.getRequestHeaders().getFirst("X-Fanpoint-Token");
                JSONObject answer;
                synchronized (LOCK) {
                    ensureLoaded();
                    switch (path) {
                        case "user/info":
                            answer = userInfo(params, token);
                            break;
                        case "user/login":
                            answer = login(params);
                            break;
                        case "user/logout":
                            answer = logout(params, token);
                            break;
                        default:
                            answer = takeTicket(params);
                            break;
                    }
                }
                sendJson(exchange, 200, answer);
            } catch (RuntimeException e) {
                sendJson(exchange, 500, error(500, "Server error: " + e));
            } finally {
                exchange.close();
            }
        }
    }

    private static JSONObject userInfo(Map<String, String> params, String token) {
        String email = params.get("email");
        if (isEmpty(email)) {
            return error(CODE_BAD_REQUEST, "email is required.");
        }
        User user = findUser(email);
        if (user == null) {
            return error(CODE_NOT_MEMBER, "Not a Fanpoint member.");
        }
        if (!isEmpty(token) && !user.email.equalsIgnoreCase(sessions.get(token))) {
            return error(CODE_BAD_TOKEN, "Session expired. Log in again.");
        }
        JSONArray voteInfos = new JSONArray();
        for (Ticket ticket : user.tickets) {
            JSONObject voteInfo = new JSONObject();
            put(voteInfo, "num", ticket.num);
            put(voteInfo, "name", ticket.name);
            put(voteInfo, "point", ticket.point);
            voteInfos.put(voteInfo);
        }
        JSONObject answer = ok();
        put(answer, "userCode", user.userCode);
        put(answer, "point", user.point);
        put(answer, "usablePoint", usablePoint(user));
        put(answer, "voteInfos", voteInfos);
        return answer;
    }

    private static JSONObject login(Map<String, String> params) {
        User user = findUser(params.get("email"));
        if (user == null) {
            return error(CODE_NOT_MEMBER, "Not a Fanpoint member.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.email.toLowerCase(Locale.ROOT));
        JSONObject answer = ok();
        put(answer, "token", token);
        put(answer, "userCode", user.userCode);
        return answer;
    }

    private static JSONObject logout(Map<String, String> params, String token) {
        User user = findUser(params.get("email"));
        if (user == null) {
            return error(CODE_NOT_MEMBER, "Not a Fanpoint member.");
        }
        String key = user.email.toLowerCase(Locale.ROOT);
        if (!isEmpty(token)) {
            if (!key.equals(sessions.get(token))) {
                return error(CODE_BAD_TOKEN, "Session expired. Log in again.");
            }
            sessions.remove(token);
            return ok();
        }
        if (!sessions.containsValue(key)) {
            return error(CODE_NOT_LOGGED_IN, "Not logged in.");
        }
        sessions.values().removeIf(key::equals);
        return ok();
    }

    private static JSONObject takeTicket(Map<String, String> params) {
        long num;
        try {
            num = Long.parseLong(params.get("num").trim());
        } catch (RuntimeException e) {
            return error(CODE_BAD_REQUEST, "num must be a number.");
        }
        try {
            Ticket ticket = take(params.get("email"), num);
            JSONObject answer = ok();
            put(answer, "num", ticket.num);
            put(answer, "name", ticket.name);
            put(answer, "point", ticket.point);
            return answer;
        } catch (FanpointException e) {
            return error(e.getCode(), e.getMessage());
        }
    }

    /** Registers the member from the posted form (or finds the existing one) and answers the page. */
    private static String signup(Map<String, String> form) {
        String email = form.get("email") == null ? "" : form.get("email").trim();
        String phone = form.get("phone") == null ? "" : form.get("phone").replaceAll("[^0-9]", "");
        String countryCode = form.get("countryCode") == null ? "" : form.get("countryCode").trim();
        if (email.isEmpty() || !email.contains("@")) {
            return signupForm(email, phone, countryCode, "Enter a valid email address.");
        }
        if (!"Y".equals(form.get("agree"))) {
            return signupForm(email, phone, countryCode, "Please agree to the Fanpoint terms.");
        }
        long myPoint;
        long usable;
        synchronized (LOCK) {
            ensureLoaded();
            User user = findUser(email);
            if (user == null) {
                user = new User();
                user.email = email;
                user.userCode = String.format(Locale.ROOT, "FP%06d", nextUserCode++);
                user.point = 0;
                users.add(user);
            }
            myPoint = user.point;
            usable = usablePoint(user);
        }
        return page("Welcome to Fanpoint",
                "<p>You are now a Fanpoint member: " + html(email) + "</p>"
                        + "<p><button type=\"button\" onclick=\"done()\">Continue</button></p>"
                        + "<script>function done() { if (window.Fanpoint) { window.Fanpoint.showMypoint("
                        + JSONObject.quote(Long.toString(myPoint)) + ", " + JSONObject.quote(Long.toString(usable))
                        + "); } }\nwindow.onload = done;</script>");
    }

    private static String signupForm(String email, String phone, String countryCode, String error) {
        return page("Join Fanpoint",
                (error == null ? "" : "<p class=\"error\">" + html(error) + "</p>")
                        + "<p>Join Fanpoint to exchange your vote tickets for points.</p>"
                        + "<form method=\"post\" action=\"signup\">"
                        + "<p><label>Email<br><input type=\"email\" name=\"email\" value=\"" + html(email) + "\"></label></p>"
                        + "<p><label>Phone<br><input type=\"tel\" name=\"phone\" value=\"" + html(phone) + "\"></label></p>"
                        + "<input type=\"hidden\" name=\"countryCode\" value=\"" + html(countryCode) + "\">"
                        + "<p><label><input type=\"checkbox\" name=\"agree\" value=\"Y\"> I agree to the Fanpoint terms.</label></p>"
                        + "<p><button type=\"submit\">Join</button> "
                        + "<button type=\"button\" onclick=\"cancel()\">Cancel</button></p>"
                        + "</form>"
                        + "<script>function cancel() { if (window.Fanpoint) { window.Fanpoint.closeWebview(); } }</script>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + html(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}.error{color:#c00}</style></head>"
                + "<body><h1>" + html(title) + "</h1>" + body + "</body></html>";
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        if (body.trim().isEmpty()) {
            return params;
        }
        JSONObject json = new JSONObject(body);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            params.put(key, json.isNull(key) ? null : json.get(key).toString());
        }
        return params;
    }

    /** A query string or form-urlencoded UTF-8 body (also ApiServer's); pairs without a name are skipped. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    private static void sendHtml(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ok() {
        return error(CODE_OK, "OK");
    }

    private static JSONObject error(int code, String message) {
        JSONObject json = new JSONObject();
        put(json, "code", code);
        put(json, "message", message);
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String html(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
