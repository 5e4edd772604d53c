/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, using a fixed key set up
 * once in the constructor. Ciphertext is carried as Base64 without line breaks. Each instance
 * holds its own two Cipher objects, which are not thread-safe, so one instance should not be used
 * from several threads at once.
 */
package com.elnezo.account.floating.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 记住的密码在本地以DES加密后Base64保存
 */
public class DESUtils {
    private static final String KEY = "sdk2345!";

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public DESUtils() throws Exception {
        // DESKeySpec takes the first 8 bytes of the given bytes as the DES key.
        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8")));
        encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    public String encrypt(String text) throws Exception {
        return Base64.encodeToString(encryptCipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decrypt(String text) throws Exception {
        // The input must be text that encrypt produced; a different key or damaged data makes
        // doFinal throw.
        return new String(decryptCipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }
}
