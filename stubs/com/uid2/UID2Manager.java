// Stands in for the UID2 Android SDK, which no registry here serves: the members that TTDUID2Manager calls.
package com.uid2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.uid2.data.IdentityRequest;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public class UID2Manager {

    private static UID2Manager instance;
    private final String serverUrl;
    private volatile String advertisingToken;

    private UID2Manager(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public static void init(Context context) {
        init(context, "https://prod.uidapi.com");
    }

    public static void init(Context context, String serverUrl) {
        instance = new UID2Manager(serverUrl);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static UID2Manager getInstance() {
        return instance;
    }

    /** Off the main thread; the result, "Success: token" or "Error: ...", reaches the main looper. */
    public void generateIdentity(IdentityRequest request, String subscriptionId, String publicKey, Function<String, Void> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result;
            try {
                // Here the hash and the public key travel as plain JSON fields; the real UID2 SDK
                // uses the public key to encrypt the request before it reaches the client-generate
                // endpoint.
                String body = new JSONObject().put(request.field, request.hash)
                        .put("subscription_id", subscriptionId).put("public_key", publicKey).toString();
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/v2/token/client-generate").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    result = "Error: HTTP " + status;
                } else {
                    String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    advertisingToken = new JSONObject(answer).getString("advertising_token");
                    result = "Success: " + advertisingToken;
                }
            } catch (Exception e) {
                result = "Error: " + e;
            }
            String identityResult = result;
            main.post(() -> callback.apply(identityResult));
        }).start();
    }

    public String getAdvertisingToken() {
        return advertisingToken;
    }

    public void resetIdentity() {
        advertisingToken = null;
    }
}
