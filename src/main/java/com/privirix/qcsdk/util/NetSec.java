/*
 * Static helpers that turn a UTF-8 string into base64 ciphertext and back, both built on one
 * shared cipher factory. Each call creates a fresh Cipher, so no state carries between calls.
 * Callers pass the key and iv explicitly, because the parameters hide the static fields of the
 * same names.
 */
package com.privirix.qcsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend's wire cipher: AES-256-CBC with PKCS5 padding, carried as base64 without line
 * breaks. The key and iv are placeholders that the backend shares.
 */
public final class NetSec {
    public static final String key = "REPLACE_WITH_NET_KEY_OF_32_BYTES";
    public static final String iv = "REPLACE_WITH_IV_";

    public static String encryptNetAES256CBC(String text, String key, String iv) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decryptNetAES256CBC(String text, String key, String iv) throws Exception {
        // Bad base64 or a padding mismatch after decryption throws, and the exception reaches the
        // caller unchanged.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 byte length picks the AES size: 16, 24 or 32 bytes are accepted, and any
        // other length makes init throw. The iv must encode to exactly 16 bytes.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
