/*
 * Wraps a secret key in two DES/CBC/PKCS5Padding ciphers, one per direction, that share one IV.
 * encrypt turns a string's bytes into Base64 text, and decrypt reverses that. If setup throws, the
 * stack trace is printed and the ciphers stay null, so later calls fail with a
 * NullPointerException.
 */
package com.nortavan.paifanandroid.tools;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EncryptProvider {
    Cipher encryptCipher;
    Cipher decryptCipher;
    public EncryptProvider(SecretKey key){
        try {
            // Both ciphers use this same IV, so text encrypted by an instance decrypts with an
            // instance built on the same key.
            IvParameterSpec iv = new IvParameterSpec(new byte[]{1, 8, 3, 7, 3, 3, 1, 9});
            encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);
            decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
    }



    public String decrypt(String value) throws BadPaddingException, IllegalBlockSizeException {
        byte[] decoded = Base64.decode(value, Base64.DEFAULT);
        // The bytes become a String with the platform default charset, matching the getBytes call
        // in encrypt.
        return new String(decryptCipher.doFinal(decoded));
    }

    public String encrypt(String value) throws BadPaddingException, IllegalBlockSizeException {
        // After doFinal the cipher returns to its initialized state, so the same cipher can be
        // reused for the next call.
        byte[] encryptedMessage=encryptCipher.doFinal(value.getBytes());
        // Base64.DEFAULT adds line breaks to the output, and decrypt's Base64.decode accepts them.
        return new String(Base64.encode(encryptedMessage, Base64.DEFAULT));
    }
}
