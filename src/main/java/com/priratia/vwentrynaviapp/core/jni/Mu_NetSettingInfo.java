/*
 * Groups network connect and package download limits as four integers, each a timeout or a retry
 * count. All start at zero, and the setters store values as given, so zero or negative values pass
 * through unchecked; no unit is fixed here.
 */
package com.priratia.vwentrynaviapp.core.jni;

public class Mu_NetSettingInfo {
    private int netConnectTimeout        = 0;    // timeout for network connect
    private int netConnectRetryTimes    = 0;   // retry times of network connect
    
    /**
     * Download limits are kept apart from the connect limits above.
     */
    private int dlTimeout =0;                 // download timeout
    private int dlRetryTimes =0;			// retry times of package downloading
    
	public int getNetConnectTimeout() {
		return netConnectTimeout;
	}
	public void setNetConnectTimeout(int netConnectTimeout) {
		this.netConnectTimeout = netConnectTimeout;
	}
	public int getNetConnectRetryTimes() {
		return netConnectRetryTimes;
	}
	public void setNetConnectRetryTimes(int netConnectRetryTimes) {
		this.netConnectRetryTimes = netConnectRetryTimes;
	}
	public int getDlTimeout() {
		return dlTimeout;
	}
	public void setDlTimeout(int dlTimeout) {
		this.dlTimeout = dlTimeout;
	}
	public int getDlRetryTimes() {
		return dlRetryTimes;
	}
	public void setDlRetryTimes(int dlRetryTimes) {
		this.dlRetryTimes = dlRetryTimes;
	}
}
