/*
 * Holds a token string and an int status, which stay null and 0 until the setters are called.
 */
package com.priratia.svwentrynaviapp.mapupload.token;

public class TokenInfo {
    private String token;
    private int status;


    public TokenInfo() {
        token = null;
        status = 0;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
