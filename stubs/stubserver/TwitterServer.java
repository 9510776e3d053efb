// Stands in for Twitter's sign-in service (OAuth 1.0a at api.twitter.com and its authorize page, and
// REST 1.1 account/verify_credentials), which cannot be had here. twitter4j is pointed at it by its own
// settings (twitter4j.oauth.requestTokenURL, .authorizationURL, .accessTokenURL, twitter4j.restBaseURL).
// Local only: JDK com.sun.net.httpserver on 127.0.0.1, org.json, in-memory state; no signature checks.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement Twitter sign-in server. Routes (OAuth parameters from the Authorization header, the
 * query or a form body):
 * <ul>
 * <li>POST /oauth/request_token {oauth_callback}: oauth_token, oauth_token_secret,
 * oauth_callback_confirmed (form-encoded).</li>
 * <li>GET /oauth/authorize?oauth_token: the page asking for a screen name; with &amp;screen_name of a
 * known account it redirects to the callback with oauth_token and oauth_verifier; with &amp;deny it
 * redirects to the callback with denied=the request token.</li>
 * <li>POST /oauth/access_token {oauth_token, oauth_verifier}: oauth_token, oauth_token_secret,
 * user_id, screen_name (form-encoded).</li>
 * <li>GET /1.1/account/verify_credentials.json (oauth_token = an access token): the account as JSON,
 * with email when include_email=true and the account has one.</li>
 * </ul>
 * An unknown token or verifier answers HTTP 401 {"errors":[{"code":89,"message":...}]}.
 */
public final class TwitterServer {

    /** Seeded accounts: id, screen name, email ("" = none). */
    private static final String[][] ACCOUNTS = {
            {"42", "tom", "tom@example.com"},
            {"77", "nomail", ""},
    };

    private static final Object LOCK = new Object();
    /** Request token -> {secret, callback, verifier, account id}; access token -> account id. */
    private static final Map<String, String[]> requestTokens = new HashMap<>();
    private static final Map<String, String> accessTokens = new HashMap<>();
    private static HttpServer server = null;

    private TwitterServer() {
    }

    /** Runs the server on the port in system property "twitter.port" (default 8092) until killed. */
    public static void main(String[] args) {
        int port = start(Integer.getInteger("twitter.port", 8092));
        String base = "http://127.0.0.1:" + port + "/";
        System.out.println("TwitterServer on " + base + " (set -Dtwitter4j.oauth.requestTokenURL=" + base
                + "oauth/request_token -Dtwitter4j.oauth.authorizationURL=" + base + "oauth/authorize"
                + " -Dtwitter4j.oauth.accessTokenURL=" + base + "oauth/access_token -Dtwitter4j.restBaseURL=" + base + "1.1/)");
    }

