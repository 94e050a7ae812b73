/*
 * Holds one version record as plain mutable fields. AppVersionDao maps each field to a column of
 * the same name, except forceUpdate, which is stored in isForceUpdate. The update dialog reads the
 * content fields as comma-separated release notes.
 */
package com.priratia.svwentrynaviapp.about.update;

/**
 * 版本信息
 *
 */
public class AppVersionInfo {
	
	private int version = 0;
	private String versionName = null;
	private int versionSize = 0;
	/**
	 * Kept as an int flag and written to the isForceUpdate column.
	 */
	private int forceUpdate = 0;
	private String appName = null;
	private String publishedTime = null;
	private String appKey = null;
	private String url = null;
	/**
	 * Both note fields are comma-separated lists; the dialog shows contentEn in non-Chinese
	 * locales and content otherwise.
	 */
	private  String content=null;
	private  String contentEn=null;
		
	/**
	 * The only field AppVersionDao can change in place, through updatePosition.
	 */
	private int position = 0;
	
			
	public  String getContentEn() {
		return contentEn;
	}
	public  void setContentEn(String contentEn) {
		this.contentEn = contentEn;
	}
	public  String getContent() {
		return content;
	}
	public  void setContent(String content) {
		this.content = content;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getVersionSize() {
		return versionSize;
	}
	public void setVersionSize(int versionSize) {
		this.versionSize = versionSize;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public int getForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(int forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getPublishedTime() {
		return publishedTime;
	}
	public void setPublishedTime(String publishedTime) {
		this.publishedTime = publishedTime;
	}
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	

}
