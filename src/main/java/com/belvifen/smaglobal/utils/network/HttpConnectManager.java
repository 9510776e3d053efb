/*
 * Sends the app's HTTP calls through one lazily created Volley queue, with an HttpURLConnection
 * transport and a disk cache directory, plus an image loader with an in-memory bitmap cache. The
 * request methods encode the params and wrap them in a GzipJsonObjectRequest that snapshots the
 * current headers. They then pass it to add, which sets the tag, turns caching off and applies a
 * single-attempt timeout policy. On a queue worker, UrlConnectionNetwork performs the exchange and
 * returns or throws the raw response. The request then un-gzips the body through decodeBody and
 * parses the JSON, or rebuilds the error around the decoded body.
 */
package com.belvifen.smaglobal.utils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Volley wrapper shared by the whole app: one RequestQueue, JSON requests that accept gzip, and an
 * image loader.
 *
 * GET sends the params as a query string; other methods send them as an
 * application/x-www-form-urlencoded UTF-8 body. Every request carries "Accept-Encoding: gzip" plus
 * the headers of the last setHeader call, copied when the request is made. Answers must be JSON
 * objects. A non-2xx answer goes to the error listener with its networkResponse (status and the
 * un-gzipped body).
 */
public class HttpConnectManager {

    /**
     * Handed to each request's retry policy; UrlConnectionNetwork applies that timeout to both
     * connecting and reading.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Charset for the params in query strings and bodies, and the fallback when a response names
     * no charset.
     */
    private static final String PARAMS_ENCODING = "UTF-8";
    private static final String CACHE_DIR = "volley";

    /**
     * Created on the first getInstance call and kept for the life of the process; the lock on
     * getInstance keeps two threads from building two queues.
     */
    private static HttpConnectManager sInstance;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;
    /**
     * Replaced wholesale by setHeader, not merged. Each request copies it when constructed, so a
     * later setHeader does not change requests already queued.
     */
    private HashMap<String, String> mHeaders = new HashMap<>();

