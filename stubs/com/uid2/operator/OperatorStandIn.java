// A plain stand-in of the UID2 operator on loopback, not the real service: POST
// /v2/token/client-generate answers an advertising token derived from the identity hash and the
// subscription id that it receives, or 400 when either is missing.
package com.uid2.operator;

import com.sun.net.httpserver.HttpServer;
import com.uid2.data.IdentityRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class OperatorStandIn {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/token/client-generate", exchange -> {
            int status = 200;
            String answer;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String hash = request.has("email_hash") ? request.getString("email_hash") : request.getString("phone_hash");
                String token = IdentityRequest.sha256(hash + ":" + request.getString("subscription_id"));
                // Answers plain JSON holding only advertising_token, whereas the real operator
                // returns an encrypted envelope that also carries a refresh token and expiry
                // fields.
                answer = new JSONObject().put("advertising_token", token).toString();
            } catch (JSONException e) {
                status = 400;
                answer = e.getMessage();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
