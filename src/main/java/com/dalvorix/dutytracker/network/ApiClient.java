/*
 * Single shared JSON client built on HttpURLConnection and Gson. get, post, put and delete hand
 * the request to enqueue, which runs execute on a cached pool of daemon threads and posts the
 * outcome to the main looper. syncPost and syncGet call execute on the caller's thread and turn an
 * IOException into null. execute builds each request from the base URL and attaches the current
 * stored token every time. It treats an HTTP error, an unparsable body or a success=false envelope
 * alike as failure, so callers see one success path and one message string.
 */
package com.dalvorix.dutytracker.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalvorix.dutytracker.R;
import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON client for the backend at R.string.api_base_url. Asynchronous calls run on a background
 * pool and answer on the main thread; the sync* calls block. Sends the stored token as Bearer.
 */
public class ApiClient {

    /** Both methods run on the main thread. */
    public interface ApiCallback {
        void onSuccess(ApiResponse response);
        void onError(String message);
    }

    /**
     * Created lazily; access is guarded by the synchronized getInstance.
     */
    private static ApiClient instance;

    /**
     * Always the application context, as getInstance passes it in. It is used to read the token on
     * each request.
     */
    private final Context context;
    /**
     * Read once at construction. Endpoints are appended as given, so they must begin with "/".
     */
    private final String baseUrl;
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cached pool creates threads as concurrent calls need them and reuses idle ones. Marking
     * them daemon keeps them from holding up exit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-client");
        t.setDaemon(true);
        return t;
    });

    private ApiClient(Context context) {
        this.context = context;
        this.baseUrl = context.getString(R.string.api_base_url);
    }

    public static synchronized ApiClient getInstance(Context context) {
        // Keeps the application context rather than the caller, so the singleton does not hold an
        // activity.
        if (instance == null) instance = new ApiClient(context.getApplicationContext());
        return instance;
    }

    /** snake_case field names, so model fields map to the server's keys. */
    public Gson getGson() { return gson; }

    public void get(String endpoint, ApiCallback cb) { enqueue("GET", endpoint, null, cb); }

    /** body: a Map or a JsonObject, sent as JSON. */
    public void post(String endpoint, Object body, ApiCallback cb) { enqueue("POST", endpoint, body, cb); }

    public void put(String endpoint, Object body, ApiCallback cb) { enqueue("PUT", endpoint, body, cb); }

    public void delete(String endpoint, ApiCallback cb) { enqueue("DELETE", endpoint, null, cb); }

    /** Blocking POST; null when the request fails. */
    public ApiResponse syncPost(String endpoint, JsonObject body) {
        // Only IOException is caught, and execute reports bad statuses and success=false as
        // IOException, so each of those gives null here.
        try { return execute("POST", endpoint, body); } catch (IOException e) { return null; }
    }

    /** Blocking GET; null when the request fails. */
    public ApiResponse syncGet(String endpoint) {
        try { return execute("GET", endpoint, null); } catch (IOException e) { return null; }
    }

    private void enqueue(String method, String endpoint, Object body, ApiCallback cb) {
        executor.execute(() -> {
            try {
                ApiResponse response = execute(method, endpoint, body);
                // The success callback receives the parsed envelope on the main thread.
                mainHandler.post(() -> cb.onSuccess(response));
            } catch (Exception e) {
                // Falls back to toString when an exception has no message, so onError never gets
                // null. For example, a bare NullPointerException arrives as
                // "java.lang.NullPointerException".
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                mainHandler.post(() -> cb.onError(msg));
            }
        });
    }

    /**
     * Sends one request. An error status, an unreadable body or "success": false throws with the
     * server's message.
     */
    private ApiResponse execute(String method, String endpoint, Object body) throws IOException {
        // The space in a sync time ("?since=yyyy-MM-dd HH:mm:ss") is encoded for the request line.
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + endpoint.replace(" ", "%20")).openConnection();
        try {
            conn.setRequestMethod(method);
            // Allows 15 s to connect and 30 s for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            String token = PrefsManager.getInstance(context).getToken();
            // The Authorization header is omitted when the token is null or empty, as when signed
            // out.
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                conn.setDoOutput(true);
                // try-with-resources closes the request stream before the response is read.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // At 400 and above, HttpURLConnection exposes the body only through getErrorStream;
            // getInputStream would throw instead.
            String text = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            ApiResponse response = null;
            // A non-JSON body leaves response null instead of throwing, and Gson also returns null
            // for empty text.
            try { response = gson.fromJson(text, ApiResponse.class); } catch (RuntimeException ignored) {}
            if (code >= 400 || response == null || !response.isSuccess()) {
                String msg = response != null ? response.getMessage() : null;
                // For example, a 500 with no JSON body gives "Request failed (HTTP 500)". A 200
                // carrying {"success":false,"message":"Bad input"} gives "Bad input".
                throw new IOException(msg != null && !msg.isEmpty() ? msg : "Request failed (HTTP " + code + ")");
            }
            return response;
        } finally {
            // Runs on both the success and the throwing paths.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no error body; that case is read as empty
        // text.
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads in 8 KB chunks until the end of the stream and decodes the whole buffer at
            // once. That keeps a multi-byte UTF-8 character split across two chunks intact.
            for (int n; (n = is.read(chunk)) != -1; ) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