    public static synchronized HttpConnectManager getInstance(Context context) {
        if (sInstance == null) {
            // Holds the application context so that the singleton does not keep an activity alive.
            sInstance = new HttpConnectManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private HttpConnectManager(Context context) {
        // Volley's own HTTP stacks (HurlStack, via BaseHttpStack) also carry the legacy Apache HTTP
        // API, which recent Android class libraries no longer hold, so the queue gets its own
        // HttpURLConnection transport.
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), CACHE_DIR)),
                new UrlConnectionNetwork());
        // Starts the queue's dispatcher threads, so requests added afterwards are dispatched at
        // once.
        mRequestQueue.start();
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
    }

    /**
     * Replaces the headers sent with the following requests.
     */
    public HttpConnectManager setHeader(HashMap<String, String> headers) {
        // Keeps the caller's map itself, so later changes to that map show up in later requests.
        // Must not be null, since each request copies it with new HashMap<>(headers).
        mHeaders = headers;
        return this;
    }

    /**
     * GET url with params (may be null) as its query string.
     */
    public void GzipJsonGetRequest(String tag, String url, HashMap<String, String> params,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Null or empty params give an empty query, and the url is used unchanged.
        String query = encodeParams(params);
        String fullUrl = url;
        if (query.length() > 0) {
            // Joins with & when the url already has a query. For example, "a/b?x=1" with {y: "2"}
            // becomes "a/b?x=1&y=2", and "a/b" becomes "a/b?y=2".
            fullUrl = url + (url.contains("?") ? "&" : "?") + query;
        }

        // The params already travel in the url, so the request gets null params and sends no body.
        add(new GzipJsonObjectRequest(Request.Method.GET, fullUrl, null, mHeaders, listener, errorListener), tag);
    }

    /**
     * Sends url with the Volley method (POST, PUT, DELETE, ...) and params (may be null) as a form
     * body.
     */
    public void GzipJsonRequest(String tag, String url, int method, HashMap<String, String> params,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The request's getBody turns the params into the form body; null or empty params send no
        // body at all.
        add(new GzipJsonObjectRequest(method, url, params, mHeaders, listener, errorListener), tag);
    }

    /**
     * Loads the image at url into imageView, showing defaultResId meanwhile and errorResId when it
     * cannot be loaded.
     */
    public void ImageLoaderRequest(ImageView imageView, String url, int defaultResId, int errorResId) {
        if (imageView == null) return;

        // An empty url shows the error image at once without going through the loader; with
        // errorResId 0 the view is left as it was.
        if (url == null || "".equals(url)) {
            if (errorResId != 0) {
                imageView.setImageResource(errorResId);
            }
            return;
        }

        // Volley's listener shows defaultResId until the bitmap arrives and errorResId on failure;
        // bitmaps already held in BitmapLruCache come back without a new request.
        mImageLoader.get(url, ImageLoader.getImageListener(imageView, defaultResId, errorResId));
    }

    private void add(Request<?> request, String tag) {
        if (tag != null) {
            request.setTag(tag);
        }
        // Responses are never stored in or read from the disk cache, so every call reaches the
        // server.
        request.setShouldCache(false);
        // No automatic retry: a repeated POST could vote or charge twice.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    /**
     * Builds key=value pairs joined by &, each URL-encoded in UTF-8, in the map's iteration order.
     * Null keys are skipped and null values are sent as empty. For example, {"q": "a b", "n":
     * null} gives "q=a+b&n=", in HashMap order.
     */
    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() == null) continue;
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), PARAMS_ENCODING));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", PARAMS_ENCODING));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * The body, un-gzipped when the server sent it gzipped (Content-Encoding header or gzip magic
     * bytes).
     */
    private static byte[] decodeBody(NetworkResponse response) throws IOException {
        byte[] data = response.data;
        if (data == null) {
            return new byte[0];
        }

        String encoding = response.headers != null ? response.headers.get("Content-Encoding") : null;
        // Either sign marks gzip: the header, or the first two bytes 0x1f 0x8b that begin every
        // gzip stream. The byte check also covers bodies that arrive without the header.
        boolean isGzip = (encoding != null && encoding.toLowerCase().contains("gzip"))
                || (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b);
        if (!isGzip) {
            return data;
        }

        // A body that looks gzipped but is not a valid gzip stream throws IOException. The callers
        // turn that into a ParseError or keep the original error.
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * Copies the response with the decoded body, keeping the status, timing and all headers, so
     * that error listeners see readable text instead of compressed bytes.
     */
    private static NetworkResponse decodedResponse(NetworkResponse response) throws IOException {
        return new NetworkResponse(response.statusCode, decodeBody(response), response.notModified,
                response.networkTimeMs, response.allHeaders);
    }

    /**
     * Drains the stream in 4 KB chunks and closes it in every case. A null stream, which
     * getErrorStream can return, counts as an empty body.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Volley transport over HttpURLConnection: sends the request's method, headers and body, and
     * returns the answer as it came (a gzipped body stays gzipped). A non-2xx answer is thrown as
     * the matching VolleyError carrying the response; no answer at all as a NoConnectionError or
     * TimeoutError (without a response).
     */
    private static class UrlConnectionNetwork implements Network {

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            // Start time for the networkTimeMs recorded in the response.
            long startTime = SystemClock.elapsedRealtime();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                // Turns off the connection's own cache, in step with setShouldCache(false) on the
                // requests.
                connection.setUseCaches(false);
                connection.setDoInput(true);

                // These include the hand-set Accept-Encoding: gzip. Because the header is set
                // explicitly, HttpURLConnection leaves the body compressed and decodeBody has to
                // inflate it.
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }

                byte[] body = request.getBody();
                // An unsupported method code throws IOException here, before any body is written,
                // and reaches the caller as a NoConnectionError.
                connection.setRequestMethod(methodName(request.getMethod()));
                if (body != null) {
                    connection.setDoOutput(true);
                    // Runs only for a non-null body, so GET and param-less requests send neither
                    // Content-Type nor a body.
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                }

                // getResponseCode completes the exchange; -1 means the reply was not valid HTTP
                // and is reported as a connection failure.
                int statusCode = connection.getResponseCode();
                if (statusCode == -1) {
                    throw new IOException("No valid HTTP response");
                }

                List<Header> headers = new ArrayList<>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    // The status line appears under a null key and is skipped; a repeated header
                    // name becomes one Header per value.
                    if (field.getKey() == null) continue;
                    for (String value : field.getValue()) {
                        headers.add(new Header(field.getKey(), value));
                    }
                }

                byte[] data;
                // 1xx, 204 and 304 carry no body, so nothing is read. Error codes read the error
                // stream because getInputStream throws for codes of 400 and up.
                if (statusCode == HttpURLConnection.HTTP_NO_CONTENT
                        || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED || (statusCode >= 100 && statusCode < 200)) {
                    data = new byte[0];
                } else if (statusCode >= 400) {
                    data = readAll(connection.getErrorStream());
                } else {
                    data = readAll(connection.getInputStream());
                }

                NetworkResponse response = new NetworkResponse(statusCode, data,
                        statusCode == HttpURLConnection.HTTP_NOT_MODIFIED,
                        SystemClock.elapsedRealtime() - startTime, headers);

                // 2xx is returned. 401 and 403 become AuthFailureError, other 4xx become
                // ClientError, and everything else, such as 304 or 503, becomes ServerError.
                if (statusCode >= 200 && statusCode <= 299) {
                    return response;
                }
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new AuthFailureError(response);
                }
                if (statusCode >= 400 && statusCode <= 499) {
                    throw new ClientError(response);
                }
                throw new ServerError(response);
            } catch (SocketTimeoutException e) {
                throw new TimeoutError();
            } catch (IOException e) {
                throw new NoConnectionError(e);
            } finally {
                // Runs after the body has been read fully into memory, so disconnecting loses
                // nothing.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Maps only GET, POST, PUT and DELETE; any other Volley method code, such as PATCH,
         * throws.
         */
        private static String methodName(int method) throws IOException {
            switch (method) {
                case Request.Method.GET:
                    return "GET";
                case Request.Method.POST:
                    return "POST";
                case Request.Method.PUT:
                    return "PUT";
                case Request.Method.DELETE:
                    return "DELETE";
                default:
                    throw new IOException("Unsupported request method " + method);
            }
        }
    }

    /**
     * A JSON-object request whose params, if any, form the body and whose headers are fixed at
     * construction. Volley calls getHeaders and getBody from the transport, then
     * parseNetworkResponse for 2xx answers or parseNetworkError for failures. deliverResponse then
     * hands the parsed object to the listener on the main thread.
     */
    private static class GzipJsonObjectRequest extends Request<JSONObject> {

        private final Map<String, String> mParams;
        private final Map<String, String> mRequestHeaders;
        private final Response.Listener<JSONObject> mListener;

        GzipJsonObjectRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mParams = params;
            // Copies the shared map, so the header added next and any later setHeader leave other
            // requests untouched; a caller's own Accept-Encoding is overridden.
            mRequestHeaders = new HashMap<>(headers);
            mRequestHeaders.put("Accept-Encoding", "gzip");
            mListener = listener;
        }

        @Override
        public Map<String, String> getHeaders() {
            return mRequestHeaders;
        }

        @Override
        public String getBodyContentType() {
            return "application/x-www-form-urlencoded; charset=" + PARAMS_ENCODING;
        }

        @Override
        public byte[] getBody() {
            if (mParams == null || mParams.isEmpty()) {
                return null;
            }
            try {
                return encodeParams(mParams).getBytes(PARAMS_ENCODING);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                NetworkResponse decoded = decodedResponse(response);
                // The charset comes from the original response's Content-Type and falls back to
                // UTF-8.
                String charset = response.headers != null
                        ? HttpHeaderParser.parseCharset(response.headers, PARAMS_ENCODING) : PARAMS_ENCODING;
                String body = new String(decoded.data, charset);
                try {
                    // Valid JSON that is not an object, such as an array, fails here and becomes a
                    // ParseError carrying the decoded response.
                    return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(decoded));
                }
            } catch (IOException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // An error with a response is rebuilt as a plain VolleyError around the decoded body.
            // Listeners lose the subclass but can read the status and the text. Errors without a
            // response, such as timeouts, pass through unchanged.
            if (volleyError != null && volleyError.networkResponse != null) {
                try {
                    return new VolleyError(decodedResponse(volleyError.networkResponse));
                } catch (IOException e) {
                    // If the body cannot be un-gzipped, the original error with its raw body is
                    // delivered.
                    return volleyError;
                }
            }
            return volleyError;
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // With a null listener, successful responses are dropped.
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }

    /**
     * Memory cache for the image loader, sized in kilobytes: an eighth of the heap, at most 8 MB.
     */
    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapLruCache() {
            // maxMemory is in bytes, so /1024/8 is an eighth of the heap in KB, capped at 8192.
            // For example, a 256 MB heap gives 32768 KB, cut to 8192, while a 48 MB heap gives
            // 6144.
            super((int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, 8 * 1024));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Measured in KB to match the capacity; a bitmap under 1 KB still counts as 1, so
            // every entry uses some of the budget.
            return Math.max(1, value.getByteCount() / 1024);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
