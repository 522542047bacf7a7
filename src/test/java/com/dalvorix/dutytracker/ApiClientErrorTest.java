package com.dalvorix.dutytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.network.ApiClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiClientErrorTest extends TestSupport {
    /** ApiClient (every online job): error statuses, "success": false and a refused connection reach onError on the main thread. */
    @Test
    public void failuresReachOnErrorOnMainThread() throws Exception {
        List<String> errors = new ArrayList<>();
        // A one-element array lets the anonymous callback record a flag, and |= keeps it true once
        // any onError ran off the main thread.
        boolean[] offMain = {false};
        ApiClient.ApiCallback cb = new ApiClient.ApiCallback() {
            @Override public void onSuccess(ApiResponse r) { errors.add("success: " + r.getMessage()); }
            @Override public void onError(String m) {
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
                errors.add(m);
            }
        };
        ApiClient api = ApiClient.getInstance(app);
        api.get("/duties", cb);
        waitFor("no-token error", () -> errors.size() == 1);

        server.stop();
        // Answers with HTTP 200, so only the body's success false can turn this reply into an
        // onError with the server's message.
        HttpServer declining = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        declining.createContext("/", ex -> {
            byte[] b = "{\"success\":false,\"message\":\"Limit reached\",\"data\":null}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        declining.start();
        api.get("/duties", cb);
        waitFor("success:false error", () -> errors.size() == 2);
        declining.stop(0);
        // With nothing listening the call fails to connect; its message text varies, so the checks
        // below only require a non-empty error that did not come from onSuccess.
        api.get("/duties", cb);
        waitFor("connection error", () -> errors.size() == 3);

        assertEquals(List.of("Unauthorized", "Limit reached"), errors.subList(0, 2));
        assertFalse(errors.get(2).isEmpty() || errors.get(2).startsWith("success"));
        assertFalse(offMain[0]);
    }
}
