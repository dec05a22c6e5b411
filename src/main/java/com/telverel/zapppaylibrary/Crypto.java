/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key built from
 * two joined strings fitted to 16 characters. encrypt returns Base64 text, with no line wraps, of
 * a random 16-byte IV followed by the ciphertext. decrypt expects that same layout and splits off
 * the IV before decrypting. Both methods catch every exception, print its stack trace and return
 * null.
 */
package com.telverel.zapppaylibrary;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final String KEY_ALGORITHM = "AES";
    private static final int CIPHER_KEY_LEN = 16; //128 bits
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    public String encrypt(String text, String api_key, String secret_key) throws Exception {
        try {
            if (text == null || text.length() == 0)
                return null;

            // The key is fitted to 16 characters: shorter input is filled with '0' characters, so
            // "abc" plus "defg" gives "abcdefg000000000", and longer input keeps only its first 16
            // characters. This gives a 128-bit key only when each of those characters is one byte
            // in UTF-8.
            String key = api_key+secret_key;
            if(key.length() < CIPHER_KEY_LEN) {
                int numPad = (CIPHER_KEY_LEN - key.length());

                for(int i = 0; i < numPad; i++) {
                    key += "0"; //0 pad to len 16 bytes
                }

            }else if(key.length() > CIPHER_KEY_LEN){
                key = key.substring(0, CIPHER_KEY_LEN); //truncate to 16 bytes
            }

            byte[] plaintext = text.getBytes("UTF-8");

            SecretKey sKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // No IV is passed in, so the provider makes a random one, which is read back below;
            // the same text therefore encrypts differently on each call.
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);
            byte[] ciphertext = cipher.doFinal(plaintext);

            //get generated IV and prepend it before encrypted data. Random generated IV
            byte[] iv = cipher.getIV();
            // The 16 extra bytes hold the IV, which for AES is one 16-byte block; for example, 20
            // plaintext bytes pad to 32, so the buffer holds 48.
            byte[] allByteArray = new byte[ciphertext.length + CIPHER_KEY_LEN];

            ByteBuffer buff = ByteBuffer.wrap(allByteArray);
            buff.put(iv);
            buff.put(ciphertext);

            return Base64.encodeToString(buff.array(), Base64.NO_WRAP);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public String decrypt(String data, String api_key, String secret_key) {
        try {
            String key = api_key+secret_key;
            if(key.length() < CIPHER_KEY_LEN) {
                int numPad = (CIPHER_KEY_LEN - key.length());

                for(int i = 0; i < numPad; i++) {
                    key += "0"; //0 pad to len 16 bytes
                }

            }else if(key.length() > CIPHER_KEY_LEN){
                key = key.substring(0, CIPHER_KEY_LEN); //truncate to 16 bytes
            }

            byte[] bData = Base64.decode(data, Base64.NO_WRAP);
            byte[] bIV = Arrays.copyOfRange(bData, 0, 16); //extract IV

            // If the decoded input is shorter than 16 bytes, this copyOfRange throws, so decrypt
            // returns null.
            byte[] bContent = Arrays.copyOfRange(bData, 16, bData.length); //extract data
            data.split(":");
            IvParameterSpec iv = new IvParameterSpec(bIV);
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), KEY_ALGORITHM);

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);


            byte[] original = cipher.doFinal(bContent);
            return new String(original);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
