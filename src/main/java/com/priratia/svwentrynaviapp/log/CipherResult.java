/*
 * Holds the two URL-safe Base64 strings that KeyStoreManager.encrypt produces, the ciphertext and
 * the IV that decrypt needs back, both null until set.
 */
package com.priratia.svwentrynaviapp.log;

public class CipherResult {
    private String encryptedData = null;
    private String iv = null;

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }
}
