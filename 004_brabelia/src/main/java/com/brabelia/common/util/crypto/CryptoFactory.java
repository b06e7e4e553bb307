package com.brabelia.common.util.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the keystore password for mm.properties, and decodes it again for
 * {@link PasswordCryptoFactory}. The encoding only keeps the password from being read at a glance:
 * it is not encryption, and the keystore is only as safe as mm.properties.
 */
public final class CryptoFactory {

    /**
     * Bytes that the password's UTF-8 bytes are XORed with, in turn.
     */
    private static final byte[] MASK = {0x5a, 0x3c, 0x71, 0x0e, 0x66, 0x29, 0x47, 0x13};

    private CryptoFactory() {
    }

    /**
     * @param text the password
     * @return the encoded password: Base64 text of its UTF-8 bytes XORed with a fixed mask
     */
    public static char[] argle(char[] text) {
        // The UTF-8 bytes are masked, not the chars, so a password with non-ASCII characters
        // survives the round trip.
        byte[] bytes = mask(new String(text).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes).toCharArray();
    }

    /**
     * Reverses {@link #argle(char[])}.
     * @throws IllegalArgumentException if the text is not Base64
     */
    static char[] unargle(char[] argled) {
        // Bad Base64 throws IllegalArgumentException here, before any unmasking.
        byte[] bytes = mask(Base64.getDecoder().decode(new String(argled)));
        return new String(bytes, StandardCharsets.UTF_8).toCharArray();
    }

    /**
     * XOR with the same mask twice gives the bytes back, so this one method serves both argle and
     * unargle. It changes the given array in place. Byte 9 uses MASK[1], since 9 % 8 = 1.
     */
    private static byte[] mask(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= MASK[i % MASK.length];
        }
        return bytes;
    }
}
