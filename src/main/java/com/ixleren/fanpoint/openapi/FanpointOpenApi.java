package com.ixleren.fanpoint.openapi;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.ixleren.fanpoint.openapi.service.GetUserInfoRequest;
import com.ixleren.fanpoint.openapi.service.GetUserInfoResponse;
import com.ixleren.fanpoint.openapi.service.LoginRequest;
import com.ixleren.fanpoint.openapi.service.LoginResponse;
import com.ixleren.fanpoint.openapi.service.LogoutRequest;
import com.ixleren.fanpoint.openapi.service.LogoutResponse;
import com.ixleren.fanpoint.openapi.service.Response;
import com.ixleren.fanpoint.openapi.service.ResponseCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fanpoint open API client.
 *
 * Calls are JSON objects POSTed to {domain}openapi/v1/{path} with the app's keys in the headers
 * X-Fanpoint-Product-Key / X-Fanpoint-Access-Key (and, after a login, the session token in
 * X-Fanpoint-Token). Each answer is a JSON object {code, message, ...}: code 0 is OK. Requests run
 * on a background thread; callbacks arrive on the main thread.
 *
 * The domain is chosen by {@link Mode}; the system property "fanpoint.domain" overrides it.
 */
public class FanpointOpenApi {

    private static final String TAG = "FanpointOpenApi";

    /**
     * Which Fanpoint server the keys belong to.
     */
    public enum Mode {
        Product("https://openapi.fanpoint.example/"),
        Develop("https://dev.openapi.fanpoint.example/");

        private final String domain;

        Mode(String domain) {
            this.domain = domain;
        }
    }

    private static final String HEADER_PRODUCT_KEY = "X-Fanpoint-Product-Key";
    private static final String HEADER_ACCESS_KEY = "X-Fanpoint-Access-Key";
    private static final String HEADER_TOKEN = "X-Fanpoint-Token";
    private static final String HEADER_PACKAGE = "X-Fanpoint-Package";

    private static final int TIMEOUT_MILLIS = 15000;

    private static FanpointOpenApi sInstance = null;

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FanpointOpenApi");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mPackageName = null;
    private String mProductKey = null;
    private String mAccessKey = null;
    private Mode mMode = Mode.Product;

    /** Session token from the last successful login; cleared by logout. */
    private volatile String mToken = null;

    /** Told of every answer besides the per-call callback; null = nobody. */
    private volatile ResponseCallback<Response> mListener = null;

    private interface Parser<T extends Response> {
        T parse(JSONObject json);
    }

    private FanpointOpenApi() {
    }

    /**
     * Sets the keys and the server for all later calls. Calling it again (a new screen) replaces
     * them and forgets the previous session token.
     */
    public static synchronized void initialize(Context context, String productKey, String accessKey, Mode mode) {
        FanpointOpenApi api = getInstance();
        api.mPackageName = context.getPackageName();
        api.mProductKey = productKey;
        api.mAccessKey = accessKey;
        api.mMode = mode;
        api.mToken = null;
    }

    /**
     * Never null. Before initialize every call answers onFailure without touching the network.
     */
    public static synchronized FanpointOpenApi getInstance() {
        if (sInstance == null) {
            sInstance = new FanpointOpenApi();
        }
        return sInstance;
    }

    public void setListener(ResponseCallback<Response> listener) {
        mListener = listener;
    }

    /**
     * 회원 정보 조회: code 0 with the member's vote tickets, 10200 when the email is not a member.
     */
    public void getUserInfo(GetUserInfoRequest request, ResponseCallback<GetUserInfoResponse> callback) {
        JSONObject body = new JSONObject();
        put(body, "email", request.getEmail());
        put(body, "phone", request.getPhone());
        put(body, "countryCode", request.getCountryCode());
        send("user/info", body, callback, new Parser<GetUserInfoResponse>() {
            @Override
            public GetUserInfoResponse parse(JSONObject json) {
                return new GetUserInfoResponse(json);
            }
        });
    }

