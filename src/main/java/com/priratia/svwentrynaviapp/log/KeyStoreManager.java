/*
 * Encrypts and decrypts strings with an AES key kept in the Android Keystore under a caller-chosen
 * alias. encrypt creates the key on first use of an alias, Base64-encodes the message, encrypts
 * those bytes with CBC and PKCS7 padding, and returns the ciphertext and the generated IV as
 * URL-safe Base64 in a CipherResult. decrypt reverses each step and needs the same alias and that
 * IV. The keystore handle is loaded lazily and shared, and failures are caught and logged, so they
 * show up as null returns.
 */
package com.priratia.svwentrynaviapp.log;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * 安卓Keystore对字符串进行AES加密解密
 */

public class KeyStoreManager {

    /**
     * Created lazily on the first getInstance call.
     */
    private static KeyStoreManager instance = null;

    private KeyStore keyStore = null;

    /**
     * Exceptions are printed rather than thrown, so callers get whatever instance was assigned,
     * possibly null.
     */
    private KeyStore getKeyStore() {
        if (keyStore == null) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return keyStore;
    }

    public static KeyStoreManager getInstance() {
        if (instance == null) {
            instance = new KeyStoreManager();
        }
        return instance;
    }

    public static void log(String logstr) {
        String tag = "KeyStoreManager";
        Log.d(tag, logstr);
    }


    /**
     * 获取对称key
     */
    private void generateKey(String aliasName) {
        log("generateKey start");
        try {
            if (hasAlias(aliasName)) {
                log("generateKey has ALIAS");
                return;
            }
            KeyGenerator aesk = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyStore ks = getKeyStore();
            ks.load(null);
            KeyGenParameterSpec aesspec = null;
            KeyGenParameterSpec.Builder snspecbuilder = null;
            snspecbuilder = new KeyGenParameterSpec.Builder(
                    aliasName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            // The key can be used without user authentication, and it allows only CBC mode with
            // PKCS7 padding, matching the cipher string used in encrypt and decrypt.
            snspecbuilder.setUserAuthenticationRequired(false);
            snspecbuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            snspecbuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            aesspec = snspecbuilder.build();
            aesk.init(aesspec);
            aesk.generateKey();
            log("generateKey success");
        } catch (Exception e) {
            e.printStackTrace();
            log("generateKey exception:" + e.getMessage());
        }
    }

    /**
     * 是否有该Alias的对称key
     */
    private boolean hasAlias(String aliasName) {
        try {
            if (getKeyStore().containsAlias(aliasName)) {
                log("generateKey has ALIAS");
                return true;
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 加密
     */
    public CipherResult encrypt(String aliasName, String message) {
        log("enctrypt start");
        // If key generation failed, getKey below returns null and encrypt returns null.
        generateKey(aliasName);
        try {
            KeyStore ks = getKeyStore();
            ks.load(null);
            SecretKey sk = (SecretKey) getKeyStore().getKey(aliasName, null);
            if (sk == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is passed, so the cipher chooses one at init; getIV reads it back below.
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            // The message is first Base64-encoded without NO_WRAP, so a newline is added; for
            // example, "hi" becomes "aGk=" plus a newline, 5 bytes, which pad to one 16-byte block
            // and 24 Base64 characters of ciphertext.
            byte[] encryptedBytes = cipher.doFinal(
                    Base64.encodeToString(message.getBytes(), Base64.URL_SAFE).getBytes());
            byte[] ivdata = cipher.getIV();
            String dataName = Base64.encodeToString(encryptedBytes, Base64.URL_SAFE);
            String ivName = Base64.encodeToString(ivdata, Base64.URL_SAFE);
            CipherResult cipherResult = new CipherResult();
            cipherResult.setEncryptedData(dataName);
            cipherResult.setIv(ivName);
            log("enctrypt dataName:" + dataName + "; ivName:" + ivName);
            return cipherResult;
        } catch (Exception e) {
            e.printStackTrace();
            log("enctrypt exception:" + e.getMessage());
        }
        return null;
    }


    /**
     * 解密
     */
    public String decrypt(String aliasName, String dataName, String ivName) {
        log("decrypt start");
        // decrypt never creates a key; an unknown alias returns null at once.
        if (!hasAlias(aliasName)) {
            return null;
        }

        try {
            KeyStore ks = getKeyStore();
            ks.load(null);
            SecretKey sk = (SecretKey) getKeyStore().getKey(aliasName, null);

            if (sk == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The IV must be the one stored in the CipherResult from encrypt, because CBC
            // decryption depends on it.
            cipher.init(Cipher.DECRYPT_MODE, sk,
                    new IvParameterSpec(Base64.decode(ivName, Base64.URL_SAFE)));
            byte[] datas = Base64.decode(dataName, Base64.URL_SAFE);
            byte[] decryptedBytes = cipher.doFinal(datas);
            // The second decode undoes the Base64 step applied before encryption, and the
            // recovered bytes are read as UTF-8.
            datas = Base64.decode(decryptedBytes, Base64.URL_SAFE);
            String ret = new String(datas, "UTF-8");
            log("decrypt sucess");
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            log("decrypt exception:" + e.getMessage());
            // A bad padding, a malformed Base64 string or a keystore error all end here as null.
            return null;
        }
    }

    /**
     * 删除key
     *
     * @param aliasName Alias名称
     */
    public void deleteKey(String aliasName) {
        try {
            KeyStore ks = getKeyStore();
            ks.load(null);
            getKeyStore().deleteEntry(aliasName);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
