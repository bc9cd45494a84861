/*
 * Salts and hashes passwords with SHA-256 and compares strings so that the comparison time does
 * not depend on where they differ.
 */
package app.core;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.security.MessageDigest;

public class PasswordHasher {

    public String sha256Salted(String clearTextPassword, String salt) {
        // The salt is prepended, then the UTF-8 bytes are hashed and returned as lowercase hex.
        return Hashing.sha256().hashString(salt + clearTextPassword, Charsets.UTF_8).toString();
    }

    public boolean constantTimeEquals(String s1, String s2) {
        // Two nulls compare as equal; a single null always gives false.
        if (s1 == null && s2 == null) {
            s1 = "";
            s2 = "";
        }

        if (s1 == null || s2 == null) {
            // Exactly one is null: compare values that never match
            s1 = "";
            s2 = "a";
        }

        return MessageDigest.isEqual(s1.getBytes(Charsets.UTF_8), s2.getBytes(Charsets.UTF_8));
    }
}
