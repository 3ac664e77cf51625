// Stands in for the UID2 Android SDK, which no registry here serves: the operator gets Base64 SHA-256 hashes.
package com.uid2.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

public abstract class IdentityRequest {

    public final String field;
    public final String hash;

    IdentityRequest(String field, String hash) {
        this.field = field;
        this.hash = hash;
    }

    public static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Email extends IdentityRequest {
        public Email(String email) {
            // Only trims and lowercases; UID2 email normalization in the real SDK also strips dots
            // and plus suffixes from gmail.com addresses.
            super("email_hash", sha256(email.trim().toLowerCase(Locale.ROOT)));
        }
    }

    public static class EmailHash extends IdentityRequest {
        public EmailHash(String hash) {
            super("email_hash", hash);
        }
    }

    public static class Phone extends IdentityRequest {
        public Phone(String phone) {
            super("phone_hash", sha256(phone));
        }
    }

    public static class PhoneHash extends IdentityRequest {
        public PhoneHash(String hash) {
            super("phone_hash", hash);
        }
    }
}
