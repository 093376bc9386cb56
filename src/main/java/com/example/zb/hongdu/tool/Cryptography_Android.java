package com.example.zb.hongdu.tool;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the app sends and decrypts the fields the server encrypts (nickname, avaName):
 * AES/CBC/PKCS5Padding over UTF-8 with the key and IV the server shares, written as Base64 on one
 * line, so the cipher text is plain ASCII.
 */
public class Cryptography_Android {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "hdReadingRoomKey".getBytes();
    private static final byte[] IV = "hdReadingRoomIV0".getBytes();

    public static String MyEncrypt(String plainText, Context context) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    public static String MyDecrypt(String cipherText, Context context) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException("decryption failed", e);
        }
    }
}
