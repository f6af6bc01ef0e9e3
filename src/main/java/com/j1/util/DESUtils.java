/*
 * Encrypts and decrypts whole byte arrays with DES, building a new Cipher on each call from the
 * UTF-8 bytes of the key string.
 */
package com.j1.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加解密 (DES/ECB/PKCS5Padding, 8 字节密钥)
 *
 */
public class DESUtils {

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    public static byte[] encrypt(byte[] data, String key) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
    }

    public static byte[] decrypt(byte[] data, String key) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
    }

    /**
     * A key whose UTF-8 bytes are not a valid DES key makes init throw, and decrypt throws when
     * the padding does not check out.
     */
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"));
        return cipher;
    }

}
