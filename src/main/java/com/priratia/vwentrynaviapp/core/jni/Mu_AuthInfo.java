package com.priratia.vwentrynaviapp.core.jni;

/**
 * Holder passed to Mu_SetAuthInfo. The strings start as null and Port as 0, and they stay that way
 * for any setter that is never called.
 */
public class Mu_AuthInfo {

    private String Url      = null;// Url for the authentication service
    private String Token    = null;// Token of the authentication service
    private String SymKey   = null;// Symkey of the authentication service
    private int Port        = 0;   // Port for the connection

	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		Url = url;
	}
	public String getToken() {
		return Token;
	}
	public void setToken(String token) {
		Token = token;
	}
	public String getSymKey() {
		return SymKey;
	}
	public void setSymKey(String symKey) {
		SymKey = symKey;
	}
	public int getPort() {
		return Port;
	}
	public void setPort(int port) {
		Port = port;
	}
}
