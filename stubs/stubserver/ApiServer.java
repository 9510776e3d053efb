// Stands in for the app's own API server (StaticUrls.API_DOMAIN, https://api.votehub.example:50014/api/),
// which cannot be had here. Local only: JDK com.sun.net.httpserver on 127.0.0.1, org.json, in-memory state
// seeded from api-seed.json beside this file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * Replacement API server. Run: {@code java -Dapi.port=18080 stubserver.ApiServer} (default port 18080),
 * then start the app with {@code -Dapi.domain=http://127.0.0.1:18080/api/}.
 *
 * <p>Requests: GET params in the query string; POST/PUT/DELETE params as an
 * application/x-www-form-urlencoded UTF-8 body. Authorization
 * header = the raw access token. Answers: HTTP 200 {"code":200,"data":...}; no data HTTP 200
 * {"code":204,"data":...}; errors a non-2xx status with {"code":int,"mode":int,"message":string}
 * (never gzipped). Successful answers are gzipped when the request sends Accept-Encoding: gzip.
 * An unknown or deleted user's token answers HTTP 401 code -410.
 *
 * <p>Endpoints under /api/: GET init/config, init/mail, candidate/winner,
 * candidate/sort/{sort}/award/{award}/season/{season}, user/me, user/terms, user/history/{type},
 * sms/countrycode, charge/button, charge/ischarge; POST vote, user/normal, user/normal/mail,
 * user/external/info, user/external/{facebook|google|naver|twitter}, mail/auth/send,
 * mail/auth/confirm, mail/forgot/send, sms/auth/send, sms/auth/confirm, charge/inapp/android,
 * charge/fanpoint/vote, charge/gift; PUT user/change/password; DELETE user/delete.
 * charge/fanpoint/vote takes the ticket from the Fanpoint server at the setting fanpoint.domain
 * (its ticket/take).
 * GET /img/{name}.png serves a small generated PNG (config and candidate image URLs point there).
 *
 * <p>Error modes: 4000 missing/invalid parameter, 4004 unknown path or key, 4005 wrong method,
 * 4010 unknown token (code -410), 5001 mail already registered, 5002 mail code not confirmed or wrong,
 * 5003 wrong email or password, 5004 wrong old password, 5005 unknown mail, 5006 not an email account,
 * 5010 phone not verified, 5011 wrong SMS code, 5012 unknown country, 5013 bad phone number,
 * 5014 unknown candidate, 5015 not enough points, 5016 no votes left today, 5017 season closed,
 * 5020 unknown gift target, 5021 gift to oneself, 5030 unknown SKU, 5031 purchase not checked
 * (only purchases test code marked paid are credited), 5035 order already credited,
 * 5040 Fanpoint ticket refused.
 */
public class ApiServer {

    /** One mail or SMS the server would have sent. */
    private static final class Sent {
        public final String kind;   // "mail" or "sms"
        public final String to;     // mail address or phone number
        public final String code;   // the code or temporary password in it
        public final String text;

        Sent(String kind, String to, String code, String text) {
            this.kind = kind;
            this.to = to;
            this.code = code;
            this.text = text;
        }

        @Override
        public String toString() {
            return kind + " to " + to + ": " + text;
        }
    }

    private static final class ApiError extends Exception {
        final int status;
        final int code;
        final int mode;

        ApiError(int status, int code, int mode, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.mode = mode;
        }

        ApiError(int status, int mode, String message) {
            this(status, status, mode, message);
        }
    }

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    // State, guarded by this.
    private JSONObject seed;
    private JSONObject settings;
    private JSONObject config;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();   // UserCode -> user
    private final Map<String, String> tokens = new HashMap<>();            // token -> UserCode
    private final List<JSONObject> candidates = new ArrayList<>();
    private final List<JSONObject> votes = new ArrayList<>();              // {UserCode, CandidateID, Count, Date}
    private final List<JSONObject> history = new ArrayList<>();            // {UserCode, Type, CreateDate, ...}
    private final Set<String> creditedOrders = new HashSet<>();
    /** "OrderID SKU Token" of purchases test code (src/test, this package) marked paid; nothing else fills it. */
    final Set<String> paidPurchases = new HashSet<>();
    private final Map<String, String[]> mailCodes = new HashMap<>();       // mail -> {code, confirmed Y/N}
    private final Map<String, String[]> smsCodes = new HashMap<>();        // UserCode -> {phone, code, countryCodeID}
    private final List<Sent> outbox = new ArrayList<>();

    public ApiServer(int port) {
        this.requestedPort = port;
        reset();
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(Integer.getInteger("api.port", 18080));
        apiServer.start();
        System.out.println("[ApiServer] listening on " + apiServer.getBaseUrl()
                + "  (run the app with -Dapi.domain=" + apiServer.getBaseUrl() + ")");
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new IOException("ApiServer cannot listen on port " + requestedPort, e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Back to the seed state; the outbox is emptied. */
    public synchronized void reset() {
        try {
            load();
        } catch (JSONException e) {
            throw new IllegalStateException("ApiServer: api-seed.json is not valid", e);
        }
    }

    private void load() throws JSONException {
        seed = new JSONObject(FanpointServer.readSeed("api-seed.json", "api.seed"));
        settings = seed.getJSONObject("settings");
        config = copy(seed.getJSONObject("config"));
        users.clear();
        tokens.clear();
        candidates.clear();
        votes.clear();
        history.clear();
        creditedOrders.clear();
        paidPurchases.clear();
        mailCodes.clear();
        smsCodes.clear();
        outbox.clear();
        JSONArray array = seed.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            JSONObject user = copy(array.getJSONObject(i));
            JSONArray userTokens = (JSONArray) user.remove("Tokens");
            for (int j = 0; userTokens != null && j < userTokens.length(); j++) {
                tokens.put(userTokens.getString(j), user.getString("UserCode"));
            }
            users.put(user.getString("UserCode"), user);
        }
        addAll(candidates, seed.getJSONArray("candidates"));
        addAll(votes, seed.getJSONArray("votes"));
        addAll(history, seed.getJSONArray("history"));
    }

    // ---------------------------------------------------------------- accessors for tests

    /** The bound port (the real one when constructed with 0), or the requested one before start. */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** The value for the api.domain property, e.g. http://127.0.0.1:18080/api/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    /** The code in the newest mail/SMS to this address or phone number, or null. */
    public synchronized String lastCodeSentTo(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equalsIgnoreCase(to)) {
                return outbox.get(i).code;
            }
        }
        return null;
    }

    /** A user's points, or -1 when there is no such (or a deleted) user. */
    public synchronized int getPoint(String userCode) {
        JSONObject user = users.get(userCode);
        return user == null ? -1 : user.optInt("Point");
    }

    /** A copy of a user's record (UserCode, Mail, Point, IsPhoneAuth, PhoneNumber, RegID of the last login, ...), or null. */
    public synchronized JSONObject getUser(String userCode) {
        JSONObject user = users.get(userCode);
        return user == null ? null : copy(user);
    }

    /** The UserCode of the user signed in with this token, or null. */
    public synchronized String getUserCodeOfToken(String token) {
        String code = tokens.get(token);
        return code != null && users.containsKey(code) ? code : null;
    }

    /** All votes cast for a candidate. */
    public synchronized int getVoteCount(int candidateId) {
        int sum = 0;
        for (JSONObject vote : votes) {
            if (vote.optInt("CandidateID") == candidateId) {
                sum += vote.optInt("Count");
            }
        }
        return sum;
    }

    /** The live charge/button flags and charge/ischarge settings (back to the seed on reset()); a test may change them. */
    public synchronized JSONObject getChargeButtons() {
        return seed.optJSONObject("chargeButtons");
    }

    public synchronized JSONObject getChargeSettings() {
        return seed.optJSONObject("charge");
    }

    /** The live config object answered by init/config; a test may change fields (e.g. IsServerCheck_Android). */
    public synchronized JSONObject getConfig() {
        return config;
    }

    /** The live terms answered by user/terms (terms1, terms2, IsSignUp); a test may change fields. */
    public synchronized JSONObject getTerms() throws JSONException {
        return seed.getJSONObject("terms");
    }

    /** Makes season the current one (config's Current_Season, the season votes go to) until reset. */
    public synchronized void setSeason(String season) throws JSONException {
        seed.put("season", season);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        try {
            if (method.equals("GET") && path.matches("/img/[A-Za-z0-9_-]+\\.png")) {
                byte[] png = png(path.hashCode());
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                return;
            }
            JSONObject answer;
            try {
                if (!path.startsWith("/api/")) {
                    throw new ApiError(404, 4004, "Not found: " + path);
                }
                Map<String, String> params = readParams(ex);
                synchronized (this) {
                    answer = route(method, path.substring(5), params, ex);
                }
            } catch (ApiError e) {
                status = e.status;
                answer = error(e.code, e.mode, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                answer = error(500, 5000, "Server error: " + e);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            String acceptEncoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (status == 200 && acceptEncoding != null && acceptEncoding.toLowerCase(Locale.ROOT).contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            System.out.println("[ApiServer] " + method + " " + ex.getRequestURI() + " -> " + status
                    + (status == 200 ? "" : " " + answer));
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String method, String route, Map<String, String> p, HttpExchange ex) throws ApiError, JSONException {
        String[] s = route.split("/");
        switch (route) {
            case "init/config": need(method, "GET"); return ok(config(ex));
            case "init/mail": need(method, "GET"); return ok(new JSONArray(seed.getJSONArray("mailDomains").toString()));
            case "candidate/winner": need(method, "GET"); JSONObject w = winner(ex); return w == null ? noData(new JSONObject()) : ok(w);
            case "vote": need(method, "POST"); return ok(vote(user(ex), p));
            case "user/me": need(method, "GET"); return ok(me(user(ex)));
            case "user/normal": need(method, "POST"); return ok(signUp(p));
            case "user/normal/mail": need(method, "POST"); return ok(loginEmail(p));
            case "user/external/info": need(method, "POST"); return ok(isMember(p));
            case "user/terms": need(method, "GET"); param(p, "IsLoginScreen"); return ok(copy(seed.getJSONObject("terms")));
            case "user/change/password": need(method, "PUT"); return ok(changePassword(user(ex), p));
            case "user/delete": need(method, "DELETE"); return ok(withdraw(user(ex)));
            case "mail/auth/send": need(method, "POST"); return ok(mailSend(p));
            case "mail/auth/confirm": need(method, "POST"); return ok(mailConfirm(p));
            case "mail/forgot/send": need(method, "POST"); return ok(forgot(p));
            case "sms/countrycode": need(method, "GET"); return ok(new JSONArray(seed.getJSONArray("countryCodes").toString()));
            case "sms/auth/send": need(method, "POST"); return ok(smsSend(user(ex), p));
            case "sms/auth/confirm": need(method, "POST"); return ok(smsConfirm(user(ex), p));
            case "charge/button": need(method, "GET"); return ok(new JSONObject().put("Button", copy(seed.getJSONObject("chargeButtons"))));
            case "charge/ischarge": need(method, "GET"); return ok(isCharge(user(ex)));
            case "charge/inapp/android": need(method, "POST"); return ok(purchase(user(ex), p));
            case "charge/fanpoint/vote": need(method, "POST"); return ok(fanpoint(user(ex), p));
            case "charge/gift": need(method, "POST"); return ok(gift(user(ex), p));
            default:
                break;
        }
        if (s.length == 7 && route.matches("candidate/sort/[^/]+/award/[^/]+/season/[^/]+")) {
            need(method, "GET");
            return candidates(s[2], s[4], s[6], ex);
        }
        if (s.length == 3 && route.matches("user/external/(facebook|google|naver|twitter)")) {
            need(method, "POST");
            return ok(loginExternal(s[2], p));
        }
        if (s.length == 3 && route.startsWith("user/history/")) {
            need(method, "GET");
            return history(user(ex), s[2]);
        }
        throw new ApiError(404, 4004, "Unknown API: " + route);
    }

    // ---------------------------------------------------------------- init and candidates

    private JSONObject config(HttpExchange ex) throws JSONException {
        JSONObject data = copy(config);
        for (String key : new String[]{"Image_Intro", "Image_Main", "Image_Main_Logo"}) {
            JSONObject image = data.optJSONObject(key);
            if (image != null) {
                image.put(key + "_Android", absolute(ex, image.optString(key + "_Android")));
            }
        }
        data.put("AwardType", new JSONArray(awardTypes().toString()));
        data.put("Current_Season", seed.getString("season"));
        return data;
    }

    /** The winners of each award type, or null (answered as no data) when no type has any. */
    private JSONObject winner(HttpExchange ex) throws JSONException {
        JSONObject winner = new JSONObject();
        JSONArray types = awardTypes();
        int found = 0;
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            List<JSONObject> ranked = ranked(type.getString("Type"), seed.getString("season"), "votes");
            JSONArray list = new JSONArray();
            for (int r = 0; r < ranked.size() && r < settings.getInt("WinnerCount"); r++) {
                JSONObject c = ranked.get(r);
                int count = getVoteCount(c.getInt("CandidateID"));
                list.put(candidateJson(ex, c)
                        .put("Rank", String.valueOf(r + 1))
                        .put("UI_String", new JSONObject().put("String_1", type.getString("Title"))
                                .put("String_2", "No. " + (r + 1) + " · " + count + (count == 1 ? " vote" : " votes"))));
            }
            winner.put(type.getString("Type"), list);
            found += list.length();
        }
        return found == 0 ? null : new JSONObject().put("winner", winner);
    }

    /** The award types every route knows: an "AwardType" array a test put into the live config, else the seed's. */
    private JSONArray awardTypes() throws JSONException {
        JSONArray types = config.optJSONArray("AwardType");
        return types != null ? types : seed.getJSONArray("awardTypes");
    }

    private JSONObject candidates(String sort, String award, String season, HttpExchange ex) throws ApiError, JSONException {
        String order = settings.getJSONObject("Sorts").optString(sort, null);
        if (order == null) {
            throw new ApiError(400, 4000, "Unknown sort: " + sort);
        }
        awardTitle(award);
        List<JSONObject> list = ranked(award, season, order);
        int total = 0;
        for (JSONObject c : list) {
            total += getVoteCount(c.getInt("CandidateID"));
        }
        JSONArray array = new JSONArray();
        for (JSONObject c : list) {
            int count = getVoteCount(c.getInt("CandidateID"));
            array.put(candidateJson(ex, c)
                    .put("VotePercent", String.format(Locale.US, "%.1f", total == 0 ? 0.0 : count * 100.0 / total))
                    .put("Age", c.optString("Age"))
                    .put("Body", c.optString("Body")));
        }
        JSONObject data = new JSONObject().put("data", array)
                .put("today", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        return list.isEmpty() ? noData(data) : ok(data);
    }

    /** Candidates of an award type and season, ordered by votes (desc), name or sort; ties by Sort. */
    private List<JSONObject> ranked(String award, String season, final String order) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : candidates) {
            if (c.getString("AwardType").equals(award) && c.getString("Season").equals(season)) {
                list.add(c);
            }
        }
        final Map<Integer, Integer> count = new HashMap<>();
        for (JSONObject c : list) {
            count.put(c.getInt("CandidateID"), getVoteCount(c.getInt("CandidateID")));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int result = 0;
                if (order.equals("votes")) {
                    result = Integer.compare(count.get(b.optInt("CandidateID")), count.get(a.optInt("CandidateID")));
                } else if (order.equals("name")) {
                    result = a.optString("Name").compareToIgnoreCase(b.optString("Name"));
                }
                return result != 0 ? result : Integer.compare(a.optInt("Sort"), b.optInt("Sort"));
            }
        });
        return list;
    }

    private JSONObject candidateJson(HttpExchange ex, JSONObject c) throws JSONException {
        return new JSONObject()
                .put("CandidateID", c.getInt("CandidateID"))
                .put("AwardType", c.getString("AwardType"))
                .put("Sort", c.getInt("Sort"))
                .put("ImagePath", absolute(ex, c.optString("ImagePath")))
                .put("CandidateInfo", info(c));
    }

    private static JSONObject info(JSONObject candidate) throws JSONException {
        return new JSONObject().put("Name", candidate == null ? "" : candidate.getString("Name"))
                .put("Title", candidate == null ? "" : candidate.getString("Title"));
    }

    private String awardTitle(String award) throws ApiError, JSONException {
        JSONArray types = awardTypes();
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getString("Type").equals(award)) {
                return types.getJSONObject(i).getString("Title");
            }
        }
        throw new ApiError(404, 4004, "Unknown award type: " + award);
    }

    // ---------------------------------------------------------------- votes and profile

    private JSONObject vote(JSONObject user, Map<String, String> p) throws ApiError, JSONException {
        int candidateId = intParam(p, "CandidateID");
        String award = param(p, "AwardType");
        String season = param(p, "SeasonType");
        awardTitle(award);
        JSONObject candidate = candidate(candidateId);
        if (candidate == null || !candidate.getString("AwardType").equals(award) || !candidate.getString("Season").equals(season)) {
            throw new ApiError(404, 5014, "There is no such candidate.");
        }
        if (!season.equals(seed.getString("season"))) {
            throw new ApiError(400, 5017, "Voting for this season is closed.");
        }
        if (!"Y".equals(user.getString("IsPhoneAuth"))) {
            throw new ApiError(403, 5010, "Please verify your phone number before voting.");
        }
        int price = settings.getInt("VotePrice");
        if (user.getInt("Point") < price) {
            throw new ApiError(400, 5015, "You do not have enough points to vote (" + price + " points per vote).\nCharge points now?");
        }
        if (remaining(user, award) <= 0) {
            throw new ApiError(400, 5016, "You have used all your votes for this award today.");
        }
        String now = now();
        user.put("Point", user.getInt("Point") - price);
        votes.add(new JSONObject().put("UserCode", user.getString("UserCode")).put("CandidateID", candidateId)
                .put("Count", 1).put("Date", now));
        addHistory(user.getString("UserCode"), "use", "", price, candidateId);
        JSONObject remain = new JSONObject().put("Point", String.valueOf(user.getInt("Point")));
        putRemaining(remain, user);
        return new JSONObject().put("message", "Your vote for " + candidate.getString("Name") + " has been counted.")
                .put("data", remain);
    }

    private JSONObject me(JSONObject user) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : new String[]{"ExternalType", "UserCode", "PhoneNumber", "PhoneNumberCountry",
                "CountryCodeString", "IsPhoneAuth", "Mail"}) {
            data.put(key, user.optString(key, ""));
        }
        data.put("Point", String.valueOf(user.getInt("Point")));
        data.put("MaxiumVoteCount", String.valueOf(settings.getInt("MaxiumVoteCount")));
        data.put("VotePrice", String.valueOf(settings.getInt("VotePrice")));
        putRemaining(data, user);
        return data;
    }

    private void putRemaining(JSONObject target, JSONObject user) throws JSONException {
        JSONArray types = awardTypes();
        for (int i = 0; i < types.length(); i++) {
            String type = types.getJSONObject(i).getString("Type");
            target.put("RemainVoteCount" + type.toUpperCase(Locale.ROOT), String.valueOf(remaining(user, type)));
        }
    }

    /** MaxiumVoteCount minus the user's votes today for this award type in the current season. */
    private int remaining(JSONObject user, String award) throws JSONException {
        String today = now().substring(0, 10);
        int used = 0;
        for (JSONObject vote : votes) {
            JSONObject c = candidate(vote.getInt("CandidateID"));
            if (vote.getString("UserCode").equals(user.getString("UserCode")) && vote.getString("Date").startsWith(today)
                    && c != null && c.getString("AwardType").equals(award) && c.getString("Season").equals(seed.getString("season"))) {
                used += vote.getInt("Count");
            }
        }
        return Math.max(0, settings.getInt("MaxiumVoteCount") - used);
    }

    private JSONObject history(JSONObject user, String key) throws ApiError, JSONException {
        String type = settings.getJSONObject("HistoryTypes").optString(key, null);
        if (type == null) {
            throw new ApiError(404, 4004, "Unknown history type: " + key);
        }
        JSONArray array = new JSONArray();
        for (int i = history.size() - 1; i >= 0; i--) {
            JSONObject h = history.get(i);
            if (h.getString("UserCode").equals(user.getString("UserCode")) && h.getString("Type").equals(type)) {
                array.put(new JSONObject().put("CreateDate", h.getString("CreateDate"))
                        .put("ProductName", h.optString("ProductName"))
                        .put("Point", String.valueOf(h.getInt("Point")))
                        .put("CandidateInfo", info(h.has("CandidateID") ? candidate(h.getInt("CandidateID")) : null)));
            }
        }
        return array.length() == 0 ? noData(array) : ok(array);
    }

    private void addHistory(String userCode, String type, String productName, int point, Integer candidateId) throws JSONException {
        JSONObject h = new JSONObject().put("UserCode", userCode).put("Type", type).put("CreateDate", now())
                .put("ProductName", productName).put("Point", point);
        if (candidateId != null) {
            h.put("CandidateID", candidateId.intValue());
        }
        history.add(h);
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject signUp(Map<String, String> p) throws ApiError, JSONException {
        String mail = mail(p);
        String password = param(p, "Password");
        String authNumber = param(p, "AuthNumber");
        if (emailUser(mail) != null) {
            throw new ApiError(409, 5001, "This email address is already registered.");
        }
        String[] pending = mailCodes.get(mail);
        if (pending == null || !"Y".equals(pending[1]) || !pending[0].equals(authNumber)) {
            throw new ApiError(400, 5002, "Please confirm your email address with the code we sent first.");
        }
        mailCodes.remove(mail);
        JSONObject user = newUser(mail, settings.getString("EmailExternalType"), "");
        user.put("Password", password).put("RegID", p.get("RegID"));
        return token(user).put("message", "Welcome! Your account has been created.");
    }

    private JSONObject loginEmail(Map<String, String> p) throws ApiError, JSONException {
        String mail = mail(p);
        String password = param(p, "Password");
        JSONObject user = emailUser(mail);
        if (user == null || !user.getString("Password").equals(password)) {
            throw new ApiError(400, 5003, "The email address or password is wrong.");
        }
        user.put("RegID", p.get("RegID"));
        return token(user);
    }

    private JSONObject isMember(Map<String, String> p) throws ApiError, JSONException {
        JSONObject user = externalUser(param(p, "ExternalType"), param(p, "ExternalID"));
        return new JSONObject().put("IsMember", user != null ? "Y" : "N");
    }

    private JSONObject loginExternal(String provider, Map<String, String> p) throws ApiError, JSONException {
        String type = param(p, "ExternalType");
        String id = param(p, "ExternalID");
        JSONObject user = externalUser(type, id);
        if (user == null) {
            user = newUser(p.containsKey("Mail") ? p.get("Mail").trim() : "", type, id);
            user.put("Provider", provider);
        }
        user.put("RegID", p.get("RegID"));
        return token(user);
    }

    private JSONObject changePassword(JSONObject user, Map<String, String> p) throws ApiError, JSONException {
        String oldPassword = param(p, "oldPassword");
        String newPassword = param(p, "newPassword");
        if (!user.getString("ExternalType").equals(settings.getString("EmailExternalType"))) {
            throw new ApiError(400, 5006, "This account signs in with " + user.getString("ExternalType") + ", not a password.");
        }
        if (!user.getString("Password").equals(oldPassword)) {
            throw new ApiError(400, 5004, "The current password is wrong.");
        }
        user.put("Password", newPassword);
        return new JSONObject().put("message", "Your password has been changed.");
    }

    private JSONObject withdraw(JSONObject user) throws JSONException {
        users.remove(user.getString("UserCode"));
        smsCodes.remove(user.getString("UserCode"));
        return new JSONObject().put("message", "Your account has been deleted.");
    }

    private JSONObject mailSend(Map<String, String> p) throws ApiError, JSONException {
        String mail = mail(p);
        if (emailUser(mail) != null) {
            throw new ApiError(409, 5001, "This email address is already registered.");
        }
        String code = digits(settings.getInt("AuthCodeLength"));
        mailCodes.put(mail, new String[]{code, "N"});
        send("mail", mail, code, "Your sign-up code is " + code);
        return new JSONObject().put("message", "A confirmation code has been sent to " + mail + ".");
    }

    private JSONObject mailConfirm(Map<String, String> p) throws ApiError, JSONException {
        String mail = mail(p);
        String[] pending = mailCodes.get(mail);
        if (pending == null || !pending[0].equals(param(p, "AuthNumber"))) {
            throw new ApiError(400, 5002, "The confirmation code is wrong.");
        }
        pending[1] = "Y";
        return new JSONObject().put("message", "Your email address has been confirmed.");
    }

    private JSONObject forgot(Map<String, String> p) throws ApiError, JSONException {
        String mail = mail(p);
        JSONObject user = emailUser(mail);
        if (user == null) {
            throw new ApiError(404, 5005, "There is no account with this email address.");
        }
        String password = digits(6);
        user.put("Password", password);
        send("mail", mail, password, "Your temporary password is " + password);
        return new JSONObject().put("message", "A temporary password has been sent to " + mail + ".");
    }

    private JSONObject smsSend(JSONObject user, Map<String, String> p) throws ApiError, JSONException {
        int countryCodeId = intParam(p, "CountryCodeID");
        String phone = param(p, "PhoneNumber");
        JSONObject country = country(countryCodeId);
        String prefix = country.getString("Code").replace("+", "");
        if (!phone.matches("[0-9]+") || !phone.startsWith(prefix) || phone.length() < prefix.length() + 4) {
            throw new ApiError(400, 5013, "The phone number is not valid for " + country.getString("Country") + ".");
        }
        String code = digits(settings.getInt("AuthCodeLength"));
        smsCodes.put(user.getString("UserCode"), new String[]{phone, code, String.valueOf(countryCodeId)});
        send("sms", phone, code, "Your verification code is " + code);
        return new JSONObject().put("message", "A verification code has been sent by SMS.");
    }

    private JSONObject smsConfirm(JSONObject user, Map<String, String> p) throws ApiError, JSONException {
        String phone = param(p, "PhoneNumber");
        String[] pending = smsCodes.get(user.getString("UserCode"));
        if (pending == null || !pending[0].equals(phone) || !pending[1].equals(param(p, "AuthNumber"))) {
            throw new ApiError(400, 5011, "The verification code is wrong.");
        }
        smsCodes.remove(user.getString("UserCode"));
        JSONObject country = country(Integer.parseInt(pending[2]));
        user.put("IsPhoneAuth", "Y").put("PhoneNumber", phone)
                .put("PhoneNumberCountry", country.getString("Code").replace("+", ""))
                .put("CountryCodeString", country.getString("CodeString"));
        return new JSONObject().put("message", "Your phone number has been verified.");
    }

    // ---------------------------------------------------------------- charge

    private JSONObject isCharge(JSONObject user) throws JSONException {
        JSONObject charge = seed.getJSONObject("charge");
        boolean open = "Y".equals(charge.getString("IsCharge_Android"));
        boolean verified = "Y".equals(user.getString("IsPhoneAuth"));
        return new JSONObject().put("Charge", new JSONObject()
                .put("IsCharge_Android", open && verified ? "Y" : "N")
                .put("IsChargeMessage_Android", !open ? charge.getString("IsChargeMessage_Android")
                        : verified ? "" : "Please verify your phone number before charging."));
    }

    private JSONObject purchase(JSONObject user, Map<String, String> p) throws ApiError, JSONException {
        String orderId = param(p, "OrderID");
        String sku = param(p, "SKU");
        String token = param(p, "Token");
        if (creditedOrders.contains(orderId)) {
            throw new ApiError(409, 5035, "This purchase has already been credited.");
        }
        JSONObject product = seed.getJSONObject("products").optJSONObject(sku);
        if (product == null) {
            throw new ApiError(400, 5030, "Unknown product: " + sku);
        }
        // Google Play, which the real server asks, can't be had: only a purchase test code marked paid passes.
        if (!paidPurchases.contains(orderId + " " + sku + " " + token)) {
            throw new ApiError(400, 5031, "This purchase could not be checked with Google Play.");
        }
        creditedOrders.add(orderId);
        return credit(user, product.getInt("Point"), product.getString("Name"));
    }

    private JSONObject fanpoint(JSONObject user, Map<String, String> p) throws ApiError, JSONException {
        long num;
        try {
            num = Long.parseLong(param(p, "num"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, 4000, "Invalid parameter: num");
        }
        String mail = param(p, "mail");
        JSONObject answer = takeTicket(mail, num);
        if (answer.optInt("code", -1) != 0) {
            throw new ApiError(400, 5040, answer.optString("message"));
        }
        return credit(user, answer.getInt("point"), "Fanpoint ticket " + num);
    }

    /** Asks the Fanpoint server at the setting fanpoint.domain to take the member's ticket; its answer. */
    private static JSONObject takeTicket(String mail, long num) throws JSONException {
        String url = System.getProperty("fanpoint.domain", "") + "openapi/v1/ticket/take";
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("X-Fanpoint-Product-Key", "api-server");
            c.setRequestProperty("X-Fanpoint-Access-Key", "api-server");
            c.getOutputStream().write(new JSONObject().put("email", mail).put("num", num).toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(FanpointServer.readAll(c.getInputStream()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Fanpoint server not reached at " + url, e);
        }
    }

    private JSONObject gift(JSONObject user, Map<String, String> p) throws ApiError, JSONException {
        String target = param(p, "targetUserCode");
        int point = intParam(p, "giftPoint");
        if (point <= 0) {
            throw new ApiError(400, 4000, "Invalid parameter: giftPoint");
        }
        JSONObject receiver = users.get(target);
        if (receiver == null) {
            throw new ApiError(404, 5020, "There is no user with the code " + target + ".");
        }
        if (receiver == user) {
            throw new ApiError(400, 5021, "You cannot send points to yourself.");
        }
        if (user.getInt("Point") < point) {
            throw new ApiError(400, 5015, "You do not have enough points.");
        }
        user.put("Point", user.getInt("Point") - point);
        receiver.put("Point", receiver.getInt("Point") + point);
        addHistory(user.getString("UserCode"), "use", "Gift to " + target, point, null);
        addHistory(target, "charge", "Gift from " + user.getString("UserCode"), point, null);
        return new JSONObject().put("Point", String.valueOf(user.getInt("Point")))
                .put("message", point + " points have been sent to " + target + ".");
    }

    private JSONObject credit(JSONObject user, int point, String productName) throws JSONException {
        user.put("Point", user.getInt("Point") + point);
        addHistory(user.getString("UserCode"), "charge", productName, point, null);
        return new JSONObject().put("Point", String.valueOf(user.getInt("Point")))
                .put("message", point + " points have been charged.");
    }

    // ---------------------------------------------------------------- helpers

    /** The user of the Authorization token; unknown, missing or deleted answers code -410. */
    private JSONObject user(HttpExchange ex) throws ApiError, JSONException {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        String userCode = token == null ? null : tokens.get(token.trim());
        JSONObject user = userCode == null ? null : users.get(userCode);
        if (user == null) {
            throw new ApiError(401, -410, 4010, "Your login has expired. Please log in again.");
        }
        return user;
    }

    private JSONObject newUser(String mail, String externalType, String externalId) throws JSONException {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < settings.getInt("UserCodeLength"); i++) {
                b.append(chars.charAt(random.nextInt(chars.length())));
            }
            code = b.toString();
        } while (users.containsKey(code));
        JSONObject user = new JSONObject().put("UserCode", code).put("Mail", mail).put("Password", "")
                .put("ExternalType", externalType).put("ExternalID", externalId).put("Point", 0)
                .put("IsPhoneAuth", "N").put("PhoneNumber", "").put("PhoneNumberCountry", "").put("CountryCodeString", "");
        users.put(code, user);
        return user;
    }

    private JSONObject token(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getString("UserCode"));
        return new JSONObject().put("access_token", token).put("UserCode", user.getString("UserCode"));
    }

    private JSONObject emailUser(String mail) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("ExternalType").equals(settings.getString("EmailExternalType"))
                    && user.getString("Mail").equalsIgnoreCase(mail)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject externalUser(String type, String id) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("ExternalType").equals(type) && user.getString("ExternalID").equals(id)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject candidate(int id) throws JSONException {
        for (JSONObject c : candidates) {
            if (c.getInt("CandidateID") == id) {
                return c;
            }
        }
        return null;
    }

    private JSONObject country(int id) throws ApiError, JSONException {
        JSONArray codes = seed.getJSONArray("countryCodes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getInt("CountryCodeID") == id) {
                return codes.getJSONObject(i);
            }
        }
        throw new ApiError(400, 5012, "Unknown country code.");
    }

    private void send(String kind, String to, String code, String text) {
        Sent sent = new Sent(kind, to, code, text);
        outbox.add(sent);
        System.out.println("[ApiServer] outbox: " + sent);
    }

    private String digits(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(random.nextInt(10));
        }
        return b.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String absolute(HttpExchange ex, String path) {
        if (!path.startsWith("/")) {
            return path;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + path;
    }

    private static void need(String method, String wanted) throws ApiError {
        if (!method.equals(wanted)) {
            throw new ApiError(405, 4005, "Use " + wanted + " for this API.");
        }
    }

    private static String param(Map<String, String> p, String name) throws ApiError {
        String value = p.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(400, 4000, "Missing parameter: " + name);
        }
        return value.trim();
    }

    private static int intParam(Map<String, String> p, String name) throws ApiError {
        try {
            return Integer.parseInt(param(p, name));
        } catch (NumberFormatException e) {
            throw new ApiError(400, 4000, "Invalid parameter: " + name);
        }
    }

    private static String mail(Map<String, String> p) throws ApiError {
        String mail = param(p, "Mail").toLowerCase(Locale.ROOT);
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, 4000, "The email address is not valid.");
        }
        return mail;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static JSONObject error(int code, int mode, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("mode", mode);
        map.put("message", message);
        return new JSONObject(map);
    }

    private static JSONObject noData(Object data) throws JSONException {
        return new JSONObject().put("code", 204).put("data", data).put("message", "No data.");
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(copy(array.getJSONObject(i)));
        }
    }

    /** Query-string params, then the body's (form-urlencoded UTF-8). */
    private static Map<String, String> readParams(HttpExchange ex) throws IOException {
        Map<String, String> params = FanpointServer.parseForm(ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody()) {
            params.putAll(FanpointServer.parseForm(new String(FanpointServer.readAll(in), StandardCharsets.UTF_8).trim()));
        }
        return params;
    }

    /** An 8x8 PNG in one colour chosen by seed. */
    private static byte[] png(int seed) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(seed >> 16);
                raw.write(seed >> 8);
                raw.write(seed);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[1024];
        int length = deflater.deflate(buffer);
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        byte[] idat = new byte[length];
        System.arraycopy(buffer, 0, idat, 0, length);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
