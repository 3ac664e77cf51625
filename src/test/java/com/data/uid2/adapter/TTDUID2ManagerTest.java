/*
 * Drives TTDUID2Manager end to end under Robolectric against an HTTP operator on loopback. That
 * operator's token is a hash of the identity hash and the subscription id, so equal tokens prove
 * that equal identities were sent. Every callback message is appended to results. start issues one
 * call and waits, idling the main looper, until the next message arrives, then checks that it is a
 * success. The manager is one process-wide instance shared by all tests, while JUnit builds a
 * fresh results list for each test.
 */
package com.data.uid2.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.uid2.operator.OperatorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TTDUID2ManagerTest {

    /**
     * Static, so the server is started once, lazily in params, and every later test reuses it.
     */
    private static HttpServer operator;
    private final List<String> results = new ArrayList<>();
    private final TTDUID2Manager manager = TTDUID2Manager.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads keysAndValues as key, value, key, value, so an odd count throws
     * ArrayIndexOutOfBoundsException. The server URL is put first, so a pair keyed
     * Constant.TTD_SERVERURL would override it.
     */
    private Map<String, String> params(String... keysAndValues) throws IOException {
        if (operator == null) {
            operator = OperatorStandIn.start();
        }
        Map<String, String> map = new HashMap<>();
        map.put(Constant.TTD_SERVERURL, "http://127.0.0.1:" + operator.getAddress().getPort());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs the main looper until the count-th result comes. */
    private String result(int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about ten seconds. Idling the main looper is what
        // runs the callback that the request thread posted. On timeout, results.get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return results.get(count - 1);
    }

    private String start(String... keysAndValues) throws Exception {
        manager.startUID2(context, "sub", "key", params(keysAndValues), results::add);
        // Waits for exactly one new message, so a start that reports twice or never would throw
        // off the counts in later calls.
        String result = result(results.size() + 1);
        assertTrue(result, result.startsWith("Success: "));
        return result;
    }

    @Test
    public void startGivesTokenThatGetAdvertisingTokenReturns() throws Exception {
        assertEquals(start(Constant.TTD_EMAIL, "a@example.com"), "Success: " + manager.getAdvertisingToken());
        // The raw email must not appear in any log line.
        assertFalse(ShadowLog.getLogs().toString().contains("a@example.com"));
    }

    @Test
    public void generateIdentityRefreshesTheSameIdentity() throws Exception {
        String first = start(Constant.TTD_EMAIL, "a@example.com");
        // Expected to resend the stored request. The operator's token depends only on the hash and
        // the subscription id, so the second message equals the first.
        manager.generateIdentity();
        assertEquals(first, result(2));
    }

    @Test
    public void resetDropsTokenAndGetAdvertisingTokenGeneratesItAgain() throws Exception {
        String token = start(Constant.TTD_PHONE, "+12345678901").substring("Success: ".length());
        manager.resetIdentity();
        // Reading after reset returns null at once and is expected to start a new generation,
        // whose callback is the second message; the same phone then gives the same token again.
        assertNull(manager.getAdvertisingToken());
        result(2);
        assertEquals(token, manager.getAdvertisingToken());
    }

    @Test
    public void firstNonEmptyOfPhonePhoneHashEmailEmailHashWins() throws Exception {
        String phone = start(Constant.TTD_PHONE, "+12345678901");
        // The phone is checked before the email, so adding an email still yields the phone's
        // token.
        assertEquals(phone, start(Constant.TTD_PHONE, "+12345678901", Constant.TTD_EMAIL, "a@example.com"));
        // The empty phone is skipped. The uppercase email gives the lowercase email's token only
        // because emails are lowercased before hashing.
        String email = start(Constant.TTD_PHONE, "", Constant.TTD_EMAIL, "A@example.com");
        assertNotEquals(phone, email);
        // An email hash is sent unchanged, so this passes only if the string is the Base64 SHA-256
        // of the normalized email.
        assertEquals(email, start(Constant.TTD_EMAIL_HASH, "CBaM2A39U0qw8QrxDxMD/gCvLUOrXBQyNg0Tf4GX4Xo="));
    }

    @Test
    public void eachFailedCheckReportsItsMessage() throws Exception {
        manager.startUID2(null, "sub", "key", params(), results::add);
        manager.startUID2(context, "", "key", params(), results::add);
        manager.startUID2(context, "sub", "", params(), results::add);
        manager.startUID2(context, "sub", "key", null, results::add);
        manager.startUID2(context, "sub", "key", new HashMap<>(), results::add);
        manager.startUID2(context, "sub", "key", params(Constant.TTD_PHONE, "", Constant.TTD_EMAIL, ""), results::add);
        manager.generateIdentity();
        // The list is compared without idling the main looper, so each failure must be reported on
        // the calling thread, in call order. A null map and an empty map give the same message,
        // while keys present with empty values give the longer one.
        assertEquals(List.of("context == null",
                "SubscriptionId or publicKey can't Empty",
                "SubscriptionId or publicKey can't Empty",
                "Email、EmailHash、Phone、PhoneHash 至少有一个要设置",
                "Email、EmailHash、Phone、PhoneHash 至少有一个要设置",
                "Email、EmailHash、Phone、PhoneHash 至少有一个要设置且不能为空",
                "subscriptionId or publicKey or identityRequest is Empty"), results);
    }
}
