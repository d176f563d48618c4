/*
 * Symmetric encryption shared by the request and response code. encrypt and decrypt use the same
 * fixed key and IV, so only text produced by encrypt decrypts again. Both methods return null
 * instead of throwing.
 */
package com.fl.saas.config.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and iv shared with the ad platform. Ciphertext travels as
 * URL-safe Base64 without padding, so it can go unescaped into a query string and holds no ','.
 */
public class AesUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * 16 bytes, so the cipher runs as AES-128.
     */
    private static final byte[] KEY = "fl8saas2k9Yd3Sdk".getBytes(StandardCharsets.UTF_8);
    /**
     * CBC requires an IV of exactly one 16-byte block.
     */
    private static final byte[] IV = "Yd0saas5iv7Fl2x4".getBytes(StandardCharsets.UTF_8);

    /**
     * Returns the encrypted text, or null when the input is null or encryption fails.
     */
    public static String encrypt(String content) {
        if (content == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // PKCS5 padding rounds up to 16-byte blocks. A 17-byte plaintext becomes 32 bytes,
            // which encode as 43 characters without '=' padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
        } catch (Exception e) {
            LogcatUtil.e("encrypt failed: " + e);
            return null;
        }
    }

    /**
     * Returns the plain text, or null when the input is not text this class encrypted.
     */
    public static String decrypt(String content) {
        if (content == null) {
            return null;
        }
        try {
            // Standard Base64 characters such as '+' or '/' make this throw. A wrong key or
            // damaged text fails in doFinal. Both cases return null.
            byte[] encrypted = Base64.getUrlDecoder().decode(content.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogcatUtil.d("YdSDK-Aes", "decrypt failed: " + e);
            return null;
        }
    }
}
