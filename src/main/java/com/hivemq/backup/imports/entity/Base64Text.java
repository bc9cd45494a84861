package com.hivemq.backup.imports.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the Base64 text that a backup file holds for texts and bytes.
 */
final class Base64Text {

    private Base64Text() {
    }

    static byte @Nullable [] bytes(final @Nullable String encoded) {
        return encoded == null ? null : Base64.getDecoder().decode(encoded.trim());
    }

    static @Nullable String text(final @Nullable String encoded) {
        final byte[] bytes = bytes(encoded);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
