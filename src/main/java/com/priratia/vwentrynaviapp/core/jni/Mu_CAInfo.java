/*
 * Holds certificate-authority settings as plain mutable strings: a file path each for the service
 * CA and the CDN CA, and the certificate contents for each in a new and an old form. Every field
 * starts null, and each setter stores its argument unchanged, with no check of format and no check
 * that the paths exist.
 */
package com.priratia.vwentrynaviapp.core.jni;

public class Mu_CAInfo {

    private String ServiceCAPath        = null;// path for the service CA file 
    private String CDNCAPath            = null;// path for the CDN CA file 
    
    // CA contents for both the new and the old versions
    private String NewServiceCAContent  = null;
    private String NewCDNCAContent      = null;
    private String OldServiceCAContent  = null;
    private String OldCDNCAContent      = null;
	
	public String getServiceCAPath() {
		return ServiceCAPath;
	}
	public void setServiceCAPath(String serviceCAPath) {
		ServiceCAPath = serviceCAPath;
	}
	public String getCDNCAPath() {
		return CDNCAPath;
	}
	public void setCDNCAPath(String cDNCAPath) {
		CDNCAPath = cDNCAPath;
	}
	public String getNewServiceCAContent() {
		return NewServiceCAContent;
	}
	public void setNewServiceCAContent(String newServiceCAContent) {
		NewServiceCAContent = newServiceCAContent;
	}
	public String getNewCDNCAContent() {
		return NewCDNCAContent;
	}
	public void setNewCDNCAContent(String newCDNCAContent) {
		NewCDNCAContent = newCDNCAContent;
	}
	public String getOldServiceCAContent() {
		return OldServiceCAContent;
	}
	public void setOldServiceCAContent(String oldServiceCAContent) {
		OldServiceCAContent = oldServiceCAContent;
	}
	public String getOldCDNCAContent() {
		return OldCDNCAContent;
	}
	public void setOldCDNCAContent(String oldCDNCAContent) {
		OldCDNCAContent = oldCDNCAContent;
	}
}
