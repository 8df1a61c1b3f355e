/*
 * Manages symmetric keys in an app-wide key store under caller-chosen aliases, and uses them to
 * encrypt strings or to check that a ciphertext decrypts to an expected value. Each method opens a
 * new Store on the application context, and getInstance lazily creates one shared instance.
 * Failures are reported through ExceptionHandler and become null or false instead of being thrown.
 */
package com.brivora.shoto.lib.util;

import com.brivora.shoto.lib.CustomApplication;
import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import javax.crypto.SecretKey;

public class CryptoUtil {
    private static CryptoUtil instance;

    public static CryptoUtil getInstance() {
        if (instance == null) {
            instance = new CryptoUtil();
        }

        return instance;
    }

    /**
     * A key is generated only when the alias is absent, so repeated calls keep the existing key; a
     * null password is passed on as null.
     */
    public void createKeyWithAlias(String keyAlias, String password) {
        try {
            Store store = new Store(CustomApplication.getContext());
            if (!store.hasKey(keyAlias)) {
                store.generateSymmetricKey(keyAlias, password != null ? password.toCharArray() : null);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public String encryptWithAlias(String keyAlias, String password, String content) {
        try {
            Store store = new Store(CustomApplication.getContext());

            // check if key exists, if not create it
            SecretKey k = store.getSymmetricKey(keyAlias, password != null ? password.toCharArray() : null);
            // A missing key is created and then fetched once more before encrypting.
            if (k == null) {
                createKeyWithAlias(keyAlias, password);
                k = store.getSymmetricKey(keyAlias, password != null ? password.toCharArray() : null); // try again
            }

            Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);

            return crypto.encrypt(content, k);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            return null;
        }
    }

    /**
     * Decrypts content with the alias key and returns true only when the plaintext equals
     * decryption; a missing key or any exception gives false.
     */
    public boolean verifyWithAlias(String keyAlias, String password, String content, String decryption) {
        try {
            Store store = new Store(CustomApplication.getContext());
            SecretKey k = store.getSymmetricKey(keyAlias, password != null ? password.toCharArray() : null);

            if (k != null) {
                Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
                return crypto.decrypt(content, k).equals(decryption);
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            return false;
        }
    }
}