    /**
     * 로그인: on code 0 the session token of the answer is kept for later calls.
     */
    public void login(LoginRequest request, ResponseCallback<LoginResponse> callback) {
        JSONObject body = new JSONObject();
        put(body, "email", request.getEmail());
        send("user/login", body, callback, new Parser<LoginResponse>() {
            @Override
            public LoginResponse parse(JSONObject json) {
                LoginResponse response = new LoginResponse(json);
                if (response.getCode() == 0) {
                    String token = json.optString("token", "");
                    mToken = token.isEmpty() ? null : token;
                }
                return response;
            }
        });
    }

    /**
     * 로그아웃: the session token is forgotten whatever the answer.
     */
    public void logout(LogoutRequest request, ResponseCallback<LogoutResponse> callback) {
        JSONObject body = new JSONObject();
        put(body, "email", request.getEmail());
        send("user/logout", body, callback, new Parser<LogoutResponse>() {
            @Override
            public LogoutResponse parse(JSONObject json) {
                mToken = null;
                return new LogoutResponse(json);
            }
        });
    }

    /**
     * 회원 가입: loads the Fanpoint sign-up page into the given WebView. The page reports back
     * through the JavaScript object "Fanpoint" that the host registered on this WebView:
     * Fanpoint.showMypoint(myPoint, usablePoint) once the member is registered, or
     * Fanpoint.closeWebview() when the user cancels. That registration is the host's own and is
     * left in place; JavaScript must be enabled by the host.
     */
    public void signUp(WebView webView, String email, String phone, String countryCode) {
        String url = Uri.parse(getDomain() + "openapi/v1/signup").buildUpon()
                .appendQueryParameter("email", nvl(email))
                .appendQueryParameter("phone", nvl(phone))
                .appendQueryParameter("countryCode", nvl(countryCode))
                .build().toString();
        HashMap<String, String> headers = new HashMap<>();
        headers.put(HEADER_PRODUCT_KEY, nvl(mProductKey));
        headers.put(HEADER_ACCESS_KEY, nvl(mAccessKey));
        webView.loadUrl(url, headers);
    }

    /**
     * The server address, ending in '/': the "fanpoint.domain" system property if set, otherwise
     * the mode's own.
     */
    private String getDomain() {
        String domain = System.getProperty("fanpoint.domain", "").trim();
        if (domain.isEmpty()) {
            domain = mMode.domain;
        }
        return domain.endsWith("/") ? domain : domain + "/";
    }

    private <T extends Response> void send(final String path, final JSONObject body, final ResponseCallback<T> callback, final Parser<T> parser) {
        if (mPackageName == null || mProductKey == null || mAccessKey == null) {
            Log.w(TAG, path + ": not initialized");
            deliverFailure(callback);
            return;
        }
        final String url = getDomain() + "openapi/v1/" + path;
        final String productKey = mProductKey;
        final String accessKey = mAccessKey;
        final String packageName = mPackageName;
        final String token = mToken;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = post(url, body, productKey, accessKey, packageName, token);
                if (json == null) {
                    deliverFailure(callback);
                    return;
                }
                final T response = parser.parse(json);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ResponseCallback<Response> listener = mListener;
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                });
            }
        });
    }

    private void deliverFailure(final ResponseCallback<?> callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ResponseCallback<Response> listener = mListener;
                if (listener != null) {
                    listener.onFailure();
                }
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * POSTs the JSON body and returns the answer object, or null on any network or HTTP error or
     * when the body is not a JSON object. Runs on the background thread.
     */
    private static JSONObject post(String url, JSONObject body, String productKey, String accessKey, String packageName, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(HEADER_PRODUCT_KEY, productKey);
            connection.setRequestProperty(HEADER_ACCESS_KEY, accessKey);
            connection.setRequestProperty(HEADER_PACKAGE, packageName);
            if (token != null) {
                connection.setRequestProperty(HEADER_TOKEN, token);
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.w(TAG, url + ": HTTP " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
            } finally {
                in.close();
            }
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void put(JSONObject json, String key, String value) {
        try {
            json.put(key, nvl(value));
        } catch (Exception e) {
            // A String value under a non-null key cannot fail.
        }
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