    /** Starts the HTTP server on 127.0.0.1:port, stopping a running one first. Returns the bound port. */
    public static int start(int port) {
        synchronized (LOCK) {
            if (server != null) {
                server.stop(0);
            }
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("TwitterServer cannot listen on port " + port, e);
            }
            server.createContext("/", TwitterServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "TwitterServer");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return server.getAddress().getPort();
        }
    }

    /** Forgets every request and access token. */
    public static void reset() {
        synchronized (LOCK) {
            requestTokens.clear();
            accessTokens.clear();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = FanpointServer.parseForm(exchange.getRequestURI().getRawQuery());
            p.putAll(FanpointServer.parseForm(new String(FanpointServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header != null && header.startsWith("OAuth ")) {
                Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
                while (m.find()) {
                    p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
                }
            }
            synchronized (LOCK) {
                switch (exchange.getRequestURI().getPath()) {
                    case "/oauth/request_token":
                        requestToken(exchange, p);
                        break;
                    case "/oauth/authorize":
                        authorize(exchange, p);
                        break;
                    case "/oauth/access_token":
                        accessToken(exchange, p);
                        break;
                    case "/1.1/account/verify_credentials.json":
                        verifyCredentials(exchange, p);
                        break;
                    default:
                        FanpointServer.send(exchange, 404, "text/plain", "Not found");
                }
            }
        } catch (RuntimeException | JSONException e) {
            FanpointServer.send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    private static void requestToken(HttpExchange exchange, Map<String, String> p) throws IOException {
        String callback = p.get("oauth_callback");
        if (callback == null || callback.isEmpty()) {
            unauthorized(exchange, "oauth_callback is required.");
            return;
        }
        String token = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        requestTokens.put(token, new String[]{secret, callback, null, null});
        FanpointServer.send(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    private static void authorize(HttpExchange exchange, Map<String, String> p) throws IOException {
        String token = p.get("oauth_token");
        String[] request = token == null ? null : requestTokens.get(token);
        if (request == null || request[2] != null) {
            page(exchange, 400, "<p>This request token is invalid or expired.</p>");
            return;
        }
        String callback = request[1] + (request[1].contains("?") ? "&" : "?");
        if (p.containsKey("deny")) {
            requestTokens.remove(token);
            redirect(exchange, callback + "denied=" + token);
            return;
        }
        String[] account = p.containsKey("screen_name") ? account(p.get("screen_name"), 1) : null;
        if (account == null) {
            String error = p.containsKey("screen_name") ? "<p>No account with this screen name.</p>" : "";
            page(exchange, 200, error + "<p>Authorize the app to use your account?</p>"
                    + "<form method=\"get\" action=\"authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                    + "<p><label>Screen name <input name=\"screen_name\"></label></p>"
                    + "<p><button type=\"submit\">Authorize app</button> <button type=\"submit\" name=\"deny\" value=\"1\">Cancel</button></p></form>");
            return;
        }
        request[2] = UUID.randomUUID().toString();
        request[3] = account[0];
        redirect(exchange, callback + "oauth_token=" + token + "&oauth_verifier=" + request[2]);
    }

    private static void accessToken(HttpExchange exchange, Map<String, String> p) throws IOException {
        String token = p.get("oauth_token");
        String[] request = token == null ? null : requestTokens.get(token);
        if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
            unauthorized(exchange, "Invalid request token or verifier.");
            return;
        }
        requestTokens.remove(token);
        String[] account = account(request[3], 0);
        String access = account[0] + "-" + UUID.randomUUID();
        accessTokens.put(access, account[0]);
        FanpointServer.send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + access
                + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + account[0]
                + "&screen_name=" + URLEncoder.encode(account[1], StandardCharsets.UTF_8));
    }

    private static void verifyCredentials(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        String id = p.get("oauth_token") == null ? null : accessTokens.get(p.get("oauth_token"));
        if (id == null) {
            unauthorized(exchange, "Invalid or expired token.");
            return;
        }
        String[] account = account(id, 0);
        JSONObject user = new JSONObject().put("id", Long.parseLong(account[0])).put("id_str", account[0])
                .put("screen_name", account[1]).put("name", account[1]);
        if ("true".equals(p.get("include_email")) && !account[2].isEmpty()) {
            user.put("email", account[2]);
        }
        FanpointServer.send(exchange, 200, "application/json; charset=utf-8", user.toString());
    }

    /** The seeded account whose field (0 id, 1 screen name, case-insensitive) is value, or null. */
    private static String[] account(String value, int field) {
        for (String[] account : ACCOUNTS) {
            if (account[field].equalsIgnoreCase(value == null ? "" : value.trim())) {
                return account;
            }
        }
        return null;
    }

    private static void unauthorized(HttpExchange exchange, String message) throws IOException {
        FanpointServer.send(exchange, 401, "application/json; charset=utf-8",
                "{\"errors\":[{\"code\":89,\"message\":" + JSONObject.quote(message) + "}]}");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        FanpointServer.send(exchange, 302, "text/plain", location);
    }

    private static void page(HttpExchange exchange, int status, String body) throws IOException {
        FanpointServer.send(exchange, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Authorize app</title></head><body><h1>Sign in</h1>" + body + "</body></html>");
    }
}
