/*
 * Wraps the UID2 SDK behind one shared instance. startUID2 checks its inputs and initializes the
 * SDK once, pointing it at a server taken from the parameter map if one is given. It then builds a
 * single identity request and calls generateIdentity. generateIdentity sends that request with the
 * stored subscription ID and public key, and every outcome, error or result, reaches the caller's
 * callback as text. The stored fields link the methods, so generateIdentity and the token refresh
 * in getAdvertisingToken do nothing useful until startUID2 has succeeded.
 */
package com.data.uid2.adapter;

import static com.data.uid2.adapter.Constant.TTD_EMAIL;
import static com.data.uid2.adapter.Constant.TTD_EMAIL_HASH;
import static com.data.uid2.adapter.Constant.TTD_PHONE;
import static com.data.uid2.adapter.Constant.TTD_PHONE_HASH;
import static com.data.uid2.adapter.Constant.TTD_SERVERURL;
import static com.data.uid2.adapter.Constant.TTD_TEST;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.uid2.UID2Manager;
import com.uid2.data.IdentityRequest;

import java.util.Map;

public class TTDUID2Manager {

    private static final String TAG = "TTDUID2Manager";
    private String advertisingToken = "";
    private String subscriptionId;
    private String publicKey;
    /**
     * Created lazily on first access. Every call shares its fields, so each startUID2 call
     * replaces the subscription, key, callback and request left by earlier calls.
     */
    private static TTDUID2Manager instance;
    private ResultCallback resultCallback;
    private IdentityRequest identityRequest;

    public static TTDUID2Manager getInstance() {
        if (instance == null) {
            instance = new TTDUID2Manager();
        }
        return instance;
    }

    /**
     * resultCallback is invoked on the early failure paths before it is stored, so callers must
     * pass a non-null callback.
     */
    public void startUID2(Context context, String subscriptionId, String publicKey, Map<String, String> ttdParams, ResultCallback resultCallback) {

        if (context == null) {
            resultCallback.result("context == null");
            return;
        }

        if (TextUtils.isEmpty(subscriptionId) || TextUtils.isEmpty(publicKey)) {
            resultCallback.result("SubscriptionId or publicKey can't Empty");
            return;
        }

        // These are stored before the map check. If this call returns early, a later
        // generateIdentity call still works with the identityRequest left by an earlier call.
        this.subscriptionId = subscriptionId;
        this.publicKey = publicKey;
        this.resultCallback = resultCallback;
        if (ttdParams == null || ttdParams.isEmpty()) {
            resultCallback.result("Email、EmailHash、Phone、PhoneHash 至少有一个要设置");
            return;
        }

        // Initialization happens only while the SDK reports it is uninitialized, so server keys
        // passed on later calls have no effect.
        if (!UID2Manager.isInitialized()) {
            try {
                String serverUrl = null;
                // Any value under ttd_test, even an empty one, takes precedence over
                // ttd_server_url. An empty server URL falls through to the default init.
                if (ttdParams.containsKey(TTD_TEST)) {
                    serverUrl = "https://operator-integ.uidapi.com";
                } else if (ttdParams.containsKey(TTD_SERVERURL)) {
                    serverUrl = ttdParams.get(TTD_SERVERURL);
                }

                if (!TextUtils.isEmpty(serverUrl)) {
                    UID2Manager.init(context, serverUrl);
                } else {
                    UID2Manager.init(context);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                resultCallback.result(e.getLocalizedMessage());
                return;
            }
        }

        // Cleared so a request from an earlier call cannot survive. The checks run in the order
        // phone, phone hash, email, email hash, and the first non-empty value wins. For example,
        // {ttd_phone: "", ttd_email: "x"} produces an Email request.
        identityRequest = null;
        if (ttdParams.containsKey(TTD_PHONE)) {
            String phone = ttdParams.get(TTD_PHONE);
            if (!TextUtils.isEmpty(phone)) {
                identityRequest = new IdentityRequest.Phone(phone);
            }
            Log.i(TAG, "ttd_phone given");
        }

        if (ttdParams.containsKey(TTD_PHONE_HASH) && identityRequest == null) {
            String phoneHash = ttdParams.get(TTD_PHONE_HASH);
            if (!TextUtils.isEmpty(phoneHash)) {
                identityRequest = new IdentityRequest.PhoneHash(phoneHash);
            }
            Log.i(TAG, "ttd_phone_hash: " + phoneHash);
        }

        if (ttdParams.containsKey(TTD_EMAIL) && identityRequest == null) {
            String email = ttdParams.get(TTD_EMAIL);
            if (!TextUtils.isEmpty(email)) {
                identityRequest = new IdentityRequest.Email(email);
            }
            Log.i(TAG, "ttd_email given");
        }

        if (ttdParams.containsKey(TTD_EMAIL_HASH) && identityRequest == null) {
            String emailHash = ttdParams.get(TTD_EMAIL_HASH);
            if (!TextUtils.isEmpty(emailHash)) {
                identityRequest = new IdentityRequest.EmailHash(emailHash);
            }
            Log.i(TAG, "ttd_email_hash: " + emailHash);
        }

        // Reached when none of the four keys is present, or when every one present has an empty
        // value.
        if (identityRequest == null) {
            resultCallback.result("Email、EmailHash、Phone、PhoneHash 至少有一个要设置且不能为空");
            return;
        }

        generateIdentity();

    }


    /**
     * 刷新identity
     */
    public void generateIdentity() {
        // Can be called directly to refresh, but only after startUID2 has set these fields.
        if (TextUtils.isEmpty(subscriptionId) || TextUtils.isEmpty(publicKey) || identityRequest == null) {
            if (resultCallback != null) {
                resultCallback.result("subscriptionId or publicKey or identityRequest is Empty");
            }
            return;
        }

        try {
            // The result is forwarded as its toString text, not as a structured object. The lambda
            // returns null because the SDK's callback type requires a return value.
            UID2Manager.getInstance().generateIdentity(identityRequest, subscriptionId, publicKey, result -> {
                String message = result.toString();
                Log.i(TAG, "generateIdentity result: " + message);
                if (resultCallback != null) {
                    resultCallback.result(message);
                }
                return null;
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (resultCallback != null) {
                resultCallback.result(throwable.getLocalizedMessage());
            }
        }
    }

    public String getAdvertisingToken() {
        // The token is read from the SDK each time. If it is empty, a new identity is requested,
        // but this call still returns the empty value.
        advertisingToken = UID2Manager.getInstance().getAdvertisingToken();
        if (TextUtils.isEmpty(advertisingToken)) {
            generateIdentity();
        }
        Log.i(TAG, "AdvertisingToken: " + advertisingToken);
        return advertisingToken;
    }

    public void resetIdentity() {
        // Clears only the SDK's identity. The stored request and keys remain, so generateIdentity
        // can request a new one later.
        UID2Manager.getInstance().resetIdentity();
    }

    public interface ResultCallback {
        void result(String message);
    }

}
