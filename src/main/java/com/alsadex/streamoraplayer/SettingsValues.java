/*
 * Static hashing helpers: digest gives the lowercase hex SHA-256 of a string's UTF-8 bytes, and
 * lock derives a 32-byte key from a password and a 16-byte salt from salt.
 */
package com.alsadex.streamoraplayer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class SettingsValues {
    private SettingsValues() {
    }

    static String digest(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    static byte[] salt() {
        byte[] value = new byte[16];
        new SecureRandom().nextBytes(value);
        return value;
    }

    // Derives a key from the password and wipes the password afterwards.
    static byte[] lock(char[] password, byte[] salt) throws Exception {
        // A 256-bit key length makes getEncoded return 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(password, salt, 100_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
            // Runs even when derivation throws, so the caller's password array is zeroed on every
            // path.
            Arrays.fill(password, '\0');
        }
    }

    static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking turns a negative byte such as -1 into 255, so each byte prints as exactly
            // two digits, here "ff".
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
        }
        return builder.toString();
    }
}
