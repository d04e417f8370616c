/*
 * Encrypts and decrypts strings with a cipher built afresh on every call.
 */
package com.priravan.usercenter.single.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES加解密，密钥为24个字符，密文为Base64文本
 */
public class Des3Util {
    private static final String ALGORITHM = "DESede/ECB/PKCS5Padding";

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    public static String encrypt(String plainText, String key) throws Exception {
        // Padding rounds the input up to whole 8-byte blocks. 5 bytes of text become 8 cipher
        // bytes and 12 Base64 characters, while exactly 8 bytes become 16 cipher bytes and 24
        // characters.
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(data, StandardCharsets.UTF_8);
    }
}
